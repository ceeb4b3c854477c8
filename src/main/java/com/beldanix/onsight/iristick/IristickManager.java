/*
 * Wraps the Iristick SDK: it starts the SDK, reports headset connection changes to native code,
 * and forwards headset touch gestures and recognized voice tokens to callbacks the app registers.
 * Init must run first, because it creates the connection listener that startListening registers
 * along with touch listening. Voice recognition is driven by a grammar built from a token list,
 * and only one grammar is active at a time. The app-level callbacks are read when each event
 * arrives, so they can be swapped without registering again.
 */
package com.beldanix.onsight.iristick;

import android.app.Application;

import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.IristickBinding;
import com.iristick.smartglass.core.IristickConnection;
import com.iristick.smartglass.core.IristickConnection2;
import com.iristick.smartglass.core.TouchEvent;
import com.iristick.smartglass.core.VoiceEvent;
import com.iristick.smartglass.core.VoiceGrammar;
import com.iristick.smartglass.support.app.IristickApp;
import com.beldanix.onsight.supportclasses.CLogger;

import java.util.List;

public class IristickManager {



    /**
     * Handle passed back to native code on connection changes; it is 0 until the constructor runs.
     */
    private static long mNativeObject = 0;

    public interface IristickManagerVoiceEventCallback {
        void onVoiceEvent(String tokenHit);
    }
    public interface IristickManagerTouchEventCallback {
        void onTouchEvent(int gesture);
    }

    /**
     * Set by Init from whether the SDK reports itself initialized; isSupported returns it.
     */
    private static boolean mSupported = false;

    private static IristickManagerTouchEventCallback mIristickManagerTouchEventCallback = null;
    private static TouchEvent.Callback mIristickTouchEventCallback = null;

    private static IristickManagerVoiceEventCallback mIristickManagerVoiceEventCallback = null;
    private static VoiceEvent.Callback mIristickVoiceEventCallback = null;

     /**
      * Created once in Init when the SDK starts; startListening refuses to run while it is null.
      */
     private static IristickConnection mIristickListener;
     /**
      * The grammar currently passed to startVoice, or null when no voice commands are active.
      */
     private static VoiceGrammar mGrammar = null;

    IristickManager(long nativeObject)
    {
        mNativeObject = nativeObject;
    }

    public static void RegisterVoiceCommands(List<String> tokens)
    {
        if (IristickApp.isInitialized()) {
            // The app's voice callback must be set first, or the call does nothing, not even
            // unregistering an existing grammar.
            if(IristickApp.getHeadset() != null && mIristickManagerVoiceEventCallback != null) {

                // Stops and releases any previous grammar, so a new token list replaces the old
                // one instead of adding to it.
                if(mGrammar != null)
                {
                    UnregisterVoiceCommands();
                }

                // A null or empty list leaves voice commands off after any old grammar has been
                // removed.
                if (tokens != null && tokens.size() > 0) {
                    mIristickVoiceEventCallback = new VoiceEvent.Callback() {
                        @Override
                        public void onVoiceEvent(VoiceEvent event) {
                            if (mIristickManagerVoiceEventCallback != null) {
                                if (event != null && event.getTokens() != null && event.getTokens().size() > 0) {
                                    // Only the first token of the recognized event is passed on;
                                    // events with no tokens are dropped.
                                    String token = event.getTokens().get(0);
                                    mIristickManagerVoiceEventCallback.onVoiceEvent(token);
                                }
                            }
                        }
                    };

                    // Use the Builder to constrain the scope:
                    VoiceGrammar.Builder builder = VoiceGrammar.Builder.create();
                    builder.setCallback(mIristickVoiceEventCallback, null);

                    // any one of the tokens is accepted
                    mGrammar = builder.pushAlternativeGroup().addTokens(tokens).build();

                    IristickApp.startVoice(mGrammar);
                }
            }
        }
        else {
            CLogger.Error("IriStick is not initialized for voice commands");
        }
    }

    public static void UnregisterVoiceCommands()
    {
        if (IristickApp.isInitialized()) {
            if(IristickApp.getHeadset() != null) {
                if (mGrammar != null) {
                    // Stops recognition before releasing and clearing the grammar, so a second
                    // call finds null and does nothing.
                    IristickApp.stopVoice(mGrammar);
                    mGrammar.release();
                    mGrammar = null;
                }
            }
        }
        else {
            CLogger.Error("IriStick is not initialized");
        }
    }

    public static void Init(Application application)
    {
        // On success, the connection listener is created here but only registered later by
        // startListening.
        IristickApp.init(application);
        if (IristickApp.isInitialized()) {
            CLogger.Info("IriStick SDK initialized");
            mSupported = true;

            createConnectionListener();
        } else {
            CLogger.Error("Error initializing IriStick SDK");
            mSupported = false;
        }
    }

    public static void SetIristickTouchEventCallback(IristickManagerTouchEventCallback callback)
    {
        mIristickManagerTouchEventCallback = callback;
    }

    public static void SetIristickVoiceEventCallback(IristickManagerVoiceEventCallback callback)
    {
        mIristickManagerVoiceEventCallback = callback;
    }

    public static void StartListeningForTouchEvents()
    {
        if (IristickApp.isInitialized()) {
            Headset headset = IristickApp.getHeadset();
            if (headset != null) {

                // Each call creates a new SDK callback and overwrites the field, and
                // StopListeningForTouchEvents unregisters only the one stored last.
                mIristickTouchEventCallback = new TouchEvent.Callback() {
                    @Override
                    public void onTouchEvent(TouchEvent event) {
                        if(mIristickManagerTouchEventCallback != null) {
                            // Forwards only the SDK gesture code, as an int, to the app callback.
                            mIristickManagerTouchEventCallback.onTouchEvent(event.getGestureCode());
                        }
                    }
                };

                headset.registerTouchEventCallback(mIristickTouchEventCallback, null, 2);
            }
        }
        else {
            CLogger.Error("IriStick is not initialized");
        }
    }

    public static void StopListeningForTouchEvents()
    {
        // The field is not cleared afterwards, so a later call will unregister the same callback
        // again.
        if (mIristickTouchEventCallback != null) {
            Headset headset = IristickApp.getHeadset();
            if (headset != null) {
                headset.unregisterTouchEventCallback(mIristickTouchEventCallback);
            }
        }
    }

    /**
     * Implemented in native code; it receives the stored handle and a connection event value.
     */
    private static native void iristickConnectionChange(long nativeObject, int event);


    private static void createConnectionListener()
    {
        // The service callbacks report headset presence to native code as 0 when absent and 1 when
        // present. Service errors are only logged and native code is not notified.
        mIristickListener = new IristickConnection2() {

            @Override
            public void onIristickServiceInitialized(IristickBinding binding) {
                Headset headset = IristickApp.getHeadset();
                if (headset == null) {
                    CLogger.Debug("onIristickServiceInitialized: headset not connected");
                    iristickConnectionChange(mNativeObject, 0);
                } else {
                    CLogger.Debug("onIristickServiceInitialized: headset is connected, serial number is " + headset.getSerialNumber());
                    iristickConnectionChange(mNativeObject, 1);
                }
            }

            @Override
            public void onIristickServiceError(int error) {
                switch (error) {
                    case 1:
                        // Every error case logs under the onIristickServiceInitialized prefix,
                        // even though these messages come from onIristickServiceError.
                        CLogger.Error("onIristickServiceInitialized: .error_not_installed_unattached");
                        break;
                    case 2:
                        CLogger.Error("onIristickServiceInitialized: .error_not_installed_attached");
                        break;
                    case 3:
                        CLogger.Error("onIristickServiceInitialized: .error_future_sdk");
                        break;
                    case 4:
                        CLogger.Error("onIristickServiceInitialized: .error_deprecated_sdk");
                        break;
                    default:
                        CLogger.Error("onIristickServiceInitialized: .error_other");
                        break;
                }
            }
        };
    }

    public static void startListening()
    {
        if(mIristickListener != null) {
            IristickApp.registerConnectionListener(mIristickListener, null);
            // Touch listening starts together with the connection listener; when no headset is
            // connected yet, no touch callback is registered.
            StartListeningForTouchEvents();
        }
        else {
            CLogger.Error("startListening: IristickListener is not created");
        }
    }

    public static void stopListening()
    {
        if(mIristickListener != null) {
            IristickApp.unregisterConnectionListener(mIristickListener);
            StopListeningForTouchEvents();
        }
    }

    public static boolean isSupported() {
        return mSupported;
    }

    public static boolean isHeadsetConnected()
    {
        // A headset counts as connected whenever the SDK returns a Headset object.
        Headset headset = IristickApp.getHeadset();
        if (headset != null) {
            return true;
        }
        return false;
    }

}
