/*
 * Signals a failed property or terminal-info lookup, adding nothing to ServerException.
 */
package com.sun.opencard.service.ocf;

import com.sun.opencard.http.ServerException;

public class NoSuchPropertyException extends ServerException {
}
