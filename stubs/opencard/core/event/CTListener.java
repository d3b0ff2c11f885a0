/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.event;

/** Told when a card is inserted into or removed from a reader. */
public interface CTListener {
    void cardInserted(CardTerminalEvent event);

    void cardRemoved(CardTerminalEvent event);
}
