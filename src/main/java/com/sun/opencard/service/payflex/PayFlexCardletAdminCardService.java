package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * A card service for PayFlex that administers the applets kept in its DF
 * 5F00. Changes need the user key 0x10 verified first.
 */
public class PayFlexCardletAdminCardService extends CardletAdminCardService
{
    // the card type name, used as prefix of the option keys
    static final String TYPE = "PayFlex";

    static final int BLOCK_SIZE = 128;

    /**
     * Loads an applet; options are <tt>PayFlex.pin</tt> (byte[]),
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
	    verifyUser(pin);
	    /* create the applet file */
	    send(command((byte)0xE0, 0, 0, aid));
	    /* write its code with UPDATE BINARY, the offset in P1 P2 */
	    for (int offset = 0; offset < code.length; offset += BLOCK_SIZE) {
		int len = Math.min(BLOCK_SIZE, code.length - offset);
		byte[] chunk = new byte[len];
		System.arraycopy(code, offset, chunk, 0, len);
		if (verbose) {
		    System.out.println("PayFlexCACS:: offset " + offset + ", " + len + " bytes");
		}
		send(command((byte)0xD6, offset >> 8, offset & 0xFF, chunk));
	    }
	} catch (OpenCardException e) {
	    throw new CardServiceException(e.getMessage());
	} finally {
	    releaseCardChannel();
	}
    }

    /**
     * Deletes the applet whose AID is given as the bytes of its hex text.
     */
    public void unloadApplet(byte[] aid, String apppassword) throws CardServiceException
    {
	delete(apppassword == null ? null : apppassword.getBytes(), 0, parseHexAID(new String(aid)));
    }

    public void unloadAllApplets(byte[] password) throws CardServiceException
    {
	delete(password, 1, null);
    }

    private void delete(byte[] pin, int p1, byte[] aid) throws CardServiceException
    {
	try {
	    verifyUser(pin);
	    send(command((byte)0xE4, p1, 0, aid));
	} catch (OpenCardException e) {
	    throw new CardServiceException(e.getMessage());
	} finally {
	    releaseCardChannel();
	}
    }

    /**
     * @return the hex AIDs of the applets, read with GET DATA as [aidLen][aid] entries
     */
    public Vector listApplets() throws CardServiceException
    {
	try {
	    setup();
	    return hexAIDs(send(new CommandAPDU(new byte[] {0x00, (byte)0xCA, 0x00, 0x00, 0x00})).data());
	} catch (OpenCardException e) {
	    throw new CardServiceException(e.getMessage());
	} finally {
	    releaseCardChannel();
	}
    }

    /**
     * Marks the channel with the PayFlex access state, then selects the root
     * and the DF.
     */
    public void setup() throws OpenCardException, OCFCardException
    {
	allocateCardChannel();
	CardChannel ch = getCardChannel();
	ch.setState(PayFlexConstants.payflexAccessAID);
	send(command((byte)0xA4, 0, 0, new byte[] {(byte)0x3F, 0x00}));
	send(command((byte)0xA4, 0, 0, new byte[] {(byte)0x5F, 0x00}));
    }

    public ResponseAPDU sendAPDU(ISOCommandAPDU apdu) throws OpenCardException, OCFCardException
    {
	return send(apdu);
    }

    private ResponseAPDU send(CommandAPDU apdu) throws OpenCardException
    {
	ResponseAPDU response = getCardChannel().sendCommandAPDU(apdu);
	OCFCardException.checkStatus(response.sw());
	return response;
    }

    // setup, then VERIFY of key 0x10 with the PIN padded with FF to 8 bytes
    private void verifyUser(byte[] pin) throws OpenCardException
    {
	setup();
	byte[] key = ServiceUtil.paddingFF(pin == null ? new byte[0] : pin, 8);
	if (key.length > 8) {
	    throw new OCFCardException(-28410, "invalid parameter length");
	}
	send(command((byte)0x20, 0, 0x10, key));
    }

    // class 00, the header, then Lc and the data when there is data
    private CommandAPDU command(byte ins, int p1, int p2, byte[] data)
    {
	int lc = (data == null) ? 0 : data.length;
	byte[] result = new byte[(lc == 0) ? 4 : 5 + lc];
	result[0] = (byte)0x00; //Class
	result[1] = ins;
	result[2] = (byte)p1;
	result[3] = (byte)p2;
	if (lc > 0) {
	    result[4] = (byte)lc;
	    System.arraycopy(data, 0, result, 5, lc);
	}
	return new CommandAPDU(result);
    }
}
