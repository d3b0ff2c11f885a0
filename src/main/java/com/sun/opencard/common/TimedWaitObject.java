package com.sun.opencard.common;

/**
 * A monitor whose timedWait reports how long it waited.
 */
public class TimedWaitObject {

    /**
     * Waits on this object for at most ms milliseconds.
     * @return the milliseconds waited
     */
    public synchronized long timedWait(long ms) throws InterruptedException {
	long start = System.currentTimeMillis();
	wait(ms);
	return System.currentTimeMillis() - start;
    }
}
