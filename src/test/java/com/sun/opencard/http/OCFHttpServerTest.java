package com.sun.opencard.http;

import static org.junit.Assert.*;

import com.sun.opencard.TestServer;
import com.sun.opencard.server.InvalidClientHandleException;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server's calls over HTTP, against the server started as main starts it. */
public class OCFHttpServerTest {

    private static final ExecutorService background = Executors.newCachedThreadPool();

    @BeforeClass
    public static void start() throws Exception {
        TestServer.start();
    }

    @AfterClass
    public static void stop() {
        background.shutdownNow();
    }

    static String ok(long uid, long client, long card, String method, String... args) throws Exception {
        String[] r = TestServer.post(uid, client, card, "OCFService", method, args);
        assertEquals(method + ": " + r[1], "200", r[0]);
        return r[1];
    }

    static String fails(long uid, long client, long card, String method, String... args) throws Exception {
        String[] r = TestServer.post(uid, client, card, "OCFService", method, args);
        assertEquals(method + ": " + r[1], "500", r[0]);
        return r[1].split("\n")[0].substring("exception=".length());
    }

    static String value(String body) {
        return body.substring(body.indexOf('=') + 1, body.length() - 1);
    }

    static long register(long uid, String display, String filterKey) throws Exception {
        return Long.parseLong(value(ok(uid, 0, 0, "register", "app" + uid, display, filterKey)));
    }

    static long card(long uid, long client, String reader) throws Exception {
        return Long.parseLong(value(ok(uid, client, 0, "getCard", reader)));
    }

    @Test
    public void cardsPresentAtStartGetHandles() throws Exception {
        long c = register(100, ":0", ":0");
        assertEquals("value=IButton\n", ok(100, c, card(100, c, "Reader1"), "getCardType"));
    }

    @Test
    public void deregisteredAndMismatchedHandlesAreRefused() throws Exception {
        long c = register(100, ":1", ":1");
        ok(100, c, 0, "listReadersConfigured");
        ok(0, c, 0, "listReadersConfigured");
        assertEquals("InvalidClientHandleException", fails(7, c, 0, "listReadersConfigured"));
        ok(100, c, 0, "deregister");
        assertEquals("InvalidClientHandleException", fails(100, c, 0, "listReadersConfigured"));
    }

    @Test
    public void readersByFilterKeyAndUid() throws Exception {
        assertEquals("list=Reader2 \n", ok(100, register(100, ":1", ":1"), 0, "listReadersConfigured"));
        assertEquals("list=\n", ok(7, register(7, ":1", ":1"), 0, "listReadersConfigured"));
        // under :* the reader of the client's display keeps its short name; the default comes first
        assertEquals("list=Reader2|:1 Reader1 \n",
                     ok(100, register(100, ":0", ":*"), 0, "listReadersConfigured"));
        assertEquals("list=Reader1 \n", ok(7, register(7, ":0", ":*"), 0, "listReadersConfigured"));
    }

    @Test
    public void getCardRefusesEmptyUnknownAndForbiddenReaders() throws Exception {
        TestServer.remove("Reader2");
        long c = register(100, ":1", ":1");
        assertEquals("NoCardException", fails(100, c, 0, "getCard", "Reader2"));
        assertEquals("UnauthorizedAccessException", fails(100, c, 0, "getCard", "Reader9"));
        TestServer.insert("Reader2", "PayFlex");
        card(100, c, "Reader2");
        assertEquals("UnauthorizedAccessException", fails(7, register(7, ":1", ":1"), 0, "getCard", "Reader2"));
    }

    @Test
    public void waitForInsertResetAndRemove() throws Exception {
        TestServer.remove("Reader2");
        final long c = register(100, ":1", ":1");
        Future<String> present = background.submit(() -> ok(100, c, 0, "waitForCardPresent", "Reader2"));
        Thread.sleep(300);
        assertFalse(present.isDone());
        TestServer.insert("Reader2", "CyberFlex");
        final long h = Long.parseLong(value(present.get()));

        Future<String> reset = background.submit(() -> ok(100, c, h, "waitForCardReset"));
        Thread.sleep(300);
        ok(100, register(100, ":1", ":1"), h, "reset");
        reset.get();

        Future<String> removed = background.submit(() -> ok(100, c, h, "waitForCardRemoved"));
        Thread.sleep(300);
        assertFalse(removed.isDone());
        TestServer.remove("Reader2");
        removed.get();
    }

    @Test
    public void cardTypeAtrAndReader() throws Exception {
        TestServer.insert("Reader2", "CyberFlex 3B1696004100AA");
        long c = register(100, ":1", ":1");
        long h = card(100, c, "Reader2");
        assertEquals("value=UnknownCard\n", ok(100, c, h, "getCardType"));
        assertEquals("value=3B1696004100AA\n", ok(100, c, h, "getATR"));
        assertEquals("value=Reader2|:1\n", ok(100, c, h, "getReaderName"));
    }

    @Test
    public void lockKeepsOtherClientsOut() throws Exception {
        long a = register(100, ":0", ":0");
        long b = register(100, ":0", ":0");
        long h = card(100, a, "Reader1");
        ok(100, a, h, "lock", "5");
        try {
            assertEquals("DoubleLockException", fails(100, a, h, "lock", "5"));
            assertEquals("CardLockedException", fails(100, b, h, "exchangeAPDU", "\u0000\u00ff\u0000\u0000"));
            assertEquals("CardLockedException", fails(100, b, h, "unlock"));
            long start = System.currentTimeMillis();
            assertEquals("TimeoutException", fails(100, b, h, "lock", "1"));
            assertTrue(System.currentTimeMillis() - start >= 900);
        } finally {
            ok(100, a, h, "unlock");
        }
        ok(100, b, h, "exchangeAPDU", "\u0000\u00ff\u0000\u0000");
    }

    @Test
    public void deregisteringTheOwnerReleasesTheLock() throws Exception {
        long a = register(100, ":0", ":0");
        long b = register(100, ":0", ":0");
        long h = card(100, a, "Reader1");
        ok(100, a, h, "lock", "5");
        ok(100, a, 0, "deregister");
        ok(100, b, h, "lock", "5");
        ok(100, b, h, "unlock");
    }

    @Test
    public void aRequesterClosedBeforeItGetsTheLockLeavesItWithItsOwner() throws Exception {
        long a = register(100, ":0", ":0");
        long b = register(100, ":0", ":0");
        long h = card(100, a, "Reader1");
        // b's lock call looked its handle up just before b was deregistered
        OCFClientHandle closed = OCFServer.getClientHandle(b);
        ok(100, b, 0, "deregister");
        ok(100, a, h, "lock", "5");
        try {
            assertThrows(InvalidClientHandleException.class, () -> OCFServer.getCardHandle(h).lock(closed, 5));
            assertEquals("CardLockedException",
                         fails(100, register(100, ":0", ":0"), h, "exchangeAPDU", "\u0000\u00ff\u0000\u0000"));
        } finally {
            ok(100, a, h, "unlock");
        }
    }

    @Test
    public void exchangeApduAndReset() throws Exception {
        long c = register(100, ":0", ":0");
        long h = card(100, c, "Reader1");
        assertEquals("responseData=6D00\n", ok(100, c, h, "exchangeAPDU", "\u0000\u00ff\u0000\u0000"));
        ok(100, c, h, "reset");
        assertEquals("value=IButton\n", ok(100, c, h, "getCardType"));
    }

    @Test
    public void cardsAndTheirServices() throws Exception {
        long c = register(100, ":0", ":0");
        assertEquals("list=IButton CyberFlex PayFlex \n", ok(100, c, 0, "listCardsConfigured"));
        assertEquals("list=PayFlexUserInfoCardService PayFlexPinCardService PayFlexCardletAdminCardService \n",
                     ok(100, c, 0, "listCardServices", "PayFlex"));
        assertEquals("CardNotSupportedException", fails(100, c, 0, "listCardServices", "Other"));
    }

    @Test
    public void terminalInfo() throws Exception {
        long c = register(100, ":0", ":0");
        assertEquals("value=" + TestServer.cardFile("Reader1") + "\n",
                     ok(100, c, 0, "getTerminalInfo", "Reader1", "cardFile"));
        assertEquals("NoSuchPropertyException", fails(100, c, 0, "getTerminalInfo", "Reader1", "colour"));
    }

    @Test
    public void newAtrTurnsAnUnknownCardIntoItsType() throws Exception {
        TestServer.insert("Reader2", "PayFlex 3B0102030405");
        long c = register(100, ":1", ":1");
        long h = card(100, c, "Reader2");
        assertEquals("value=UnknownCard\n", ok(100, c, h, "getCardType"));
        String atrs = value(ok(0, c, 0, "getProperty", "PayFlex.ATR"));
        ok(0, c, 0, "setProperty", "PayFlex.ATR", atrs + " 3B0102030405");
        try {
            assertEquals("value=PayFlex\n", ok(100, c, h, "getCardType"));
        } finally {
            ok(0, c, 0, "setProperty", "PayFlex.ATR", atrs);
        }
    }
}
