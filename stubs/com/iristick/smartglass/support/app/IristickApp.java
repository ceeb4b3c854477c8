// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.support.app;

import android.app.Application;
import android.os.Handler;

import com.iristick.smartglass.core.Headset;
import com.iristick.smartglass.core.IristickBinding;
import com.iristick.smartglass.core.IristickConnection;
import com.iristick.smartglass.core.VoiceGrammar;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry point. The host connects or removes the headset and speaks to it; a registered
 * connection listener hears that the service is initialized, at once and at every headset change.
 */
public class IristickApp {
    private static boolean sInitialized;
    private static Headset sHeadset;
    private static final List<IristickConnection> sListeners = new ArrayList<>();
    private static final List<VoiceGrammar> sGrammars = new ArrayList<>();

    public static void init(Application application) {
        sInitialized = application != null;
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static Headset getHeadset() {
        return sHeadset;
    }

    /** The host plugs in a headset, or removes it with null. */
    public static void setHeadset(Headset headset) {
        sHeadset = headset;
        List<IristickConnection> listeners;
        synchronized (sListeners) {
            listeners = new ArrayList<>(sListeners);
        }
        for (IristickConnection listener : listeners) {
            listener.onIristickServiceInitialized(new IristickBinding());
        }
    }

    public static void registerConnectionListener(final IristickConnection listener, Handler handler) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }
        if (handler != null) {
            handler.post(() -> listener.onIristickServiceInitialized(new IristickBinding()));
        } else {
            listener.onIristickServiceInitialized(new IristickBinding());
        }
    }

    public static void unregisterConnectionListener(IristickConnection listener) {
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    public static void startVoice(VoiceGrammar grammar) {
        synchronized (sGrammars) {
            sGrammars.add(grammar);
        }
    }

    public static void stopVoice(VoiceGrammar grammar) {
        synchronized (sGrammars) {
            sGrammars.remove(grammar);
        }
    }

    /** The wearer says a token: each started grammar that holds it delivers it. */
    public static boolean speak(String token) {
        List<VoiceGrammar> grammars;
        synchronized (sGrammars) {
            grammars = new ArrayList<>(sGrammars);
        }
        boolean heard = false;
        for (VoiceGrammar grammar : grammars) {
            heard |= grammar.recognize(token);
        }
        return heard;
    }
}
