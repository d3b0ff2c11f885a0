/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.opt.terminal;

import java.io.ByteArrayOutputStream;

import opencard.core.terminal.CommandAPDU;

/**
 * An ISO 7816-4 command: CLA INS P1 P2, then Lc and the data when there is
 * data, then Le when le is not negative.
 */
public class ISOCommandAPDU extends CommandAPDU {

    public ISOCommandAPDU(int cla, int ins, int p1, int p2) {
        this(cla, ins, p1, p2, null, -1);
    }

    public ISOCommandAPDU(int cla, int ins, int p1, int p2, int le) {
        this(cla, ins, p1, p2, null, le);
    }

    public ISOCommandAPDU(int cla, int ins, int p1, int p2, byte[] data) {
        this(cla, ins, p1, p2, data, -1);
    }

    public ISOCommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int le) {
        super(build(cla, ins, p1, p2, data, le));
    }

    private static byte[] build(int cla, int ins, int p1, int p2, byte[] data, int le) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data != null && data.length > 0) {
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (le >= 0)
            out.write(le);
        return out.toByteArray();
    }
}
