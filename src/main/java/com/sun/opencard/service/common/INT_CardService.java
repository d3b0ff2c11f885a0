package com.sun.opencard.service.common;

import com.sun.opencard.server.OCFCardHandle;

import opencard.core.service.CardService;

/**
 * Base of the wrappers through which the dispatcher calls a card service.
 */
public abstract class INT_CardService {

    protected OCFCardHandle card;
    protected long uid;

    public void setUID(long uid) {
	this.uid = uid;
    }

    public void setCardHandle(OCFCardHandle card) {
	this.card = card;
    }

    public abstract void setCardService(CardService cs);
}
