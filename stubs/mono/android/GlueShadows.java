// Stand-in for the app runtime's JNI side of the generated glue classes: each native callback of
// a glue class reaches Runtime.dispatch. Robolectric loads these through robolectric.properties.
package mono.android;

import android.graphics.Bitmap;

import com.dalvefen.sdk.barcode.ScanResult;

import mono.com.dalvefen.sdk.barcode.ScannerFragment_ListenerImplementor;
import pelvelix.IriStickRegistrar_IristickVoiceEventCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

public class GlueShadows {
    @Implements(ScannerFragment_ListenerImplementor.class)
    public static class ScannerListener {
        @RealObject
        private ScannerFragment_ListenerImplementor realObject;

        /**
         * Robolectric runs this in place of the glue class's native method, and so do the two
         * methods below. If no handler has been set through Runtime.setHandler, the callback is
         * silently dropped. In the real runtime, the native method's JNI binding delivers it to
         * managed code.
         */
        @Implementation
        protected void n_onError() {
            Runtime.dispatch(realObject, "n_onError");
        }

        @Implementation
        protected void n_onScanResult(Bitmap bitmap, ScanResult[] results) {
            Runtime.dispatch(realObject, "n_onScanResult", bitmap, results);
        }
    }

    @Implements(IriStickRegistrar_IristickVoiceEventCallback.class)
    public static class VoiceEventCallback {
        @RealObject
        private IriStickRegistrar_IristickVoiceEventCallback realObject;

        @Implementation
        protected void n_onVoiceEvent(String voiceEvent) {
            Runtime.dispatch(realObject, "n_onVoiceEvent", voiceEvent);
        }
    }
}
