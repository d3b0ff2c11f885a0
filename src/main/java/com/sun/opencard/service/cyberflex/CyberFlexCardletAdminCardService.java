package com.sun.opencard.service.cyberflex;

import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * Class <B>CyberFlexCardletAdminCardService</B> is used to administer (load,
 * delete or list) applets on a CyberFlex, through its admin applet.
 */
public class CyberFlexCardletAdminCardService extends CardletAdminCardService
{
    // the card type name, used as prefix of the option keys
    static final String TYPE = "CyberFlex";
    // AID of the admin applet that setup selects
    static final byte[] ADMIN_AID = ServiceUtil.parseHexString("A00000000102");

    // INSTALL announces an applet: [pinLen][pin][aidLen][aid]
    static final byte INS_INSTALL = (byte)0xE6;
    // LOAD sends the applet code in blocks; P1 1 marks the last block, P2 counts them
    static final byte INS_LOAD = (byte)0xE8;
    // DELETE removes one applet (P1 0, [pinLen][pin][aidLen][aid]) or all (P1 1, [pinLen][pin])
    static final byte INS_DELETE = (byte)0xE4;
    // LIST answers [aidLen][aid] for each applet
    static final byte INS_LIST = (byte)0xF2;

    static final int BLOCK_SIZE = 128;

    public CyberFlexCardletAdminCardService()
    {
        super();
        ocf_codes = new CyberFlexCode();
    }

    /**
     * Loads an applet; options are <tt>CyberFlex.pin</tt> (byte[]),
     * <tt>.binary</tt> (byte[]), <tt>.aid</tt> (hex String) and <tt>.verbose</tt> (Boolean).
     */
    public void loadApplet(Hashtable options) throws CardServiceException
    {
        byte[] pin = (byte[])options.get(TYPE + ".pin");
        byte[] code = (byte[])options.get(TYPE + ".binary");
        String aidString = (String)options.get(TYPE + ".aid");
        boolean verbose = Boolean.TRUE.equals(options.get(TYPE + ".verbose"));

        byte[] aid = parseHexAID(aidString, code);
        try {
            setup();
            sendAPDU(new ISOCommandAPDU(ocf_codes.ClassByte(), INS_INSTALL, 0, 0,
                                        ServiceUtil.arrayJoin(pinBytes(pin), aid)));
            int block = 0;
            for (int sent = 0; sent < code.length || block == 0; sent += BLOCK_SIZE) {
                int len = Math.min(BLOCK_SIZE, code.length - sent);
                byte[] chunk = new byte[len];
                System.arraycopy(code, sent, chunk, 0, len);
                int last = (sent + len >= code.length) ? 1 : 0;
                if (verbose) {
                    System.out.println("CyberFlexCACS:: block " + block + ", " + len + " bytes");
                }
                sendAPDU(new ISOCommandAPDU(ocf_codes.ClassByte(), INS_LOAD, last,
                                            ++block, chunk));
            }
        } catch (OpenCardException e) {
            throw new CardServiceException(e.getMessage());
        } finally {
            releaseCardChannel();
        }
    }

    /**
     * Removes the applet whose AID is given as the bytes of its hex text.
     */
    public void unloadApplet(byte[] aid, String apppassword) throws CardServiceException
    {
        byte[] pin = apppassword == null ? null : apppassword.getBytes();
        delete(0, ServiceUtil.arrayJoin(pinBytes(pin), parseHexAID(new String(aid))));
    }

    public void unloadAllApplets(byte[] password) throws CardServiceException
    {
        byte[] pin = pinBytes(password);
        byte[] data = new byte[pin.length + 1];
        data[0] = (byte)pin.length;
        System.arraycopy(pin, 0, data, 1, pin.length);
        delete(1, data);
    }

    private void delete(int p1, byte[] data) throws CardServiceException
    {
        try {
            setup();
            sendAPDU(new ISOCommandAPDU(ocf_codes.ClassByte(), INS_DELETE, p1, 0, data));
        } catch (OpenCardException e) {
            throw new CardServiceException(e.getMessage());
        } finally {
            releaseCardChannel();
        }
    }

    /**
     * @return the hex AIDs of the applets on the card
     */
    public Vector listApplets() throws CardServiceException
    {
        try {
            setup();
            return hexAIDs(sendAPDU(new ISOCommandAPDU(ocf_codes.ClassByte(), INS_LIST, 0, 0, 0)).data());
        } catch (OpenCardException e) {
            throw new CardServiceException(e.getMessage());
        } finally {
            releaseCardChannel();
        }
    }

    /**
     * Allocates the card channel and selects the admin applet unless the
     * channel state shows it is selected.
     */
    public void setup() throws OpenCardException, OCFCardException
    {
        allocateCardChannel();
        CardChannel ch = getCardChannel();
        if (ch.getState() == ADMIN_AID)
            return;
        sendAPDU(new ISOCommandAPDU(ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(),
                                    4, 0, ADMIN_AID));
        ch.setState(ADMIN_AID);
    }

    public ResponseAPDU sendAPDU(ISOCommandAPDU apdu) throws OpenCardException, OCFCardException
    {
        ResponseAPDU resp = getCardChannel().sendCommandAPDU(apdu);
        OCFCardException.checkStatus(resp.sw());
        return resp;
    }

    // the PIN padded to the CyberFlex PIN length; no PIN counts as an empty one
    private byte[] pinBytes(byte[] pin) throws CardServiceException
    {
        try {
            return ServiceUtil.paddingZero(pin == null ? new byte[0] : pin,
                                           ocf_codes.USER_PIN_LENGTH_Byte());
        } catch (OCFCardException e) {
            throw new CardServiceException(e.getMessage());
        }
    }
}
