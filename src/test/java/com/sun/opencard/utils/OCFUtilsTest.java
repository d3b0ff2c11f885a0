/*
 * Checks OCFUtils on the property store TestServer.load reads in: the fallback for absent keys,
 * writes saved to TestServer.propertyFile, and change events sent to listeners.
 */
package com.sun.opencard.utils;

import static org.junit.Assert.*;

import com.sun.opencard.TestServer;
import com.sun.opencard.common.OCFException;

import java.beans.PropertyChangeEvent;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class OCFUtilsTest {

    @BeforeClass
    public static void load() throws Exception {
        TestServer.load();
    }

    @Test
    public void absentKeyGivesTheDefaultOrOCFException() throws Exception {
        // Given a default, an absent key yields it; with a null default it throws OCFException.
        assertEquals("dflt", OCFUtils.getProperty("test.utils.absent", "dflt"));
        try {
            OCFUtils.getProperty("test.utils.absent", null);
            fail("no OCFException");
        } catch (OCFException expected) {
        }
    }

    @Test
    public void changesAreWrittenBackAndAnnounced() throws Exception {
        final List events = new ArrayList();
        // Filters by name because the listener stays registered and other keys may change during
        // the run.
        OCFUtils.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("test.utils.key"))
                events.add(e);
        });
        OCFUtils.setProperty("test.utils.key", "one");
        assertEquals("one", OCFUtils.getProperty("test.utils.key", null));
        assertEquals("one", saved().getProperty("test.utils.key"));

        assertEquals("one", OCFUtils.deleteProperty("test.utils.key"));
        // Deleting returns the old value, and null when the key is absent; exactly two events
        // means this second delete announced nothing.
        assertNull(OCFUtils.deleteProperty("test.utils.key"));
        assertNull(saved().getProperty("test.utils.key"));

        assertEquals(2, events.size());
        PropertyChangeEvent set = (PropertyChangeEvent) events.get(0);
        PropertyChangeEvent deleted = (PropertyChangeEvent) events.get(1);
        assertEquals("one", set.getNewValue());
        assertEquals("one", deleted.getOldValue());
        assertNull(deleted.getNewValue());
    }

    private static Properties saved() throws Exception {
        Properties p = new Properties();
        // Rereads the file on each call, so the test sees what OCFUtils wrote to disk.
        try (FileInputStream in = new FileInputStream(TestServer.propertyFile)) {
            p.load(in);
        }
        return p;
    }
}
