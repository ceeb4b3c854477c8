/*
 * Keeps one USB accessory connection and moves bytes over it. A broadcast receiver handles attach
 * and detach intents by opening or closing the accessory's file descriptor and the input and
 * output streams built on it. WriteBytes queues buffers, and a background write thread drains them
 * with retries; ReadBytes blocks until an accessory is connected, then serves bytes from a shared
 * buffer. All connection state is static and guarded by the shared lock, and open and close call
 * notifyAll so that waiting readers recheck the connection. Every connection change is reported to
 * native code through accessoryConnectionChange.
 */
package com.beldanix.onsight.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import com.beldanix.onsight.supportclasses.CLogger;
import com.beldanix.onsight.supportclasses.RepeatingTaskThread;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class iODManager
{
    private final static String TAG = "iODManager";

    /**
     * Compared case-insensitively against each attached accessory's manufacturer in
     * openAttachedAccessory.
     */
    private static final String MANUFACTURER = "Beldanix";
    private static final String MODEL = "iOD";
    private static final String DESCRIPTION = "Onsight Hub";
    /**
     * Custom attach action the receiver listens for; detach uses the platform UsbManager action.
     */
    private static final String ACTION_USB_ACCESSORY_ATTACHED = "com.beldanix.onsight.ACCESSORY_ATTACHED";

    private final static boolean VERBOSE = true; // standard level of verbose logging for this object
    private final static boolean VERBOSE_CONNECTION = false;
    private final static boolean VERBOSE_WRITE = false;
    private final static boolean VERBOSE_READ = false;

    private static UsbManager mUsbManager = null;
    private static UsbAccessory mAccessory = null;
    private static FileInputStream mInputStream = null;
    private static FileOutputStream mOutputStream = null;
    private static ParcelFileDescriptor mFileDescriptor = null;
    private static FileDescriptor mFd = null;

    // queue size above which growth of the write queue is reported
    private static final int WRITE_QUEUE_SIZE_WARNING = 50;
    /**
     * Each queued buffer gets at most five write attempts, with a 100 ms sleep after each failed
     * one. WriteBytes treats a write in progress for longer than 1000 ms as stalled.
     */
    private static final int WRITE_MAX_ATTEMPTS = 5;
    private static final int WRITE_MAX_TIME_MS = 1000;
    private static final int WRITE_RETRY_DELAY_MS = 100;
    /**
     * Size of the shared read buffer, and the most bytes requested from the stream in one read.
     */
    private static final int BUFFER_LENGTH = 65520;

    /**
     * Unbounded queue, so put never blocks; an empty array acts as a wake-up sentinel for the
     * write thread.
     */
    private static LinkedBlockingQueue<byte[]> mWriteBufferQueue = new LinkedBlockingQueue<byte[]>();
    /**
     * Single write thread instance shared across connections; openAccessory starts it when it
     * reports not running.
     */
    private static iODManager.iODManagerWriteThread mWriteThread = new iODManager.iODManagerWriteThread();

    /**
     * iUsbBytesRead is how many valid bytes the last stream read put in inputBuffer, and
     * iReadByteOffset is the next unread index; when they are equal the buffer is exhausted. Both
     * return to 0 on close.
     */
    private static int iReadByteOffset = 0;
    private static int iUsbBytesRead = 0;
    private static byte[] inputBuffer = new byte[BUFFER_LENGTH];

    /**
     * Used only as a monitor, through synchronized blocks and wait/notifyAll, never through its
     * lock() methods.
     */
    private static final ReentrantLock lock = new ReentrantLock();


    // Initialize
    //
    // Static Class initializer to get usb service instance and register for receiver events.
    //
    // Return: 	void 				No return value


    public static void Initialize()
    {
        // openAccessory later uses this manager to open the accessory.
        mUsbManager = com.beldanix.onsight.supportclasses.Context.GetUsbService();

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(ACTION_USB_ACCESSORY_ATTACHED);
        // On Android O and later, the RECEIVER_NOT_EXPORTED flag keeps broadcasts from other apps
        // away from this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(mUsbReceiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            com.beldanix.onsight.supportclasses.Context.GetApplicationContext().registerReceiver(mUsbReceiver, filter);
        }
    }

    public static void Deinitialize()
    {
        // Must follow a matching Initialize; unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        com.beldanix.onsight.supportclasses.Context.GetApplicationContext().unregisterReceiver(mUsbReceiver);
    }

    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (ACTION_USB_ACCESSORY_ATTACHED.equals(action))
            {
                // The extra may be null; openAccessory then logs and returns false, so no
                // connection change is reported.
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);

                // first try to reopen the accessory we already know about,
                // otherwise try the one passed in

                if (mAccessory != null && openAccessory(mAccessory))
                {
                    // openAccessory also returns true when a descriptor is already open, so a
                    // repeated attach reports the connection again.
                    accessoryConnectionChange(true);
                }
                else if (openAccessory(accessory))
                {
                    accessoryConnectionChange(true);
                }
            }
            else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action))
            {
                // Any detach closes the current connection, whichever accessory sent it.
                closeAccessory();
            }
        }
    };


    // openAccessory
    //
    // Open file streams for the given accessory and start the write thread
    //
    // Param: 	accessory 			The accessory to open
    // Return: 	boolean 			open request success/fail
    //
    private static synchronized boolean openAccessory(UsbAccessory accessory)
    {
        // Held together with the class monitor taken by synchronized, so callers take the class
        // monitor first and then lock.
        synchronized (iODManager.lock) {
            try
            {
                if (accessory == null)
                {
                    CLogger.Error("iODManager.openAccessory: Null accessory passed in");
                    return false;
                }

                // An open descriptor means a connection exists; the call succeeds without
                // switching to the passed accessory.
                if (mFileDescriptor != null) {
                    return true;
                }

                // Returns null when the accessory cannot be opened.
                mFileDescriptor = mUsbManager.openAccessory(accessory);
                if (mFileDescriptor != null)
                {
                    // Both streams wrap the same descriptor. mAccessory is set last, so
                    // IsAccessoryConnected turns true only once the streams exist.
                    mFd = mFileDescriptor.getFileDescriptor();
                    mInputStream = new FileInputStream(mFd);
                    mOutputStream = new FileOutputStream(mFd);
                    mAccessory = accessory;

                    //start write thread
                    if(!mWriteThread.isRunning())
                    {
                        // Drops buffers left from the previous connection, including the empty
                        // sentinel queued by closeAccessory.
                        mWriteBufferQueue.clear();
                        mWriteThread.start();
                    }

                    return true;
                }
                else
                {
                    if (VERBOSE) CLogger.Error("iODManager.openAccessory() -- Unable to open filestreams");
                }
            }
            catch(IllegalArgumentException iae)
            {
                CLogger.Error(String.format("iODManager.openAccessory: exception: %s", iae.getMessage()));
                iae.printStackTrace();
            }
            finally {
                // Runs on every exit, early returns included, waking ReadBytes callers blocked in
                // wait.
                lock.notifyAll();
            }
            // Reached when the descriptor could not be opened or an IllegalArgumentException was
            // thrown.
            CLogger.Error("--iODManager.openAccessory: failed to open, return false");
            return false;
        }
    }


// openAttachedAccessory
//
// Search for and open an accessory we're already somehow connected to but didn't have a handle for.
//
// Return: 	boolean 		open request success/fail

    private static synchronized boolean openAttachedAccessory()
    {
        // retVal reports whether a connection exists afterwards, even one that was open before
        // this call.
        boolean retVal;
        boolean openSuccess = false;

        synchronized (iODManager.lock) {
            // The search runs only when no accessory is connected yet.
            if ((mUsbManager != null) && !IsAccessoryConnected()) {
                UsbAccessory accessories[] = mUsbManager.getAccessoryList();
                if (accessories != null) {
                    for (UsbAccessory accessory : accessories) {
                        // The first accessory with a matching manufacturer that opens ends the
                        // search.
                        if (accessory.getManufacturer().equalsIgnoreCase(MANUFACTURER)) {
                            openSuccess = openAccessory(accessory);
                            if (openSuccess)
                                break;
                        }
                    }
                }
            }
            retVal = IsAccessoryConnected();
        }

        // Native code is told only when this call made the connection, and the call is made
        // outside the lock.
        if (openSuccess && retVal) {
            accessoryConnectionChange(openSuccess);
        }

        return retVal;
    }



    // Function: closeAccessory
    //
    // Close filestreams and set to null
    //
    // Param: 		void		all arguments implicit
    // Return: 		void

    private static synchronized void closeAccessory()
    {
        synchronized (iODManager.lock) {
            try {
                if (mFileDescriptor != null) {
                    // The streams share this descriptor, so only the descriptor is closed.
                    mFileDescriptor.close();
                    mFileDescriptor = null;
                }
            }
            catch (java.io.IOException e) {
                CLogger.Error("iODManager.closeAccessory() -- failed to shut down filestreams correctly");
                e.printStackTrace();
            }
            finally {

                //reset some things
                mAccessory = null;
                // The fields are reset in finally, so state is cleared even when close threw.
                mFileDescriptor = null;
                mInputStream = null;
                mOutputStream = null;
                // Resetting the read offsets means the next connection starts with an empty read
                // buffer rather than stale bytes.
                iReadByteOffset = 0;
                iUsbBytesRead = 0;

                //queue up empty buffer to have blocking write unblock
                //and have it terminate itself
                try{
                    // The empty array wakes a write thread blocked in take. Its loop then finds no
                    // accessory and stops itself.
                    mWriteBufferQueue.put(new byte[0]);
                }
                catch(InterruptedException ie){
                    CLogger.Error(String.format("iODManager.closeAccessory: exception queueing empty buffer: %s", ie.getMessage()));
                }

                // Wakes ReadBytes waiters, which recheck the connection and keep waiting.
                lock.notifyAll();
            }
        }
        // Reported on every call, even when nothing was open, such as a detach before any
        // successful open.
        accessoryConnectionChange(false);
    }



    // WriteBytes
    //
    // Put bytes to a queue and trigger write to accessory.
    //
    // Param: 		bytes[]		array of bytes to write
    // Return: 		void

    public static void WriteBytes(byte[] bytes)
    {
        boolean writeError = false;
        synchronized (iODManager.lock) {
            // Bytes are dropped without a log while no accessory stream exists.
            if(mOutputStream == null) return;
            try
            {
                mWriteBufferQueue.put(bytes);

                //closeAccessory if last write didn't return within timeout
                long startWriteAt = mWriteThread.getWriteStartTime();
                // The start time is nonzero only while the write thread is inside a write. For
                // example, a write started at 10000 ms and a call at 11200 ms give 1200 > 1000, so
                // the accessory is closed.
                if (startWriteAt > 0) {
                    long timeSinceWriteStarted = System.currentTimeMillis() - startWriteAt;
                    if(timeSinceWriteStarted > WRITE_MAX_TIME_MS) {
                        CLogger.Error(String.format("iODManager.WriteBytes[%d]: last write taking too long (%dms) close accessory",
                                Thread.currentThread().getId(), timeSinceWriteStarted));
                        writeError = true;
                    }
                }

                //notify if write queue growing beyond warning size
                if(!writeError && mWriteBufferQueue.size() > WRITE_QUEUE_SIZE_WARNING && mWriteBufferQueue.size()%5==0){
                    // Logged only while the size is above 50 and a multiple of 5 (55, 60, ...),
                    // which throttles the warnings.
                    CLogger.Warn(String.format("iODManager.WriteBytes[%d]: write buffer queue has grown to %d",
                            Thread.currentThread().getId(), mWriteBufferQueue.size()));
                }
            }
            catch(Exception e)
            {
                CLogger.Warn(String.format("iODManager.WriteBytes[%d]: exception putting %d bytes on queue: %s",
                        Thread.currentThread().getId(), bytes.length, e.getMessage()));
            }
        }
        // Closed after the lock block ends; closeAccessory takes the class monitor and then lock
        // itself.
        if(writeError)closeAccessory();
    }


    // ReadBytes
    //
    // Wait for a connected accessory, then read through a shared buffer to prevent constant creation of array buffers
    //
    // Param: 		bytes		data buffer for bytes read from the inputstream
    // Param: 		count		number of bytes to read
    // Return: 		int			number of bytes read from the buffer (0 if inputstream read error)
    //
    // NOTE:  Do not call this again until the previous call has returned, unless you don't care about losing data
    //
    public static int ReadBytes(byte[] bytes,
                                int count)
    {
        int x = 0;
        int readCount = 0;

        //wait for accessory to be reconnected if in that state
        synchronized (iODManager.lock) {
            // The loop rechecks after every notifyAll and after spurious wakeups. An interrupt is
            // only logged and waiting continues.
            while (!IsAccessoryConnected()) {
                try {
                    lock.wait();
                }
                catch (InterruptedException ie) {
                    CLogger.Error("iODManager.ReadBytes: interrupted waiting for lock, exception: " + ie.getMessage());
                }
            }
        }

        // Reading happens outside the lock, so two concurrent callers would interleave bytes from
        // the shared buffer.
        try
        {
            while(x<count)
            {
                // Refills only when every buffered byte is used. For example, with 4 unread bytes
                // and count 10, 4 bytes are copied, the buffer is refilled, 6 more are copied, and
                // the rest stay buffered for the next call.
                if(iReadByteOffset == iUsbBytesRead)
                {
                    // If the accessory was closed after the wait, the stream is null. The
                    // resulting exception is caught below, like a read failure.
                    iUsbBytesRead = mInputStream.read(inputBuffer, 0, BUFFER_LENGTH);
                    iReadByteOffset = 0;
                    // The stream ended: the accessory is gone, so this read fails below.
                    if (iUsbBytesRead < 0) {
                        throw new IOException("end of stream");
                    }
                }
                bytes[x] = inputBuffer[iReadByteOffset];
                iReadByteOffset++;
                x++;
            }

            // The result is either the full count or 0. After a failure, bytes may still hold the
            // part copied before it.
            readCount = count;
        }
        catch(Exception ex)
        {
            CLogger.Info("iODManager.ReadBytes: failed reading from accessory, exception: " + ex.getMessage());
            ex.printStackTrace();
            // Closing here makes the next call wait for a reconnect.
            closeAccessory();
        }

        return readCount;
    }


    // IsAccessoryConnected
    //
    // Protected access to accessory existance
    //
    // Return: 	false if accessory doesn't exist
    //
    public static boolean IsAccessoryConnected()
    {
        synchronized (iODManager.lock) {
            // mAccessory is set last on open and cleared on close, so it marks a usable
            // connection.
            return (mAccessory != null);
        }
    }


    // Write thread class
    private static class iODManagerWriteThread extends RepeatingTaskThread {

        /**
         * Wall-clock millis when the current write began, 0 when idle. It is read from other
         * threads, so access goes through lock.
         */
        long writeStartTime = 0;
        public iODManagerWriteThread()
        {
            super("iODManagerWriteThread");
        }

        @Override
        protected void onStart() {
            // Clears any timestamp left from a previous run so WriteBytes does not see a stale
            // stall.
            setWriteStartTime(0);
        }

        @Override
        protected void onStop() {
            // Buffers still queued when the thread stops are discarded.
            mWriteBufferQueue.clear();
        }

        public long getWriteStartTime()
        {
            synchronized (iODManager.lock) {
                return writeStartTime;
            }
        }

        private void setWriteStartTime(long writeStartTime)
        {
            synchronized (iODManager.lock) {
                this.writeStartTime = writeStartTime;
            }
        }

        @Override
        protected void doTask() {
            try {
                // Blocks until a buffer or the empty sentinel arrives; each call handles one
                // buffer.
                byte[] buffer = mWriteBufferQueue.take();

                boolean write_success = false;
                int retries = WRITE_MAX_ATTEMPTS;
                while (retries > 0 && !write_success) {

                    synchronized (iODManager.lock) {
                        if (!IsAccessoryConnected()) {
                            // The inherited mRunning flag is cleared so the thread finishes,
                            // leaving this buffer unwritten.
                            mRunning = false;  //force thread to be finished
                            return;
                        }
                    }

                    if(buffer.length > 0) {
                        // Set before the write so a blocking write becomes visible to WriteBytes
                        // as a growing duration.
                        setWriteStartTime(System.currentTimeMillis());
                        try {
                            mOutputStream.write(buffer);
                            write_success = true;
                        }
                        catch(IOException e)
                        {
                            // Five failures spend at least 500 ms in these sleeps before giving
                            // up.
                            try {
                                //wait a bit before trying to write next buffer
                                Thread.sleep(WRITE_RETRY_DELAY_MS);
                            }
                            catch(InterruptedException ie)
                            {
                                CLogger.Warn(String.format("%s[%d]: exception waiting before next write attempt",
                                        mName ,Thread.currentThread().getId()));

                            }
                        }
                        // Cleared after success or failure, so only a write still in progress
                        // counts as stalled.
                        setWriteStartTime(0);
                    }
                    else if (buffer.length <= 0){
                        // An empty buffer while still connected is consumed without writing
                        // anything.
                        return;
                    }
                    retries--;
                }

                // All attempts failed, so the connection is treated as broken.
                if (!write_success) {
                    CLogger.Warn(String.format("%s[%d]: failed to write to stream, close accessory",
                            mName ,Thread.currentThread().getId()));
                    closeAccessory();
                }
            }
            catch(InterruptedException ie)
            {
                // An interrupt while waiting on the queue is only logged.
                CLogger.Error(String.format("%s[%d]: interrupted exception accessing buffer list: %s",
                        mName ,Thread.currentThread().getId(), ie.getMessage()));
            }
            catch(Exception e)
            {
                // Any other failure, such as a stream nulled by a concurrent close, closes the
                // connection.
                closeAccessory();
            }
        }
    }
    /**
     * Implemented in native code; Java calls it outside the lock after a successful open and after
     * every closeAccessory.
     */
    static native void accessoryConnectionChange(boolean connected);
}
