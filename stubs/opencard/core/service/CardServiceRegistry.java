/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

import java.util.Enumeration;
import java.util.Vector;

import opencard.core.terminal.CardID;

/** The card service factories, in the order of OpenCard.services. */
public class CardServiceRegistry {
    private static final CardServiceRegistry registry = new CardServiceRegistry();
    private final Vector factories = new Vector();

    public static CardServiceRegistry getRegistry() {
        return registry;
    }

    void add(CardServiceFactory factory) {
        factories.addElement(factory);
    }

    /** The first factory that knows the card, or null. */
    public CardServiceFactory find(CardID cid) {
        for (Enumeration e = factories.elements(); e.hasMoreElements();) {
            CardServiceFactory f = (CardServiceFactory) e.nextElement();
            if (f.knows(cid))
                return f;
        }
        return null;
    }

    public CardServiceFactory getCardServiceFactory(String name) {
        for (Enumeration e = factories.elements(); e.hasMoreElements();) {
            CardServiceFactory f = (CardServiceFactory) e.nextElement();
            if (f.getName().equals(name))
                return f;
        }
        return null;
    }

    public Enumeration getCardServiceFactories() {
        return factories.elements();
    }
}
