package com.sun.opencard.common;

/**
 * Told when a ClosableObject is closed.
 */
public interface ObjectCloseListener {
    void objectClosed(ClosableObject o);
}
