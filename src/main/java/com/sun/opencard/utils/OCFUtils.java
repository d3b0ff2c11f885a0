package com.sun.opencard.utils;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The property file of the server. It holds the server, client and
 * OpenCard properties, and is written back after each change.
 */
public class OCFUtils {

    private static final Properties properties = new Properties();
    private static final PropertyChangeSupport changes =
	new PropertyChangeSupport(OCFUtils.class);
    private static String fileName = null;

    /**
     * Loads the property file, which later changes are written to.
     */
    public static synchronized void load(String file) throws IOException {
	InputStream in = new FileInputStream(file);
	try {
	    properties.clear();
	    properties.load(in);
	    fileName = file;
	} finally {
	    in.close();
	}
    }

    /**
     * Returns the value of key, or def when there is none.
     * @exception OCFException when there is no value and def is null
     */
    public static String getProperty(String key, String def) throws OCFException {
	String value = properties.getProperty(key, def);
	if (value == null)
	    throw new OCFException("no property " + key);
	return value;
    }

    public static void setProperty(String key, String value) {
	Object old;
	synchronized (OCFUtils.class) {
	    old = properties.setProperty(key, value);
	    save();
	}
	changes.firePropertyChange(key, old, value);
    }

    /**
     * @return the old value, or null when there was none
     */
    public static String deleteProperty(String key) {
	Object old;
	synchronized (OCFUtils.class) {
	    old = properties.remove(key);
	    if (old == null)
		return null;
	    save();
	}
	changes.firePropertyChange(key, old, null);
	return (String) old;
    }

    public static Enumeration listPropertyNames() {
	return properties.propertyNames();
    }

    public static void addPropertyChangeListener(PropertyChangeListener l) {
	changes.addPropertyChangeListener(l);
    }

    private static void save() {
	if (fileName == null)
	    return;
	try {
	    OutputStream out = new FileOutputStream(fileName);
	    try {
		properties.store(out, null);
	    } finally {
		out.close();
	    }
	} catch (IOException e) {
	    OCFDebug.printStackTrace(e);
	}
    }
}
