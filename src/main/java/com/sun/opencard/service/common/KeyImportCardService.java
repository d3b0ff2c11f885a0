/*
 * Loads an RSA private key and an X.509 certificate onto a card through a fixed series of command
 * APDUs, and leaves card preparation and transport to subclasses through setup and sendAPDU.
 * importPrivateKey sends the alias, the modulus and the private exponent, then asks the card to
 * build the key. It then checks the new key by signing a padded random block both on the host and
 * on the card. importCertificate checks the slot's alias, sends the certificate length and then
 * the certificate in chunks, and reads it back. Every command puts the padded PIN ahead of its
 * data.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

import sun.security.x509.X509CertImpl;

public abstract class KeyImportCardService extends CardService {
	/**
	 * Both import methods read this first, so it has to be set before either is called.
	 */
	protected OCFCode ocf_codes;
	/**
	 * Largest certificate slice per command; each chunk's data is the PIN followed by at most this
	 * many bytes.
	 */
	private static int PACKET_SIZE = 116;
	/**
	 * Modulus length as sent to the card, without any sign byte; importPrivateKey sets it and
	 * sizes the test block from it.
	 */
	int modLen = 0;

	/**
	 * The catch below wraps every exception, so any failure, a rejected key included, reaches the
	 * caller as a CardServiceException that keeps only the original message.
	 */
	public void importPrivateKey(byte[] pin,PrivateKeyAlias alias, PrivateKey key) throws CardServiceException, CardTerminalException,InvalidKeyException,OpenCardException, OCFCardException {
		try {
			pin = ServiceUtil.paddingZero(pin , ocf_codes.USER_PIN_LENGTH_Byte()); 
			
			// Only RSA keys are accepted, since the modulus and private exponent are read through
			// RSAPrivateKey.
			if ( (key instanceof RSAPrivateKey) == false )
				throw new InvalidKeyException();
			BigInteger mod = ((RSAPrivateKey)key).getModulus().abs();
			byte[] modba = mod.toByteArray();
			System.out.println("mod sign: "+mod.signum());
			System.out.println(mod.toString());
			BigInteger prv = ((RSAPrivateKey)key).getPrivateExponent().abs();
			byte[] prvba = prv.toByteArray();
			System.out.println("private sign: "+prv.signum());
			System.out.println("mod length:"+modba.length); 
			modLen =modba.length;
			System.out.println("privateExponent length:"+prvba.length); 
			// Two-byte form of 64, sent after the PIN with the create-key command.
			byte[] sizeba = ServiceUtil.shortToByteArray((short)64);
			setup();
			
			// Alias bytes use the platform default charset.
			byte[] arrayIn = ServiceUtil.arrayJoin(pin, alias.getAlias().getBytes());
			System.out.println("arrayIn: "+new String(arrayIn,pin.length,arrayIn.length-pin.length));
			for (int x=pin.length ;x<arrayIn.length;x++){
				System.out.print(Integer.toHexString(arrayIn[x]));
			}
			// Commands go in this order: alias, modulus, private exponent, create key, then the
			// test challenge.
			ISOCommandAPDU cmd  = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),ocf_codes.SET_ID_Byte(),0,0, arrayIn);
			sendAPDU(cmd);
			
			byte[] modbaOut;
			// BigInteger.toByteArray adds a zero sign byte when the top bit is set, so a 1024-bit
			// modulus gives 129 bytes. The sign byte is dropped so the card gets 128 bytes, and
			// modLen follows.
			if (modba[0]==0){
				byte[] modbaNew = new byte[modba.length-1];				
				System.arraycopy(modba,1,modbaNew,0,modba.length-1);
				modbaOut = ServiceUtil.arrayJoin(pin, modbaNew);
				modLen = modbaNew.length;
			} else
				modbaOut = ServiceUtil.arrayJoin(pin, modba);
			
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),ocf_codes.SET_MOD_Byte(),0,0,modbaOut);
			sendAPDU(cmd);
			
			byte[] prvbaOut; 
			// Same sign-byte trim as the modulus, but modLen is left alone; the untrimmed prv
			// still gives the same value in the local modPow.
			if (prvba[0]==0){
				byte[] prvbaNew = new byte[prvba.length-1];				
				System.arraycopy(prvba,1,prvbaNew,0,prvba.length-1);
				prvbaOut = ServiceUtil.arrayJoin(pin, prvbaNew);				
			} else
				prvbaOut = ServiceUtil.arrayJoin(pin, prvba);

			
			
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),ocf_codes.SET_PRIVEXP_Byte(),0,0,prvbaOut);
			sendAPDU(cmd);
			
			sizeba = ServiceUtil.arrayJoin(pin, sizeba);
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),ocf_codes.CREATE_PRIVKEY_Byte(),0,0,sizeba);
			sendAPDU(cmd);	
			
			// test out the key we just created
			byte[] readBuffer = new byte[20];	
			SecureRandom rand = null;
			try{
				// If SHA1PRNG is not available, the failure is rethrown before any test data is
				// built.
				rand = SecureRandom.getInstance("SHA1PRNG");
			}catch (Exception e){
				throw new CardServiceException(e.getMessage());	
			}
			rand.nextBytes(readBuffer);
			// Test block of modLen bytes: 00 01, then FF filler, then 00, then 20 random bytes.
			// For modLen 128, indexes 2 to 106 are FF, 107 is 00 and 108 to 127 are random. modLen
			// below 23 overruns the array.
			int len = modLen;
			byte[]baNonce = new byte[len];
			baNonce[0]=0;
			baNonce[1]=1;
			int pad=0;
			for ( pad =2;pad<len-1-readBuffer.length;pad++)
				baNonce[pad] = (byte)0xff;
			baNonce[pad]=0;
			System.arraycopy(readBuffer,0,baNonce,pad+1,readBuffer.length);
			// The leading 00 byte keeps iNonce positive and below a modulus of the same byte
			// length, so modPow gives the raw RSA signature the card should return.
			BigInteger iNonce = new BigInteger(baNonce);
			BigInteger iMOD = iNonce.modPow(prv,mod);
			
			byte[] challengeIn = ServiceUtil.arrayJoin(pin, baNonce);			
			// Instruction 21 is a literal rather than a value from ocf_codes; the data is the PIN
			// followed by the whole test block.
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),21,0,0,challengeIn);
			ResponseAPDU responseAPDU = sendAPDU(cmd);
			byte[] signedText = responseAPDU.data();
			
			// let's do the comparison: the answer must hold the same value, whatever zero bytes
			// lead it. A missing or short answer rejects the key that was just created.
			if (signedText == null || !new BigInteger(1, signedText).equals(iMOD)){
				OCFDebug.debugln("bad key");
				throw new InvalidKeyException();
			}
			OCFDebug.debugln("good key");
			
		} catch (Exception e) {
			throw new CardServiceException(e.getMessage());
		} 
		finally {
			// Runs on success and on failure alike, so the channel is given back even when a
			// command throws.
			releaseCardChannel();
		}
	}
	public void importCertificate(byte[] pin,CertificateAlias alias, byte[] encodedCertificate) throws CardServiceException, CardTerminalException, CertificateException,OpenCardException, OCFCardException {
		try {
			pin = ServiceUtil.paddingZero(pin , ocf_codes.USER_PIN_LENGTH_Byte());
			setup();
			
			byte[] baAlias = alias.getAlias().getBytes();
			// Unlike the other commands here, the PIN is length-prefixed: an 8-byte PIN gives 9
			// bytes starting with 08.
			byte[] arrayIn = new byte[pin.length + 1];
			arrayIn[0] = (byte) pin.length;
			System.arraycopy(pin, 0, arrayIn, 1, pin.length);
			ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(), ocf_codes.GET_ALIAS_Byte(),
					0, 0, arrayIn);
			ResponseAPDU responseAPDU = sendAPDU(cmd);
			 System.out.println("alias1... ");
			for (int x=0;x<baAlias.length;x++){
				 System.out.print(Integer.toHexString(baAlias[x]));

			}
			 System.out.println("alias2... ");
			for (int x=0;x<responseAPDU.data().length;x++){
				 System.out.print(Integer.toHexString(responseAPDU.data()[x]));

			}			
			// Only the single byte 0x78 or an exact match with the alias lets the import go on;
			// anything else stops it before any certificate byte is sent.
			if (responseAPDU.data().length==1 && responseAPDU.data()[0]==0x78){
				//unset slot, great the absence of any alias is under the slot is just what we like
			} else if ( Arrays.equals(responseAPDU.data() , baAlias)==false) {
				throw new CardServiceException("wrong alias");				
			} else {
				System.out.println("valid alias");
			}
			
			System.out.println("certBytes length: " + encodedCertificate.length);
			byte[] certSize = new byte[4];
			// The length takes 4 bytes after the PIN, in whatever byte order
			// ServiceUtil.intToByteArray writes.
			ServiceUtil.intToByteArray(certSize,0,encodedCertificate.length);
			byte[] arrayInit = ServiceUtil.arrayJoin(pin,certSize);
			System.out.println("arrayIn : ");
			for (int x=pin.length;x<arrayInit.length;x++){
				System.out.print(Integer.toHexString(arrayInit[x]));
			}			
			byte first = 0;
			byte notFirst = 1;
			// Instruction 12 with P1 0 opens the upload with the length; each chunk below reuses
			// 12 with P1 1.
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),12,first,0, arrayInit);
			sendAPDU(cmd);
			int bytesSent = 0;
			int bytesToSend = encodedCertificate.length;
			int datasize = 0;
			System.out.println("bytesToSend: " + bytesToSend);
			while (bytesToSend > 0) {
				System.out.println("bytesSent: " + bytesSent);
				// Slices are taken in order from the start: a 300-byte certificate goes as 116,
				// 116 and 68 bytes, and an empty one sends no chunks.
				if (bytesToSend <= PACKET_SIZE) {
					datasize = bytesToSend;
				} else {
					datasize = PACKET_SIZE;
				}
				System.out.println("dataSize: " + datasize);
				byte[] tempBytes = new byte[datasize];
				System.arraycopy(encodedCertificate, bytesSent, tempBytes, 0,
						datasize);
				byte[] arrayIn2 = ServiceUtil.arrayJoin(pin, tempBytes);

				ISOCommandAPDU cmd2 = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
						12, notFirst, 0, arrayIn2);
				sendAPDU(cmd2);
				bytesSent += datasize;
				bytesToSend -= datasize;
				System.out.println("bytesToSend: " + bytesToSend);
				System.out.println("bytesSent: " + bytesSent);
			}
			// Instruction 13 with no data reads the stored certificate back.
			cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),13,0,0);
			responseAPDU = sendAPDU(cmd);
			// If the bytes do not parse, ParseCert returns null and the toString call then throws,
			// which the catch wraps.
			X509CertImpl cert = ParseCert(responseAPDU.data());			
			System.out.println("cert read back: "+cert.toString());
		} catch (Exception e) {
			throw new CardServiceException(e.getMessage());
		} 
		finally {
			releaseCardChannel();
		}
	}
	
	
	/**
	 * Always throws; this service offers no certificate reading.
	 */
	public Vector readCertificates() throws CardServiceException {
		throw new CardServiceException("method not supported");
		
	}
	
	protected void initialize(CardServiceScheduler cardServiceScheduler, SmartCard smartCard, boolean s) throws CardServiceException {
		super.initialize(cardServiceScheduler, smartCard, s);
		
	}
	/**
	 * Both import methods call this after padding the PIN and before sending their first command.
	 */
	public abstract void setup() throws OpenCardException, OCFCardException;
	public abstract ResponseAPDU sendAPDU(ISOCommandAPDU cmd) throws OpenCardException, OCFCardException;

	/**
	 * A parse failure is printed and null is returned instead of an exception.
	 */
	public static X509CertImpl ParseCert(byte []certmaterial) {
		X509CertImpl cert = null;
		ByteArrayInputStream bis = new ByteArrayInputStream(certmaterial);

		try {
			cert = new X509CertImpl(bis);
		} catch (Exception e) {
			System.out.println("error parsing: " + e.getMessage());
		}
		return cert;

	}	
	


	}
