/*
 * Times an interval with System.nanoTime. start() records the start and clears the end, and stop()
 * records the end. The elapsed methods divide the nanosecond difference and truncate, for example
 * 1,999,999 ns gives 1 ms. Read them after stop(), since mEndTime is 0 while running.
 */
package net.mirivex.printservice;

public class StopWatch {
    private long mStartTime = 0;
    private long mEndTime = 0;

    public boolean isRunning() {
        return 0L != mStartTime && 0L == mEndTime;
    }

    public long elapsedMilliseconds() {
        return elapsedNanoseconds() / 1000000L;
    }

    public long elapsedMicroseconds() {
        return elapsedNanoseconds() / 1000L;
    }

    public long elapsedNanoseconds() {
        return mEndTime - mStartTime;
    }

    public void start() {
        mStartTime = System.nanoTime();
        mEndTime = 0L;
    }

    public void stop() {
        mEndTime = System.nanoTime();
    }
}
