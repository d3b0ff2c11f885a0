package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.PinCardService;

/**
 * The common PinCardService, speaking the CyberFlex codes.
 */
public class CyberFlexPinCardService extends PinCardService {

    public CyberFlexPinCardService() {
        super();
        ocf_codes = new CyberFlexCode();
    }
}
