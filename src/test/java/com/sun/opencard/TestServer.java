/*
 * Builds one shared server setup for the tests and drives it over real HTTP. load writes a
 * property file into a new temporary folder and loads it, and start brings up OCFHttpServer on it.
 * post then sends form calls the way a client would. insert and remove simulate cards by writing
 * and deleting the per-reader card files, then poll OCFServer until the reader's card appears or
 * goes. Both load and start are guarded, so every test can call them, in any order and as often as
 * it likes.
 */
package com.sun.opencard;

import com.sun.net.httpserver.HttpServer;
import com.sun.opencard.http.OCFHttpServer;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.utils.OCFUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

/**
 * The one server setup that all tests share: a property file in a temporary
 * folder, with two readers whose card files lie beside it.
 */
public class TestServer {
    public static File dir;
    public static File propertyFile;

    public static synchronized void load() throws Exception {
        // A non-null dir means the file has already been written and loaded.
        if (dir != null)
            return;
        dir = Files.createTempDirectory("ocf").toFile();
        propertyFile = new File(dir, "opencard.properties");
        try (FileWriter w = new FileWriter(propertyFile)) {
            // Port 0 lets the HTTP server pick a free port, which post reads back from the server.
            // Each reader entry ends with the path of its card file.
            w.write("ocf.server.port=0\n"
                + "OpenCard.services=com.sun.opencard.service.ibutton.IButtonServiceFactory"
                + " com.sun.opencard.service.cyberflex.CyberFlexServiceFactory"
                + " com.sun.opencard.service.payflex.PayFlexServiceFactory\n"
                + "OpenCard.terminals=Reader1|:0|*|" + cardFile("Reader1")
                + " Reader2|:1|0,100|" + cardFile("Reader2") + "\n"
                + "ocf.server.IButton.ATR=3B8A00A000000062030401\n"
                + "ocf.server.CyberFlex.ATR=3B16960041000101\n"
                + "ocf.server.PayFlex.ATR=3B6900005A00000000000001\n"
                + "ocf.client.default.defaultreader=Reader2\n");
        }
        // The file is loaded here so that tests can read and change properties without a running
        // server; OCFHttpServer.start loads it again.
        OCFUtils.load(propertyFile.getPath());
    }

    /** Starts the server as main does, with an IButton already in Reader1. */
    public static synchronized void start() throws Exception {
        load();
        if (server != null)
            return;
        // The card is written rather than inserted, because there is no running server yet to poll
        // for its handle.
        write("Reader1", "IButton");
        server = OCFHttpServer.start(propertyFile.getPath());
    }

    private static HttpServer server;

    /**
     * Posts a call; returns the status code and the body. Each argument is
     * sent as one arg field, each char as one byte.
     */
    public static String[] post(long uid, long client, long card, String service, String method,
                                String... args) throws Exception {
        // A client or card handle of 0 or less leaves that field out, so dispatch passes a null
        // handle. Without a card handle, any service but OCFService is rejected with
        // ParameterErrorException.
        String form = "service=" + service + "&method=" + method + "&uid=" + uid
            + (client > 0 ? "&clienthandle=" + client : "") + (card > 0 ? "&cardhandle=" + card : "");
        // Encoding with ISO-8859-1 turns each char into one %XX byte, matching how dispatch
        // decodes.
        for (String a : args)
            form += "&arg=" + URLEncoder.encode(a, "ISO-8859-1");
        HttpURLConnection c = (HttpURLConnection) new URL(
            "http://127.0.0.1:" + server.getAddress().getPort() + "/").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("ISO-8859-1"));
        }
        int code = c.getResponseCode();
        // A 500 reply is read from the error stream. The result looks like {"500",
        // "exception=ParameterErrorException\n"}.
        try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
            return new String[] {String.valueOf(code), new String(in.readAllBytes(), "ISO-8859-1")};
        }
    }

    /** Puts a card into the reader and waits for its handle. */
    public static void insert(String reader, String text) throws Exception {
        // Removing first makes the insert a real change, so awaitCard(true) sees the new card
        // rather than the old one.
        remove(reader);
        write(reader, text);
        awaitCard(reader, true);
    }

    public static void remove(String reader) throws Exception {
        cardFile(reader).delete();
        awaitCard(reader, false);
    }

    static void write(String reader, String text) throws Exception {
        try (FileWriter w = new FileWriter(cardFile(reader))) {
            w.write(text);
        }
    }

    private static void awaitCard(String reader, boolean present) throws Exception {
        // The raw terminal name is the reader name plus its second field from the terminals
        // property, such as Reader2|:1.
        String raw = reader + (reader.equals("Reader1") ? "|:0" : "|:1");
        // It polls at most 100 times, 50 ms apart, so it waits about 5 s. On timeout it returns
        // without failing, leaving the caller's next check to catch it.
        for (int i = 0; i < 100 && (OCFServer.getCard(raw) != null) != present; i++)
            Thread.sleep(50);
    }

    public static File cardFile(String reader) {
        return new File(dir, reader + ".card");
    }
}
