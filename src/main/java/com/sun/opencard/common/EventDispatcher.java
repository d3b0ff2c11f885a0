package com.sun.opencard.common;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Delivers close events on its own thread, in the order they were posted.
 * Events posted before activate() wait until the thread starts.
 */
public class EventDispatcher {

    private final LinkedBlockingQueue events = new LinkedBlockingQueue();

    public void dispatch(Runnable event) {
	events.add(event);
    }

    public void activate() {
	Thread t = new Thread("EventDispatcher") {
		public void run() {
		    while (true) {
			try {
			    ((Runnable) events.take()).run();
			} catch (InterruptedException e) {
			    return;
			} catch (RuntimeException e) {
			    OCFDebug.printStackTrace(e);
			}
		    }
		}
	    };
	t.setDaemon(true);
	t.start();
    }
}
