/*
 * Plays mono PCM through an Android AudioTrack in streaming mode, pulling each block from native
 * code through JNI. The constructor sizes one block, and initialize builds the track with retries.
 * start launches a player thread that loops: it asks the native side to fill the play buffer,
 * copies the buffer into a byte array and writes that to the track; stop and deinitialize tear
 * this down. A count of frames written but not yet played is kept by comparing the track's
 * playback head between calls, and it is handed back to the native fill on each loop. Between
 * startSavingToFile and stopSavingToFile, written audio is also copied to a WAV file, with
 * mSaveLock keeping the writer stable while the player thread uses it.
 */
package com.beldanix.onsight.streams;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.Device;
import com.beldanix.onsight.supportclasses.OclAudioManager;
import com.beldanix.onsight.supportclasses.WAVFileWriter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AudioTrackJni{
    
	private static final String TAG = "AudioTrackJni";
    
    // JNI members
    private ByteBuffer mPlayBuffer = null;
    /**
     * Heap copy of mPlayBuffer's bytes with the same length, used because the track's write takes
     * a byte array; after a write its contents are also what goes to the WAV file.
     */
    private byte[] mTempPlayBuffer = null;
    /**
     * Bytes in one block, fixed by the constructor and also passed to the native fill as the
     * amount it may produce.
     */
    private int mPlayBufferSize = 0;
    /**
     * Opaque handle given by the caller and passed back unchanged on every native call.
     */
    private long mNativeId = 0;
    private int mSampleRate = 8000;
    private int mPlayDurationMs = 40; // how long data in each buffer
    private int mAudioFormat = android.media.AudioFormat.ENCODING_PCM_16BIT;
    
    // Audio playback
    private AudioTrack mPlayer = null;
    private int mPlayerBufSize = 0;
    private final int MAX_AUDIO_TRACK_INIT_TRIES = 10;
    private Thread mPlayerThread = null;
    private boolean mIsPlaying = false;
    private boolean mIsInitialized = false;
    private boolean mPlayoutInitialized = false;
    /**
     * Frames written to the track that the playback head has not yet passed; changed under
     * mSampleLock by playoutBuffer, getBufferedSamples and purgePlayoutBuffer.
     */
    private int mBufferedSamples = 0;
    /**
     * Extended head position at the last count update or purge, the base from which played frames
     * are measured.
     */
    private long mPlayoutPosition = 0;
    /**
     * Times the 32-bit head value has been seen to go backwards; each one adds 2^32 to the
     * extended position.
     */
    private int mNumPlayheadWraps = 0;
    /**
     * Last unsigned head value read, compared with the next read to detect a wrap.
     */
    private long mLastRawPlayoutPosition = 0;
    private long mRawPlayoutPosition = 0;
    private WAVFileWriter mFileWriter = null;
    private String mPCMFileName = "";
    /**
     * Set only to the result of opening the writer, and cleared before the writer is closed; the
     * player thread reads it without the lock and then rechecks the writer under mSaveLock.
     */
    private boolean mIsSavingToFile = false;
    
    /**
     * Guards mFileWriter between the player thread's writes and the start and stop of saving.
     */
    private Object mSaveLock = new Object();
    private Object mSampleLock = new Object();

    /**
     * The result is treated as the number of bytes filled, and only positive values are played.
     */
    private native int PCMSinkFillPlayBuffer( long nativeId, int numSamples, int bufferedSamples );
    /**
     * Receives the negative write result when the player thread ends on an error.
     */
    private native void PCMSinkAudioTrackSetLastError( long nativeId, int errorValue);
    /**
     * Directory handed to every WAVFileWriter; being static, it is shared by all instances.
     */
    public static String mPCMFilePath = "";
    
    /**
     * Captures the format settings and sizes one block; a bytesPerSample of 1 selects 8-bit PCM,
     * and any other value keeps 16-bit.
     */
    public AudioTrackJni(long nativeId, int sampleRate, int rxBlockDurationMilliseconds, int bytesPerSample)
    {
        this.mNativeId = nativeId;
        this.mSampleRate = sampleRate;
        this.mPlayDurationMs = rxBlockDurationMilliseconds;
        if(1 == bytesPerSample){
            mAudioFormat = android.media.AudioFormat.ENCODING_PCM_8BIT;
        }
        
        // size of buffer in bytes of one buffer taken by AudioTrack write()
        mPlayBufferSize = ( mSampleRate * mPlayDurationMs * bytesPerSample) / 1000; 
        // For 8000 Hz, 40 ms and 2 bytes the block is 8000*40*2/1000 = 640 bytes. If allocation
        // throws, the error is only logged and mPlayBuffer stays null, so playoutBuffer does
        // nothing.
        try{
            mPlayBuffer = ByteBuffer.allocateDirect(mPlayBufferSize);
        }
        catch( IllegalArgumentException e )
        {
            CLogger.Error(String.format("AudioTrackJni.AudioTrackJni: Failed to create play buffer with error %s", e.getMessage()));
        }
        mTempPlayBuffer = new byte[mPlayBufferSize];   // copy of the play buffer handed to AudioTrack write()
    }
    
    /**
     * Builds the track at most nine times, since tries starts at 10 and the pre-decrement ends the
     * loop when it reaches 0. A call after success returns the stored size at once. The result is
     * -1 when the last pass failed in construction or state, but it stays the computed size when
     * only the notification period failed, so mIsInitialized is the real success signal.
     */
    private int initialize(int streamType, int deviceType){
        if(mIsInitialized == true){
            return mPlayerBufSize;
        }
        
        int channels = android.media.AudioFormat.CHANNEL_OUT_MONO;
        int minPlayoutBufferSize =  AudioTrack.getMinBufferSize(mSampleRate, channels,mAudioFormat);
        
        int tries = MAX_AUDIO_TRACK_INIT_TRIES;
        while( false == mIsInitialized && 0 < --tries ){

            // Three blocks, but never below the platform minimum; for a 640-byte block that is
            // max(minimum, 1920).
            mPlayerBufSize = Math.max( minPlayoutBufferSize, mPlayBufferSize * 3);    // allocate 3 buffers for the driver
            
            // The previous attempt's track is released before another is built, so its resources
            // are not held twice.
            if (mPlayer != null)
            {
                mPlayer.release();
                mPlayer = null;
            }


            // clear buffer positional trackers
            mBufferedSamples = 0;
            mRawPlayoutPosition = 0;
            mLastRawPlayoutPosition = 0;
            
            try{

                AudioAttributes aa;
                
                OclAudioManager.getOclAudioManager().setAudioMode(Device.getProfile().getAudioMode());
                
                CLogger.Debug(String.format("AudioTrackJni.initialize: contentType = %d", streamType));
                
                // The stream type is passed as the content type: speech selects voice communication
                // usage and anything else selects media.
                int usage = streamType==AudioAttributes.CONTENT_TYPE_SPEECH?AudioAttributes.USAGE_VOICE_COMMUNICATION:AudioAttributes.USAGE_MEDIA;                    
                aa = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(streamType)
                .build();
                
                AudioFormat af;
                
                af = new AudioFormat.Builder()
                .setSampleRate(mSampleRate)
                .setEncoding(mAudioFormat)
                .setChannelMask( AudioFormat.CHANNEL_OUT_MONO).build();
                /*
                 * Construct an AudioTrack object. Parameters:
                    aa - AudioAttributes.Builder() object
                    af - AudioFormat.Builder() object
                    mPlayerBufSize - size of the audio buffer which will be filled with write() method
                    AudioTrack.MODE_STREAM - Puts data in the AudioTrack with write commands.
                    AudioManager.AUDIO_SESSION_ID_GENERATE - let the system generate a new session id.  
                */
                mPlayer = new AudioTrack(  aa ,af,mPlayerBufSize,android.media.AudioTrack.MODE_STREAM,AudioManager.AUDIO_SESSION_ID_GENERATE);  
                setPreferredOutputDevice(deviceType);
           }
           catch( IllegalArgumentException e )
           {
               CLogger.Error(String.format("AudioTrackJni.initialize: failed to create AudioTrack with buf size %d, exception %s", mPlayerBufSize, e.getMessage() ));
               // -1 marks the failed build; the next pass recomputes the size.
               mPlayerBufSize = -1;
           }

           if( null != mPlayer)
           {
               if ( android.media.AudioTrack.STATE_INITIALIZED !=  mPlayer.getState() ){
                   CLogger.Error("AudioTrackJni.initialize: AudioTrack not in initialized state");
                   mPlayerBufSize = -1;
               }
               else 
               {
                   // Whole thousands of frames per period: 8000 Hz gives 8000 frames, while 44100
                   // Hz truncates to 44000.
                   int samplePeriod = (mSampleRate/1000) * 1000;
                   // A non-zero result leaves mIsInitialized false, so the loop tries a fresh
                   // track.
                   int result =  mPlayer.setPositionNotificationPeriod( samplePeriod );
                   if(0 != result)
                   {
                       CLogger.Warn(String.format("AudioTrackJni.initialize: failed to set position notification period, error %d", result));
                   }else{
                       mIsInitialized = true;
                   }
               }
           }
           
           if(true != mIsInitialized){
           CLogger.Warn(String.format("AudioTrackJni.initialize: could not initialize AudioTrack, try again %d times", tries));
           }
        }
        if(false == mIsInitialized){
            CLogger.Error(String.format("AudioTrackJni.initialize: could not initialize AudioTrack after %d tries", ( MAX_AUDIO_TRACK_INIT_TRIES - tries)));
        }
        return mPlayerBufSize;
    }
    
    /**
     * Applies routing to the current track and does nothing before a track exists.
     */
    private void setPreferredOutputDevice (int deviceType)
    {
        
        if (null != mPlayer)
        {
            // Only a USB device type looks for a USB output. Any other value clears the preference
            // so routing falls back to the default.
            if (deviceType == AudioDeviceInfo.TYPE_USB_DEVICE)
            {
                // Either a USB device or a USB headset output is accepted.
                AudioDeviceInfo adi = OclAudioManager.getOclAudioManager().findAudioDevice(AudioManager.GET_DEVICES_OUTPUTS, new int[]{AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_HEADSET});
                
                if (null != adi)
                {
                    CLogger.Debug("AudioTrackJni.setPreferredOutputDevice: setting preferred device to " + adi.getProductName().toString());
                    mPlayer.setPreferredDevice(adi);
                }
                else
                {
                    CLogger.Warn("AudioTrackJni.setPreferredInputDevice: could not find a USB audio device");
                }
            }
            else // reset to the default device
            {
                mPlayer.setPreferredDevice(null);
            }
        }  
    
    }

    
    /**
     * Closes any WAV file first, then stops playback and the thread before releasing the track.
     * The release still runs when stop returns early on an uninitialized track. Clearing both
     * flags makes the next initialize build anew and the next playout raise its thread priority
     * again.
     */
    private void deinitialize(){
        stopSavingToFile();
        stop();
        if( null != mPlayer )
        {
            mPlayer.release();
            mPlayer = null;
        }
        mPlayoutInitialized = false;
        mIsInitialized = false;
    }
    
    /**
     * Needs a successful initialize; play throws IllegalStateException on a track that is not
     * ready, and that becomes false.
     */
    private boolean startPlayout()
    {
        boolean ret = true;
        if( false == mIsInitialized || null == mPlayer){
            ret = false;
        }
        else
        {
            try{
                // start playout
                mPlayer.play();
            }
            catch( IllegalStateException e ){
                CLogger.Error(String.format("AudioTrackJni.startPlayout: failed to start AudioTrack with exception %s", e.getMessage()));
                ret = false;
            }
        }
        return ret;
    }
    
    /**
     * Pauses without flushing, so written data stays queued; a later start calls play and resumes
     * it.
     */
    private boolean pausePlayout(){
        boolean ret = true;
        if( false == mIsInitialized || null == mPlayer){
            ret = false;
        }
        else
        {
            try{
                mPlayer.pause();
            }
            catch( IllegalStateException e ){
                CLogger.Error(String.format("AudioTrackJni.pausePlayout: exception pausing playback: %s", e.getMessage()));
                ret = false;
            }

        }  
        return ret;
    }
    
    /**
     * Stops only a playing track, but flushes and resets the counters whenever a track exists, so
     * a paused track also loses its queued data.
     */
    private boolean stopPlayout()
    {
        boolean ret = true;
        if(  null != mPlayer )
        {
            int playState = mPlayer.getPlayState();
            if (  android.media.AudioTrack.PLAYSTATE_PLAYING == playState)
            {
               try{
                   mPlayer.stop();
               }
               catch( IllegalStateException e )
               {
                   CLogger.Error(String.format("AudioTrackJni.stopPlayout: failed to stop audio track, error %s",e.getMessage()) );
                   ret = false;
               }
            }
            
            purgePlayoutBuffer();
        }

        return ret;
    }
    
    /**
     * Returns true at once when already saving and false when there is no track. The name is
     * Playback_ plus a yyMMdd_HHmmss timestamp in US digits; the sample width is 2 bytes unless
     * 8-bit is in use, with one channel.
     */
    private boolean startSavingToFile(  )
    {
        if(true == mIsSavingToFile )
        {
            return true;
        }else if( null == mPlayer )
        {
            return false;
        }

        boolean ret = false;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        Calendar calendar = Calendar.getInstance();

        mPCMFileName = "Playback_" + dateFormat.format(calendar.getTime());

        synchronized(mSaveLock)
        {
            mFileWriter = new WAVFileWriter( mPCMFileName, mPCMFilePath , mSampleRate,(android.media.AudioFormat.ENCODING_PCM_8BIT != mAudioFormat)?2:1 , 1 );
            ret = mFileWriter.open();

            // The flag turns on only if the file opened, and it is set after mFileWriter inside
            // the lock.
            mIsSavingToFile  = ret;
        }
        
        return ret;
    }

    private boolean stopSavingToFile()
    {
        boolean ret = true;

        // Cleared before taking the lock so the player thread stops entering the save path while
        // the writer closes.
        mIsSavingToFile = false;

        synchronized( mSaveLock )
        {
            if( null != mFileWriter )
            {
                // When no writer was open the result stays true.
                ret = mFileWriter.close();
                
                mFileWriter = null;
            }
        }

        return ret;
    }

    /**
     * Creates a player thread only when not already playing, then starts the track. If the track
     * fails to start, the unstarted thread is dropped. If the track plays and the thread is not
     * alive, the thread is started; a thread that already ran to its end throws
     * IllegalThreadStateException, and start then reports false. Calling start while the thread
     * runs, for example after pausePlayout, only resumes the track.
     */
    private boolean start(){
        
        if ( false == mIsInitialized ) {
            return false;
        }
        
        if( false == mIsPlaying ){
            mIsPlaying = true;
            mPlayerThread = new Thread( new Runnable() {
                @Override 
                public void run(){
                    playerThreadRoutine();
                }
            });
        }

        if( false == startPlayout() ){
            mIsPlaying = false; 
            mPlayerThread = null;
        }else if ( false == mPlayerThread.isAlive() ){
            try{
                mPlayerThread.start();
            }catch (IllegalThreadStateException  e){
                CLogger.Error(String.format("AudioTrackJni.start: failed to start player thread with error %s", e.getMessage()));
                mIsPlaying = false;
            }
        }
        return mIsPlaying;
    }
    
    private boolean stop(){
        boolean ret = true;
        if ( false == mIsInitialized ){
            return ret;
        }
        // Cleared first so the player thread leaves its loop after its current fill or write.
        mIsPlaying = false;
        
        ret = stopPlayout();
        // Waits at most 2 seconds; after a timeout the reference is dropped even if the thread is
        // still running.
        if( null != mPlayerThread && mPlayerThread.isAlive() ){
            try{
                mPlayerThread.join(2000);
            }catch( InterruptedException e)
            {
                CLogger.Warn(String.format("AudioTrackJni.stop: player thread failed to join with error %s", e.getMessage()));
                ret = false; 
            }

            mPlayerThread = null;
        }
        
        return ret;
    }

    
    /**
     * Drops all queued audio and restarts the counters from the track's head after the flush.
     */
    private boolean purgePlayoutBuffer()
    {
        
        boolean ret = true;

        if( null != mPlayer)
        {
            int playState = mPlayer.getState();
            if( android.media.AudioTrack.PLAYSTATE_PLAYING == playState )
            {
                try{
                    mPlayer.pause();
                }catch( IllegalStateException e ){
                    ret = false;
                }
            }
            mPlayer.flush(); // flush before clearing buffered samples so the trackers stay in sync
            
            // Zeroing the last raw value before reading the head means a head that drops to a low
            // value after the flush is not counted as a wrap.
            mLastRawPlayoutPosition = 0;
            mRawPlayoutPosition = 0;
            // The new head becomes the base for getBufferedSamples, so frames played before the
            // flush are not subtracted from the next count.
            mPlayoutPosition = getPlaybackHeadPosition();

            synchronized(mSampleLock)
            {
                mBufferedSamples = 0;
            }

            if( playState != mPlayer.getState() ){
                try
                {
                   mPlayer.play();
                }catch( IllegalStateException e ){
                    return false;
                }
            }
        }
        return ret;
    }
    
    /**
     * Reads the track's int head position as an unsigned 32-bit frame count and widens it into a
     * long that keeps growing past 2^32. Any read lower than the previous one counts as a wrap, so
     * reads must come before the head advances 2^32 frames. Example: last raw value 4294967000 and
     * now 200 gives one wrap, so the result is 200 + 4294967296 = 4294967496. A non-null track is
     * required.
     */
    private long getPlaybackHeadPosition(){
        long headPosition = mPlayer.getPlaybackHeadPosition() & 0xffffffffL;
        mRawPlayoutPosition = headPosition;
        if( headPosition < mLastRawPlayoutPosition )
        {
            ++mNumPlayheadWraps;
        }
        mLastRawPlayoutPosition = headPosition;
        return (headPosition + ((long) mNumPlayheadWraps << 32));
    }
    
    /**
     * Subtracts the frames played since the last call and moves the base to the current head.
     * Example: count 960, base 1000 and head 1320 give 960 - 320 = 640. When the count is already
     * 0 only the base moves. With no track the count is returned unchanged.
     */
    private int getBufferedSamples(){
        synchronized( mSampleLock ) {
        long playoutHead = 0;
            if( null != mPlayer )
            {
                playoutHead = getPlaybackHeadPosition(); 
                mBufferedSamples -= (mBufferedSamples==0)?0:(int)(playoutHead - mPlayoutPosition);
                mPlayoutPosition = playoutHead; 
            }
        }
        return mBufferedSamples;
    }
    
    /**
     * Writes the current block to the track and returns the updated buffered frame count, or the
     * track's negative error code if the write failed.
     */
    private int  playoutBuffer( int howManyBytes )
    {
        
        // Runs on the first playout after each initialize; a failure to raise the priority is
        // ignored.
        if (!mPlayoutInitialized)
        {
            try{
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            }catch( Exception e ){
            }
            mPlayoutInitialized = true;
        }
        int writeRet = 0;

        if( true == mIsInitialized &&  null != mPlayBuffer && null != mPlayer )
        {
            // copy the direct buffer into a byte array for AudioTrack write()
            try 
            {
                mPlayBuffer.get( mTempPlayBuffer );
            }
            catch ( BufferUnderflowException e ){
                CLogger.Warn(String.format("AudioTrackJni.playoutBuffer: underflow on play buffer, contains %d, want %d", mPlayBuffer.capacity(), mTempPlayBuffer.length));
            }
            
            // In stream mode this call blocks until the bytes are queued or an error occurs; a
            // negative result is an error code.
            writeRet = mPlayer.write( mTempPlayBuffer, 0, howManyBytes );
            // reset the position on mPlayBuffer for the next fill
            mPlayBuffer.rewind();
            if(writeRet >= 0)
            {
                if(mIsSavingToFile)
                {
                synchronized(mSaveLock)
                {
                    // Only what the track took is saved; a stop may have closed the writer since
                    // the flag was read.
                    if( null != mFileWriter )
                        mFileWriter.write(mTempPlayBuffer, writeRet);
                }
                }

                synchronized(mSampleLock) {
                
                    // Converts bytes to frames for mono: 640 bytes add 320 frames for 16-bit and
                    // 640 for 8-bit. The recount right after it folds in what played during the
                    // write, and the re-entrant lock lets the nested synchronized call proceed.
                    mBufferedSamples += writeRet/((android.media.AudioFormat.ENCODING_PCM_8BIT!=mAudioFormat)?2:1);
                    mBufferedSamples = getBufferedSamples();

                }

            }
            if( howManyBytes != writeRet )
            {
                CLogger.Warn(String.format("AudioTrackJni.playoutBuffer: failed to write %d bytes to audio track, only wrote %d", howManyBytes, writeRet ) );
            }
            // On success the caller gets the frame count rather than the byte count.
            writeRet = (writeRet>=0)?mBufferedSamples:writeRet;
        }
        
        return writeRet;
    }
    
    /**
     * Runs until stop clears mIsPlaying or a write fails. Each pass tells the native fill how many
     * bytes fit and how many frames are still queued, then plays whatever it produced. A fill of
     * zero or less writes nothing, and the loop asks again.
     */
    private void playerThreadRoutine()
    {
        int ret = 0;
        
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        while( mIsPlaying && 0 == ret )
        {
            int bytesFilled = PCMSinkFillPlayBuffer( mNativeId, mPlayBufferSize, getBufferedSamples() );
            
            // stop may have run during the native call, so the block is not written once playback
            // has been stopped.
            if (! mIsPlaying) break;
            
            if( bytesFilled > 0)
            {
                int bufferedSamples = playoutBuffer( bytesFilled );
                if( 0 > bufferedSamples )
                {
                    ret = bufferedSamples;
                }
            }
        }
        // Only an exit on an error is reported to native code; a normal stop is not.
        if( 0 != ret )
        {
            Log.i(TAG,String.format("playerThreadRoutine: exiting due to error %d", ret )); 
            PCMSinkAudioTrackSetLastError( mNativeId, ret);
        }
    }

}
