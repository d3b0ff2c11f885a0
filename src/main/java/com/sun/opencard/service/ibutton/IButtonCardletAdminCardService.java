package com.sun.opencard.service.ibutton;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.service.common.CardletAdminCardService;
import com.sun.opencard.service.common.IButtonException;
import com.sun.opencard.service.common.ServiceUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.util.HexString;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * Class <B>IButtonCardletAdminCardService</B> is used to administer (load or
 * delete) applets on an iButton.
 */
public class IButtonCardletAdminCardService extends CardletAdminCardService
{

    // preloaded pin or new pin
    private byte[] pin = null;
    // the code of the applet to be loaded
    private byte[] appletCode = null;

    private String filename = "";
    // the card type name, used as prefix of the option keys
    private String type = "";
    // the applet aid
    private byte[] aid = null;
    // does the user want to see the progress of the transaction being displayed
    private boolean verbose = false;
    // the unload flag (true when the user wants to unload an applet)
    private boolean unload = false;

    static final byte CLA = (byte)0xD0;
    static final byte INS = (byte)0x95;

    /**
     * PIN field size in the load APDU sent by a loader.
     */
    public static final int PIN_LENGTH_SIZE = 1;
    public static final int PIN_SIZE = 8;

    /**
     * AID length field size in the load APDU sent by a loader.
     */
    public static final int AID_LENGTH_SIZE = 1;

    /**
     * AID field size in the load APDU sent by a loader.
     */
    public static final int AID_SIZE = 16;

    /**
     * Offset of the AID length field in the load data.
     */
    public static final int AID_LENGTH_OFFSET = PIN_LENGTH_SIZE + PIN_SIZE;

    /**
     * Offset of the AID name in the load data.
     */
    public static final int AID_NAME_OFFSET = AID_LENGTH_SIZE + AID_LENGTH_OFFSET;

    /**
     * Load data header is 26 bytes (1 + 8 + 1 + 16): pin length at 0, pin at 1..8, AID length at
     * 9, AID name at 10..25, applet code from 26.
     */
    public static final int CLASS_FILE_HDRSZE = PIN_LENGTH_SIZE + PIN_SIZE + AID_LENGTH_SIZE + AID_SIZE;

    /**
     * The number of bytes to send in a command APDU.
     */
    public static int APDU_PLEN = 116;

    /**
     * Offset into the load data of the next full block to send; it advances by APDU_PLEN per block
     * and is set to zero at the start of each load.
     */
    public int bytesSent = 0;

    /**
     * Set to total load data minus one block; a 1000-byte applet gives 1000 + 26 - 116 = 910.
     */
    public int bytesToSend = 0;

    /**
     * Constructor for cardlet administration.
     */
    public IButtonCardletAdminCardService()
    {
        super();
        // The iButton codes drive the select and pin commands used by setup and validatePin.
        ocf_codes = new IButtonCode();
    }


    /**
     * Loads an applet using the given options.
     */
    public void loadApplet(Hashtable options) throws CardServiceException 
    {
        // Only keys present in options overwrite the fields, so values from an earlier call on
        // this instance stay in effect otherwise.
        readOptions(options);
      
        // check if the aid is specified
        if (aid == null) {
            throw(new CardServiceException ("No AID specified"));
        }

        // check the length of the bytes in appletCode
        if (appletCode == null) {
            throw new CardServiceException ("No bytes to load or incompatible bytes  ");
        }
        // show the options passed
        if (verbose) {
            System.out.println("IBttonCACS::options passed are :"+options);
        }

        // CAM command apdu for loading the applet
        if (verbose) {
	    System.out.println("IBttonCACS:: loading the applet bytes ....");
	}
      
        try {
            // allocate the card channel; it is released on every exit
            allocateCardChannel();
            // A null pin is passed as is; the header then keeps a zero pin length.
            loadAppletPrivate(options, new ByteArrayInputStream(appletCode), pin, aid);
        }catch (Exception e) {
            throw(new CardServiceException (e.getMessage()));
        }finally {
            releaseCardChannel();
        }
    }
    
    /**
     * Private loading function.
     */
    private ResponseAPDU loadAppletPrivate(Hashtable options, ByteArrayInputStream fis, byte[] pin,
					   byte[] aid)
	throws CardTerminalException, IOException
    {
	
        // One fixed-size buffer is reused for every full block, so each full APDU carries exactly
        // APDU_PLEN bytes.
        byte[] buffer  = new byte[APDU_PLEN];

        long fileLength = fis.available();
	if (verbose) {
	    System.out.println("file length: "+fileLength);
	    System.out.println("CLASS_FILE_HDRSZE :"+CLASS_FILE_HDRSZE);
	}

        // Header plus applet code; a 1000-byte applet gives a 1026-byte array.
        byte[] data     = new byte[(int)fileLength + CLASS_FILE_HDRSZE];
	// The pin must fit in PIN_SIZE bytes; anything past offset 8 is overwritten by the AID fields
	// written below.
	if (pin != null) {
	    data[0] = (byte)pin.length;
	    System.arraycopy(pin, 0, 	data, 1, pin.length);
	} else {
	    // The new array is zero-filled, so with no pin the length byte stays 0.
	    if (verbose)
		System.out.println("loadAppletPrivate:: No pin specified ..");
       	}

	// Same two data bytes are sent with every mode command below (P2 3, 2 and 9).
	byte[] dmode      = new byte[2];
        dmode[0]          = (byte)0x00;
        dmode[1]          = (byte)0x01;

	int first = 1;
        ISOCommandAPDU cmd;
        ResponseAPDU resp;

	// P1 0, P2 3 sets applet GC mode; a failure is only logged and the load goes on.
	cmd = new ISOCommandAPDU(CLA, INS,0,3,dmode);
        // set applet GC mode
	resp = getCardChannel().sendCommandAPDU(cmd);
        if (verbose) {
	    System.err.println("Applet mode Command\n"+cmd);
	}
	if (resp.sw() != 0x9000) {
	    System.err.println("Set Applet GC mode  error:"+resp);
	}
	// P1 0, P2 2 sets ephemeral GC mode; a failure is only logged as well.
	cmd = new ISOCommandAPDU(CLA, INS,0,2,dmode);
        // set ephemeral GC mode
	resp = getCardChannel().sendCommandAPDU(cmd);
        if (verbose) {
	    System.err.println("Ephemeral mode Command\n"+cmd);
	}
	if (resp.sw() != 0x9000) {
	    System.err.println("Set Ephemeral GC mode  error:"+resp);
	}
	// At most AID_SIZE bytes are copied and the length byte records how many; parseAID already
	// limits AIDs to 16 bytes.
	int j;
	for (j = 0; j < AID_SIZE && j < aid.length; j++) {
	    data[AID_NAME_OFFSET + j] = aid[j];
	}
	data[AID_LENGTH_OFFSET] = (byte)j;
	
	/* concat the pin, aid and class file to get the data ready */
	fis.read(data, CLASS_FILE_HDRSZE, (int)fileLength);
	fis.close();

	bytesToSend = (int)(fileLength + CLASS_FILE_HDRSZE - APDU_PLEN);
	bytesSent = 0;

	// Sends full blocks while more than one block's worth remains. For 1026 bytes, eight blocks go
	// out (928 bytes) and the last APDU carries 98. If all data fits in 116 bytes, no P1=1 APDU is
	// sent, only the final P1=2 one.
	while (bytesSent < fileLength + CLASS_FILE_HDRSZE - APDU_PLEN) {
	    for (int i1 = 0; i1 < APDU_PLEN && i1 < data.length; i1++) {
		buffer[i1] = data[i1 + bytesSent];
	    }
	    bytesSent += APDU_PLEN;
	    // The first block goes with P1=1 and later blocks with P1=2.
	    if (first == 1) {
               cmd = new ISOCommandAPDU(CLA, (byte)0xA6, 1, 0, buffer);
			first = 0;
	    } else {
		cmd = new ISOCommandAPDU(CLA, (byte)0xA6, 2,0,  buffer);
	    }
    
	    if (verbose) {
		System.err.println("Command\n"+cmd);
	    }
	    resp = getCardChannel().sendCommandAPDU(cmd);
        if (verbose) {
            System.err.println("Response:\n"+resp);
        }
	    // After a full block data is always outstanding, so the card must answer 63C1 to continue;
	    // any other status aborts the load.
	    if (bytesSent < fileLength + CLASS_FILE_HDRSZE) {
                if (verbose) {
                    System.out.println("return: "+ IButtonException.errorString(resp.sw()));
                }
		if (resp.sw() != 0x63C1) {
		    throw(new CardTerminalException(HexString.hexifyShort(resp.sw()) +
												": " + IButtonException.errorString(resp.sw())));
		}
	    }
	}
	if ( bytesSent < fileLength + CLASS_FILE_HDRSZE )
	{
	    // The last APDU carries between 1 and APDU_PLEN bytes, sized to what is left.
	    byte[] lastbuf = new byte[(int) (fileLength + CLASS_FILE_HDRSZE - bytesSent)];
	    for ( int i1 = 0; i1 < fileLength + CLASS_FILE_HDRSZE - bytesSent; i1++ )

	    {

		lastbuf[i1] = data[i1 + bytesSent];
	    }
	    cmd = new ISOCommandAPDU( CLA, (byte) 0xA6, 2, 0,
				      lastbuf);
	    if (verbose) {
		System.err.println("Command\n"+cmd);
	    }
	    resp = getCardChannel().sendCommandAPDU(cmd);
	    if (verbose) {
		System.err.println("Response\n"+resp);
	    }
	    // 6F00 on the final block sets reporting mode, reads the last error and always ends in an
	    // exception carrying that error.
	    if (resp.sw() == 0x6F00)
	    {
		cmd = new ISOCommandAPDU( CLA, INS,0,9,dmode);

		if (verbose) {
		    System.err.println("Command\n"+cmd);
		}
		        // set reporting mode
		resp = getCardChannel().sendCommandAPDU(cmd);
		if (verbose) {
		    System.err.println("Response\n"+resp);
		}

		if (resp.sw() != 0x9000) {
		    System.err.println("Set Reporting mode error:"+resp);
		    throw(new CardTerminalException(HexString.hexifyShort(resp.sw()) +
						    ": " + IButtonException.errorString(resp.sw())));
		}
		// P1 1, P2 0x0F, no data: asks the card for the last error.
		cmd = new ISOCommandAPDU( CLA, INS,1,0x0F);

		if (verbose) {
		    System.err.println("Command\n"+cmd);
		}
		        // get the last error
		resp = getCardChannel().sendCommandAPDU(cmd);
		if (verbose) {
		    System.err.println("Response\n"+resp);
		}

		if (resp.sw() != 0x9000) {
		    System.err.println("Get Last error:"+resp);
		    throw(new CardTerminalException(HexString.hexifyShort(resp.sw()) +
						    ": " + IButtonException.errorString(resp.sw())));
		}

		throw(new CardTerminalException("6F00 "+resp.data().toString() +
						": " + IButtonException.errorByte(resp.data())));

	    } else {
		// Printed even when verbose is off.
		System.out.println("return: "+ IButtonException.errorString(resp.sw()));
		if (resp.sw() != 0x9000) {
		    throw(new CardTerminalException(HexString.hexifyShort(resp.sw()) +
						": " + IButtonException.errorString(resp.sw())));
		}
	    }
	}
	return(resp);
    }

    /**
     * Reads the options from the Hashtable. This is called
     * before carrying out the transaction.
     */
    private void readOptions(Hashtable options) throws CardServiceException
    {
        // read in the type parameter 
        type = OCFConstants.OCF_IBUTTON_CARD_NAME;
        
        // reads in the pin, if specified
        if (options.containsKey(type + ".pin")) {

            // Option keys are the card name plus a suffix; pin and binary must be byte arrays, aid
            // a hex String, verbose and unload Booleans, or a ClassCastException results.
            pin = (byte[]) options.get(type + ".pin");
        }
        // reads in the applet binary
        if (options.containsKey(type + ".binary")) {
            appletCode = (byte[]) options.get(type + ".binary");
        } 
        if (options.containsKey(type + ".aid")) {
            aid = parseAID((String)options.get(type + ".aid"));
        }
        if (options.containsKey(type + ".verbose")) {
            verbose = ((Boolean)options.get(type + ".verbose")).booleanValue();
        }
        if (options.containsKey(type + ".unload")) {
            unload= ((Boolean)options.get(type + ".unload")).booleanValue();
        }
    }

    /**
     * Returns a one-byte zero pin if no pin is given.
     */
    private byte[] initPin(byte[] pin) {

        // The single zero byte reads as a zero pin length when used as length-prefixed pin data.
        if (pin == null) {
            pin = new byte[1];

            pin[0] = 0x00;
        }
        return pin;
    }

    /**
     * Validates the pin. Throws an exception if invalid or empty
     */
    private void validatePin(byte[] pin) throws CardServiceException
    {
           try{
        // Selects the applet first, so the pin check goes to the selected applet.
        setup();
        
        byte[] data = new byte[pin.length+1];
        // length of pin
        data[0] = (byte)pin.length;
        // pin after its length
        System.arraycopy(pin, 0, data, 1, pin.length);
        ISOCommandAPDU cmd = new ISOCommandAPDU(ocf_codes.Select_RSAByte(),
                             ocf_codes.CHECK_RSA_PIN_Byte(),
                             0x0, 0, data);

            // Any status other than 9000, or 6F00 with a zero error code, ends as a
            // CardServiceException.
            sendAPDU(cmd);
        } catch (Exception e) {
            throw ( new CardServiceException (e.getMessage()));
        }
     } 

    /**
     * Overrides the basic service setup: allocates the card channel and
     * selects the applet unless the channel state shows it is selected.
     * Intended to be called only by implementors of <tt>CardService</tt>
     * subclasses.
     */
    public void setup() throws CardServiceException, CardTerminalException {

        // make sure there's a channel
        allocateCardChannel();
        CardChannel ch = getCardChannel();

        // nothing to do if the applet is already selected
        if (ch.getState() == ocf_codes.AIDBytes())
            return;

        ISOCommandAPDU cmd = new ISOCommandAPDU( ocf_codes.Select_CLAByte(),
                         ocf_codes.Select_INSByte(),
                         4, 0x00,
                         ocf_codes.AIDBytes());
        try{
            sendAPDU( cmd);
        } catch (OpenCardException oce) {
            throw( new CardServiceException (oce.getMessage()));
        }

        // Records the select in the channel state so later setup calls can skip it.
        ch.setState(ocf_codes.AIDBytes());

    }

    public ResponseAPDU sendAPDU( ISOCommandAPDU cmd)
	    throws OpenCardException
    {
        System.out.println(" printing cmd APDU ");
        // Integer.toHexString sign-extends bytes from 0x80 up (ffffff..) and drops leading zeros,
        // so this dump has no fixed width.
        for (int j=0; j<cmd.getBytes().length; j++) {
            System.out.print(Integer.toHexString(cmd.getBytes()[j]));
        } 
        ResponseAPDU resp = getCardChannel().sendCommandAPDU(cmd);
        System.out.println(IButtonException.errorString(resp.sw()));
        // 6F00 is accepted only when the data is null or its first two bytes are zero; every other
        // status throws.
        if (resp.sw() == 0x9000 || resp.sw() == 0x6F00)
        {


            if ((resp.sw() != 0x9000) && (resp.data() != null) &&
                (ServiceUtil.byteArrayToShort(resp.data(), 0) != 0x0))
            {

                throw new CardServiceException(IButtonException.errorByte( resp.data()));

            }
        } else
        {
            throw new CardServiceException(IButtonException.errorString(resp.sw()));
        }
        return resp;
    }


    
    // this is the most basic method for unloading an applet 
    public void unloadApplet(byte[] aid, String apppassword) throws CardServiceException
    {
        byte[] data;
        byte[] pin = (apppassword == null) ? null : apppassword.getBytes();

	if (pin == null) {
	    pin = initPin(pin);
	}
	// Data is the length-prefixed pin followed by the length-prefixed AID; the AID comes as the
	// bytes of its hex text, and a null pin becomes the single byte 0x00.
	data = ServiceUtil.arrayJoin( pin, parseAID(new String(aid)));

        // P1 3, P2 2 unloads the applet named by the AID.
        ISOCommandAPDU cmd = new ISOCommandAPDU(CLA, INS, 0x3, 2, data);
    	try{
        allocateCardChannel();
    	if (sendAPDU(cmd).sw() != 0x9000) {
    	    throw  new CardServiceException(" Could not unload");
    	}
    	} catch (CardTerminalException cte) {
            throw (new CardServiceException (cte.getMessage()));
        } catch (OpenCardException oce) {
            throw (new CardServiceException (oce.getMessage()));
        } finally {
            releaseCardChannel();
        }

         }
    

    /**
     * Unloads all applets from the card.
     * @param pin the PIN
     * @throws opencard.core.service.CardServiceException
     */
    public void unloadAllApplets(byte[] pin ) throws CardServiceException
    {
	byte[] data;
	// Pin data is length-prefixed here: a 4-byte pin gives 5 bytes, 0x04 then the pin.
	if(pin != null) {
	    data = new byte[pin.length+1];
	    data[0] = (byte)pin.length;
	    System.arraycopy(pin, 0, 	data, 1, pin.length);
	    if (verbose) {
		System.out.println("pin length: "+pin.length);
	    }
	} else {
	   
	    data = initPin(pin);
	}
	    
	// P1 0, P2 0 with only the pin removes every applet.
	ISOCommandAPDU cmd = new ISOCommandAPDU( CLA, INS,
						 0, 0, data);

        try{
            allocateCardChannel();
	    if (sendAPDU(cmd).sw() != 0x9000) {
	    throw  new CardServiceException(" Could not unload");
	    }
	    } catch (CardTerminalException cte) {
		throw (new CardServiceException (cte.getMessage()));
	    } catch(OpenCardException oce) {
		throw (new CardServiceException (oce.getMessage()));
	    } finally {
		releaseCardChannel();
	    }
    }

    
    /**
     * Makes sure that the AID input by the user is properly parsed and correctly formated.
     */
    private byte[] parseAID(String aidString) throws CardServiceException
    {
	byte[] aidBytes = null;

	try {
	    aidBytes = ServiceUtil.parseHexString(aidString);
	}
	catch(Exception e) {
	    throw (new CardServiceException("wrong AID format"));
	}

	// Accepts 5 to 16 bytes, the ISO 7816-5 AID range; 16 also matches AID_SIZE in the load
	// header.
	if (aidBytes.length >= 5 && aidBytes.length <= 16) {
	    return aidBytes;
	}
	throw (new CardServiceException("invalid AID length"));
    }

    /**
     * Listing applets is not supported.
     */
    public Vector listApplets() throws CardServiceException
    {
	// Always throws; this service cannot list applets.
	throw new CardServiceException("service not supported");
    }


}
