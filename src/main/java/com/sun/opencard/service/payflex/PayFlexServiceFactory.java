/*
 * Registers the PayFlex card services by passing the name "PayFlex" to the parent factory and
 * appending three service classes to its inherited services list.
 */
package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.CardServiceFactory;

/**
 * A CardServiceFactory for PayFlex.
 */
public class PayFlexServiceFactory extends CardServiceFactory
{
    /**
     * Construct the card service factory.
     */
    public PayFlexServiceFactory()
    {
	super("PayFlex");

	services.addElement(PayFlexUserInfoCardService.class);
	services.addElement(PayFlexPinCardService.class);
	services.addElement(PayFlexCardletAdminCardService.class);
    }
}
