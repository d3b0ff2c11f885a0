/* Stand-in for the OpenCard Framework, which no registry serves: only the members that this server calls. */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.terminal.CardID;

/** Knows a kind of card and the card service classes for it. */
public abstract class CardServiceFactory {
    public abstract String getName();

    public abstract boolean knows(CardID cid);

    public abstract Enumeration cardServiceClasses(CardID cid);
}
