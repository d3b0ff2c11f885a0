package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception when returning reader is not supported 
 */

 public class ReaderNotSupportedException extends ServerException
 {}
