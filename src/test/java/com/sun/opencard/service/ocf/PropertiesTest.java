/*
 * Checks server-wide and per-client properties through dispatchOCFService, on the store that
 * TestServer.load reads in. Server calls pass no client handle; client calls pass the handle that
 * register returns, parsed from its reply. Uid 0 may change server properties and uid 7 may only
 * read them. failure returns the class of the exception a service threw, or null when the call
 * succeeded, so a wrongly passing call shows up as a mismatch against null.
 */
package com.sun.opencard.service.ocf;

import static org.junit.Assert.*;

import com.sun.opencard.TestServer;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFDispatcher;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.server.UnauthorizedAccessException;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Server and client properties, through the dispatcher. */
public class PropertiesTest {

    private final OCFDispatcher dispatcher = new OCFDispatcher();

    @BeforeClass
    public static void load() throws Exception {
        TestServer.load();
    }

    private String call(OCFClientHandle ch, long uid, String method, String... args) throws Exception {
        return dispatcher.dispatchOCFService("OCFService", ch, null, method, uid,
                                             new LinkedList(Arrays.asList(args)));
    }

    private Class failure(OCFClientHandle ch, long uid, String method, String... args) throws Exception {
        try {
            call(ch, uid, method, args);
        } catch (InvocationTargetException e) {
            return e.getCause().getClass();
        }
        return null;
    }

    private OCFClientHandle register(String name) throws Exception {
        // Registers as uid 7 on display ":0" with filter key ":0"; the reply "clienthandle=n\n" is
        // cut down to n.
        String h = call(null, 7, "register", name, ":0", ":0");
        return OCFServer.getClientHandle(Long.parseLong(h.trim().substring("clienthandle=".length())));
    }

    @Test
    public void serverProperties() throws Exception {
        call(null, 0, "setProperty", "colour", "blue");
        assertEquals("value=blue\n", call(null, 7, "getProperty", "colour"));
        // Entries are separated by spaces, so padding the name on both sides matches only a whole
        // key.
        assertTrue(call(null, 7, "listProperties").contains(" colour "));
        // No leading space here, since this key may come first, right after "list=".
        assertTrue(call(null, 7, "listProperties").contains("OpenCard.services "));
        call(null, 0, "deleteProperty", "colour");
        assertEquals(NoSuchPropertyException.class, failure(null, 7, "getProperty", "colour"));
        // Deleting a key that is already gone fails just as reading it does.
        assertEquals(NoSuchPropertyException.class, failure(null, 0, "deleteProperty", "colour"));
    }

    @Test
    public void onlyUidZeroChangesServerProperties() throws Exception {
        call(null, 0, "setProperty", "shape", "round");
        assertEquals(UnauthorizedAccessException.class, failure(null, 7, "setProperty", "shape", "flat"));
        assertEquals(UnauthorizedAccessException.class, failure(null, 7, "deleteProperty", "shape"));
        // The refused calls left the value uid 0 set unchanged.
        assertEquals("value=round\n", call(null, 7, "getProperty", "shape"));
    }

    @Test
    public void clientProperties() throws Exception {
        OCFClientHandle abc = register("abc");
        OCFClientHandle ab = register("ab");
        call(abc, 7, "setClientProperty", "pin", "42");
        assertEquals("value=42\n", call(abc, 7, "getClientProperty", "pin"));
        assertEquals("list=pin \n", call(abc, 7, "listClientProperties"));
        // "ab" is a prefix of "abc" but has none of its properties
        assertEquals("list=\n", call(ab, 7, "listClientProperties"));
        assertEquals(NoSuchPropertyException.class, failure(ab, 7, "getClientProperty", "pin"));
        // The pattern wants "abc" as a whole entry, at the start or after a space and followed by
        // a space, so "list=ab abc \n" matches.
        assertTrue(call(abc, 7, "listClients").matches("list=(.+ )?abc .*\n"));

        call(abc, 7, "deleteClientProperty", "pin");
        assertEquals(NoSuchPropertyException.class, failure(abc, 7, "getClientProperty", "pin"));
        // A second delete of the same key fails.
        assertEquals(NoSuchPropertyException.class, failure(abc, 7, "deleteClientProperty", "pin"));
    }
}
