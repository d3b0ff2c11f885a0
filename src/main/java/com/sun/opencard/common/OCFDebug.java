package com.sun.opencard.common;

/**
 * Debug output on standard error, printed only once enabled.
 */
public class OCFDebug {

    private static boolean enabled = false;

    public static void setEnabled(boolean on) {
	enabled = on;
    }

    public static void debugln(String s) {
	if (enabled)
	    System.err.println(s);
    }

    public static void printStackTrace(Throwable t) {
	if (enabled)
	    t.printStackTrace();
    }
}
