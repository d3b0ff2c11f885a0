/*
 * Stand-in card device (no real smart card is attached): an IButton, with the
 * user applet, an RSA key and certificate store, and an applet loader.
 */
package standin;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

class IButtonCard extends AppletCard {
    static final int RSA = 0x80, LOADER = 0xD0;
    static final int BLOCK = 116;

    private byte[] alias, modulus, exponent, cert;
    private boolean keyCreated;
    private int certSize;
    private ByteBuffer load;

    IButtonCard(byte[] atr, String pin) {
        super(atr, pin, 0x00, new int[] {0x36, 0x38, 0x5C, 0x5A, 0x58, 0x56}, "A000000062030400");
    }

    protected byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (cla == RSA)
            return rsa(ins, p1, data);
        if (cla == LOADER)
            return loader(ins, p1, p2, data);
        return super.answer(cla, ins, p1, p2, data);
    }

    private byte[] rsa(int ins, int p1, byte[] data) {
        if (ins == 13)
            return cert == null ? status(0x6A82) : reply(cert, SW_OK);
        List<byte[]> f = fields(data);
        if (f.isEmpty() || !pinMatches(f.get(0), 0))
            return status(SW_BAD_PIN);
        byte[] value = f.size() > 1 ? f.get(1) : new byte[0];
        switch (ins) {
        case 3:
            alias = value;
            keyCreated = false;
            return status(SW_OK);
        case 0:
            modulus = value;
            return status(SW_OK);
        case 2:
            exponent = value;
            return status(SW_OK);
        case 20:
            keyCreated = modulus != null && exponent != null;
            return status(keyCreated ? SW_OK : 0x9110);
        case 21:
            if (!keyCreated)
                return status(0x9110);
            BigInteger m = new BigInteger(1, modulus);
            return reply(magnitude(new BigInteger(1, value).modPow(new BigInteger(1, exponent), m)), SW_OK);
        case 7:
            return reply(alias == null ? new byte[] {0x78} : alias, SW_OK);
        case 12:
            if (p1 == 0) {
                certSize = ByteBuffer.wrap(value).getInt();
                cert = new byte[0];
            } else if (cert == null || cert.length + value.length > certSize) {
                return status(0x6700);
            } else {
                cert = Arrays.copyOf(cert, cert.length + value.length);
                System.arraycopy(value, 0, cert, cert.length - value.length, value.length);
            }
            return status(SW_OK);
        default:
            return status(0x6D00);
        }
    }

    /**
     * INS A6 takes the load data in blocks: [pinLen][pin (8)][aidLen][aid (16)]
     * then the code. A full block of 116 bytes answers 63C1; a shorter one is
     * the last and installs the applet. INS 95 sets modes and unloads.
     */
    private byte[] loader(int ins, int p1, int p2, byte[] data) {
        if (ins == 0xA6) {
            if (p1 == 1 || load == null)
                load = ByteBuffer.allocate(65536);
            load.put(data);
            if (data.length == BLOCK)
                return status(0x63C1);
            byte[] all = Arrays.copyOf(load.array(), load.position());
            load = null;
            if (all.length < 26 || !pinMatches(Arrays.copyOfRange(all, 1, 1 + Math.min(8, all[0])), 0))
                return status(0x6903);
            int aidLength = all[9];
            if (aidLength < 5 || aidLength > 16)
                return status(0x6901);
            applets.put(hex(Arrays.copyOfRange(all, 10, 10 + aidLength)), Arrays.copyOfRange(all, 26, all.length));
            return status(SW_OK);
        }
        if (ins != 0x95)
            return status(0x6D00);
        if (p1 == 1 && p2 == 0x0F)
            return reply(new byte[2], SW_OK);
        if (p1 == 0 && p2 != 0)
            return status(SW_OK);
        List<byte[]> f = fields(data);
        if (f.isEmpty() || !pinMatches(f.get(0), 0))
            return status(0x6903);
        if (p1 == 0) {
            applets.clear();
            return status(SW_OK);
        }
        if (p1 == 3 && f.size() == 2)
            return status(applets.remove(hex(f.get(1))) == null ? 0x6A82 : SW_OK);
        return status(0x6A86);
    }
}
