/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

import opencard.core.OpenCardException;

public class CardTerminalException extends OpenCardException {
    public CardTerminalException() {}

    public CardTerminalException(String msg) {
        super(msg);
    }
}
