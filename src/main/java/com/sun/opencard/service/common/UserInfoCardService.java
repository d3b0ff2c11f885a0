/*
 * Card service that stores and reads per-application user data on a smart card: user name,
 * application type and password. Each value is written as a zero-padded fixed-width field sent
 * together with a padded PIN. Every public operation first allocates the card channel and selects
 * the applet by AID, caching that selection in the channel state. It then sends its command
 * through sendAPDU and releases the channel in a finally block. Command bytes and field widths
 * come from ocf_codes, and sendAPDU records each status word in apdu_status.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;

import java.io.UnsupportedEncodingException;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

public class UserInfoCardService extends CardService {
	
	/**
	 * Status word of the most recent response, overwritten by every sendAPDU call.
	 */
	int apdu_status;

    protected OCFCode ocf_codes;
    
    protected void initialize(CardServiceScheduler _scheduler, SmartCard _card, boolean _blocking) throws CardServiceException {
        super.initialize( _scheduler, _card, _blocking);
    }
        
    
    private void setupUserInfo() throws CardServiceException, CardTerminalException, OpenCardException{
    	allocateCardChannel();
        CardChannel channel = getCardChannel();
        // Skips the SELECT when the channel state holds the identical array reference returned by
        // AIDBytes(), as stored below after a select; == compares references, not contents.
        if ( channel.getState() == ocf_codes.AIDBytes() ) return;

		// select the applet by its AID
		ISOCommandAPDU apdu = new ISOCommandAPDU(
                    ocf_codes.Select_CLAByte(),
                    ocf_codes.Select_INSByte(),
                    4,
                    0, 
                    ocf_codes.AIDBytes() );
        // P1 = 4 selects by application identifier (DF name) in ISO 7816-4. The state is set only
        // after sendAPDU returns, so a select that throws is attempted again on the next call.
        sendAPDU( apdu );
        channel.setState(ocf_codes.AIDBytes());		
	}    


    protected ResponseAPDU sendAPDU( ISOCommandAPDU _apdu) throws OpenCardException {
        ResponseAPDU response = getCardChannel().sendCommandAPDU(_apdu);
        apdu_status = response.sw();
        // The status is stored before the check, so apdu_status reflects this response even if
        // checkStatus throws.
        OCFCardException.checkStatus(response.sw());
        return response;
    }    
	
	private String readData(byte _command, byte[] _params ) throws OpenCardException{

    	ResponseAPDU rAPDU = sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(),
					    								  _command,
					        							  0,
					        							  0, 
					        							  _params) );
		// SW1 0x61 means the card holds more response data, SW2 bytes long. A GET RESPONSE with Le
		// = SW2 fetches it before decoding.
		if(rAPDU.sw1() == 0x61) {
			rAPDU = sendAPDU( new ISOCommandAPDU( ocf_codes.ClassByte(),
					    								  ocf_codes.GetResponse_INSByte(),
					        							  0,
					        							  0, 
					        							  rAPDU.sw2()));
		}
		
		try {
			// Bytes are decoded as ISO-8859-1 and trimmed, which strips leading and trailing
			// spaces and zero padding, since trim removes characters up to ' '.
			return new String(rAPDU.data(),"ISO-8859-1").trim();
		} catch (UnsupportedEncodingException e) {
			OCFDebug.printStackTrace(e);
			return null;
		}
	}	
	
	
	public void setUserInfo( byte[] _pin, UserInfo _userInfo ) throws OpenCardException{
        // The PIN is padded once here and reused. Each of the two calls allocates, selects and
        // releases the channel on its own, so the pair does not run as one card session.
        byte[] buffer = ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte());
        setAppType(buffer, _userInfo.getAppType() );
        setUserName( buffer, _userInfo.getName(), _userInfo.getAppType() );
	}

	public void deleteUserInfo( byte[] _pin, String _AppType ) throws OpenCardException{
		try{
	        setupUserInfo();
	        byte[] msg;
	        // Same payload layout as setAppType, but P1 0xff on the SET_APPTYPE instruction marks
	        // this as a delete.
	        msg = ServiceUtil.paddingZero(_AppType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte());
	        msg = ServiceUtil.arrayJoin(ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte()), msg);
			ISOCommandAPDU apdu = new ISOCommandAPDU(ocf_codes.ClassByte(),
	                						        ocf_codes.SET_APPTYPE_Byte(),
	                						        (byte) 0xff,
	                						        0, 
	                						        msg );
	        sendAPDU(apdu);
		}
		finally{
           releaseCardChannel();
        }
		
	}
	
	public String getUserInfo( String _username) throws OpenCardException{
		byte[] command;
		try {
	        setupUserInfo();
	        byte[] userbyte = ServiceUtil.paddingZero(_username.getBytes(), ocf_codes.USERNAME_LENGTH_Byte());
	        // The payload is a length byte followed by the zero-padded name, the same layout as
	        // one field of arrayJoin.
	        command = new byte[userbyte.length + 1];
	        command[0] = (byte) userbyte.length;
	        System.arraycopy(userbyte,0,command,1,userbyte.length);
			return readData(ocf_codes.GET_USERNAME_Byte(), command);
		} finally{
           releaseCardChannel();
        }
	}

	public void setUserName( byte[] _pin, String _username, String _AppType ) throws OpenCardException{
		try {
	        setupUserInfo();
	        byte[] pin = ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte());
	        byte[] name = ServiceUtil.paddingZero(_username.getBytes(), ocf_codes.USERNAME_LENGTH_Byte());
	        byte[] appType = ServiceUtil.paddingZero(_AppType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte());
	        // The nested joins give [pin+name+2][pinLen][pin][nameLen][name][appLen][appType]; the
	        // outer prefix counts the whole inner block.
	        byte[] msg = ServiceUtil.arrayJoin(ServiceUtil.arrayJoin(pin, name), appType);
			ISOCommandAPDU apdu = new ISOCommandAPDU(ocf_codes.ClassByte(),
					        							  ocf_codes.SET_USERNAME_Byte(),
					        							  0,
					        							  0, 
					        							  msg,
					        							  ocf_codes.USERNAME_LENGTH_Byte() );
	        // Le asks for up to USERNAME_LENGTH bytes back, but any response data is discarded
	        // here.
	        sendAPDU(apdu);
		} finally{
           releaseCardChannel();
        }
	}

	public void setAppType( byte[] _pin, String _AppType ) throws OpenCardException{
		try {
	        setupUserInfo();
	        byte[] msg;
	        msg = ServiceUtil.paddingZero(_AppType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte());
	        msg = ServiceUtil.arrayJoin(ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte()), msg);
			ISOCommandAPDU apdu = new ISOCommandAPDU(ocf_codes.ClassByte(),
					        							  ocf_codes.SET_APPTYPE_Byte(),
					        							  0,
					        							  0, 
					        							  msg );
	        sendAPDU(apdu);
		} finally{
           releaseCardChannel();
        }
	}
	
	public String getUserPassword( byte[] _pin, String _AppType ) throws OpenCardException{
		try {
	        setupUserInfo();
	        // PIN and application type each carry a length byte. The card's reply is decoded by
	        // readData into the password string.
	        byte[] param = ServiceUtil.arrayJoin(ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte()), 
										         ServiceUtil.paddingZero(_AppType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte()));
			return readData(ocf_codes.GET_USERPASS_Byte() ,param);
		} finally{
           releaseCardChannel();
        }
	}

	public void setUserPassword( byte[] _pin, String _userpass, String _AppType ) throws OpenCardException{
		try {
	        setupUserInfo();
	        byte[] pin = ServiceUtil.paddingZero(_pin, ocf_codes.USER_PIN_LENGTH_Byte());
	        byte[] password = ServiceUtil.paddingZero(_userpass.getBytes(), ocf_codes.USERPASS_LENGTH_Byte());
	        byte[] appType = ServiceUtil.paddingZero(_AppType.getBytes(), ocf_codes.APPTYPE_LENGTH_Byte());
	        // Same nested layout as setUserName, with the password field in place of the name.
	        byte[] msg = ServiceUtil.arrayJoin(ServiceUtil.arrayJoin(pin, password), appType);
			ISOCommandAPDU apdu = new ISOCommandAPDU(
			                    ocf_codes.ClassByte(),
			                    ocf_codes.SET_USERPASS_Byte(),
			                    0,
			                    0, 
			                    msg);
	        sendAPDU(apdu);
		} finally{
           releaseCardChannel();
        }
	}    
	
}
