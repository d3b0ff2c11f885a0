package com.sun.opencard.common;

/**
 * A close listener that interrupts the thread that created it, which ends
 * a blocked wait of that thread.
 */
public class ThreadInterrupter implements ObjectCloseListener {

    private final Thread thread = Thread.currentThread();

    public void objectClosed(ClosableObject o) {
	thread.interrupt();
    }
}
