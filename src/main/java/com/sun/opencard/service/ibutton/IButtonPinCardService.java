package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.PinCardService;

/**
 * The common PinCardService, speaking the iButton codes.
 */
public class IButtonPinCardService extends PinCardService {

    public IButtonPinCardService() {
        super();
        ocf_codes = new IButtonCode();
    }
}
