/*
 * Supplies the iButton's protocol values as getter methods: class and instruction bytes for
 * commands, the applet AID, status words for failures, and field lengths. Card services in this
 * package build their command APDUs from these values by assigning a new IButtonCode to ocf_codes
 * in their constructors. Each getter returns a fixed value and keeps no state, so a single
 * instance can be shared.
 */
package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.OCFCode;
import com.sun.opencard.service.common.ServiceUtil;

/**
 * Class <b>IButtonCode</b> implementation for the iButton
 */
public class IButtonCode extends OCFCode {

    private byte[] ibuttonAID = new byte[8];

    /**
     * Status words for failures all share the high byte 0x91, and the low byte picks the cause;
     * they are package-private, so only classes in this package can use them.
     */
    static final short SW_BAD_USER_PIN = (short)0x9101;
    static final short SW_BAD_ISSUER_PIN = (short)0x9102;
    static final short SW_BAD_INS_SEQUENCE = (short)0x9103;
    static final short SW_CARD_LOCKED = (short)0x9104;
    static final short SW_EXCEED_MAX_LENGTH = (short)0x9106;
    static final short SW_PASSWORD_NOT_SET = (short)0x9107;
    static final short SW_APP_NOT_EXIST = (short)0x9108;

    public byte ClassByte() {
        return (byte)0x00;
    }
    
    public byte UserClassByte() {
        return (byte)0x03;
    }

    /**
     * setup sends select with this class byte, the 0xA4 instruction and P1 = 4, which in ISO
     * 7816-4 selects by name, with AIDBytes() as the data.
     */
    public byte Select_CLAByte() {
        return (byte)0x00;
    }

    public byte Select_INSByte() {
        return (byte)0xA4;
    }

    /**
     * Parses the hex text again on every call, so each call returns a new array; setup sends these
     * bytes in the select and stores them as the channel state.
     */
    public byte[] AIDBytes() {
        return ServiceUtil.parseHexString("A000000062030400");
    }

    public byte GET_APPTYPE_Byte() {
        return (byte)0x60;
    }
    
    public byte SET_APPTYPE_Byte() {
        return (byte)0x4E;
    }
    
    public byte GET_USERNAME_Byte() {
        return (byte)0x5A;
    }

    public byte SET_USERNAME_Byte() {
        return (byte)0x5C;
    }

    public byte GET_USERPASS_Byte() {
        return (byte)0x56;
    }

    public byte SET_USERPASS_Byte() {
        return (byte)0x58;
    }

    public byte GET_USERUID_Byte() {
        return (byte)0x52;
    }

    public byte SET_USERUID_Byte() {
        return (byte)0x54;
    }

    public byte VALIDATE_USERPIN_Byte() {
        return (byte)0x36;
    }

    public byte CHANGE_USERPIN_Byte() {
        return (byte)0x38;
    }

    public byte SET_USERPIN_Byte() {
        return (byte)0x3A;
    }

    public byte SIGN_DATA_Byte() {
        return (byte)0x90;
    }

    public byte SIGN_HASH_Byte() {
        return (byte)0x15;
    }

    public byte VERIFY_SIGNED_DATA_Byte() {
        return (byte)0x94;
    }

    public byte VERIFY_SIGNED_HASH_Byte() {
        return (byte)0x64;
    }

    public byte IMPORT_CERTIFICATE_Byte() {
        return (byte)0x98;
    }

    public byte IMPORT_PRIVATE_KEY_Byte() {
        return (byte)0x9A;
    }

    public byte READ_CERTIFICATE_Byte() {
        return (byte)0x9C;
    }

    /**
     * Declared as short though the value is cast to byte; the byte 0x08 widens to the short 8.
     */
    public short SIG_LENGTH_Byte() {
        return (byte)0x08;
    }

    /**
     * This and every length or tries getter down to SHARED_SECRET_LENGTH_Byte returns 8.
     */
    public byte ID_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERNAME_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERPASS_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERPIN_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte APPTYPE_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERUID_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte DEFAULT_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte ISSUER_PIN_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte ISSUER_TRIES_Byte() {
        return (byte)0x08;
    }

    public byte USER_PIN_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USER_TRIES_Byte() {
        return (byte)0x08;
    }

    public byte SHARED_SECRET_LENGTH_Byte() {
        return (byte)0x08;
    }

    /**
     * Returns 0x56, the same byte as GET_USERPASS_Byte.
     */
    public byte CHALLENGE_RESPONSE_Byte() {
        return (byte)0x56;
    }
}
