package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception to indicate that a card resource is
 * was locked a second time by the same owner.
 */
public class DoubleLockException extends ServerException {}
