/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

import opencard.core.OpenCardException;

public class CardServiceException extends OpenCardException {
    public CardServiceException() {}

    public CardServiceException(String msg) {
        super(msg);
    }
}
