/*
 * Stand-in for the OpenCard Framework, which no registry serves, and a
 * stand-in reader device. A card is in the slot while the reader's card file
 * exists; the file's text gives the card (see standin.Card).
 */
package opencard.core.terminal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import standin.Card;

public class CardTerminal {
    private final String name;
    private final String filterKey;
    private final List uids;
    private final File cardFile;
    private final Slot slot = new Slot(this);
    private Card card;

    /**
     * @param uids the uids admitted, separated by commas, or * for all
     */
    public CardTerminal(String name, String filterKey, String uids, String cardFile) {
        this.name = name;
        this.filterKey = filterKey;
        this.uids = uids.equals("*") ? null : Arrays.asList(uids.split(","));
        this.cardFile = new File(cardFile);
    }

    /** The reader's name followed by | and its filter key. */
    public String getName() {
        return name + "|" + filterKey;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public boolean isClientAuthorized(long uid) {
        return uids == null || uids.contains(String.valueOf(uid));
    }

    /** The reader's configuration: name, filterKey, cardFile, uids. */
    public Properties features() {
        Properties p = new Properties();
        p.setProperty("name", name);
        p.setProperty("filterKey", filterKey);
        p.setProperty("cardFile", cardFile.getPath());
        p.setProperty("uids", uids == null ? "*" : String.join(",", uids));
        return p;
    }

    public Slot getSlot() {
        return slot;
    }

    synchronized Card getCard() {
        return card;
    }

    /**
     * Looks at the card file. Returns 1 when a card came in, -1 when it
     * went out, and 0 when nothing changed.
     */
    synchronized int poll() {
        // a file still empty is being written: its card comes in once it has text
        boolean present = cardFile.isFile() && cardFile.length() > 0;
        if (present == (card != null))
            return 0;
        if (!present) {
            card = null;
            return -1;
        }
        try {
            card = Card.fromText(new String(Files.readAllBytes(cardFile.toPath()),
                                            StandardCharsets.ISO_8859_1));
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }
}
