package com.sun.opencard.opt.security;

/**
 * The name under which a card keeps an entry.
 */
public class PrivateKeyAlias {

    private final String alias;

    public PrivateKeyAlias(String alias) {
	this.alias = alias;
    }

    public String getAlias() {
	return alias;
    }

    public String toString() {
	return alias;
    }
}
