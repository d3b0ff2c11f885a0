/*
 * Turns iButton status words into readable error text, and carries the status in an
 * OpenCardException. The constructor puts the status in hex before the message. IbuttonErrorString
 * starts from OCFCardException's generic text and replaces it for the iButton status words it
 * knows. errorByte names a one-byte loader error code instead.
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;

/**
 * Exception class for iButton errors
 */
public class IButtonException extends OpenCardException {
  /**
   * Raw status word the card returned, kept so callers can test it without parsing the message.
   */
  public int status;
	
  /**
   * Integer.toHexString writes no leading zeros, so status 0x6a82 with message "m" gives "6a82 m".
   */
  public IButtonException(int status, String message) {
    super(Integer.toHexString(status) + " " + message);
    this.status = status;
  }
		
  public static String errorString(int status) {
    return IbuttonErrorString(status);
  }
		
  /**
   * Only b[0] is read, so b must hold at least one byte; any value other than 0x61 to 0x65 gives
   * "unknown error".
   */
  public static String errorByte(byte[] b) {
    String string;
    switch(b[0]) {
      case (byte) 0x61:
           string = "Stack Overflow Error";
      break;
      case (byte) 0x62:
        string =  "Out of Memory Error";
      break;
      case (byte) 0x63:
        string =  "Unknown Error";
      break;
      case (byte) 0x64:
        string =  "Internal Error";
      break;
      case (byte) 0x65:
        string =  "Illegal Access Error";
      break;
      default:
        string =  "unknown error";
      }
      return string;
   }
		
   /**
    * The status word must sit in the low 16 bits. Then sw1 is the high byte and sw2 the low byte,
    * so 0x6982 gives sw1 0x69 and sw2 0x82, which becomes "Invalid Signature". A pair with no case
    * here keeps the generic OCFCardException text.
    */
   public static String IbuttonErrorString(int code) {
   
     String errorString = OCFCardException.errorString(code);
        int sw1 = code >> 8;
        int sw2 = code & 0xff;
			
      switch (sw1) {
        case 0x63:
          switch (sw2) {
            case 0x01:
              errorString = "Success Packet";
          } break;
        case 0x64:
          switch (sw2){
            case 0x00:
              errorString = "Insufficient Memory";
          } break;
        case 0x69:
          switch (sw2) { 
            case 0x00:
              errorString = "command not allowed";
            break;
            case 0x01:
              errorString = "Invalid AID Length";
            break;
            case 0x02:
              errorString = "Invalid API version";
            break;
            case 0x03:
              errorString = "Invalid Password";
            break;
            case 0x04:
              errorString = "Invalid Signature length";
            break;
            case 0x05:
              errorString = "Hash Corruption";
            break;
            case 0x06:
              errorString = "Hash Failure";
            break;
            case 0x82:
              errorString =  "Invalid Signature";
            break;
           } break;
         case 0x6a:
          switch (sw2) {
            case 0x82:
              errorString =  "Unable to select Applet";
            break;
            case 0x84:
              errorString =  "Class Length overrun";
            break;
            case 0x86:
              errorString =  "Invalid Loader command";
            break;
            case 0x87:
              errorString =  "Invalid/Incomplete packet";
            break;
         } break;
        // Any sw2 under sw1 0x6f maps to the same text.
        case 0x6f:
          errorString =  "Uncaught Exception";
        break;
        case 0x90:
          switch (sw2) {
            case 0x00:
              errorString =  "Success";
          } break;
      }
			
    return errorString;
  }
}
