package com.sun.opencard.service.payflex;

import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.service.common.UserInfo;
import com.sun.opencard.service.common.UserInfoCardService;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * A card service for PayFlex, implementing an add-on for the UserInfoCardService. 
 */
public class PayFlexUserInfoCardService extends UserInfoCardService
{
    /**
     * Status word of the last response, stored before checkStatus runs so it stays set even when
     * that call throws.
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
     * Marks the channel with the PayFlex access state and sends nothing. Each caller releases the
     * allocated channel in finally.
     */
    private void setupUserInfo() throws CardServiceException, CardTerminalException
    {
    	allocateCardChannel();

	CardChannel ch = getCardChannel();
	if(ch.getState() == PayFlexConstants.payflexAccessAID)
	    return;

	ch.setState(PayFlexConstants.payflexAccessAID);
    }
	
    /**
     * checkStatus throws on a card error, so a failed select stops the sequence before any verify,
     * read or update.
     */
    private ResponseAPDU sendAPDU(CommandAPDU apdu) throws OpenCardException
    {
	ResponseAPDU response = getCardChannel().sendCommandAPDU(apdu);
	apdu_status = response.sw();
	OCFCardException.checkStatus(response.sw());
	return response;
    }	

    private ResponseAPDU sendAPDU(byte[] apdubytes){
    	try{
    		CommandAPDU apdu = new CommandAPDU(apdubytes);
    		return sendAPDU(apdu);
    	}catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}finally{
    		releaseCardChannel();
    	}
    }
    
    /**
     * <code>setUserInfo</code> pad's ID and saves it to a record field in DF.
     *
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param info which contains user name, password, age, sex and etc.
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public void setUserInfo(byte[] pin, UserInfo info) throws OpenCardException
    {
		// Pads the PIN once. setUserName and setAppType each select, verify and release on their
		// own, and both print exceptions and pass them to this caller.
		byte[] pinCode = ServiceUtil.paddingFF(pin, 8);
		
		setUserName(pinCode, info.getName(), info.getAppType());
		setAppType(pinCode, info.getAppType());
		//setting info.getPassword not implemented yet
		//setting info.getAge not implemented
		//setting info.getSex not implemented
		//setting info.getNationality not implemented
		//setting info.getBirthdate not implemented
		//setting info.getCitizenLike not implemented
		//setting info.getPassportNumber not implemented
    }
    
    /**
     * <code>deleteUserInfo</code> delete all user information stored in DF.
     *
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param appType is a string which stores the application type. 
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public void deleteUserInfo(byte[] pin, String appType) throws OpenCardException
    {
		// Writes eight spaces to record 1 (name) and record 3 (app type). getUserInfo trims them,
		// so afterwards it returns an empty string.
		byte[] pinCode = ServiceUtil.paddingFF(pin, 8);

		setUserName(pinCode, "        ", appType);
		setAppType(pinCode, "        "); 
    }   
    
    /**
     * <code>getUserInfo</code> gets the user information stored in user file
     * @param appType is a string which stores the application type.
     * @return a <code>String</code> representing user name
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public String getUserInfo(String appType) throws OpenCardException{

    	try{
    		// Reads record 1 of the user file with no verify first, unlike the write paths.
    		setupUserInfo();
    		sendAPDU(new CommandAPDU(selectRoot()));
    		sendAPDU(new CommandAPDU(selectDedicatedFile()));
    		sendAPDU(new CommandAPDU(selectUserFile()));
    		ResponseAPDU response = sendAPDU(new CommandAPDU(readRecAPDU((byte)0x01, (byte)0x08)));
    		// Decodes with the platform default charset. trim strips every char up to U+0020, so
    		// trailing spaces and NUL bytes both go: "Bob" followed by five zero bytes reads back
    		// as "Bob".
    		String name=new String(response.data());
    		name = name.trim();
    		System.out.println("User name = " + name);
    		return name;
    	}finally{
    		// Releases the channel on every exit, including when a select or read throws.
    		releaseCardChannel();
    	}
    }

    /**
     * <code>setUserName</code> pad's ID and saves it to a record field in DF.
     *
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param userName a <code>String</code> representing user name
     * @param appType is a string which stores the application type. 
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public void setUserName(byte[] pin, String userName, String appType) throws OpenCardException
    {
		// Selects root, DF and user file, verifies key 0x10 with the padded PIN, then overwrites
		// record 1 with the name padded to 8 bytes. Any exception is printed and rethrown, and
		// the channel is still released.
		try{
		    setupUserInfo();
	
		    byte[] pinCode = ServiceUtil.paddingFF(pin, 8);
		    // getBytes uses the platform default charset, so the byte count can differ from the
		    // character count.
		    byte[] encoded_name = ServiceUtil.paddingZero(userName.getBytes(), 8);    
		    
		    sendAPDU(new CommandAPDU(selectRoot()));
		    sendAPDU(new CommandAPDU(selectDedicatedFile()));
		    sendAPDU(new CommandAPDU(selectUserFile()));
		    sendAPDU(new CommandAPDU(verifyKeyAPDU((byte)0x10, pinCode)));
		    sendAPDU(new CommandAPDU(updateRecAPDU((byte)0x01, encoded_name)));

		}catch (Exception e) {
			System.out.println("Exception : Setting User Name");
	    	e.printStackTrace();
	    	throw e;
		}finally{
		   	releaseCardChannel();
		}
    }

    /**
     * <code>setAppType</code> saves a application name to a record field in DF.
     *
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param appType is a string which stores the application type.
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public void setAppType(byte[] pin, String appType) throws OpenCardException{

		// Same sequence as setUserName but writes record 3. Exceptions are printed and
		// rethrown.
		try{
		    setupUserInfo();
		    
		    byte[] appName = ServiceUtil.paddingZero(appType.getBytes(), 8);    
		    byte[] pinCode = ServiceUtil.paddingFF(pin, 8);
		  
		    sendAPDU(new CommandAPDU(selectRoot()));
		    sendAPDU(new CommandAPDU(selectDedicatedFile()));
		    sendAPDU(new CommandAPDU(selectUserFile()));
		    sendAPDU(new CommandAPDU(verifyKeyAPDU((byte)0x10, pinCode)));
		    sendAPDU(new CommandAPDU(updateRecAPDU((byte)0x03, appName)));
		    
		}catch (Exception e) {
			System.out.println("Exception : Setting App Type");
		   	e.printStackTrace();
		   	throw e;
		}finally{
		   	releaseCardChannel();
		}
    }

    /**
     * <code>getUserPassword</code> gets user password stored in password file.
     * The following command is available to PayFlex users:
     * · VERIFY DATA
     * · READ DATA
     *
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param appType is a string which stores the application type.
     * @return userPassword is a Java String which stores user password.
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public String getUserPassword(byte[] pin, String appType) throws OpenCardException
    {
		// Reads record 1 of the password file (5F 40) only after verifying key 0x10. The 8 bytes
		// read are trimmed the same way as the user name.
		try {
		    setupUserInfo();
		    
		    byte[] pinCode = ServiceUtil.paddingFF(pin, 8);    	
		    
			sendAPDU(new CommandAPDU(selectRoot()));
			sendAPDU(new CommandAPDU(selectDedicatedFile()));
			sendAPDU(new CommandAPDU(selectPasswordFile()));
			sendAPDU(new CommandAPDU(verifyKeyAPDU((byte)0x10, pinCode)));
			ResponseAPDU response = sendAPDU(new CommandAPDU(readRecAPDU((byte)0x01, (byte)0x08)));
			String pw = new String(response.data()); 
			pw = pw.trim();  
			
			return pw;
			
		} finally{
		   	releaseCardChannel();
		}
    }
    
    /**
     * <code>setUserPassword</code> sets user password stored in password file.
     * @param pin an array of bytes representing the pin corresponding to the user
     * @param pw is a Java String which stores user password.
     * @param appType is a string which stores the application type.
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */
    public void setUserPassword(byte[] pin, String pw, String appType) throws OpenCardException
    {
		// Unlike setUserName, card errors here reach the caller once the channel is released.
		try {
		    setupUserInfo();

		    byte[] pinCode = ServiceUtil.paddingFF(pin, 8);
		    
		    byte[] encoded_passwd = ServiceUtil.paddingZero(pw.getBytes(), 8);
		    
			sendAPDU(new CommandAPDU(selectRoot()));
			sendAPDU(new CommandAPDU(selectDedicatedFile()));
			sendAPDU(new CommandAPDU(selectPasswordFile()));
			sendAPDU(new CommandAPDU(verifyKeyAPDU((byte)0x10, pinCode)));
			sendAPDU(new CommandAPDU(updateRecAPDU((byte)0x01, encoded_passwd)));		
			
		} finally{
		   	releaseCardChannel();
		}
    }

    /**
     * <code>getUserUID</code> gets user UID stored in user file.
     * @param appType is a string which stores the application type.
     * @return userUID is a Java String which stores user UID.
     * @throws OpenCardException if there is a problem communicating with the ICC or the card
     * @throws OCFCardException if the smart card responds with an error status word.
     */	
    private String getUserUID(String appType) throws OpenCardException
    {	
	try {
	    setupUserInfo();
		
		/* 1. Select Root */
		CommandAPDU select_root = new CommandAPDU(selectRoot());
		sendAPDU(select_root);

		/* 2. Select Directory */
		CommandAPDU select_dir = new CommandAPDU(selectDedicatedFile());
		sendAPDU(select_dir);

		/* 3. Select User File */
		CommandAPDU select_usr = new CommandAPDU(selectUserFile());
		sendAPDU(select_usr);	

		/* 4. Get UID */
		byte[] apdubytes = readRecAPDU((byte)0x02, (byte)0x08);
		System.out.println(" In getUserUID : getUserUID = " + apdubytes);
		CommandAPDU get_UID = new CommandAPDU(apdubytes);
		ResponseAPDU response = sendAPDU(get_UID);
		String UID=new String(response.data());
		UID = UID.trim();
		System.out.println("User uid = " + UID); 		
		return UID;
		
	} finally{
	   	releaseCardChannel();
	}
    }

    private byte[] verifyKeyAPDU(byte keyNo, byte[] key)
    {
		byte[] result = new byte[5+key.length];
		
		//Class
		result[0] = (byte)0x00; 

		//INS
		result[1] = (byte)0x20;
		
		result[2] = (byte)0x00;
		
		//P2
		result[3] = keyNo;
		
		//Lc
		result[4] = (byte)0x08; 
		
		// Copies exactly 8 key bytes into indices 5 to 12 to match Lc 8. A key shorter than 8
		// bytes throws ArrayIndexOutOfBoundsException. With a longer key the array grows, but the
		// extra positions stay zero.
		for(int index = 5 ; index < 13; index++){ 
			result[index] = key[index-5];
		}
		
		return result;
    }

    private byte[] updateRecAPDU(byte record, byte[] data)
    {
		// Lc is data.length cast to a byte, and every caller passes 8 bytes. Above 255 only the
		// low byte remains; for example, 300 becomes 0x2C.
		byte[] result = new byte[5+data.length];
		
		result[0] = (byte)0x00; // Class
		
		result[1] = (byte)0xDC; // INS
		
		result[2] = record; // P1 = Record Num

		result[3] = (byte)0x04; // P2 : record number given in P1
		
		result[4] = (byte)data.length; // P3(Lc)
		
		for(int index = 5 ; index < 5+data.length; index++){
		    result[index] = data[index-5];
		}
		
		return result;
    }
    
    
    private byte[] writeRecAPDU(byte record, byte[] data)
    {
		byte[] result = new byte[5+data.length]; 
		
		result[0] = (byte)0x00; // Class
		
		result[1] = (byte)0xD2; // INS
		
		result[2] = (byte)0x00; // P1
		
		result[3] = (byte)0x02; // P2
		
		result[4] = (byte)data.length; // P3
		
		for(int index = 5 ; index <5+data.length; index++){
		    result[index] = data[index-5];
		}
		for(int index = 0 ; index < result.length; index++){
			System.out.println("Write Rec apdu["+index+"] = "+result[index]);
		}
		
		return result;
    }
    
    private byte[] readRecAPDU(byte record, byte length)
    {
		// Five-byte command with no data. P3 is the number of bytes expected back, which is 8 in
		// every call here.
		byte[] result = new byte[5];
		
		result[0] = (byte)0x00; // Class
		
		result[1] = (byte)0xB2; // INS
		
		result[2] = record; // P1 : Record Num
		
		result[3] = (byte)0x04; // P2 : record number given in P1
		
		result[4] = length; // P3: Lc

		return result;
    }

    private byte[] selectRoot()
    {
		byte[] result = new byte[7];
		
		result[0] = (byte)0x00; // Class 
		
		result[1] = (byte)0xA4;// INS
	
		result[2] = (byte)0x00; // P1
	
		result[3] = (byte)0x00; // P2
	
		result[4] = (byte)0x02; // P3
	
		result[5] = (byte)0x3F; // DF(Root)file ID 

		result[6] = (byte)0x00;
		
		return result;
    }
	
    private byte[] selectDedicatedFile()
    {
		byte[] result = new byte[7];

		result[0] = (byte)0x00; //Class 
	
		result[1] = (byte)0xA4;// INS
	
		result[2] = (byte)0x00; // P1
	
		result[3] = (byte)0x00; // P2
	
		result[4] = (byte)0x02; // P3
	
		result[5] = (byte)0x5F; // DF file ID
	
		result[6] = (byte)0x00;

		return result;
    }
	
    /**
     * SELECT of ID 5F 30, sent after the DF select. This file holds records 1 (name), 2 (UID) and
     * 3 (app type).
     */
    private byte[] selectUserFile()
    {
		byte[] result = new byte[7];

		result[0] = (byte)0x00; //Class 
	
		result[1] = (byte)0xA4;// INS
	
		result[2] = (byte)0x00; // P1
	
		result[3] = (byte)0x00; // P2
	
		result[4] = (byte)0x02; // P3
	
		result[5] = (byte)0x5F; // DF file ID
	
		result[6] = (byte)0x30;

		return result;
    }

    private byte[] selectCalcFile()
    {
		byte[] result = new byte[7]; 

		result[0] = (byte)0x00; //Class 

		result[1] = (byte)0xA4;// INS

		result[2] = (byte)0x00; // P1

		result[3] = (byte)0x00; // P2

		result[4] = (byte)0x02; // P3

		result[5] = (byte)0x00;

		result[6] = (byte)0x01;

		return result;
    }
	
    /**
     * SELECT of ID 5F 40; record 1 of this file holds the password.
     */
    private byte[] selectPasswordFile()
    {
		byte[] result = new byte[7];
		
		result[0] = (byte)0x00; //Class 
	
		result[1] = (byte)0xA4;// INS
	
		result[2] = (byte)0x00; // P1
	
		result[3] = (byte)0x00; // P2
	
		result[4] = (byte)0x02; // P3
	
		result[5] = (byte)0x5F; // DF file ID
	
		result[6] = (byte)0x40;
	
		return result;
    }
    
    private byte[] string2bytes(String str)
    {
		char[] chars = str.toCharArray();
		byte[] result = new byte[chars.length/2];
	
		for (int i = 0; i <result.length; i++) {
		    short high = (chars[2*i] > '@')?(short)(chars[2*i]-'A'+10):(short)(chars[2*i]-'0');
		    short low = (chars[2*i+1] > '@')?(short)(chars[2*i+1]-'A'+10):(short)(chars[2*i+1]-'0');
		    result[i] = (byte)(high*16+low);
		}
		
		return result;
    }
    
    //
    // placeholders for file creation and personalization commands
    //

    private byte[] createDedicatedFile()
    {
    	byte[] result = new byte[10]; 

		result[0] = (byte)0x00; //Class 
	
		result[1] = (byte)0xA4;// INS
	
		result[2] = (byte)0x00; // P1
	
		result[3] = (byte)0x00; // P2
	
		result[4] = (byte)0x02; // P3
	
		result[5] = (byte)0x5F; // DF file ID
	
		result[6] = (byte)0x40;
    	
    	return result;
    }

    private byte[] createUserFile()
    {
    	byte[] result = new byte[10];

		return result;
    }
    
    private byte[] writeBlankRecord()
    {
    	byte[] result = new byte[10];

		return result;
    }

    private byte[] createPinFile()
    {
    	byte[] result = new byte[10];

    	return result;
    }

    private byte[] writePinFile(byte[] pin)
    {
    	byte[] result = new byte[10];

    	return result;
    }
    
    private byte[] createPasswordFile()
    {
    	byte[] result = new byte[10];

    	return result;
    }

    private byte[] writePasswordFile()
    {
    	byte[] result = new byte[10];

    	return result;
    }
}
