/*
 * Supplies the CyberFlex values for the command bytes and lengths that OCFCode declares; each
 * accessor just returns a constant. The CyberFlex PIN, user-info and applet-admin services each
 * install an instance as their ocf_codes. The admin service builds its INSTALL, LOAD, DELETE and
 * LIST commands with ClassByte and its SELECT with the two Select bytes. It also pads PINs to
 * USER_PIN_LENGTH_Byte.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.OCFCode;
import com.sun.opencard.service.common.ServiceUtil;

/**
 * Class <b>CyberFlexCode</b> implementation for the CyberFlex. The RSA
 * commands keep the defaults of OCFCode; the others go with class 0xF0.
 */
public class CyberFlexCode extends OCFCode {

    /**
     * This AID is not the one the admin service's setup selects, which is its own ADMIN_AID ending
     * in 02.
     */
    public byte[] AIDBytes() {
        return ServiceUtil.parseHexString("A00000000101");
    }

    /**
     * Together with Select_INSByte and P1 4, this forms the SELECT that the admin service's setup
     * sends before its first command on a channel.
     */
    public byte Select_CLAByte() {
        return (byte)0x00;
    }

    public byte Select_INSByte() {
        return (byte)0xA4;
    }

    public byte UserClassByte() {
        return (byte)0xF0;
    }

    /**
     * Also the class of every applet-admin command, so changing it changes loading, deleting and
     * listing as well.
     */
    public byte ClassByte() {
        return (byte)0xF0;
    }

    public byte GET_APPTYPE_Byte() {
        return (byte)0x30;
    }

    public byte SET_APPTYPE_Byte() {
        return (byte)0x4E;
    }

    public byte GET_USERNAME_Byte() {
        return (byte)0x32;
    }

    public byte SET_USERNAME_Byte() {
        return (byte)0x34;
    }

    public byte GET_USERPASS_Byte() {
        return (byte)0x36;
    }

    public byte SET_USERPASS_Byte() {
        return (byte)0x3A;
    }

    public byte GET_USERUID_Byte() {
        return (byte)0x3C;
    }

    public byte SET_USERUID_Byte() {
        return (byte)0x3E;
    }

    public byte VALIDATE_USERPIN_Byte() {
        return (byte)0x20;
    }

    public byte CHANGE_USERPIN_Byte() {
        return (byte)0x24;
    }

    public byte SET_USERPIN_Byte() {
        return (byte)0x2C;
    }

    public byte SIGN_DATA_Byte() {
        return (byte)0x48;
    }

    public byte SIGN_HASH_Byte() {
        return (byte)0x4A;
    }

    public byte VERIFY_SIGNED_DATA_Byte() {
        return (byte)0x4C;
    }

    public byte VERIFY_SIGNED_HASH_Byte() {
        return (byte)0x4D;
    }

    public byte IMPORT_CERTIFICATE_Byte() {
        return (byte)0x50;
    }

    public byte IMPORT_PRIVATE_KEY_Byte() {
        return (byte)0x38;
    }

    public byte READ_CERTIFICATE_Byte() {
        return (byte)0x52;
    }

    /**
     * The return type is short because 128 is one above the largest signed byte.
     */
    public short SIG_LENGTH_Byte() {
        // one 1024-bit signature
        return (short)128;
    }

    public byte ID_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERNAME_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERPIN_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USERPASS_LENGTH_Byte() {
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

    /**
     * The admin service's pinBytes pads each PIN, or an empty one when none is given, to these 8
     * bytes.
     */
    public byte USER_PIN_LENGTH_Byte() {
        return (byte)0x08;
    }

    public byte USER_TRIES_Byte() {
        return (byte)0x08;
    }

    public byte SHARED_SECRET_LENGTH_Byte() {
        return (byte)0x08;
    }
}
