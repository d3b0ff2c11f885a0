/*
 * Stand-in card device (no real smart card is attached): the user applet that
 * the IButton and CyberFlex stand-ins share.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PIN check and change, and user info and password by application type.
 * Every command that carries a PIN answers 9101 for a wrong one.
 */
abstract class AppletCard extends Card {
    static final int SW_OK = 0x9000;
    static final int SW_BAD_PIN = 0x9101;
    static final int SW_NO_PASSWORD = 0x9105;
    static final int SW_NO_INFO = 0x9108;
    static final int SET_APPTYPE = 0x4E;

    private final int userClass;
    private final int validate, change, setName, getName, setPass, getPass;
    private final List<String> aids;
    private final Map<String, byte[]> info = new HashMap<>();
    private final Map<String, byte[]> passwords = new HashMap<>();

    AppletCard(byte[] atr, String pin, int userClass, int[] ins, String... aids) {
        super(atr, pin);
        this.userClass = userClass;
        validate = ins[0];
        change = ins[1];
        setName = ins[2];
        getName = ins[3];
        setPass = ins[4];
        getPass = ins[5];
        this.aids = Arrays.asList(aids);
    }

    protected byte[] answer(int cla, int ins, int p1, int p2, byte[] data) {
        if (cla == 0x00 && ins == 0xA4)
            return status(p1 == 4 && aids.contains(hex(data)) ? SW_OK : 0x6A82);
        if (cla != userClass)
            return status(0x6E00);
        List<byte[]> f = fields(data);
        if ((ins == setName || ins == setPass) && f.size() == 2) {
            // [[pin][value]][app]: the PIN and the value come joined in one field
            List<byte[]> inner = fields(f.get(0));
            inner.add(f.get(1));
            f = inner;
        }
        if (ins == validate && f.size() == 2)
            return reply(new byte[] {(byte) (pinMatches(f.get(0), 0) ? 0 : 1)}, SW_OK);
        if (ins == change) {
            // [old length][old][new length][new][pin type]
            List<byte[]> pins = fields(Arrays.copyOf(data, Math.max(0, data.length - 1)));
            if (pins.size() != 2)
                return status(0x6700);
            if (!pinMatches(pins.get(0), 0))
                return status(SW_BAD_PIN);
            pin = strip(pins.get(1));
            return status(SW_OK);
        }
        if (ins == getName && f.size() == 1) {
            byte[] name = info.get(text(f.get(0)));
            return name == null ? status(SW_NO_INFO) : reply(name, SW_OK);
        }
        int needed = (ins == SET_APPTYPE || ins == getPass) ? 2 : (ins == setName || ins == setPass) ? 3 : 0;
        if (needed == 0)
            return status(0x6D00);
        if (f.size() != needed)
            return status(0x6700);
        if (!pinMatches(f.get(0), 0))
            return status(SW_BAD_PIN);
        String app = text(f.get(needed - 1));
        if (ins == SET_APPTYPE && p1 == 0xFF) {
            passwords.remove(app);
            return status(info.remove(app) == null ? SW_NO_INFO : SW_OK);
        }
        if (ins == SET_APPTYPE)
            info.putIfAbsent(app, new byte[0]);
        else if (ins == setName)
            info.put(app, f.get(1));
        else if (ins == setPass)
            passwords.put(app, f.get(1));
        else if (passwords.containsKey(app))
            return reply(passwords.get(app), SW_OK);
        else
            return status(SW_NO_PASSWORD);
        return status(SW_OK);
    }

    /** A zero-padded field as text. */
    static String text(byte[] b) {
        return new String(strip(b), StandardCharsets.ISO_8859_1);
    }

    /** A zero-padded field without its padding. */
    static byte[] strip(byte[] b) {
        int n = b.length;
        while (n > 0 && b[n - 1] == 0)
            n--;
        return Arrays.copyOf(b, n);
    }
}
