/*
 * Stand-in card device (no real smart card is attached). A reader's card file
 * holds the card's text: its kind (IButton, CyberFlex or PayFlex), optionally
 * an ATR in hex, and optionally pin=<PIN>.
 */
package standin;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import opencard.core.util.HexString;

public class Card {
    public static final String DEFAULT_PIN = "1234";

    private final byte[] atr;
    /** The card's one PIN, as given in the card file. */
    protected byte[] pin;
    /** The applets on the card, by hex AID. */
    protected final Map<String, byte[]> applets = new LinkedHashMap<>();

    protected Card(byte[] atr, String pin) {
        this.atr = atr;
        this.pin = pin.getBytes();
    }

    /** Makes the card that a card file's text describes. */
    public static Card fromText(String text) {
        StringTokenizer st = new StringTokenizer(text);
        String kind = st.hasMoreTokens() ? st.nextToken() : "";
        String atr = null;
        String pin = DEFAULT_PIN;
        while (st.hasMoreTokens()) {
            String t = st.nextToken();
            if (t.startsWith("pin="))
                pin = t.substring(4);
            else
                atr = t;
        }
        byte[] atrBytes = parseHex(atr == null ? defaultATR(kind) : atr);
        switch (kind) {
        case "IButton":
            return new IButtonCard(atrBytes, pin);
        case "CyberFlex":
            return new CyberFlexCard(atrBytes, pin);
        case "PayFlex":
            return new PayFlexCard(atrBytes, pin);
        default:
            return new Card(atrBytes, pin);
        }
    }

    /** The ATR of each kind when the card file gives none. */
    static String defaultATR(String kind) {
        switch (kind) {
        case "IButton":
            return "3B8A00A000000062030401";
        case "CyberFlex":
            return "3B16960041000101";
        case "PayFlex":
            return "3B6900005A00000000000001";
        default:
            return "3B00";
        }
    }

    public byte[] getATR() {
        return atr.clone();
    }

    /** Answers one command APDU: CLA INS P1 P2 [Lc data] [Le]. */
    public synchronized byte[] transmit(byte[] apdu) {
        if (apdu.length < 4)
            return status(0x6700);
        byte[] data = new byte[0];
        if (apdu.length > 5) {
            int lc = apdu[4] & 0xFF;
            if (apdu.length < 5 + lc)
                return status(0x6700);
            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        }
        return answer(apdu[0] & 0xFF, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data);
    }

    /** This card knows no instruction. */
    protected byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        return status(0x6D00);
    }

    /** A reset ends what the card holds for the session. */
    public synchronized void reset() {
    }

    /** Whether the given PIN, padded to 8 bytes with pad, is the card's PIN. */
    protected boolean pinMatches(byte[] given, int pad) {
        return given.length <= 8 && Arrays.equals(padded(given, pad), padded(pin, pad));
    }

    private static byte[] padded(byte[] b, int pad) {
        byte[] r = Arrays.copyOf(b, Math.max(8, b.length));
        Arrays.fill(r, b.length, r.length, (byte) pad);
        return r;
    }

    /** Splits data made of fields that each start with their length byte. */
    protected static List<byte[]> fields(byte[] data) {
        List<byte[]> f = new ArrayList<>();
        for (int i = 0; i < data.length; i += 1 + (data[i] & 0xFF))
            f.add(Arrays.copyOfRange(data, i + 1, Math.min(data.length, i + 1 + (data[i] & 0xFF))));
        return f;
    }

    /** The applets' AIDs, each after its length byte. */
    protected byte[] appletList() {
        byte[] r = new byte[0];
        for (String aid : applets.keySet()) {
            byte[] a = parseHex(aid);
            r = Arrays.copyOf(r, r.length + 1 + a.length);
            r[r.length - 1 - a.length] = (byte) a.length;
            System.arraycopy(a, 0, r, r.length - a.length, a.length);
        }
        return r;
    }

    /** The value's bytes without a sign byte. */
    protected static byte[] magnitude(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 && b.length > 1 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    protected static String hex(byte[] b) {
        return HexString.hexify(b);
    }

    protected static byte[] status(int sw) {
        return reply(new byte[0], sw);
    }

    protected static byte[] reply(byte[] data, int sw) {
        byte[] r = Arrays.copyOf(data, data.length + 2);
        r[data.length] = (byte) (sw >> 8);
        r[data.length + 1] = (byte) sw;
        return r;
    }

    static byte[] parseHex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
