/*
 * Stand-in card device (no real smart card is attached): a CyberFlex, with the
 * user applet, an RSA key given by its CRT components, a certificate store and
 * an admin applet for loading applets.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

class CyberFlexCard extends AppletCard {
    static final int RSA = 0x80, USER = 0xF0;
    static final int PACKET = 128;

    private final ByteArrayOutputStream keyData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream certData = new ByteArrayOutputStream();
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private BigInteger p, q, u, dp, dq;
    private String installing;

    CyberFlexCard(byte[] atr, String pin) {
        super(atr, pin, USER, new int[] {0x20, 0x24, 0x34, 0x32, 0x3A, 0x36},
              "A00000000101", "A00000000102");
    }

    protected byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (cla == RSA && ins == 0x52) {
            byte[] all = certData.toByteArray();
            int offset = p2 == 0 ? 0 : (p2 - 1) * PACKET;
            if (all.length == 0 || offset >= all.length)
                return status(0x6A82);
            return reply(Arrays.copyOfRange(all, offset, Math.min(all.length, offset + PACKET)), SW_OK);
        }
        if (cla == USER && ins == 0xF2)
            return reply(appletList(), SW_OK);
        if (cla == USER && ins == 0xE8) {
            if (installing == null)
                return status(0x6985);
            code.write(data, 0, data.length);
            if (p1 == 1) {
                applets.put(installing, code.toByteArray());
                installing = null;
            }
            return status(SW_OK);
        }
        boolean admin = cla == USER && (ins == 0xE6 || ins == 0xE4);
        if (!admin && cla != RSA)
            return super.answer(cla, ins, p1, p2, data);
        List<byte[]> f = fields(data);
        if (f.isEmpty() || !pinMatches(f.get(0), 0))
            return status(SW_BAD_PIN);
        byte[] value = f.size() > 1 ? f.get(1) : new byte[0];
        if (admin && ins == 0xE6) {
            installing = hex(value);
            code.reset();
        } else if (admin && p1 == 1) {
            applets.clear();
        } else if (admin) {
            return status(applets.remove(hex(value)) == null ? 0x6A82 : SW_OK);
        } else if (ins == 0x38 || ins == 0x50) {
            ByteArrayOutputStream to = ins == 0x38 ? keyData : certData;
            if (p2 == 1)
                to.reset();
            to.write(value, 0, value.length);
        } else if (ins == 0x14) {
            return status(createKey() ? SW_OK : 0x6A80);
        } else if (ins == 0x48) {
            if (p == null)
                return status(0x9110);
            // CRT: m1 = c^dp mod p, m2 = c^dq mod q, m = m1 + p * (u * (m2 - m1) mod q)
            BigInteger c = new BigInteger(1, value);
            BigInteger m1 = c.modPow(dp, p), m2 = c.modPow(dq, q);
            return reply(magnitude(m1.add(p.multiply(u.multiply(m2.subtract(m1)).mod(q)))), SW_OK);
        } else {
            return status(0x6D00);
        }
        return status(SW_OK);
    }

    /**
     * Reads the key packets: an 8-byte header, then p, q, u, dp and dq, each
     * as C2, length, type and the value.
     */
    private boolean createKey() {
        byte[] k = keyData.toByteArray();
        BigInteger[] c = new BigInteger[5];
        int at = 8;
        for (int i = 0; i < 5; i++) {
            if (at + 2 >= k.length || (k[at] & 0xFF) != 0xC2)
                return false;
            int len = (k[at + 1] & 0xFF) - 1;
            if (at + 3 + len > k.length)
                return false;
            c[i] = new BigInteger(1, Arrays.copyOfRange(k, at + 3, at + 3 + len));
            at += 3 + len;
        }
        p = c[0];
        q = c[1];
        u = c[2];
        dp = c[3];
        dq = c[4];
        return true;
    }
}
