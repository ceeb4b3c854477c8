package com.beldanix.onsight.streams;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Process;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclAudioManager;
import com.beldanix.onsight.supportclasses.WAVFileWriter;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class AudioRecordJni {
    private final static String TAG = "AudioRecordJni";
    private static AudioRecordJni mInstance = null;

    private AudioRecordJni(){
    }

    public static AudioRecordJni getAudioRecordJni() {
        if (mInstance == null)
            mInstance = new AudioRecordJni();
        return mInstance;
    }
    public static String mPCMFilePath = ""; // path for recorded audio clips
    private ByteBuffer mRecordBuffer = null;
    private int mRecordBufferSize = 0; // last requested buffer size (bytes)
    private int mRecordSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private int mPreferredAudioDevice = 0;
    private int mSampleRate = 8000; // in Hz
    private int mRecordDurationMs = 40; // duration of audio read per cycle (msec)
    private int mPCMFormat = AudioFormat.ENCODING_PCM_16BIT;
    private AudioRecord mRecorder = null;
    private int mRecorderBufSize = 0; // allocated at instantiation of AudioRecord object, at least 2*min buffer size
    private AcousticEchoCanceler mAEC = null;
    private NoiseSuppressor mNS = null;
    private AutomaticGainControl mAGC = null;
    private boolean mNoiseSuppressionEnabled = true; // should we use the platform noise suppression?
    /**
     * Set by the setters and consumed by the record thread, both under the mNativeIds lock.
     */
    private boolean recreateAudioRecordObject = false;
    private Thread mRecordThread = null;
    /**
     * Native client id mapped to whether that client is currently recording; guarded by its own
     * lock.
     */
    private HashMap<Long, Boolean> mNativeIds = new HashMap<Long, Boolean>();
    private boolean mIsInitialized = false;
    private boolean mIsRecording = false;

    private String mPCMFileName = "";
    private boolean mIsSavingToFile = false;
    private WAVFileWriter mFileWriter = null;
    /**
     * Guards mFileWriter between the record thread and the save start/stop calls.
     */
    private Object mSaveLock = new Object();
    private Object mRecordSourceLock = new Object();

    /**
     * Registers nativeId as not recording. Only the first successful call configures the recorder;
     * later calls ignore their arguments and return the existing AudioRecord buffer size.
     */
    private int initialize(long nativeId, int recordSource, int recordDurationMS, int sampleRate, int bytesPerSample, int preferredAudioDevice){
        synchronized(mNativeIds) {
            // A repeated id keeps its current recording flag.
            if (!mInstance.mNativeIds.containsKey(nativeId)) {
                mInstance.mNativeIds.put(nativeId, false);
            }
            if (mIsInitialized)
                return mRecorderBufSize; // already initialized
            // store params
            mRecordDurationMs = recordDurationMS;
            mSampleRate = sampleRate;
            // Any value other than 1 selects 16-bit PCM.
            mPCMFormat = (1 == bytesPerSample) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            //TODO1: if audio source is VOICE_COMMUNICATION, then we should unmute the microphone for the duration of the audio recording
            setRecordSource(recordSource);
            // measure duration in bytes
            mRecordBufferSize = bytesPerSample * sampleRate * mRecordDurationMs / 1000;
            // allocate the buffers
            try {
                // One read cycle in bytes, e.g. 2 bytes × 8000 Hz × 40 ms / 1000 = 640 bytes.
                mRecordBuffer = ByteBuffer.allocateDirect(mRecordBufferSize);
            } catch (IllegalArgumentException e) {
                CLogger.Error(String.format("AudioRecordJni.Initialize: Invalid audio record buffer size %d, exception %s", mRecordBufferSize, e.getMessage()));
            }
            // allocate native recorder
            mRecorderBufSize = Math.max(AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO, mPCMFormat) * 2, mRecordBufferSize * 2);
            mPreferredAudioDevice = preferredAudioDevice;
            // createAudioRecorder reads mRecorderBufSize and mPreferredAudioDevice, so both must
            // be set first. With 640-byte reads the AudioRecord buffer is at least 1280 bytes,
            // twice the larger of one read and the platform minimum.
            if ( ! createAudioRecorder()){
                CLogger.Error("Initialize: failed to create and initialize AudioRecord");
                mIsInitialized = false;
                // Left uninitialized, so the next initialize call retries the full setup.
                mRecorderBufSize = -1; // error code
            }
            else
                mIsInitialized = true;
            return mRecorderBufSize;
        }
    }

    private boolean createAudioRecorder(){
        boolean success = false;
        try {
            if (null != mRecorder) {
                // Effects are bound to the old recorder's audio session and must go before it is
                // released. setNSEnable(false) leaves mNoiseSuppressionEnabled alone, so the
                // preference is reapplied to the new recorder.
                setAECEnable(false);
                setNSEnable(false); // mNoiseSuppressionEnabled should not be changed here
                setAGCEnable(false);
                mRecorder.release(); // TODO: both encoders and recorders should be disposed when we need to switch encodings
                mRecorder = null;
            }
            OclAudioManager.getOclAudioManager().setAudioMode(Device.getProfile().getAudioMode());
            CLogger.Debug(String.format("AudioRecordJni.createAudioRecorder: mRecordSource: %s mNoiseSuppressionEnabled: %b", mRecordSource, mNoiseSuppressionEnabled));
            // create our recorder
            mRecorder = new AudioRecord(
                    mRecordSource,
                    mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                    mPCMFormat,
                    mRecorderBufSize);
            // switch to the preferred device
            setPreferredInputDevice(mPreferredAudioDevice);
            // check that everything ok and configure AEC/NS
            if (AudioRecord.STATE_INITIALIZED == mRecorder.getState()) {
                // Success depends only on the AudioRecord reaching STATE_INITIALIZED.
                success = true;
            }
            else
                success = false;
            // configure AEC, NS, etc
            if (!setAECEnable(true)) // should always be enabled when available
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable AEC");
            // NS follows the stored preference, while AEC and AGC are always requested; a failed
            // effect only logs and does not fail creation.
            if (!setNSEnable(mNoiseSuppressionEnabled))
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable NS");
            if (!setAGCEnable(true))
                CLogger.Warn("AudioRecordJni.createAudioRecorder: Could not enable AGC"); // AGC should always be enabled if available
        }catch (IllegalArgumentException e){
            CLogger.Error(String.format("AudioRecordJni.createAudioRecorder: Failed to create AudioRecord with error %s", e.getMessage()));
        }
        return success;
    }

    /**
     * Only TYPE_USB_DEVICE selects a device, matching either a USB device or a USB headset; any
     * other value resets to default routing. If no USB device is found, the preference is left
     * unchanged.
     */
    private void setPreferredInputDevice(int preferredAudioDevice){
        if (mRecorder!=null){
            if (preferredAudioDevice == AudioDeviceInfo.TYPE_USB_DEVICE){
                AudioDeviceInfo deviceInfo = OclAudioManager.getOclAudioManager().findAudioDevice(AudioManager.GET_DEVICES_INPUTS, new int[]{AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET});
                if (deviceInfo != null) {
                    CLogger.Debug("AudioRecordJni.setPreferredInputDevice: setting preferred device to " + deviceInfo.getProductName().toString());
                    mRecorder.setPreferredDevice(deviceInfo);
                }else
                    CLogger.Warn("AudioRecordJni.setPreferredInputDevice: could not find a USB audio device");
            }else{
                mRecorder.setPreferredDevice(null);
            }
        }
    }

    private boolean startAudioRecorder(){
        boolean success = false;
        if (mRecorder != null){
            try { // we should be able to change mRecorder in the meantime without locks, just check twice
                mRecorder.startRecording();
                if (AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState()) {
                    success = true;
                }
            }catch (IllegalStateException e){
                CLogger.Error(String.format("AudioRecordJni.startAudioRecorder: error starting recorder %s", e.getMessage()));
            }
        }
        return success;
    }

    /**
     * Returns true only when the last client left and the recorder and its effects were released.
     */
    private boolean deinitialize(long nativeId){
        synchronized(mNativeIds) {
            stop(nativeId); // just in case it hasn't been stopped yet; stop needs the id registered
            mNativeIds.remove(nativeId);
            if (mNativeIds.size()==0) {
                mIsInitialized = false;
                stopSavingToFile();
                setAECEnable(false);
                setNSEnable(false);
                setAGCEnable(false);
                if (null != mRecorder) {
                    mRecorder.release();
                    mRecorder = null;
                }
                return true;
            }
        }
        return false;
    }

    private int numberRecordingSource(){
        synchronized(mNativeIds) {
            int number = 0;
            for (Boolean isRecording : mNativeIds.values()) {
                if (isRecording)
                    number++;
            }
            return number;
        }

    }

    /**
     * The client must already be registered by initialize. Only the first client to start creates
     * the thread and starts the recorder; later ones just set their flag. Returns whether capture
     * is running.
     */
    private boolean start(long nativeId){
        synchronized(mNativeIds) {
            if (!mIsInitialized)
                return false;
            if (!mNativeIds.containsKey(nativeId))
                return false;
            mNativeIds.put(nativeId, true);
            if (mIsRecording)
                return true;
            mIsRecording = true;
            mRecordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordThread();
                }
            }, TAG);
            // The recorder starts before the thread so the loop's first read finds it recording;
            // if it fails, the thread is dropped unstarted.
            if ( ! startAudioRecorder()){ // starts AudioRecord object
                mIsRecording = false;
                mRecordThread = null;
            }
            if (mRecordThread != null){
                try {
                    mRecordThread.start();
                }catch (IllegalThreadStateException e){
                    mIsRecording = false;
                    CLogger.Error(String.format("AudioRecordJni.start: failed to start recorder thread with error %s", e.getMessage()));
                }
            }
            return mIsRecording;
        }
    }

    private boolean stopAudioRecorder(){
        boolean success = true;
        if (null != mRecorder && AudioRecord.RECORDSTATE_RECORDING == mRecorder.getRecordingState()){
            try {
                mRecorder.stop();
                if (AudioRecord.RECORDSTATE_STOPPED != mRecorder.getRecordingState())
                    success = false;
            }catch (IllegalStateException e){
                CLogger.Error(String.format("AudioRecordJni.stopAudioRecorder: error stopping recorder %s", e.getMessage()));
                success =  false;
            }
        }
        return success;
    }

    /**
     * Unknown ids return false. Shared capture stops only once no registered client is still
     * flagged as recording.
     */
    private boolean stop(long nativeId){
        synchronized(mNativeIds) {
            if (!mIsInitialized)
                return true;
            if (!mNativeIds.containsKey(nativeId)) {
                return false;
            }
            mNativeIds.put(nativeId, false);
        }
        if (numberRecordingSource() != 0) {
            return true;
        }
        // Cleared before stopping the recorder so the loop ends at the check that follows its
        // current read.
        mIsRecording = false;
        boolean success = stopAudioRecorder();
        if (mRecordThread != null && mRecordThread.isAlive()){
            try{
                // Waits at most two seconds; the thread reference is dropped either way.
                mRecordThread.join(2000);
            }catch (InterruptedException e){
                CLogger.Warn(String.format("AudioRecordJni.Stop: error stopping record thread %s", e.getMessage()));
                success = false;
            }
            mRecordThread = null;
        }
        return success;
    }

    /**
     * Requires capture to be running. The file name is "Record_" plus two-digit year, month, day,
     * an underscore, then hour, minute, second.
     */
    private boolean startSavingToFile(){
        boolean success = false;
        if (mIsSavingToFile)
            return true;
        if (mIsRecording && null != mRecorder) {
            // start saving to file
            DateFormat df = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
            String date = df.format(Calendar.getInstance().getTime());
            mPCMFileName = "Record_" + date;
            synchronized (mSaveLock) {
                mFileWriter = new WAVFileWriter(mPCMFileName,
                        mPCMFilePath,
                        mSampleRate,
                        (AudioFormat.ENCODING_PCM_16BIT != mPCMFormat) ? 1: 2, // bytes per sample
                        1); // num channels
                success = mFileWriter.open();
                // The record loop only writes once the writer has opened.
                mIsSavingToFile = success;
            }
        }
        else
            success = false;
        return success;
    }

    private boolean stopSavingToFile(){
        // Cleared before taking the lock so the loop stops entering the write path; closing under
        // mSaveLock keeps close from overlapping a write.
        mIsSavingToFile = false;
        boolean success = false;
        synchronized (mSaveLock) {
            if (mFileWriter != null) {
                success = mFileWriter.close();
                mFileWriter = null;
            }else
                success = true;
        }
        return success;
    }

    /**
     * @param enable Enables or disables the platform noise suppression
     * @return True if the platform supports the noise suppression and the requested setting was changed by this call
     */
    private boolean setNSEnable(boolean enable){
        boolean success = false;
        if (!OclAudioManager.platformNSAvailable()){ // no NS effects available on platform
            return false;
        }
        //NoiseSuppressor.create returns null if the effect is not supported
        boolean enabledAndSupported = (mNS != null) && (mNS.getEnabled());
        if (enable != enabledAndSupported){
            if (enable && null != mRecorder) {
                // Enabling always creates a new effect on the current recorder's session.
                mNS = NoiseSuppressor.create(mRecorder.getAudioSessionId());
                if (null != mNS) {
                    mNS.setEnabled(true);
                    return mNS.getEnabled();
                }else {
                    CLogger.Warn(String.format("AudioRecordJni.setNSEnable: Failed to create Noise Suppressor effect for audio session %d", mRecorder.getAudioSessionId()));
                    return false;
                }
            }else if (null != mNS){ // disable the effect if it exists
                mNS.setEnabled(false);
                // Released and dropped so the next enable creates a fresh effect for whatever
                // session is current.
                mNS.release();
                mNS = null;
                return true;
            }
        }
        return success;
    }


    /**
     * @param enable Enables or disables the acoustic echo cancellation
     * @return True if the device supports AEC and the requested setting is in effect
     */
    private boolean setAECEnable(boolean enable){
        boolean success = false;
        if (!OclAudioManager.platformAECAvailable()){ // no AEC effects available on platform
            return false;
        }
        //AcousticEchoCanceler.create returns null if the effect is not supported
        boolean enabledAndSupported = (mAEC != null) && (mAEC.getEnabled());
        if (enable != enabledAndSupported){
            if (enable && null != mRecorder) {
                mAEC = AcousticEchoCanceler.create(mRecorder.getAudioSessionId());
                if (null != mAEC) {
                    mAEC.setEnabled(enable);
                    return mAEC.getEnabled();
                }
                else{
                    CLogger.Error(String.format("AudioRecordJni.setAECEnable: Failed to create AEC effect for audio session %d", mRecorder.getAudioSessionId()));
                    return false;
                }
            }else if (null != mAEC){ // disable the effect if it exists
                mAEC.setEnabled(false);
                mAEC.release();
                mAEC = null;
                return true;
            }
        }
        else
            success = true; // already in the requested state
        return success;
    }

    /**
     *
     * @param enable Enables or disables the platform automatic gain control
     * @return True if the platform supports AGC and the requested setting is in effect
     */
    private boolean setAGCEnable(boolean enable){
        boolean success = false;
        if (!OclAudioManager.platformAGCAvailable()){ // no AGC effects available on platform
            return false;
        }
        //AutomaticGainControl.create returns null if the effect is not supported
        boolean enabledAndSupported = (mAGC != null) && (mAGC.getEnabled());
        if (enable != enabledAndSupported){
            if (enable && null != mRecorder) {
                mAGC = AutomaticGainControl.create(mRecorder.getAudioSessionId());
                if (null != mAGC) {
                    mAGC.setEnabled(true);
                    return mAGC.getEnabled();
                }else {
                    CLogger.Warn(String.format("AudioRecordJni.setAGCEnable: failed to create AGC effect for audio session ID %d", mRecorder.getAudioSessionId()));
                    return false;
                }
            }else if (null != mAGC){ // disable the effect if it exists
                mAGC.setEnabled(false);
                mAGC.release();
                mAGC = null;
                return true;
            }
        }
        else
            success = true; // already in the requested state
        return success;
    }

    /**
     * Only flags the change; the record thread rebuilds the recorder on its next cycle, so this
     * takes effect only while capturing.
     */
    private void switchPreferredAudioDevice(int preferredAudioDevice){
        synchronized(mNativeIds) {
            if (mPreferredAudioDevice != preferredAudioDevice) {
                mPreferredAudioDevice = preferredAudioDevice;
                recreateAudioRecordObject = true;
            }
        }
    }

    private void setRecordSource(int recordSource){
        synchronized(mNativeIds) {
            // The device profile can override the requested source.
            if (Device.getProfile().getSetAudioRecordSource())
                recordSource = Device.getProfile().getAudioRecordSource();
            if (recordSource != mRecordSource) {
                mRecordSource = recordSource;
                recreateAudioRecordObject = true;
            }
        }
    }

    private void setNoiseSuppressionEnabled(int recordSource, boolean enabled){
        synchronized(mNativeIds) {
            CLogger.Debug("AudioRecordJni.setNoiseSuppressionEnabled: en = " + enabled);
            // A change forces a full recorder rebuild rather than toggling the effect in place.
            if (enabled != mNoiseSuppressionEnabled) {
                mNoiseSuppressionEnabled = enabled;
                recreateAudioRecordObject = true;
            }
            setRecordSource(recordSource);
        }
    }

    /*
     * recordThread:
     * runs on the thread created in start()
     * loops reading audio samples from AudioRecord and updating settings (AEC, NS, etc.).
     */
    private void recordThread(){
        // Urgent audio priority keeps reads on a 40 ms cycle from falling behind.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        byte[] audioSamples = new byte[mRecordBufferSize];
        while (mIsRecording && mRecorder != null){
            // read the next packet of audio data
            mRecordBuffer.rewind();
            // Blocks for up to one cycle; the count actually read, not the buffer size, is what
            // the native callbacks receive.
            int numAudioBytes = mRecorder.read(audioSamples, 0, mRecordBufferSize);
            // Checked again because stop() clears the flag while read may still be blocked;
            // without this, data read after stop would still reach the clients.
            if ( ! mIsRecording)
                break;
            // Recreation happens here, between reads, so no read ever runs against a recorder
            // being released. The flag is cleared before the work, and a failure ends the thread.
            synchronized(mNativeIds) {
                // handle audio recorder settings, if necessary
                if (recreateAudioRecordObject) {
                    recreateAudioRecordObject = false;
                    // stop running audio recorder
                    stopAudioRecorder();
                    // create a new AudioRecord object with the new settings
                    if (!createAudioRecorder()) {
                        CLogger.Error(String.format("AudioRecordJni.recordThread: failed to recreate recorder with new source %d", mRecordSource));
                        return;
                    }
                    // start the new recorder
                    if (!startAudioRecorder()) {
                        CLogger.Error("AudioRecordJni.recordThread: failed to restart new recorder");
                        return;
                    }
                }
            }
            // write what was read to file if necessary; a stop may have closed the writer since
            // the flag was read
            if (mIsSavingToFile && numAudioBytes > 0){
                synchronized (mSaveLock) {
                    if (mFileWriter != null)
                        mFileWriter.write(audioSamples, numAudioBytes);
                }
            }

            // store the recorded data
            try{
                mRecordBuffer.put(audioSamples);
            }catch (BufferOverflowException e){
                CLogger.Error(String.format("AudioRecordJni.recordThread: exception writing %d bytes to buffer (pos=%d, capacity=%d): %s", mRecordBufferSize, mRecordBuffer.position(), mRecordBuffer.capacity(), e.getMessage()));
            }
            // calculate the recorded data size in bytes and notify interested parties (NativeAudioRecord instances)
            synchronized(mNativeIds) {
                // Two passes per cycle: processing first, then delivery. With noise suppression
                // on, only the first recording client in HashMap iteration order is processed, and
                // that order is not defined. Delivery then goes to every recording client, and a
                // false return from any of them ends capture.
                if (mNativeIds.size() > 0) {
                    for (long nativeId : mNativeIds.keySet()) {
                        if (mNativeIds.get(nativeId)) {
                            //sample data for all interested clients
                            PCMSourceProcessAudio(nativeId, numAudioBytes);
                            if (mNoiseSuppressionEnabled) {// with noise suppression only the first recording client processes the audio
                                break;
                            } // todo: else average over all clients and stuff?

                        }
                    }
                    // transfer recorded data to all interested listeners (clients)
                    for (long nativeId : mNativeIds.keySet()) {
                        if (mNativeIds.get(nativeId)) {
                            if (!PCMSourceDataAvailable(nativeId, numAudioBytes)) {
                                CLogger.Error("AudioRecordJni.recordThread: error handling recorded audio, exit record thread");
                                mIsRecording = false;
                                break;
                            }
                        }
                    }
                }
            }

        }
    }

    /*
     * Native methods
     */
    private static native boolean PCMSourceDataAvailable(long nativeId, int numAudioBytes);
    /**
     * Both native callbacks run on the record thread with the mNativeIds lock held, so start, stop
     * and the setters wait until they return.
     */
    private static native void PCMSourceProcessAudio(long nativeId, int numAudioBytes);

}
