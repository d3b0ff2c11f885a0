/*
 * Registers the user info, PIN, key import and cardlet admin CyberFlex services under the name
 * "CyberFlex" by adding each class to the inherited services list.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.CardServiceFactory;

/**
 * The factory of CyberFlex card services.
 */
public class CyberFlexServiceFactory extends CardServiceFactory {

        public CyberFlexServiceFactory() {
            super("CyberFlex");
            services.addElement(CyberFlexUserInfoCardService.class);
            services.addElement(CyberFlexPinCardService.class);
            services.addElement(CyberFlexKeyImportCardService.class);
            services.addElement(CyberFlexCardletAdminCardService.class);

        }

    }
