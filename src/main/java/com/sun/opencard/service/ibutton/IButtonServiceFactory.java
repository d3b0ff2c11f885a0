/*
 * Registers four iButton card services with the base factory under the name "IButton", adding them
 * to its services list in a fixed order.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.CardServiceFactory;

public class IButtonServiceFactory extends CardServiceFactory {

    /**
     * Constructor registers the available services for this smart card.
     */
    public IButtonServiceFactory() {
        super("IButton");
        
        services.addElement(IButtonUserInfoCardService.class);
        services.addElement(IButtonPinCardService.class);
        services.addElement(IButtonKeyImportCardService.class);
        services.addElement(IButtonCardletAdminCardService.class);
    }
}
