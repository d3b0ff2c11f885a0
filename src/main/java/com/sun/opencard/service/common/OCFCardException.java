/*
 * Turns an ISO 7816 status word into an exception whose message and status field describe the
 * card's answer. checkStatus asks errorString for a message and throws only when one comes back,
 * so a null message is how success statuses pass through.
 */
package com.sun.opencard.service.common;

import opencard.core.OpenCardException;

public class OCFCardException extends OpenCardException {
	/**
	 * Raw status word, kept so callers can test it without parsing the message.
	 */
	public int status;
	public OCFCardException(int s, String msg) {
		// For example, 0x6982 gives the message "6982 security status not satisfied".
		super(Integer.toHexString(s) + " " + msg);
		status = s;
	}

	public static void checkStatus(int statusWord) throws OCFCardException {
		String errorString = errorString(statusWord);
		if (errorString != null)
			throw new OCFCardException(statusWord, errorString);
	}

	public static String errorString(int statusWord) {
		// sw1 is the high byte and sw2 the low byte: 0x63C2 splits into 0x63 and 0xC2.
		int sw1 = statusWord >> 8;
		int sw2 = statusWord & 0xFF;
		switch (sw1) {
		// Both 0x61xx, where response bytes wait for GET RESPONSE, and 0x90xx return null and so
		// count as success.
		case 0x61:
			return null;

		case 0x62:
			switch (sw2) {
			case 0x00:
				return "non-volatile memory unchanged";

			case 0x81:
				return "returned data may be corrupt";

			case 0x82:
				return "end of file/record reached";

			case 0x83:
				return "selected file invalidated";

			case 0x84:
				return "FCI not formatted correctly";
			}
			// A known sw1 with an unlisted sw2 breaks out and ends as "unknown error".
			break;

		case 0x63:
			if (sw2 == 0x00)
				return "non-volatile memory changed";
			if (sw2 == 0x81)
				return "file filled up by last write";
			// The low nibble is reported as a counter: 0x63C3 gives "counter 3".
			if ((sw2 & 0xF0) == 0xC0)
				return "counter " + (sw2 & 0x0F);
			break;

		case 0x64:
			return "non-volatile memory unchanged";

		case 0x65:
			switch (sw2) {
			case 0x00:
				return "non-volatile memory changed";

			case 0x81:
				return "memory failure";
			}
			break;

		case 0x67:
			return "wrong length";

		case 0x68:
			switch (sw2) {
			case 0x00:
				return "unsupported CLA";

			case 0x81:
				return "logical channel not supported";

			case 0x82:
				return "secure messaging not supported";
			}
			break;

		case 0x69:
			switch (sw2) {
			case 0x00:
				return "command not allowed";

			case 0x81:
				return "command incompatible with file system";

			case 0x82:
				return "security status not satisfied";

			case 0x83:
				return "authentication method blocked";

			case 0x84:
				return "referenced data invalid";

			case 0x85:
				return "conditions of use not satisfied";

			case 0x86:
				return "command not allowed - no current EF";

			case 0x87:
				return "SM data objects missing";

			case 0x88:
				return "SM data objects incorrect";
			}
			break;

		case 0x6A:
			switch (sw2) {
			case 0x00:
				return "wrong parameters P1-P2";

			case 0x80:
				return "incorrect parameters in data field";

			case 0x81:
				return "function not supported";

			case 0x82:
				return "file not found";

			case 0x83:
				return "record not found";

			case 0x84:
				return "not enough memory for file";

			case 0x85:
				return "LC inconsistent with TLV";

			case 0x86:
				return "incorrect parameters P1-P2";

			case 0x87:
				return "LC inconsistent with P1-P2";

			case 0x88:
				return "referenced data not found";
			}
			break;

		case 0x6B:
			return "wrong parameters P1-P2";

		case 0x6C:
			return "length expected " + sw2;

		case 0x6D:
			return "unsupported INS " + sw2;

		case 0x6E:
			return "unsupported CLA " + sw2;

		case 0x6F:
			return "no diagnostic available. Possible Wrong Pin ";

		case 0x90:
			return null;

		// Card-specific codes; unlike the other groups, an unlisted sw2 here returns null, so it
		// counts as no error.
		case 0x91:
			switch (sw2) {
			case 0x01:
				return "Invalidate User Pin";

			case 0x02:
				return "Invalidate Issuer Pin";

			case 0x03:
				return "Bad INS sequence";

			case 0x04:
				return "Card is blocked. Validate your Pin";

			case 0x05:
				return "User Password is not set";

			case 0x08:
				return "User Info does not exist";

			case 0x09:
				return "Wrong alias";

			case 0x10:
				return "Private key not set yet";
			}
			return null;
		}
		// Reached for any sw1 not listed above, and for listed groups whose sw2 matched nothing.
		return "unknown error";
	}
}
