package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that an invalid client handle was used.
 */
public class InvalidClientHandleException extends ServerException {}
