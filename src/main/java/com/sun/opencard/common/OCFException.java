package com.sun.opencard.common;

import com.sun.opencard.http.ServerException;

/**
 * A failure inside the server, such as an absent property.
 */
public class OCFException extends ServerException {
    public OCFException(String msg) {
	super(msg);
    }
}
