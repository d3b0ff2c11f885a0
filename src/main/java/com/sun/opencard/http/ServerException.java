package com.sun.opencard.http;

/**
 * Base of every exception that the server reports to a client.
 */
public class ServerException extends Exception {
    public ServerException() {
	super();
    }

    public ServerException(String msg) {
	super(msg);
    }
}
