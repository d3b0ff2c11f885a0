/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.event;

import opencard.core.terminal.Slot;

public class CardTerminalEvent {
    private final Slot slot;

    public CardTerminalEvent(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }
}
