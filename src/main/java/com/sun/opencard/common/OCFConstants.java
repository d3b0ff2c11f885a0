package com.sun.opencard.common;

/**
 * Constants shared by the server and the card services.
 */
public class OCFConstants {

    /** Longest time in ms that a blocking call waits. */
    public static final long MAX_BLOCKING_TIME = 60000;

    public static final String OCF_SERVER_PROPERTY_PREFIX = "ocf.server.";
    public static final String OCF_CLIENT_PROPERTY_PREFIX = "ocf.client.";
    public static final String OCF_OPENCARD_PROPERTY_PREFIX = "OpenCard.";

    /** Card name of the IButton factory; it prefixes loadApplet's option keys. */
    public static final String OCF_IBUTTON_CARD_NAME = "IButton";
}
