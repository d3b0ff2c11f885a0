package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that an invalid card handle was used.
 */
public class InvalidCardHandleException extends ServerException {}
