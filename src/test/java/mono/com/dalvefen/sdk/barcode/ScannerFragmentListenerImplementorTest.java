/*
 * Checks that the listener implementor forwards its scan result and error callbacks to the runtime
 * handler, with itself as peer, the n_-prefixed method name and the arguments as passed, and that
 * its class is registered under the managed type name.
 */
package mono.com.dalvefen.sdk.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.dalvefen.sdk.barcode.ScanResult;

import mono.android.Runtime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScannerFragmentListenerImplementorTest {
    @Test
    public void resultsAndErrorsReachTheAppRuntime() {
        List<Object[]> calls = new ArrayList<>();
        // Records each call the runtime forwards as {peer, method, args}, so their order and
        // arguments can be checked afterwards.
        Runtime.setHandler((peer, method, args) -> calls.add(new Object[] { peer, method, args }));
        ScannerFragment_ListenerImplementor listener = new ScannerFragment_ListenerImplementor();
        assertSame(ScannerFragment_ListenerImplementor.class,
                Runtime.registeredType("Com.Dalvefen.Sdk.Barcode.ScannerFragment+IListenerImplementor, BarcodeSDKBinding"));

        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ScanResult[] results = new ScanResult[2];
        listener.onScanResult(image, results);
        listener.onError();

        assertEquals(2, calls.size());
        assertSame(listener, calls.get(0)[0]);
        assertEquals("n_onScanResult", calls.get(0)[1]);
        assertArrayEquals(new Object[] { image, results }, (Object[]) calls.get(0)[2]);
        assertEquals("n_onError", calls.get(1)[1]);
        // onError takes no arguments, so it is forwarded with an empty argument array, not null.
        assertEquals(0, ((Object[]) calls.get(1)[2]).length);
    }
}
