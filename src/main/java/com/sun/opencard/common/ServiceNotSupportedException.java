package com.sun.opencard.common;

import com.sun.opencard.http.ServerException;

/**
 * The card offers no service of the name asked for.
 */
public class ServiceNotSupportedException extends ServerException {}
