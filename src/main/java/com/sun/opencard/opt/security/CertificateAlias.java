package com.sun.opencard.opt.security;

/**
 * The name under which a card keeps an entry.
 */
public class CertificateAlias {

    private final String alias;

    public CertificateAlias(String alias) {
	this.alias = alias;
    }

    public String getAlias() {
	return alias;
    }

    public String toString() {
	return alias;
    }
}
