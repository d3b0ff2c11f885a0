package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that the card is not
 * support by the server.
 */
public class CardNotSupportedException extends ServerException {}
