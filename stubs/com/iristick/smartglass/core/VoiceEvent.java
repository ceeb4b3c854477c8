// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core;

import java.util.List;

public class VoiceEvent {
    public interface Callback {
        void onVoiceEvent(VoiceEvent event);
    }

    private final List<String> mTokens;

    public VoiceEvent(List<String> tokens) {
        mTokens = tokens;
    }

    public List<String> getTokens() {
        return mTokens;
    }
}
