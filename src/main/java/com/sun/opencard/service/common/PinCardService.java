/*
 * Checks and changes a card user's PIN over a card channel. Each operation allocates the channel
 * and selects the application by AID unless the channel state already records it. It then sends
 * its command and releases the channel in a finally block. sendAPDU turns any error status into an
 * OCFCardException, so only successful or 61xx responses reach the callers.
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class PinCardService extends CardService{

	protected OCFCode ocf_codes;
	/**
	 * Status word of the last response; it is stored before the status check, so it is set even
	 * when that check throws.
	 */
	int apdu_status;
	/**
	 * Result of the last validation call; changePin neither reads nor clears it.
	 */
	boolean isValidated = false;
	/**
	 * Pin type 0 for the public methods; it becomes both P1 and the last data byte.
	 */
	byte[] pinType_default = { 0 };

	public boolean validatePin(byte[] pin) throws OpenCardException, OCFCardException {
		isValidated = validateUserPin(pin, pinType_default);
		return isValidated; 
	}
	
	/**
	 * Same call as validatePin; no separate unlock command is sent.
	 */
	public boolean validateAndUnlock(byte[] pin) throws OpenCardException, OCFCardException {
		isValidated = validateUserPin(pin, pinType_default); 
		return isValidated;
	}

	public void changePin(byte[] oldPin, byte[] newPin) throws OpenCardException, OCFCardException   {
		changeUserPin(oldPin, newPin, pinType_default);
	}
	
	protected void initialize(CardServiceScheduler cardServiceScheduler,
			SmartCard smartCard, boolean s) throws CardServiceException {
		super.initialize(cardServiceScheduler, smartCard, s);
		 
	}
	private void setupPinService() throws OpenCardException, OCFCardException   {
		allocateCardChannel();
		CardChannel cardChannel = getCardChannel();
		// Skips the SELECT when the channel state is the AID array from ocf_codes; after a select
		// the state is set to that array so later calls can skip it.
		if(cardChannel.getState() == ocf_codes.AIDBytes()) {
			return;
		}
		selectByAID(ocf_codes.AIDBytes());
		cardChannel.setState(ocf_codes.AIDBytes());
	}
	private ResponseAPDU sendAPDU(ISOCommandAPDU cmd) throws OpenCardException, OCFCardException {
		
		CardChannel cardChannel = getCardChannel();
		ResponseAPDU responseAPDU = cardChannel.sendCommandAPDU(cmd);
		apdu_status = responseAPDU.sw();
		OCFCardException.checkStatus(responseAPDU.sw());
		return responseAPDU;
	}

	private boolean validateUserPin(byte[] apdu_password_raw, byte[] apdu_pinType_raw)
			throws OpenCardException, OCFCardException {
		try {
			setupPinService();
			byte[] pin = ServiceUtil.paddingZero(apdu_password_raw, ocf_codes.USERPIN_LENGTH_Byte()); 
			byte[] pinType = ServiceUtil.paddingZero(apdu_pinType_raw, 1);
			byte[] arrayIn = ServiceUtil.arrayJoin(pin, pinType);
			ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes.ClassByte(), ocf_codes.VALIDATE_USERPIN_Byte(),
					 pinType[0] , 0, arrayIn);
			ResponseAPDU responseAPDU = sendAPDU(cmd); 
			// A 61xx status passes checkStatus, and GET RESPONSE with Le set to sw2 fetches the
			// waiting data.
			if (responseAPDU.sw1()== (byte)0x61) {
				 cmd =  new ISOCommandAPDU(ocf_codes.ClassByte(),
					        ocf_codes.GetResponse_INSByte(), 0, 0, responseAPDU.sw2());
				 responseAPDU = sendAPDU(cmd);
			}
			 
			// The response must carry at least one data byte; a first byte of 0 means the card
			// accepted the PIN.
			if (responseAPDU.data()[0] == 0)
				return true;
			else
				return false;
		} 
		finally {
			releaseCardChannel();
		}
	}

	public void changeUserPin(byte[] apdu_oldPassword_raw, byte[] apdu_newPassword_raw, byte[] apdu_pinType_raw)
			throws OpenCardException, OCFCardException {
		try {
			setupPinService();
			//      Old Pin
			byte[] oldPin = ServiceUtil.paddingZero(apdu_oldPassword_raw, ocf_codes.USERPIN_LENGTH_Byte()); 
			//      New Pin
			byte[] newPin = ServiceUtil.paddingZero(apdu_newPassword_raw, ocf_codes.USERPIN_LENGTH_Byte());
			byte[] pinType = ServiceUtil.paddingZero(apdu_pinType_raw, 1);
			
			//      Data in = oldpin length + oldpin + newpin length + newpin + pin type
			byte[] arrayIn = new byte[oldPin.length + newPin.length + 3];
			arrayIn[0] = (byte) oldPin.length;
			System.arraycopy(oldPin, 0, arrayIn, 1, oldPin.length);
			arrayIn[oldPin.length + 1] = (byte) newPin.length;
			System.arraycopy(newPin, 0, arrayIn, oldPin.length + 2, newPin.length);
			arrayIn[arrayIn.length - 1] = pinType[0];
			ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes.ClassByte(), ocf_codes.CHANGE_USERPIN_Byte(),
					pinType[0], 0, arrayIn);
			// Only the status matters here; an error status throws from sendAPDU, and the finally
			// still releases the channel.
			sendAPDU(cmd);
		} 
		finally {
			releaseCardChannel();
		}
	}

    
	protected void selectByAID(byte[] bufferAID) throws OpenCardException, OCFCardException {

		// SELECT with P1 4, selection by application identifier in ISO 7816-4, with
		// ocf_codes.AIDBytes() as data.
		sendAPDU(
				new ISOCommandAPDU(ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(), 
						4, 0, ocf_codes.AIDBytes()
						));
	}
}
