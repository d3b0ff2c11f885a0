/*
 * Runs each card kind's services through dispatchCardService, the entry the dispatcher offers for
 * card services, against cards put into Reader2 with TestServer.insert. One client is registered
 * once, for uid 100 with display and filter key ":1", and every test shares it. Each test first
 * inserts a card text and takes the new card's handle, so call and failure act on the last
 * inserted card. Arguments travel as strings, with byte arrays mapped one byte to one char. A
 * service's own error comes back wrapped in InvocationTargetException, and failure unwraps it for
 * the assertions.
 */
package com.sun.opencard.service.common;

import static org.junit.Assert.*;

import com.sun.opencard.TestServer;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFDispatcher;
import com.sun.opencard.server.OCFServer;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.LinkedList;

import org.junit.BeforeClass;
import org.junit.Test;

/** Card services through dispatchCardService, on cards inserted through their card file. */
public class CardServicesTest {

    /**
     * The three card types the loops go through; each alone is also a card text insert accepts.
     */
    private static final String[] KINDS = {"IButton", "CyberFlex", "PayFlex"};
    private static final OCFDispatcher dispatcher = new OCFDispatcher();
    /**
     * Set once in start and shared by every test, so it must stay registered for the whole class.
     */
    private static OCFClientHandle client;
    /**
     * JUnit builds a new instance for each test, so this is null until that test calls insert.
     */
    private OCFCardHandle card;

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
        LinkedList args = new LinkedList();
        args.add("cards");
        args.add(":1");
        args.add(":1");
        // Register takes no client or card handle, hence the two nulls; its arguments are the
        // name, the display and the filter key.
        String h = dispatcher.dispatchOCFService("OCFService", null, null, "register", 100, args);
        // The reply has the form "clienthandle=5\n": trim drops the newline, and cutting the
        // prefix leaves 5 to parse.
        client = OCFServer.getClientHandle(Long.parseLong(h.trim().substring("clienthandle=".length())));
    }

    private void insert(String text) throws Exception {
        // Replaces whatever card Reader2 held, so each test starts from a freshly inserted card
        // with its own PIN and contents.
        TestServer.insert("Reader2", text);
        // Under filter key ":1" the reader is known by its name qualified with the display, here
        // "Reader2|:1".
        card = OCFServer.getCard("Reader2|:1");
    }

    private String call(String service, String method, Object... args) throws Exception {
        LinkedList list = new LinkedList();
        for (Object a : args)
            list.add(a instanceof byte[] ? new String((byte[]) a, "ISO-8859-1") : a);
        // The uid must match the one the client was registered under.
        return dispatcher.dispatchCardService(service, client, card, method, 100, list);
    }

    private Throwable failure(String service, String method, Object... args) throws Exception {
        try {
            // Any exception other than InvocationTargetException is not caught and ends the test.
            call(service, method, args);
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
        fail(method + " passed");
        // Never reached, since fail throws, but the compiler needs a return.
        return null;
    }

    private static byte[] resource(String name) throws Exception {
        // The name is resolved from the classpath root; a missing resource gives null and so a
        // NullPointerException.
        return CardServicesTest.class.getResourceAsStream("/" + name).readAllBytes();
    }

    /**
     * Keys carry the card kind as prefix; binary holds size zero bytes, and the PIN is the "1234"
     * the other tests use.
     */
    private static Hashtable options(String kind, String aid, int size) {
        Hashtable h = new Hashtable();
        h.put(kind + ".pin", "1234".getBytes());
        h.put(kind + ".binary", new byte[size]);
        h.put(kind + ".aid", aid);
        return h;
    }

    private static String applet(String kind, String aid, int size) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(options(kind, aid, size));
        }
        // Serialized and turned into ISO-8859-1 text so the dispatcher can rebuild the Hashtable
        // from the string argument.
        return new String(bytes.toByteArray(), "ISO-8859-1");
    }

    @Test
    public void pinOnEveryCard() throws Exception {
        for (String kind : KINDS) {
            insert(kind);
            // The order matters: after changePin to 5678, the old 1234 must be refused; a fresh
            // card per kind restores 1234.
            call("PinCardService", "validatePin", "1234");
            assertEquals(kind, VerifyErrorException.class, failure("PinCardService", "validatePin", "9999").getClass());
            call("PinCardService", "changePin", "1234", "5678");
            call("PinCardService", "validateAndUnlock", "5678");
            assertEquals(kind, VerifyErrorException.class,
                         failure("PinCardService", "validateAndUnlock", "1234").getClass());
        }
    }

    @Test
    public void pinFromTheCardFileAndOverlongPins() throws Exception {
        // Text after the type sets card file values; here the PIN becomes 4321 instead of 1234.
        insert("IButton pin=4321");
        assertEquals(VerifyErrorException.class, failure("PinCardService", "validatePin", "1234").getClass());
        call("PinCardService", "validatePin", "4321");
        // A nine-digit PIN is refused by its length, not as a wrong PIN.
        assertTrue(failure("PinCardService", "validatePin", "123456789").getMessage()
                   .endsWith("Invalid Parameter Length"));
    }

    @Test
    public void userInfoOnEveryCard() throws Exception {
        for (String kind : KINDS) {
            insert(kind);
            // Unlocking first is needed: without it PayFlex refuses setUserInfo, as
            // commandsThatCarryAPinCheckIt shows.
            call("PinCardService", "validateAndUnlock", "1234");
            call("UserInfoCardService", "setUserInfo", "mail", "Ann");
            assertEquals(kind, "username=Ann\n", call("UserInfoCardService", "getUserInfo", "mail"));
            call("UserInfoCardService", "setUserPassword", "mail", "secret");
            assertEquals(kind, "password=secret\n", call("UserInfoCardService", "getUserPassword", "mail"));
            call("UserInfoCardService", "deleteUserInfo", "mail");
            // After deletion PayFlex answers with an empty user name, while the other two kinds
            // throw.
            if (kind.equals("PayFlex"))
                assertEquals("username=\n", call("UserInfoCardService", "getUserInfo", "mail"));
            else
                assertTrue(failure("UserInfoCardService", "getUserInfo", "mail").getMessage()
                           .endsWith("User Info does not exist"));
        }
    }

    @Test
    public void commandsThatCarryAPinCheckIt() throws Exception {
        // No PIN was validated on this fresh card, so the command that carries one fails.
        insert("CyberFlex");
        assertTrue(failure("UserInfoCardService", "getUserPassword", "mail").getMessage()
                   .startsWith("9101"));
        insert("PayFlex");
        assertEquals("63 00 is a wrong key", OCFCardException.class,
                     failure("UserInfoCardService", "getUserPassword", "mail").getClass());
        assertEquals("setUserInfo reports the wrong key", OCFCardException.class,
                     failure("UserInfoCardService", "setUserInfo", "mail", "Ann").getClass());
        call("PinCardService", "validateAndUnlock", "1234");
        // Even after unlocking, the longer key name "mailserver" is refused by length where "mail"
        // was accepted.
        assertTrue(failure("UserInfoCardService", "setUserInfo", "mailserver", "Ann").getMessage()
                   .endsWith("Invalid Parameter Length"));
    }

    @Test
    public void keyImportOnIButton() throws Exception {
        insert("IButton");
        call("PinCardService", "validateAndUnlock", "1234");
        call("KeyImportCardService", "importPrivateKey", "k1", resource("key.pk8"));
        // The certificate is accepted only under the alias of the imported private key, k1 and not
        // k2.
        call("KeyImportCardService", "importCertificate", "k1", resource("cert.der"));
        assertEquals("wrong alias",
                     failure("KeyImportCardService", "importCertificate", "k2", resource("cert.der")).getMessage());
    }

    @Test
    public void keyImportAndCertificatesOnCyberFlex() throws Exception {
        insert("CyberFlex");
        call("PinCardService", "validateAndUnlock", "1234");
        call("KeyImportCardService", "importPrivateKey", "k1", resource("key.pk8"));
        call("KeyImportCardService", "importCertificate", "k1", resource("cert.der"));
        // Each certificate is listed as hex, with a space before it.
        assertEquals("list= " + ServiceUtil.toHexString(resource("cert.der")) + "\n",
                     call("KeyImportCardService", "readCertificates"));
        // 1100 zero bytes are refused for size before anything else about the certificate.
        assertTrue(failure("KeyImportCardService", "importCertificate", "k1", new byte[1100]).getMessage()
                   .endsWith("Certificate is too big"));
        // its CRT component dq is 63 bytes long
        call("KeyImportCardService", "importPrivateKey", "k2", resource("key-short-crt.pk8"));
    }

    @Test
    public void appletsOnIButton() throws Exception {
        insert("IButton");
        // A 14-character AID with a 300-byte binary loads; the PIN for unloading is the "1234"
        // from options.
        call("CardletAdminCardService", "loadApplet", "IButton", applet("IButton", "A0000000010101", 300));
        call("CardletAdminCardService", "unloadApplet", "A0000000010101", "1234");
        // Once unloaded, the applet can no longer be selected, so a second unload fails.
        assertEquals("Unable to select Applet",
                     failure("CardletAdminCardService", "unloadApplet", "A0000000010101", "1234").getMessage());
        call("CardletAdminCardService", "loadApplet", "IButton", applet("IButton", "A0000000010102", 10));
        // With the wrong password no applet is removed, so the later unloadAllApplets still has
        // one to clear.
        assertEquals("Invalid Password",
                     failure("CardletAdminCardService", "unloadAllApplets", "9999").getMessage());
        call("CardletAdminCardService", "unloadAllApplets", "1234");
        failure("CardletAdminCardService", "unloadApplet", "A0000000010102", "1234");
        // An 8-character AID is refused as too short.
        assertEquals("invalid AID length", failure("CardletAdminCardService", "loadApplet", "IButton",
                                                   applet("IButton", "A0000001", 10)).getMessage());
        // Calls the service object directly with a Hashtable, bypassing the dispatcher's
        // conversion, then loads two applets in a row before one is unloaded through the
        // dispatcher.
        INT_CardletAdminCardService admin = (INT_CardletAdminCardService) card.getCardService("CardletAdminCardService");
        admin.loadApplet("IButton", options("IButton", "A0000000010103", 300));
        admin.loadApplet("IButton", options("IButton", "A0000000010104", 300));
        call("CardletAdminCardService", "unloadApplet", "A0000000010104", "1234");
    }

    @Test
    public void appletsOnCyberFlexAndPayFlex() throws Exception {
        for (String kind : new String[] {"CyberFlex", "PayFlex"}) {
            // A fresh card per kind, so the applet list starts empty each time.
            insert(kind);
            call("CardletAdminCardService", "loadApplet", kind, applet(kind, "A0000000010101", 300));
            // A zero-byte binary still loads.
            call("CardletAdminCardService", "loadApplet", kind, applet(kind, "A0000000010102", 0));
            // Applets are listed in load order, each with a space before it.
            assertEquals(kind, "applets= A0000000010101 A0000000010102\n",
                         call("CardletAdminCardService", "listApplets"));
            call("CardletAdminCardService", "unloadApplet", "A0000000010101", "1234");
            failure("CardletAdminCardService", "unloadApplet", "A0000000010101", "1234");
            failure("CardletAdminCardService", "unloadAllApplets", "9999");
            assertEquals(kind, "applets= A0000000010102\n", call("CardletAdminCardService", "listApplets"));
            call("CardletAdminCardService", "unloadAllApplets", "1234");
            assertEquals(kind, "applets=\n", call("CardletAdminCardService", "listApplets"));
            // 34 characters, longer than the 14 accepted above, is refused as an invalid AID
            // length.
            assertEquals("invalid AID length", failure("CardletAdminCardService", "loadApplet", kind,
                                                       applet(kind, "A0" + "00".repeat(16), 10)).getMessage());
        }
    }
}
