/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

import opencard.core.util.HexString;

/** A command sent to a card, as its raw bytes. */
public class CommandAPDU {
    protected byte[] apdu;

    public CommandAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }

    public String toString() {
        return HexString.hexify(apdu);
    }
}
