/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;

/**
 * The readers, in the order of OpenCard.terminals. A thread watches them and
 * tells the listeners of each card that comes or goes.
 */
public class CardTerminalRegistry {
    private static final CardTerminalRegistry registry = new CardTerminalRegistry();
    private static final long POLL_MS = 100;
    private final Vector terminals = new Vector();
    private final Vector listeners = new Vector();

    public static CardTerminalRegistry getRegistry() {
        return registry;
    }

    /** Adds a reader; a card already in it is there from the start, without an event. */
    public synchronized void add(CardTerminal terminal) {
        terminal.poll();
        terminals.addElement(terminal);
    }

    public void addCTListener(CTListener listener) {
        listeners.addElement(listener);
    }

    /** Tells the listener of each card that is in a reader now. */
    public synchronized void createEventsForPresentCards(CTListener listener)
            throws CardTerminalException {
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            if (t.getCard() != null)
                listener.cardInserted(new CardTerminalEvent(t.getSlot()));
        }
    }

    public Enumeration getCardTerminals() {
        return terminals.elements();
    }

    public CardTerminal cardTerminalForName(String name) {
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            if (t.getName().equals(name))
                return t;
        }
        return null;
    }

    /** Starts the thread that watches the readers. */
    public void startPolling() {
        Thread t = new Thread("CardTerminalRegistry") {
            public void run() {
                while (true) {
                    pollAll();
                    try {
                        Thread.sleep(POLL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private synchronized void pollAll() {
        for (Enumeration e = terminals.elements(); e.hasMoreElements();) {
            CardTerminal t = (CardTerminal) e.nextElement();
            int change = t.poll();
            if (change == 0)
                continue;
            CardTerminalEvent event = new CardTerminalEvent(t.getSlot());
            for (Enumeration l = listeners.elements(); l.hasMoreElements();) {
                CTListener listener = (CTListener) l.nextElement();
                if (change > 0)
                    listener.cardInserted(event);
                else
                    listener.cardRemoved(event);
            }
        }
    }
}
