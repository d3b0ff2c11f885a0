/*
 * Stand-in card device (no real smart card is attached): a PayFlex, a file
 * system card. DF 5F00 under the root 3F00 holds the user file 5F30 (record 1
 * name, 2 uid, 3 app type), the password file 5F40 (record 1) and the
 * applets; key 0x10 is the card's PIN, padded with FF to 8 bytes.
 */
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class PayFlexCard extends Card {
    static final int SW_OK = 0x9000;
    static final int SW_WRONG_KEY = 0x6300;
    static final int SW_NOT_VERIFIED = 0x6982;

    /** Records of the elementary files, by file ID. */
    private final Map<Integer, byte[][]> records = new HashMap<>();
    private int selected = 0x3F00;
    private boolean verified;
    private String writing;

    PayFlexCard(byte[] atr, String pin) {
        super(atr, pin);
        records.put(0x5F30, new byte[3][8]);
        records.put(0x5F40, new byte[1][8]);
    }

    protected byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (cla != 0x00)
            return status(0x6E00);
        switch (ins) {
        case 0xA4:
            int fid = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
            if (fid != 0x3F00 && fid != 0x5F00 && !records.containsKey(fid))
                return status(0x6A82);
            selected = fid;
            return status(SW_OK);
        case 0x20:
            if (p2 != 0x10)
                return status(0x6A88);
            verified = pinMatches(data, 0xFF);
            return status(verified ? SW_OK : SW_WRONG_KEY);
        case 0x24:
            if (p2 != 0x10 || data.length != 16)
                return status(0x6A88);
            if (!pinMatches(Arrays.copyOf(data, 8), 0xFF))
                return status(SW_WRONG_KEY);
            byte[] key = Arrays.copyOfRange(data, 8, 16);
            int n = key.length;
            while (n > 0 && key[n - 1] == (byte) 0xFF)
                n--;
            pin = Arrays.copyOf(key, n);
            return status(SW_OK);
        case 0xB2:
        case 0xDC:
            byte[][] file = records.get(selected);
            if (file == null)
                return status(0x6986);
            if (p1 < 1 || p1 > file.length)
                return status(0x6A83);
            if (ins == 0xB2)
                return reply(file[p1 - 1], SW_OK);
            if (!verified)
                return status(SW_NOT_VERIFIED);
            file[p1 - 1] = data;
            return status(SW_OK);
        case 0xCA:
            return reply(appletList(), SW_OK);
        case 0xE0:
        case 0xD6:
        case 0xE4:
            return applet(ins, p1, p2, data);
        default:
            return status(0x6D00);
        }
    }

    /** Create, write and delete applets in the DF; each needs key 0x10 verified. */
    private byte[] applet(int ins, int p1, int p2, byte[] data) {
        if (!verified)
            return status(SW_NOT_VERIFIED);
        if (ins == 0xE0) {
            writing = hex(data);
            applets.put(writing, new byte[0]);
        } else if (ins == 0xD6) {
            byte[] code = applets.get(writing);
            if (code == null)
                return status(0x6986);
            int offset = (p1 << 8) | p2;
            code = Arrays.copyOf(code, Math.max(code.length, offset + data.length));
            System.arraycopy(data, 0, code, offset, data.length);
            applets.put(writing, code);
        } else if (p1 == 1) {
            applets.clear();
        } else if (applets.remove(hex(data)) == null) {
            return status(0x6A82);
        }
        return status(SW_OK);
    }

    public synchronized void reset() {
        verified = false;
        selected = 0x3F00;
        writing = null;
    }
}
