package com.sun.opencard.service.payflex;

/**
 * Constants shared by the PayFlex card services.
 */
public class PayFlexConstants {

    /**
     * Channel state that marks the PayFlex file system as the one in use: the
     * root file 3F00 followed by the DF 5F00.
     */
    public static final byte[] payflexAccessAID = { (byte)0x3F, 0x00, 0x5F, 0x00 };
}
