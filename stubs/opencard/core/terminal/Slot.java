/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

import standin.Card;

/** The one slot of a reader. */
public class Slot {
    private final CardTerminal terminal;

    Slot(CardTerminal terminal) {
        this.terminal = terminal;
    }

    public CardTerminal getCardTerminal() {
        return terminal;
    }

    /** The CardID of the card in the slot, or null when it is empty. */
    public CardID getCardID() throws CardTerminalException {
        Card card = getCard();
        return card == null ? null : new CardID(card.getATR());
    }

    /** The card device in the slot, or null. */
    public Card getCard() {
        return terminal.getCard();
    }
}
