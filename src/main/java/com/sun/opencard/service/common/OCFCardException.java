package com.sun.opencard.service.common;

import opencard.core.OpenCardException;

/**
 * Carries the raw status word alongside the message.
 */
public class OCFCardException extends OpenCardException {
	public int status;
	public OCFCardException(int s, String msg) {
		// The message starts with the status word in hex. For example, 0x6982 gives "6982 security
		// status not satisfied".
		super(Integer.toHexString(s) + " " + msg);
		status = s;
	}

	/**
	 * Throws only when errorString returns text. Success words and 0x61xx return null and pass.
	 */
	public static void checkStatus(int statusWord) throws OCFCardException {
		String errorString = errorString(statusWord);
		if (errorString != null)
			throw new OCFCardException(statusWord, errorString);
	}

	public static String errorString(int statusWord) {
		// Assumes a 16-bit word: 0x6A82 gives sw1 106 and sw2 130. A negative input gives a
		// negative sw1 and "unknown error".
		int sw1 = statusWord >> 8;
		int sw2 = statusWord & 255;
		switch (sw1) {
		// 0x61xx means response bytes are waiting. It is not an error, so callers can send GET
		// RESPONSE.
		case 97:
			return null;

		case 98:
			switch (sw2) {
			case 0:
				return "non-volatile memory unchanged";

			case 129:
				return "returned data may be corrupt";

			case 130:
				return "end of file/record reached";

			case 131:
				return "selected file invalidated";

			case 132:
				return "FCI not formatted correctly";
			}
			// An unlisted sw2 falls through to "unknown error".
			break;

		case 99:
			if (sw2 == 0)
				return "non-volatile memory changed";
			if (sw2 == 129)
				return "file filled up by last write";
			// 0x63Cx reports the low nibble, so 0x63C2 gives "counter 2".
			if ((sw2 & 240) == 192)
				return "counter " + (sw2 & 15);
			break;

		case 100:
			return "non-volatile memory unchanged";

		case 101:
			switch (sw2) {
			case 0:
				return "non-volatile memory changed";

			case 129:
				return "memory failure";
			}
			break;

		case 103:
			return "wrong length";

		case 104:
			switch (sw2) {
			case 0:
				return "unsupported CLA";

			case 129:
				return "logical channel not supported";

			case 130:
				return "secure messaging not supported";
			}
			break;

		case 105:
			switch (sw2) {
			case 0:
				return "command not allowed";

			case 129:
				return "command incompatible with file system";

			case 130:
				return "security status not satisfied";

			case 131:
				return "authentication method blocked";

			case 132:
				return "referenced data invalid";

			case 133:
				return "conditions of use not satisfied";

			case 134:
				return "command not allowed - no current EF";

			case 135:
				return "SM data objects missing";

			case 136:
				return "SM data objects incorrect";
			}
			break;

		case 106:
			switch (sw2) {
			case 0:
				return "wrong parameters P1-P2";

			case 128:
				return "incorrect parameters in data field";

			case 129:
				return "function not supported";

			case 130:
				return "file not found";

			case 131:
				return "record not found";

			case 132:
				return "not enough memory for file";

			case 133:
				return "LC inconsistent with TLV";

			case 134:
				return "incorrect parameters P1-P2";

			case 135:
				return "LC inconsistent with P1-P2";

			case 136:
				return "referenced data not found";
			}
			break;

		case 107:
			return "wrong parameters P1-P2";

		case 108:
			return "length expected " + sw2;

		case 109:
			return "unsupported INS " + sw2;

		case 110:
			return "unsupported CLA " + sw2;

		case 111:
			return "no diagnostic available. Possible Wrong Pin ";

		// Any 0x90xx passes; sw2 is not checked.
		case 144:
			return null;

		case 145:
			switch (sw2) {
			case 1:
				return "Invalidate User Pin";

			case 2:
				return "Invalidate Issuer Pin";

			case 3:
				return "Bad INS sequence";

			case 4:
				return "Card is blocked. Validate your Pin";

			case 5:
				return "User Password is not set";

			case 8:
				return "User Info does not exist";

			case 9:
				return "Wrong alias";

			case 16:
				return "Private key not set yet";
			}
			// An unlisted 0x91 code is treated as success.
			return null;
		}
		return "unknown error";
	}
}
