package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that a card resource is locked.
 */
public class CardLockedException extends ServerException {}
