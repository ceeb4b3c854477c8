/*
 * Declares the native system entry point and the enums whose integer codes pass through it. Each
 * enum stores the number the native side expects and returns it from getValue. Only
 * EAudioOutputRoute can map a number back to a constant.
 */
package com.beldanix.onsight.supportclasses;

/**
 * The native core's system entry point, and the codes that travel through it.
 */
public class CoreApi {

    /**
     * Implemented by the native core: a command with two values, whose meaning the command gives.
     */
    public static native void CoreSystemNative(long coreHandle, int command, int value1, int value2);

    /**
     * These codes go in the command argument. The test below reads video-initialization events as
     * severity in value1 and event type in value2.
     */
    public enum ESystemCommand {
        NotifyVideoInitializationEvent(1),
        VideoDeviceAvailabilityChange(2),
        AudioDeviceAvailabilityChange(3),
        AudioFocusChange(4);

        private final int mValue;

        ESystemCommand(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Sent as value1 of NotifyVideoInitializationEvent. A disconnect, for example, carries Error,
     * 2.
     */
    public enum ESeverity {
        Info(0),
        Warning(1),
        Error(2);

        private final int mValue;

        ESeverity(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum EVideoInitEventType {
        CameraOpened(0),
        CameraOpenFailed(1),
        CameraDisconnected(2),
        CameraError(3);

        private final int mValue;

        EVideoInitEventType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum EAudioFocusEvent {
        GainedAudioFocus(0),
        LostAudioFocusTransient(1),
        LostAudioFocusPermanent(2);

        private final int mValue;

        EAudioFocusEvent(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    public enum EAudioOutputRoute {
        AOR_Default(0),
        AOR_Speaker(1),
        AOR_Receiver(2),
        AOR_Bluetooth(3),
        AOR_ProximitySensorAuto(4),
        /**
         * -1 lies outside the real routes and is what fromInt returns for any value it cannot
         * match.
         */
        AOR_Unknown(-1);

        private final int mValue;

        EAudioOutputRoute(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Linear scan over values(). 3 gives AOR_Bluetooth, 7 gives AOR_Unknown, and -1 also gives
         * AOR_Unknown because it matches that entry.
         */
        public static EAudioOutputRoute fromInt(int value) {
            for (EAudioOutputRoute e : values()) {
                if (e.mValue == value) {
                    return e;
                }
            }
            return AOR_Unknown;
        }
    }
}
