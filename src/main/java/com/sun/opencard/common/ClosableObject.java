package com.sun.opencard.common;

import java.util.Vector;

/**
 * An object that can be closed once. On close it turns inactive, and its
 * EventDispatcher tells each close listener.
 */
public class ClosableObject {

    private final EventDispatcher dispatcher;
    private final Vector listeners = new Vector();
    private volatile boolean active = true;

    public ClosableObject(EventDispatcher dispatcher) {
	this.dispatcher = dispatcher;
    }

    public void addCloseListener(ObjectCloseListener l) {
	listeners.addElement(l);
    }

    public void removeCloseListener(ObjectCloseListener l) {
	listeners.removeElement(l);
    }

    public boolean isActive() {
	return active;
    }

    /**
     * Marks the object inactive and has the dispatcher tell the listeners
     * registered at this moment.
     */
    protected void close() {
	active = false;
	final Object[] ls = listeners.toArray();
	final ClosableObject source = this;
	dispatcher.dispatch(new Runnable() {
		public void run() {
		    for (int i = 0; i < ls.length; i++) {
			((ObjectCloseListener) ls[i]).objectClosed(source);
		    }
		}
	    });
    }
}
