package com.sun.opencard.server;

import static org.junit.Assert.*;

import com.sun.opencard.http.ParameterErrorException;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.Test;

public class OCFDispatcherTest {

    public static class Target {
        public Object[] got;

        public String take(Hashtable h, byte[] b, String s, long n) {
            got = new Object[] {h, b, s, n};
            return "ok";
        }
    }

    private final Target target = new Target();

    private String invoke(String... args) throws Exception {
        return new OCFDispatcher().invokeMethod(target, "take", new LinkedList(Arrays.asList(args)));
    }

    private static String serialized(Hashtable h) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(h);
        }
        return new String(bytes.toByteArray(), "ISO-8859-1");
    }

    @Test
    public void argumentsAreConvertedInParameterOrder() throws Exception {
        Hashtable h = new Hashtable();
        h.put("IButton.binary", new byte[] {1, (byte) 0xFF});
        h.put("IButton.verbose", Boolean.TRUE);
        h.put("IButton.count", 3);
        assertEquals("ok", invoke(serialized(h), "\u00ff\u0001", "null", "42", "extra"));
        Hashtable got = (Hashtable) target.got[0];
        assertArrayEquals(new byte[] {1, (byte) 0xFF}, (byte[]) got.get("IButton.binary"));
        assertEquals(Boolean.TRUE, got.get("IButton.verbose"));
        assertArrayEquals(new byte[] {(byte) 0xFF, 1}, (byte[]) target.got[1]);
        assertNull(target.got[2]);
        assertEquals(42L, target.got[3]);
    }

    @Test
    public void badArgumentsGiveParameterErrorException() throws Exception {
        Hashtable h = new Hashtable();
        h.put("when", new Date());
        String[][] calls = {
            {serialized(h), "", "s", "1"},          // a class outside the Hashtable list
            {serialized(new Hashtable()), "", "s", "x"}, // a number that does not parse
            {serialized(new Hashtable()), "", "s"}, // too few arguments
        };
        for (String[] call : calls) {
            try {
                invoke(call);
                fail("accepted " + Arrays.asList(call).subList(1, call.length));
            } catch (ParameterErrorException expected) {
            }
        }
        assertNull(target.got);
    }
}
