package com.sun.opencard.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFDispatcher;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.utils.OCFUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.concurrent.Executors;

/**
 * The start of the server: loads the property file, starts OCF and serves
 * the dispatcher over HTTP on 127.0.0.1.
 *
 * A request is a form POST with the fields service, method, uid,
 * clienthandle, cardhandle and arg (repeated, in parameter order). The reply
 * is 200 with the method's return text, or 500 with exception=... and
 * message=... lines.
 */
public class OCFHttpServer {

    private final OCFDispatcher dispatcher = new OCFDispatcher();

    /**
     * Usage: OCFHttpServer [-D] [property file]
     */
    public static void main(String[] args) throws Exception {
	String file = "opencard.properties";
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-D"))
		OCFDebug.setEnabled(true);
	    else
		file = args[i];
	}
	HttpServer server = start(file);
	System.out.println("OCF server listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Loads the property file, hands its OpenCard entries to OCF, starts OCF
     * and serves HTTP at the port of the server property port.
     */
    public static HttpServer start(String file) throws Exception {
	OCFUtils.load(file);
	for (Enumeration e = OCFUtils.listPropertyNames(); e.hasMoreElements();) {
	    String name = (String) e.nextElement();
	    if (name.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))
		System.setProperty(name, OCFUtils.getProperty(name, null));
	}
	OCFServer.initializeOCF();
	int port = Integer.parseInt(
	    OCFUtils.getProperty(OCFConstants.OCF_SERVER_PROPERTY_PREFIX + "port", null));
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
	final OCFHttpServer handler = new OCFHttpServer();
	server.createContext("/", exchange -> handler.handle(exchange));
	// blocking calls (waitForCardPresent, lock) each hold a thread
	server.setExecutor(Executors.newCachedThreadPool());
	server.start();
	return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
	int code = 200;
	String body;
	try {
	    body = dispatch(new String(exchange.getRequestBody().readAllBytes(),
				       StandardCharsets.ISO_8859_1));
	} catch (Throwable t) {
	    if (t instanceof InvocationTargetException)
		t = t.getCause();
	    OCFDebug.printStackTrace(t);
	    code = 500;
	    body = "exception=" + t.getClass().getSimpleName() + "\n"
		+ (t.getMessage() == null ? "" : "message=" + t.getMessage() + "\n");
	}
	byte[] out = body.getBytes(StandardCharsets.ISO_8859_1);
	exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=ISO-8859-1");
	exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
	OutputStream os = exchange.getResponseBody();
	os.write(out);
	os.close();
    }

    /**
     * Decodes the form (each %XX is one byte) and runs the call.
     */
    String dispatch(String form) throws Exception {
	String service = null, method = null, uid = null, client = null, card = null;
	LinkedList args = new LinkedList();
	for (String field : form.split("&")) {
	    int eq = field.indexOf('=');
	    if (eq < 0)
		continue;
	    String value = URLDecoder.decode(field.substring(eq + 1), "ISO-8859-1");
	    switch (field.substring(0, eq)) {
	    case "service": service = value; break;
	    case "method": method = value; break;
	    case "uid": uid = value; break;
	    case "clienthandle": client = value; break;
	    case "cardhandle": card = value; break;
	    case "arg": args.add(value); break;
	    }
	}
	if (service == null || method == null || uid == null)
	    throw new ParameterErrorException();
	long id = Long.parseLong(uid);
	OCFClientHandle clientHandle = null;
	OCFCardHandle cardHandle = null;
	if (client != null) {
	    clientHandle = OCFServer.getClientHandle(Long.parseLong(client));
	    clientHandle.verifyUID(id);
	}
	if (card != null)
	    cardHandle = OCFServer.getCardHandle(Long.parseLong(card));
	// a close event meant for an earlier call must not end this one
	Thread.interrupted();
	String rsp;
	if (service.equals("OCFService"))
	    rsp = dispatcher.dispatchOCFService(service, clientHandle, cardHandle, method, id, args);
	else if (cardHandle == null)
	    throw new ParameterErrorException();
	else
	    rsp = dispatcher.dispatchCardService(service, clientHandle, cardHandle, method, id, args);
	return rsp == null ? "" : rsp;
    }
}
