package com.sun.opencard.server;

import com.sun.opencard.http.ServerException;

/**
 * Exception when access to the card reader or card is unauthorized.
 */
 public class UnauthorizedAccessException extends ServerException 
  {}
