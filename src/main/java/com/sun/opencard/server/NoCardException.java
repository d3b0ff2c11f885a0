package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that the card has not been inserted.
 */
public class NoCardException extends ServerException {}
