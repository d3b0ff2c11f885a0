package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.UserInfoCardService;

/**
 * The common UserInfoCardService, speaking the CyberFlex codes.
 */
public class CyberFlexUserInfoCardService extends UserInfoCardService {

    public CyberFlexUserInfoCardService() {
        super();
        ocf_codes = new CyberFlexCode();
    }
}
