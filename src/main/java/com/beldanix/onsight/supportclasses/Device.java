/*
 * Picks a Profile of camera, encoder and audio settings for the running device by comparing
 * Build.MODEL with two known model names. Any other model gets a generic profile named after the
 * model string. The two known profiles are shared constants, while the fallback is built anew on
 * each getProfile call. Callers read the settings through the Profile getters.
 */
package com.beldanix.onsight.supportclasses;

import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.beldanix.onsight.core.AndroidCaptureManager.Resolution;

/**
 * What the library needs to know of the device it runs on, chosen by Build.MODEL.
 */
public class Device {

    /**
     * All fields are set once in the constructor and have no setters.
     */
    public static class Profile {
        private final String mDeviceName;
        private final boolean mUseCamera2Api;
        /**
         * Resolutions the device cannot encode. The array is returned as stored, and it is empty
         * when there are none.
         */
        private final Resolution[] mInvalidEncodingResolutions;
        private final boolean mSetAudioMode;
        private final boolean mSetAudioRecordSource;
        private final int mAudioRecordSource;
        /**
         * One flag answers for all three platform effects: hasPlatformAec, hasPlatformNs and
         * hasPlatformAgc all return it.
         */
        private final boolean mHasPlatformEffects;
        private final int mBluetoothHeadsetEnableDelayMs;

        Profile(String deviceName, boolean useCamera2Api, Resolution[] invalidEncodingResolutions,
                boolean setAudioMode, boolean setAudioRecordSource, int audioRecordSource,
                boolean hasPlatformEffects, int bluetoothHeadsetEnableDelayMs) {
            mDeviceName = deviceName;
            mUseCamera2Api = useCamera2Api;
            mInvalidEncodingResolutions = invalidEncodingResolutions;
            mSetAudioMode = setAudioMode;
            mSetAudioRecordSource = setAudioRecordSource;
            mAudioRecordSource = audioRecordSource;
            mHasPlatformEffects = hasPlatformEffects;
            mBluetoothHeadsetEnableDelayMs = bluetoothHeadsetEnableDelayMs;
        }

        public String deviceName() {
            return mDeviceName;
        }

        public boolean useCamera2Api() {
            return mUseCamera2Api;
        }

        public Resolution[] invalidEncodingResolutions() {
            return mInvalidEncodingResolutions;
        }

        /**
         * Not stored. Every profile reports MODE_IN_COMMUNICATION, whatever getSetAudioMode holds.
         */
        public int getAudioMode() {
            return AudioManager.MODE_IN_COMMUNICATION;
        }

        public boolean getSetAudioMode() {
            return mSetAudioMode;
        }

        public boolean getSetAudioRecordSource() {
            return mSetAudioRecordSource;
        }

        public int getAudioRecordSource() {
            return mAudioRecordSource;
        }

        /**
         * The Aec, Ns and Agc getters cannot differ for a single profile.
         */
        public boolean hasPlatformAec() {
            return mHasPlatformEffects;
        }

        public boolean hasPlatformNs() {
            return mHasPlatformEffects;
        }

        public boolean hasPlatformAgc() {
            return mHasPlatformEffects;
        }

        public int getBluetoothHeadsetEnableDelayMs() {
            return mBluetoothHeadsetEnableDelayMs;
        }
    }

    // The head-mounted tablet: legacy camera API, no platform audio effects, audio mode left alone.
    private static final Profile HMT_1 = new Profile("HMT-1", false,
            new Resolution[] { new Resolution(1920, 1080) },
            false, false, MediaRecorder.AudioSource.VOICE_COMMUNICATION, false, 1000);
    // Records from the plain microphone whatever source is asked for.
    private static final Profile IS910_1 = new Profile("IS910_1", true, new Resolution[0],
            true, true, MediaRecorder.AudioSource.MIC, true, 2000);

    /**
     * Exact, case-sensitive match on Build.MODEL, tried in order. A model string differing by case
     * or spacing falls through to the generic profile.
     */
    public static Profile getProfile() {
        if (HMT_1.deviceName().equals(Build.MODEL)) {
            return HMT_1;
        }
        if (IS910_1.deviceName().equals(Build.MODEL)) {
            return IS910_1;
        }
        // Generic profile: Camera2 on, no invalid resolutions, audio mode flag on, record-source
        // flag off with VOICE_COMMUNICATION stored, no platform effects, and a 1000 ms Bluetooth
        // delay.
        return new Profile(Build.MODEL, true, new Resolution[0],
                true, false, MediaRecorder.AudioSource.VOICE_COMMUNICATION, false, 1000);
    }
}
