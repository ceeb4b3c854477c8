/*
 * A process-wide singleton that follows wired headsets, the Bluetooth headset profile, SCO audio,
 * phone call state and audio focus, and passes changes to CoreApi.CoreSystemNative with the handle
 * given to initialize. initialize must run first: it gets the AudioManager, registers broadcast
 * receivers and the call-state listener, and asks for the headset profile proxy, and deinitialize
 * undoes all of it. Once the proxy connects, a headset receiver and a retrying timer start or stop
 * Bluetooth SCO until the headset's audio state matches the goal. Static helpers choose the
 * speaker, receiver or Bluetooth output on the singleton, and each device change is reported as a
 * small bit mask.
 */
package com.beldanix.onsight.supportclasses;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class OclAudioManager {

    private static final boolean AUDIO_MANAGER_DEBUG = false;
    private static final String TAG = "OclAudioManager";
    /**
     * Created lazily by getOclAudioManager; the static routing helpers do nothing while it is
     * null.
     */
    private static OclAudioManager mOclAudioManager;
    /**
     * Static so the static routing helpers can read it; written by the HEADSET_PLUG receiver and
     * read when building availability flags.
     */
    private static WiredHeadsetType mWiredHeadset = WiredHeadsetType.WiredHeadset_None;

    /**
     * Keys and values of the HEADSET_PLUG broadcast extras; a missing plug state reads as
     * unplugged and a missing microphone extra reads as no microphone.
     */
    private static final int WIRED_HEADSET_STATE_UNPLUGGED = 0;
    private static final int WIRED_HEADSET_STATE_PLUGGED = 1;
    private static final int WIRED_HEADSET_STATE_NO_MIC = 0;
    private static final int WIRED_HEADSET_STATE_MICROPHONE = 1;
    private static final String EXTRA_WIRED_HEADSET_PLUG_STATE = "state";
    private static final String EXTRA_WIRED_HEADSET_NAME = "name";
    private static final String EXTRA_WIRED_HEADSET_MIC = "microphone";

    public static class WebRtcConstants {
        public static int AGC_MODE_ADAPTIVE_ANALOG = 0;
        public static int AGC_MODE_ADAPTIVE_DIGITAL = 1;
        public static int AGC_MODE_FIXED_DIGITAL = 2;
        public static int NS_LEVEL_LOW = 0;
        public static int NS_LEVEL_MODERATE = 1;
        public static int NS_LEVEL_HIGH = 2;
        public static int NS_LEVEL_VERY_HIGH = 3;
        public static int AECM_ROUTE_QUIET_EARPIECE_OR_HEADSET = 0;
        public static int AECM_ROUTE_EARPIECE = 1;
        public static int AECM_ROUTE_LOUD_EARPIECE = 2;
        public static int AECM_ROUTE_SPEAKERPHONE = 3;
        public static int AECM_ROUTE_LOUD_SPEAKERPHONE = 4;
    }

    /**
     * Number of counted timer ticks that may retry the SCO change before the timer gives up with a
     * warning; ticks skipped while SCO is connecting are not counted.
     */
    private static final int SET_SCO_STATE_RETRIES = 5;
    private AudioManager mAudioManager = null;
    private BluetoothAdapter mBTAdapter = null;
    private boolean mBTProfileListenerRegistered = false;
    /**
     * Answers the asynchronous headset-proxy request made in initialize; connection handling only
     * runs while the instance is initialized.
     */
    private BluetoothProfile.ServiceListener mBTProfileListener =
            new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    // Also called directly by deinitialize; an IllegalArgumentException from
                    // unregistering a receiver that is not registered is ignored.
                    if (BluetoothProfile.HEADSET == profile && null != mContext) {
                        if (mHeadsetProxyConnected) {
                            try {
                                mContext.unregisterReceiver(mHeadsetReceiver);
                            } catch (IllegalArgumentException e) {
                            }
                            mHeadsetProxyConnected = false;
                        }
                    }
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (BluetoothProfile.HEADSET == profile && null != mContext && mIsInitialized) {
                        IntentFilter filter;
                        // Keeps the first proxy while one is held; deinitialize clears it so a
                        // later initialize stores a fresh one.
                        if (null == mHeadsetService) {
                            mHeadsetService = (BluetoothHeadset) proxy;
                        }
                        mHeadsetProxyConnected = true;
                        filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
                        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
                        mContext.registerReceiver(mHeadsetReceiver, filter);

                        // Must be set before the calls below, because headsetUsedForAudio and the
                        // enable/disable Bluetooth audio helpers do nothing until it is true.
                        mIsBluetoothInitialized = true;

                        // The starting goal is SCO off; the timer stops on its first tick that
                        // finds the headset not carrying audio.
                        startSetSCOState(false);

                        audioDeviceAvailabilityUpdate();
                    }
                }
            };
    private android.content.Context mContext = null;
    private boolean mIsInitialized = false;
    private BluetoothHeadset mHeadsetService = null;
    private boolean mHeadsetProxyConnected = false;
    private boolean mIsBluetoothInitialized = false;
    private boolean mScoIsConnected = false;
    /**
     * Last SCO_AUDIO_STATE_* value seen; while it is CONNECTING the SCO timer skips its ticks.
     */
    private int mScoState = 0;
    private boolean mRoutingAudioToHeadset = false;

    private Timer mStatusTimer = null;
    private TimerTask mStatusTask = null;
    private Timer mSetSCOStateTimer = null;
    private int mSetSCOStateRetries = SET_SCO_STATE_RETRIES;
    /**
     * Guards the SCO timer field and retry count, and the teardown in deinitialize, so a tick
     * cannot run halfway through a restart or shutdown.
     */
    private Object mSetSCOStateLock = new Object();
    /**
     * Passed to every CoreSystemNative call; zero after deinitialize.
     */
    private long mCoreHandle = 0L;
    /**
     * Audio-state broadcasts are only read; a headset connection starts enabling SCO only while a
     * voice call is configured, and a disconnection stops the retry timer, reports availability
     * and stops SCO.
     */
    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int headsetAudioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
            } else if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);

                // Intermediate states such as connecting or disconnecting take no action.
                if (BluetoothProfile.STATE_CONNECTED == connectionState &&
                        mVoiceCallConfiguration) {
                    startSetSCOState(true);
                } else if (BluetoothProfile.STATE_DISCONNECTED == connectionState) {
                    stopSetSCOState();

                    audioDeviceAvailabilityUpdate();

                    disableBluetoothAudio();
                }
            }
        }
    };
    private TelephonyManager mTelephonyManager = null;
    private int mCallState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * Set by initVoiceCall and cleared by deinitVoiceCall; gates enabling SCO when a headset
     * connects.
     */
    private boolean mVoiceCallConfiguration = false;
    /**
     * Speakerphone state saved when a voice call is set up, restored when it ends.
     */
    private boolean mInitialSpeakerPhoneEnable = false;
    /**
     * Besides live broadcasts, initialize calls this directly with the sticky SCO intent to seed
     * the state fields.
     */
    private BroadcastReceiver mScoStateReceiver = new BroadcastReceiver() {
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                int scoAudioState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

                // mScoIsConnected is true only for SCO_AUDIO_STATE_CONNECTED; a missing extra
                // gives -1, which counts as not connected.
                mScoState = scoAudioState;
                mScoIsConnected = (AudioManager.SCO_AUDIO_STATE_CONNECTED == scoAudioState);
                mRoutingAudioToHeadset = headsetUsedForAudio();

                // SCO is up and a headset device really carries audio, so an enabling goal is met:
                // the retry timer stops and availability is sent with the headset bit set.
                if (mScoIsConnected && mRoutingAudioToHeadset) {
                    stopSetSCOState();

                    audioDeviceAvailabilityUpdate();
                }

                /*
                 * On this device, resend the audio device availability
                 * on every SCO state change.
                 */
                if (Device.getProfile().deviceName().equals("IS910_1")) {

                    audioDeviceAvailabilityUpdate();
                }
            }
        }
    };
    private BroadcastReceiver mBTConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            } else if (action.equals(BluetoothDevice.ACTION_CLASS_CHANGED)) {
            }
        }
    };
    /**
     * Plug state 1 gives WithMicrophone when the microphone extra is 1, otherwise Normal; any
     * other plug state gives None. Example: state 1 with microphone 0 becomes Normal, so
     * availability reports flag 0x1.
     */
    private BroadcastReceiver mWiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            String action = intent.getAction();
            int plugState = intent.getIntExtra(EXTRA_WIRED_HEADSET_PLUG_STATE, WIRED_HEADSET_STATE_UNPLUGGED);
            String headsetName = intent.getStringExtra(EXTRA_WIRED_HEADSET_NAME);
            int microphone = intent.getIntExtra(EXTRA_WIRED_HEADSET_MIC, WIRED_HEADSET_STATE_NO_MIC);

            if (WIRED_HEADSET_STATE_PLUGGED == plugState) {
                mWiredHeadset = (WIRED_HEADSET_STATE_MICROPHONE == microphone) ?
                        WiredHeadsetType.WiredHeadset_WithMicrophone : WiredHeadsetType.WiredHeadset_Normal;
            } else {
                mWiredHeadset = WiredHeadsetType.WiredHeadset_None;
            }

            audioDeviceAvailabilityUpdate();
        }
    };
    /**
     * Only AUDIOFOCUS_GAIN is forwarded, as GainedAudioFocus; focus losses are ignored here, and
     * loss events reach the core from the call-state listeners instead.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioFocusChange.getValue(), CoreApi.EAudioFocusEvent.GainedAudioFocus.getValue(), 0);
                    break;

                case AudioManager.AUDIOFOCUS_NONE:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS:
                default:
                    break;
            }
        }
    };
    private CustomPhoneStateListener mPhoneStateListener = null;
    private CustomCallStateListener mCallStateListener = null;

    /**
     * Private so instances come only from getOclAudioManager.
     */
    private OclAudioManager() {
    }

    /**
     * Always false on the HMT-1 profile; elsewhere true when the device profile declares platform
     * echo cancellation or the platform effect reports itself available.
     */
    public static boolean platformAECAvailable() {
        if (Device.getProfile().deviceName().equals("HMT-1")) {
            return false;
        }

        return Device.getProfile().hasPlatformAec() || AcousticEchoCanceler.isAvailable();
    }

    /**
     * Same rule as platformAECAvailable, applied to noise suppression.
     */
    public static boolean platformNSAvailable() {
        if (Device.getProfile().deviceName().equals("HMT-1")) {
            return false;
        }

        return Device.getProfile().hasPlatformNs() || NoiseSuppressor.isAvailable();
    }

    /**
     * Same rule as platformAECAvailable, applied to automatic gain control.
     */
    public static boolean platformAGCAvailable() {
        if (Device.getProfile().deviceName().equals("HMT-1")) {
            return false;
        }

        return Device.getProfile().hasPlatformAgc() || AutomaticGainControl.isAvailable();
    }

    /**
     * Below Android 12 (API S) there is no runtime BLUETOOTH_CONNECT permission, so this returns
     * true; from S on the permission must be granted before the headset proxy is queried.
     */
    public static boolean hasBluetoothConnectPermissions(android.content.Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
          || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Logs only while the audio manager and a connected headset proxy exist, because the log line
     * queries both.
     */
    private void PrintAudioState() {
        if (null != mAudioManager &&
                null != mHeadsetService &&
                mHeadsetProxyConnected) {
            Log.i(TAG, String.format("AudioState: SCO %s A2DP %s Mode %d HS Connected %s HS Used %s",
                    mAudioManager.isBluetoothScoOn() ? "On" : "Off",
                    mAudioManager.isBluetoothA2dpOn() ? "On" : "Off",
                    mAudioManager.getMode(),
                    headsetConnected() ? "Yes" : "No",
                    headsetUsedForAudio() ? "Yes" : "No"));
        }
    }

    /**
     * Runs PrintAudioState on each tick of whatever Timer schedules it.
     */
    class StatusTimerTask extends TimerTask {
        @Override
        public void run() {
            PrintAudioState();
        }
    }

    /**
     * Replaces any running SCO timer with a new one, resets the retries to five and ticks at a
     * fixed rate: the device profile's Bluetooth enable delay when enabling, 250 ms when
     * disabling. A tick that is not skipped stops SCO, starts it again when enabling, and counts
     * one retry. Example: disabling while the headset keeps carrying audio ticks at 250, 500, 750,
     * 1000 and 1250 ms and gives up on the fifth tick.
     */
    private void startSetSCOState(final boolean enable) {
        synchronized (mSetSCOStateLock) {
            stopSetSCOState();

            final Timer timer = new Timer("SetSCOStateTimer");
            mSetSCOStateTimer = timer;

            mSetSCOStateRetries = SET_SCO_STATE_RETRIES;

            mSetSCOStateTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    synchronized (mSetSCOStateLock) {
                        // A tick of a timer that a restart or stop has replaced does nothing.
                        if (timer != mSetSCOStateTimer) {
                            return;
                        }

                        /* Check if we're connected or not connected and not trying to become so
                         * as that is our desired result.
                         */
                        if (enable == headsetUsedForAudio()) {
                            stopSetSCOState();
                            return;
                        }

                        // Waits out a connection in progress without spending a retry, so a
                        // lasting CONNECTING state keeps the timer alive.
                        if (AudioManager.SCO_AUDIO_STATE_CONNECTING == mScoState) {
                            return;
                        }

                        // Each counted attempt first stops SCO, so an enabling tick always starts
                        // SCO again from off.
                        disableBluetoothAudio();

                        if (enable) {
                            enableBluetoothAudio();
                        }

                        // Pre-decrement from five means the fifth counted attempt hits zero and
                        // ends the timer.
                        if (0 >= --mSetSCOStateRetries) {
                            CLogger.Warn(String.format("OclAudioManager.setSCOStateTimer: failed to %s SCO connection",
                                    enable ? "enable" : "disable"));

                            stopSetSCOState();
                        }
                    }
                }
            }, enable ? Device.getProfile().getBluetoothHeadsetEnableDelayMs() : 250, enable ? Device.getProfile().getBluetoothHeadsetEnableDelayMs() : 250);
        }
    }

    /**
     * Also called from inside a tick while holding the same reentrant lock; cancel does not
     * interrupt a tick already running, so the identity check in the task covers a tick that is
     * waiting on the lock.
     */
    private void stopSetSCOState() {
        synchronized (mSetSCOStateLock) {
            if (null != mSetSCOStateTimer) {
                mSetSCOStateTimer.cancel();
                mSetSCOStateTimer = null;
            }
        }
    }

    /**
     * Lazy creation; the instance stays until the process ends, and deinitialize only clears its
     * state.
     */
    public static OclAudioManager getOclAudioManager() {
        if (null == mOclAudioManager) {
            mOclAudioManager = new OclAudioManager();
        }

        return mOclAudioManager;
    }

    /**
     * True once the proxy is bound, permission is present and at least one headset is connected;
     * it says nothing about whether audio is routed to that headset.
     */
    public boolean headsetConnected() {
        if (mIsBluetoothInitialized && null != mHeadsetService &&
                mHeadsetProxyConnected &&
                hasBluetoothConnectPermissions(mContext) &&
                mHeadsetService.getConnectedDevices().size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Scans the connected headsets and stops at the first one whose audio link is connected; with
     * no connected devices, or before Bluetooth setup, it returns false.
     */
    public boolean headsetUsedForAudio() {
        boolean headsetUsedForAudio = false;

        if (mIsBluetoothInitialized && mHeadsetProxyConnected &&
                hasBluetoothConnectPermissions(mContext)) {
            for (BluetoothDevice device : mHeadsetService.getConnectedDevices()) {
                headsetUsedForAudio = mHeadsetService.isAudioConnected(device);

                if (headsetUsedForAudio) {
                    break;
                }
            }
        }

        return headsetUsedForAudio;
    }

    /**
     * True while the phone is ringing or off hook; the state comes from the registered call-state
     * listener.
     */
    public boolean isCellCallInProgress() {
        return (mIsInitialized && null != mTelephonyManager && TelephonyManager.CALL_STATE_IDLE != mCallState);
    }

    /**
     * Asks for permanent focus on the voice-call stream; later focus changes arrive at
     * mAudioFocusListener.
     */
    public boolean requestFocus() {
        boolean focusRequested = false;

        if (null != mAudioManager) {
            // Without an audio manager this returns false.
            focusRequested = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN));

            if (!focusRequested) {
                CLogger.Warn("OclAudioManager.requestFocus: failed to get audio focus");
            }
        }

        return focusRequested;
    }

    /**
     * With no audio manager there is nothing to give up, so this returns true.
     */
    public boolean abandonFocus() {
        boolean focusAbandoned = true;

        if (null != mAudioManager) {
            focusAbandoned = (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mAudioFocusListener));

            if (!focusAbandoned) {
                CLogger.Warn("OclAudioManager.abandonFocus: failed to abandon audio focus");
            }
        }

        return focusAbandoned;
    }

    /**
     * Repeat calls, and calls with a null context, return the current state without registering
     * again. The headset proxy arrives later through mBTProfileListener, whose connect handler
     * relies on mIsInitialized already being true.
     */
    public boolean initialize(android.content.Context context, long coreHandle) {
        if (null == context || mIsInitialized) {
            return mIsInitialized;
        }

        mContext = context;
        mCoreHandle = coreHandle;

        mAudioManager = (AudioManager) context.getSystemService(android.content.Context.AUDIO_SERVICE);

        // Without an AudioManager nothing is registered and the instance stays uninitialized.
        mIsInitialized = (null != mAudioManager);

        /* Register for audio events. */
        if (mIsInitialized) {

            IntentFilter filter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            mContext.registerReceiver(mWiredHeadsetReceiver, filter);

            initializeTelephonyManager();

            BluetoothManager bluetoothManager = mContext.getSystemService(BluetoothManager.class);
            mBTAdapter = bluetoothManager.getAdapter();

            if (null != mBTAdapter) {
                IntentFilter btFilter = new IntentFilter();
                btFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
                btFilter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
                mContext.registerReceiver(mBTConnectivityReceiver, btFilter);

                // Keeps to one proxy request until deinitialize clears the flag; the flag is set
                // even when the request fails.
                if (!mBTProfileListenerRegistered) {
                    if (!mBTAdapter.getProfileProxy(mContext, mBTProfileListener, BluetoothProfile.HEADSET)) {
                        CLogger.Warn("OclAudioManager.initialize: failed to get profile proxy object");
                    }
                    mBTProfileListenerRegistered = true;
                }
                /*
                 * Register to receive SCO state changes.
                 */

                filter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);

                // registerReceiver returns the last sticky SCO broadcast, and passing it to
                // onReceive seeds the SCO state at once instead of waiting for the next change.
                Intent scoIntent = mContext.registerReceiver(mScoStateReceiver, filter);

                mScoStateReceiver.onReceive(mContext, scoIntent);
            }
        } else {
            CLogger.Warn("OclAudioManager.initialize: failed to get audio manager");
        }

        return mIsInitialized;
    }

    /**
     * Stops the SCO timer before anything else so no tick runs against half-removed state, then
     * unregisters receivers, ignoring ones not registered, and clears every field under the SCO
     * lock.
     */
    public void deinitialize() {
        if (!mIsInitialized || null == mContext) {
            return;
        }

        /* Cancel any outstanding sco state timers. */
        stopSetSCOState();

        /* Unregister our broadcast receiver. */
        try {
            mContext.unregisterReceiver(mWiredHeadsetReceiver);
        } catch (IllegalArgumentException ex) {

        }

        synchronized (mSetSCOStateLock) {

            if (null != mBTAdapter) {
                try {
                    mContext.unregisterReceiver(mBTConnectivityReceiver);
                } catch (IllegalArgumentException ex) {

                }

                if (null != mHeadsetService) {
                    mBTAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetService);

                    // Called directly so the headset receiver is unregistered and the
                    // proxy-connected flag cleared during teardown.
                    mBTProfileListener.onServiceDisconnected(BluetoothProfile.HEADSET);

                    mBTProfileListenerRegistered = false;
                }

                try {
                    mContext.unregisterReceiver(mScoStateReceiver);
                } catch (IllegalArgumentException ex) {

                }

                mBTAdapter = null;
                mHeadsetService = null;
            }

            // Clearing this turns the Bluetooth helpers into no-ops and makes headsetConnected and
            // headsetUsedForAudio return false.
            mIsBluetoothInitialized = false;
            // Unregisters whichever listener registerCallStateListener chose for the running API
            // level.
            if (null != mTelephonyManager) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (null != mCallStateListener) {
                        mTelephonyManager.unregisterTelephonyCallback(mCallStateListener);
                    }
                } else {
                    mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
            mContext = null;
            mAudioManager = null;
            mTelephonyManager = null;
            mIsInitialized = false;
            mCoreHandle = 0;
        }
    }

    /**
     * When called off the main thread, registration is posted to the main looper and so completes
     * after this returns; on the main thread it happens at once.
     */
    public void initializeTelephonyManager() {
        mTelephonyManager = ((TelephonyManager) mContext.getSystemService(android.content.Context.TELEPHONY_SERVICE));
        if (null != mTelephonyManager) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        registerCallStateListener();
                    }
                });
            } else {
                registerCallStateListener();
            }
        }
    }

    /**
     * From API S on, a call listener is registered only when READ_PHONE_STATE is granted; without
     * it mCallState stays idle and no call-driven focus events are sent. Older levels use
     * PhoneStateListener with LISTEN_CALL_STATE.
     */
    private void registerCallStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (mContext.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                mCallStateListener = new CustomCallStateListener();
                mTelephonyManager.registerTelephonyCallback(mContext.getMainExecutor(), mCallStateListener);
            }
        }
        else {
            mPhoneStateListener = new CustomPhoneStateListener();
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Bit 0x4 marks Bluetooth headset audio, 0x1 a wired headset without microphone and 0x2 one
     * with a microphone; the wired bits exclude each other. Example: SCO audio on the headset plus
     * a wired headset with microphone sends 0x6.
     */
    private void audioDeviceAvailabilityUpdate() {
        /* Update the local system about audio device availability. */
        int deviceFlags = 0;

        deviceFlags |= headsetUsedForAudio() ? 0x00000004 : 0;

        deviceFlags |= (WiredHeadsetType.WiredHeadset_Normal == mWiredHeadset) ? 0x00000001 : 0;
        deviceFlags |= (WiredHeadsetType.WiredHeadset_WithMicrophone == mWiredHeadset) ? 0x00000002 : 0;

        CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioDeviceAvailabilityChange.getValue(),
                deviceFlags, 0);
    }

    /**
     * With a Bluetooth headset connected, the retry timer starts enabling SCO unless audio already
     * goes there. Otherwise SCO is stopped and the speakerphone is turned on only when no wired
     * headset is plugged, so a plugged headset keeps the earpiece route.
     */
    public static void updateAudioOutputRoute() {
        if (null != mOclAudioManager) {

            if (mOclAudioManager.headsetConnected()) {
                /* Only enable audio if it is currently disabled. */
                if (!mOclAudioManager.headsetUsedForAudio()) {
                    mOclAudioManager.startSetSCOState(true);
                }
            } else {

                mOclAudioManager.disableBluetoothAudio();
                /*
                 * Reset speaker back to loudspeaker if headset had been
                 * enabled.
                 */
                setLoudspeakerEnable((WiredHeadsetType.WiredHeadset_None == mWiredHeadset));
            }
        }
    }

    /**
     * Maps a CoreApi route code to an output: speaker and receiver routes stop SCO, Bluetooth
     * starts SCO once without the retry timer, and Default defers to updateAudioOutputRoute. Codes
     * that are not recognised are logged as errors.
     */
    private static void setAudioOutputRoute(int route) {
        if (null != mOclAudioManager) {

            CoreApi.EAudioOutputRoute audioOutputRoute = CoreApi.EAudioOutputRoute.fromInt(route);

            switch (audioOutputRoute) {
                case AOR_Speaker:
                    mOclAudioManager.disableBluetoothAudio();

                    setLoudspeakerEnable(true);

                    break;
                case AOR_Receiver:
                case AOR_ProximitySensorAuto:
                    mOclAudioManager.disableBluetoothAudio();

                    setLoudspeakerEnable(false);

                    break;
                case AOR_Bluetooth:
                    mOclAudioManager.enableBluetoothAudio();

                    setLoudspeakerEnable(false);

                    break;
                case AOR_Default:
                    updateAudioOutputRoute();

                    break;
                default:
                    CLogger.Error(String.format("OclAudioManager.setAudioOutputRoute: unknown output route %d",
                            route));

                    break;
            }
        }
    }

    /**
     * Saves the speakerphone state before routing changes it, then sets the flag so a headset
     * connecting during the call starts SCO. It does nothing until deinitVoiceCall clears the
     * flag.
     */
    private void initVoiceCall() {
        if (!mVoiceCallConfiguration && null != mAudioManager) {
            synchronized (mAudioManager) {
                mInitialSpeakerPhoneEnable = mAudioManager.isSpeakerphoneOn();

                updateAudioOutputRoute();

                mVoiceCallConfiguration = true;
            }
        }
    }

    /**
     * Restores the speakerphone state saved by initVoiceCall and starts the timer that drives SCO
     * off.
     */
    private void deinitVoiceCall() {
        if (mVoiceCallConfiguration && null != mAudioManager) {
            synchronized (mAudioManager) {

                /* Restore previous speaker state. */
                setLoudspeakerEnable(mInitialSpeakerPhoneEnable);

                startSetSCOState(false);

                mVoiceCallConfiguration = false;
            }
        }
    }

    /**
     * Only acts when the device profile allows changing the audio mode.
     */
    public void setAudioMode(int mode) {
        if (!mIsInitialized || !Device.getProfile().getSetAudioMode()) {
            return;
        }
        mAudioManager.setMode(mode);
    }

    /**
     * Returns the first device, in the platform's listing order, whose type is any of the given
     * ids, so that order wins over the order of deviceIds; returns null if none match. Needs an
     * AudioManager, so initialize must have succeeded.
     */
    public AudioDeviceInfo findAudioDevice(int inOrOut, int[] deviceIds) {
        AudioDeviceInfo[] audioDevices = mAudioManager.getDevices(inOrOut);
        for (AudioDeviceInfo deviceInfo : audioDevices) {
            for (int deviceId : deviceIds) {
                if (deviceInfo.getType() == deviceId) {
                    return deviceInfo;
                }
            }
        }
        return null;
    }

    /**
     * If the speakerphone is already in the requested state, it is first set the other way so the
     * final call is a real change. Example: speaker on and enable true gives off, then on. Returns
     * whether the read-back matches, or false with no initialized instance.
     */
    private static boolean setLoudspeakerEnable(boolean enable) {

        boolean enableDecision = false;
        if (null != mOclAudioManager && mOclAudioManager.mIsInitialized) {
            if (mOclAudioManager.mAudioManager.isSpeakerphoneOn() == enable)
                mOclAudioManager.mAudioManager.setSpeakerphoneOn(!enable);

            mOclAudioManager.mAudioManager.setSpeakerphoneOn(enable);

            enableDecision = (enable == mOclAudioManager.mAudioManager.isSpeakerphoneOn());

        }

        return enableDecision;
    }


    /**
     * Starts SCO only when the adapter is enabled and the platform allows SCO outside a phone
     * call.
     */
    private void enableBluetoothAudio() {
        if (mIsBluetoothInitialized) {
            if (null != mAudioManager && mBTAdapter.isEnabled() &&
                    mAudioManager.isBluetoothScoAvailableOffCall()) {
                mAudioManager.startBluetoothSco();
            }
        }
    }

    private void disableBluetoothAudio() {
        if (mIsBluetoothInitialized) {
            if (null != mAudioManager) {
                mAudioManager.stopBluetoothSco();
            }
        }
    }

    enum WiredHeadsetType {
        WiredHeadset_None,
        WiredHeadset_Normal,
        WiredHeadset_WithMicrophone
    }

    /**
     * Listener for levels below API S: ringing sends LostAudioFocusTransient and off hook sends
     * LostAudioFocusPermanent; returning to idle sends nothing, and focus gain comes only from the
     * focus listener.
     */
    private class CustomPhoneStateListener extends PhoneStateListener {
        public CustomPhoneStateListener() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            mCallState = state;

            if (TelephonyManager.CALL_STATE_RINGING == mCallState ||
                    TelephonyManager.CALL_STATE_OFFHOOK == mCallState) {
                CoreApi.EAudioFocusEvent event =
                        (TelephonyManager.CALL_STATE_RINGING == mCallState) ?
                                CoreApi.EAudioFocusEvent.LostAudioFocusTransient :
                                CoreApi.EAudioFocusEvent.LostAudioFocusPermanent;
                CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioFocusChange.getValue(), event.getValue(), 0);
            }
        }
    }

    /**
     * TelephonyCallback form used from API S on, with the same state-to-event mapping as
     * CustomPhoneStateListener.
     */
    private class CustomCallStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener
    {
        @Override
        public void onCallStateChanged(int state)
        {
            mCallState = state;

            if (TelephonyManager.CALL_STATE_RINGING == mCallState ||
                TelephonyManager.CALL_STATE_OFFHOOK == mCallState) {
                CoreApi.EAudioFocusEvent event =
                    (TelephonyManager.CALL_STATE_RINGING == mCallState) ?
                        CoreApi.EAudioFocusEvent.LostAudioFocusTransient :
                        CoreApi.EAudioFocusEvent.LostAudioFocusPermanent;
                CoreApi.CoreSystemNative(mCoreHandle, CoreApi.ESystemCommand.AudioFocusChange.getValue(), event.getValue(), 0);
            }
        }
    }
}
