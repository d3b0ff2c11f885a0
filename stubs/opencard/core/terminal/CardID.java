/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

/** Identifies the card in a slot by its ATR. */
public class CardID {
    private final byte[] atr;

    public CardID(byte[] atr) {
        this.atr = atr.clone();
    }

    public byte[] getATR() {
        return atr.clone();
    }
}
