package com.sun.opencard.http;

/**
 * A parameter passed to an OCF function was invalid.
 */
public class ParameterErrorException extends ServerException {}
