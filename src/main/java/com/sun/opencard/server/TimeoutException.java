package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception when server callers timeout
 */
 public class TimeoutException extends ServerException {
 }
