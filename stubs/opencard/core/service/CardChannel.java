/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * The path to a card. It keeps its state (such as the selected applet) from
 * one service to the next, until the card is reset.
 */
public class CardChannel {
    private final SmartCard card;
    private Object state;

    CardChannel(SmartCard card) {
        this.card = card;
    }

    public Object getState() {
        return state;
    }

    public void setState(Object state) {
        this.state = state;
    }

    public ResponseAPDU sendCommandAPDU(CommandAPDU cmd) throws CardTerminalException {
        return new ResponseAPDU(card.exchangeAPDU(cmd.getBytes()));
    }
}
