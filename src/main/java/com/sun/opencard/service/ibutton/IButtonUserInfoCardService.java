package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.UserInfoCardService;

/**
 * The common UserInfoCardService, speaking the iButton codes.
 */
public class IButtonUserInfoCardService extends UserInfoCardService {

    public IButtonUserInfoCardService() {
        super();
        ocf_codes = new IButtonCode();
    }
}
