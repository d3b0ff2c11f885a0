/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

import java.util.Enumeration;
import java.util.StringTokenizer;

import opencard.core.event.CardTerminalEvent;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;
import standin.Card;

/** One card in one slot, from its insertion until it is removed or closed. */
public class SmartCard {
    private final Slot slot;
    private final Card card;
    private final CardServiceScheduler scheduler;
    private CardID cardID;
    private boolean closed = false;

    private SmartCard(Slot slot, Card card) {
        this.slot = slot;
        this.card = card;
        this.cardID = new CardID(card.getATR());
        this.scheduler = new CardServiceScheduler(this);
    }

    /**
     * Builds the card service registry from the factory class names in
     * OpenCard.services, and a reader for each entry of OpenCard.terminals
     * (name|filter key|uids or *|card file), then watches the readers.
     */
    public static void start() throws ClassNotFoundException, CardServiceException,
            OpenCardPropertyLoadingException, CardTerminalException {
        StringTokenizer st = new StringTokenizer(System.getProperty("OpenCard.services", ""));
        while (st.hasMoreTokens()) {
            Class c = Class.forName(st.nextToken());
            try {
                CardServiceRegistry.getRegistry().add(
                    (CardServiceFactory) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new CardServiceException("cannot create " + c.getName() + ": " + e);
            }
        }
        st = new StringTokenizer(System.getProperty("OpenCard.terminals", ""));
        while (st.hasMoreTokens()) {
            String entry = st.nextToken();
            String[] f = entry.split("\\|", -1);
            if (f.length != 4)
                throw new OpenCardPropertyLoadingException("bad terminal entry " + entry);
            CardTerminalRegistry.getRegistry().add(new CardTerminal(f[0], f[1], f[2], f[3]));
        }
        CardTerminalRegistry.getRegistry().startPolling();
    }

    /** The card of the event's slot, or null when the slot is empty. */
    public static SmartCard getSmartCard(CardTerminalEvent event) throws CardTerminalException {
        Card card = event.getSlot().getCard();
        return card == null ? null : new SmartCard(event.getSlot(), card);
    }

    /**
     * A new instance of the first class, from a factory that knows the card,
     * that can be assigned to clazz; null when none fits.
     */
    public CardService getCardService(Class clazz, boolean blocking)
            throws CardServiceException {
        for (Enumeration fs = CardServiceRegistry.getRegistry().getCardServiceFactories();
             fs.hasMoreElements();) {
            CardServiceFactory f = (CardServiceFactory) fs.nextElement();
            if (!f.knows(cardID))
                continue;
            for (Enumeration cs = f.cardServiceClasses(cardID); cs.hasMoreElements();) {
                Class c = (Class) cs.nextElement();
                if (!clazz.isAssignableFrom(c))
                    continue;
                try {
                    CardService service = (CardService) c.getDeclaredConstructor().newInstance();
                    service.initialize(scheduler, this, blocking);
                    return service;
                } catch (ReflectiveOperationException e) {
                    throw new CardServiceException("cannot create " + c.getName() + ": " + e);
                }
            }
        }
        return null;
    }

    public byte[] exchangeAPDU(byte[] apdu) throws CardTerminalException {
        return checkedCard().transmit(apdu);
    }

    /** Resets the card and returns its new CardID. */
    public CardID reset() throws CardTerminalException {
        checkedCard().reset();
        scheduler.getChannel().setState(null);
        cardID = new CardID(card.getATR());
        return cardID;
    }

    public void close() throws CardTerminalException {
        closed = true;
    }

    private Card checkedCard() throws CardTerminalException {
        if (closed || slot.getCard() != card)
            throw new CardTerminalException("card removed from " + slot.getCardTerminal().getName());
        return card;
    }
}
