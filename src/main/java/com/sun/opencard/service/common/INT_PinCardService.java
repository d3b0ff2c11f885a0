package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;

public class INT_PinCardService 
extends INT_CardService {    

    private PinCardService cardService; 

    // Sets the CardService object used by this interface
    public void setCardService(CardService cs) { 
        cardService = (PinCardService) cs; 
    }


  /**
   * Validate the PIN.
   * Used to determine if PIN credentials are valid.
   *
   * @param  pin  to validate.
   * @exception  VerifyErrorException if card says pin is not valid.
   */
  public void validatePin(byte[] pin) throws OpenCardException, VerifyErrorException {
    OCFDebug.debugln("INT_PinCardService.validatePin");
    // A false result becomes VerifyErrorException. Unlike validateAndUnlock, this does not keep
    // the PIN or the uid.
    if (!cardService.validatePin(pin)) throw new VerifyErrorException();
  }


  /**
   * Change the PIN.
   * @param  oldPin the current PIN.
   * @param  newPin to change to.
   * @exception  <code>OpenCardException</code> if the card service fails
   *             to change the PIN.
   */
  public void changePin(byte[] oldPin, byte[] newPin) throws OpenCardException {
    OCFDebug.debugln("INT_PinCardService.changePin");
    // The PIN kept on the card is not updated here. Later calls that use card.getPin() still send
    // the old PIN until validateAndUnlock runs again.
    cardService.changePin(oldPin, newPin);
  }


  /**
   * Validate and unlock the card.
   * Unlock the card if necessary and validate the PIN.
   * On success the uid and the PIN are kept on the card.
   *
   * @exception  VerifyErrorException if the PIN is not valid.
   */
  public void validateAndUnlock(byte[] pin) throws OpenCardException, VerifyErrorException {
    OCFDebug.debugln("INT_PinCardService.validateAndUnlock");
    // On failure this throws before anything is stored, so earlier values stay. On success a uid
    // of 0 is not copied to the card, but the PIN is always kept.
    if (!cardService.validateAndUnlock(pin)) throw new VerifyErrorException();

    /* set uid to client */
    if (uid != 0) card.setUID(uid);

    /* keep the pin for later card service calls */
    card.setPin(pin);
  }
}
