/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.util;

import opencard.core.OpenCardException;

public class OpenCardPropertyLoadingException extends OpenCardException {
    public OpenCardPropertyLoadingException() {}

    public OpenCardPropertyLoadingException(String msg) {
        super(msg);
    }
}
