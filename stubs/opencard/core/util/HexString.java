/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.util;

public class HexString {
    /** Two hex digits per byte, upper case. */
    public static String hexify(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }

    /** The low 16 bits as four hex digits. */
    public static String hexifyShort(int value) {
        return String.format("%04X", value & 0xFFFF);
    }
}
