// Stand-in for the headset SDK (not served on Maven Central); a plain stand-in device that the host drives.
package com.iristick.smartglass.core;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A set of alternative tokens; a spoken token that it holds reaches its callback. */
public class VoiceGrammar {
    private final List<String> mTokens;
    private VoiceEvent.Callback mCallback;
    private final Handler mHandler;

    private VoiceGrammar(List<String> tokens, VoiceEvent.Callback callback, Handler handler) {
        mTokens = tokens;
        mCallback = callback;
        mHandler = handler;
    }

    public void release() {
        mCallback = null;
    }

    /** Delivers the token to the callback when this grammar holds it; returns whether it did. */
    public boolean recognize(String token) {
        final VoiceEvent.Callback callback = mCallback;
        if (callback == null || !mTokens.contains(token)) {
            return false;
        }
        final VoiceEvent event = new VoiceEvent(Collections.singletonList(token));
        if (mHandler != null) {
            mHandler.post(() -> callback.onVoiceEvent(event));
        } else {
            callback.onVoiceEvent(event);
        }
        return true;
    }

    public static class Builder {
        private final List<String> mTokens = new ArrayList<>();
        private VoiceEvent.Callback mCallback;
        private Handler mHandler;

        public static Builder create() {
            return new Builder();
        }

        public Builder setCallback(VoiceEvent.Callback callback, Handler handler) {
            mCallback = callback;
            mHandler = handler;
            return this;
        }

        public Builder pushAlternativeGroup() {
            return this;
        }

        public Builder addTokens(List<String> tokens) {
            mTokens.addAll(tokens);
            return this;
        }

        public VoiceGrammar build() {
            return new VoiceGrammar(new ArrayList<>(mTokens), mCallback, mHandler);
        }
    }
}
