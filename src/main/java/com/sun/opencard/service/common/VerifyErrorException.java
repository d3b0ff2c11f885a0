/*
 * Subclass of ServerException adding no fields or behaviour beyond a no-argument constructor.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.http.ServerException;

public class VerifyErrorException extends ServerException {
	
    public VerifyErrorException(){
        super();
    }
    
}
