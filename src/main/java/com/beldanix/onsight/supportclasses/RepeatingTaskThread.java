package com.beldanix.onsight.supportclasses;

/**
 * A worker that calls doTask() over and over while mRunning is set. onStart() runs on the new
 * thread before the first task and onStop() after the last. It can be started again once it has
 * stopped.
 */
public abstract class RepeatingTaskThread implements Runnable {
    protected final String mName;
    protected volatile boolean mRunning = false;
    private Thread mThread = null;

    public RepeatingTaskThread(String name) {
        mName = name;
    }

    public synchronized void start() {
        if (isRunning()) {
            return;
        }
        mRunning = true;
        mThread = new Thread(this, mName);
        mThread.start();
    }

    public synchronized boolean isRunning() {
        return mRunning && mThread != null && mThread.isAlive();
    }

    @Override
    public void run() {
        onStart();
        while (mRunning) {
            doTask();
        }
        onStop();
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void doTask();
}
