package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.PinCardService;
import com.sun.opencard.service.common.ServiceUtil;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 *
 * A card service for PayFlex, implementing an add-on for the PinCardService.
 */
public class PayFlexPinCardService extends PinCardService
{
    /**
     * Status word 63 00. validateUserPin turns an OCFCardException carrying this status into a
     * false result instead of rethrowing it.
     */
    private static final int STATUS_WRONG_KEY = 0x6300;

    /**
     * Status word of the last response. It is stored before checkStatus runs, so it stays set even
     * when checkStatus throws.
     */
    int apdu_status;

    /**
     * Open the Service on the SmartCard <em>card</em>.
     *
     * @param  ssm The CardServiceScheduler with whom to register.
     * @param  card A Card for the service.
     * @param  blocking Yes if blocking is allowed.
     * @exception CardServiceException Could not create the bean.
     */
    protected void initialize(CardServiceScheduler ssm,
			      SmartCard card,
			      boolean blocking) throws CardServiceException
    {
	super.initialize(ssm, card, blocking);
    }

    /**
     * Marks the channel with the PayFlex access state; no command goes to the card here. The
     * caller owns the channel allocated here and releases it in a finally block.
     */
    private void setupPinService() throws OpenCardException, OCFCardException
    {
    	allocateCardChannel();

	CardChannel ch = getCardChannel();
	if(ch.getState() == PayFlexConstants.payflexAccessAID)
	    return;

	ch.setState(PayFlexConstants.payflexAccessAID);
    }

    private ResponseAPDU sendAPDU(ISOCommandAPDU apdu)	throws OpenCardException, OCFCardException
    {
	ResponseAPDU response = getCardChannel().sendCommandAPDU(apdu);

	// handling when available response bytes is encoded in status word
	if (response.sw1() == (byte)0x9F) {
	    // SW1 0x9F means SW2 holds the count of response bytes waiting. GET RESPONSE (INS C0)
	    // fetches them, using that count as Le. Example: 9F 0A leads to sending 00 C0 00 00 0A.
	    int AVAIL_BYTES_MASK = 0x00FF;
	    byte data[] = {
                (byte)0x00, // class
                (byte)0xC0, // instruction
                (byte)0x00, // hi(p1, p2)
                (byte)0x00, // lo(p1, p2)
                (byte)(response.sw2() & AVAIL_BYTES_MASK) // num of bytes
	    };
	    CommandAPDU getresp = new CommandAPDU(data);
	    response = getCardChannel().sendCommandAPDU(getresp);
	}

	// Only the status of the final response is recorded and checked; after a 9F this is the GET
	// RESPONSE status.
	apdu_status = response.sw();
	OCFCardException.checkStatus(response.sw());

	return response;
    }

    /**
     * This variant has no GET RESPONSE step, so a 9F status goes to checkStatus unchanged.
     */
    private ResponseAPDU sendAPDU(CommandAPDU apdu) throws OpenCardException
    {
	ResponseAPDU response = getCardChannel().sendCommandAPDU(apdu);

	apdu_status = response.sw();
	OCFCardException.checkStatus(response.sw());

	return response;
    }

    /**
     * <code>validatePin</code> validates the pin given
     *
     * @param  pin an array of bytes representing the pin
     * @return true or false depending on whether validation was successful
     * @throws CardTerminalException if there is a problem communicating with the ICC
     * @throws OCFCardException if the smart card responds with an error status word
     */
    public boolean validatePin(byte[] pin) throws OpenCardException, OCFCardException
    {
	return validateUserPin(pin);
    }

    /**
     * <code>validateAndUnlock</code> is for unlocking a smart card (a function typically
     * unavailable for personal-purpose smart cards).
     *
     * @param  pin an array of bytes representing the pin
     * @return true or false depending on whether validation was successful
     * @throws CardTerminalException if there is a problem communicating with the ICC
     * @throws OCFCardException if the smart card responds with an error status word
     */
    public boolean validateAndUnlock(byte[] pin) throws OpenCardException, OCFCardException
    {
	// Runs the same path as validatePin; no unlock-specific command is sent.
	return validateUserPin(pin);
    }

    /**
     * <code>changePin</code> is for changing PIN.
     *
     * @param  oldPin an array of bytes representing the old pin to be changed
     * @param  newPin an array of bytes representing the new pin after changing
     * @throws CardTerminalException if there is a problem communicating with the ICC
     * @throws OCFCardException if the smart card responds with an error status word
     */
    public void changePin(byte[] oldPin, byte[] newPin) throws OpenCardException, OCFCardException
    {
	changeUserPin(oldPin, newPin);
    }

    /**
     * Selects the root, then the DF, then verifies the padded PIN against key 0x10. Returns false
     * on status 63 00 and rethrows every other card error.
     */
    private boolean validateUserPin(byte[] rawPin) throws OpenCardException, OCFCardException
    {
	byte apdu[] = null;

	try {

	    /* setup */
	    setupPinService();

	    /* user pin - PayFlex 8 bytes */
	    if (rawPin.length > 8) {
		// The length is checked before padding because a longer PIN would not fit the fixed Lc of
		// 8 in the verify command.
		throw new OCFCardException(-28410, "invalid parameter length");
	    }
	    // Pads to the 8 bytes that the verify command's Lc declares.
	    byte[] pin = ServiceUtil.paddingFF(rawPin, 8);

	    /* select root */
	    CommandAPDU select_root = new CommandAPDU(selectRoot());
	    sendAPDU(select_root);

	    /* select file */
	    CommandAPDU select_file = new CommandAPDU(selectDedicatedFile());
	    sendAPDU(select_file);

            /* verify */
            apdu = verifyKeyAPDU((byte)0x10, pin);
	    CommandAPDU verify = new CommandAPDU(apdu);
	    ResponseAPDU response = sendAPDU(verify);

	    // Any status that checkStatus lets through but that is not exactly 90 00 gives false.
	    return response.sw1() == (byte)0x90 && response.sw2() == (byte)0x00;

	} catch (OCFCardException e) {

	    if (e.status == STATUS_WRONG_KEY) {
		return false;
	    }
	    throw e;

	} finally {
	    // Runs on every exit, including the false return and the rethrow, to match the allocate in
	    // setupPinService.
	    releaseCardChannel();
	}
    }

    /**
     * Uses the same select sequence as validateUserPin, then sends CHANGE KEY with the old and new
     * PIN in one command. Card errors, including 63 00, reach the caller, and so does a PIN longer
     * than 8 bytes.
     */
    public void changeUserPin(byte[] oldRawPin, byte[] newRawPin) throws OpenCardException, OCFCardException
    {

	byte apdu[] = null;

	try {
	    /* setup */
	    setupPinService();

	    /* user pin - PayFlex 8 bytes */
	    if (oldRawPin.length > 8 || newRawPin.length > 8) {
		throw new OCFCardException(-28410, "invalid parameter length");
	    }
	    byte[] oldPin = ServiceUtil.paddingFF(oldRawPin, 8);
	    // Each padded PIN should be 8 bytes, since changeKey copies both into a fixed 16-byte
	    // body.
	    byte[] newPin = ServiceUtil.paddingFF(newRawPin, 8);

	    /* select root */
	    CommandAPDU select_root = new CommandAPDU(selectRoot());
	    sendAPDU(select_root);

	    /* select file */
	    CommandAPDU select_file = new CommandAPDU(selectDedicatedFile());
	    sendAPDU(select_file);

            /* change */
            apdu = changeKey((byte)0x10, oldPin, newPin);
	    CommandAPDU change = new CommandAPDU(apdu);
	    sendAPDU(change);

	} finally {
	    releaseCardChannel();
	}
    }

    private byte[] selectRoot()
    {
		// SELECT (INS A4) by file ID is a 5-byte header plus the two ID bytes 3F 00, so P3 is 2.
		byte[] result = new byte[7];

		result[0] = (byte)0x00; //Class
		result[1] = (byte)0xA4; //INS
		result[2] = (byte)0x00; //P1
		result[3] = (byte)0x00; //P2
		result[4] = (byte)0x02; //P3
		result[5] = (byte)0x3F; //DF(Root)file ID
		result[6] = (byte)0x00;

		return result;
    }

    /**
     * SELECT of ID 5F 00. Every sequence here sends it right after selectRoot.
     */
    private byte[] selectDedicatedFile()
    {
		byte[] result = new byte[7];

		result[0] = (byte)0x00; //Class
		result[1] = (byte)0xA4; //INS
		result[2] = (byte)0x00; //P1
		result[3] = (byte)0x00; //P2
		result[4] = (byte)0x02; //P3
		result[5] = (byte)0x5F; //DF file ID
		result[6] = (byte)0x00;

		return result;
    }

    /**
     * VERIFY (INS 20) is a header followed by the key bytes. Lc is fixed at 8, so the key is
     * expected to be exactly 8 bytes.
     */
    private byte[] verifyKeyAPDU(byte keyNo, byte[] key)
    {
		byte[] result = new byte[5+key.length];

		result[0] = (byte)0x00; //Class
		result[1] = (byte)0x20; //INS
		result[2] = (byte)0x00; //P1
		result[3] = keyNo; //P2
		result[4] = (byte)0x08; //Lc

		System.arraycopy(key, 0, result, 5, key.length);

		return result;
    }

    // builds the CHANGE KEY command: header followed by old and new key
    private byte[] changeKey(byte keyNo, byte[] oldKey, byte[] newKey)
    {
		// 21 = 5-byte header + 8-byte old key + 8-byte new key, which matches Lc 0x10 = 16. If the
		// two keys together exceed 16 bytes, arraycopy throws IndexOutOfBoundsException.
		byte[] result = new byte[21];

		result[0] = (byte)0x00; //Class
		result[1] = (byte)0x24; //INS
		result[2] = (byte)0x00; //P1
		result[3] = keyNo;//P2 #3
		result[4] = (byte)0x10; //Lc

		// The new key starts right after the old one, at offset 5 + oldKey.length (13 for an
		// 8-byte old key).
		System.arraycopy(oldKey, 0, result, 5, oldKey.length);
		System.arraycopy(newKey, 0, result, 5+oldKey.length, newKey.length);

		return result;
    }

}
