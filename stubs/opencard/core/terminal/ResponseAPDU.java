/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

import java.util.Arrays;

import opencard.core.util.HexString;

/** A card's answer: its data, then the two status bytes. */
public class ResponseAPDU {
    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        this.apdu = apdu.clone();
    }

    /** The data before the status word, or null when there is none. */
    public byte[] data() {
        return apdu.length > 2 ? Arrays.copyOf(apdu, apdu.length - 2) : null;
    }

    public byte sw1() {
        return apdu[apdu.length - 2];
    }

    public byte sw2() {
        return apdu[apdu.length - 1];
    }

    public int sw() {
        return ((sw1() & 0xFF) << 8) | (sw2() & 0xFF);
    }

    public byte[] getBytes() {
        return apdu.clone();
    }

    public String toString() {
        return HexString.hexify(apdu);
    }
}
