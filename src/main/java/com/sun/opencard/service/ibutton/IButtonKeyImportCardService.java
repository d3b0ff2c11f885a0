package com.sun.opencard.service.ibutton;

import com.sun.opencard.service.common.IButtonException;
import com.sun.opencard.service.common.KeyImportCardService;
import com.sun.opencard.service.common.ServiceUtil;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * Class <b>IButtonKeyImportCardService</b> implements CardService
 * for directly importing certificates and private key
 */
public class IButtonKeyImportCardService extends KeyImportCardService {
    int apdu_status;

    private Certificate cert;
    private PrivateKey privKey;

    public IButtonKeyImportCardService() {
        super();
        // Uses the iButton codes for the select command in setup.
        ocf_codes = new IButtonCode();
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

            // A failed select throws before setState, so the channel state is only set after a
            // successful select.
            sendAPDU( cmd);

        } catch (OpenCardException oce) {
            throw( new CardServiceException (oce.getMessage()));
        }

        ch.setState(ocf_codes.AIDBytes());
    }

    public ResponseAPDU sendAPDU( ISOCommandAPDU cmd)
	    throws OpenCardException
    {
        System.out.println(" printing cmd APDU ");
        for (int j=0; j<cmd.getBytes().length; j++) {
            System.out.print(Integer.toHexString(cmd.getBytes()[j]));
        }
        ResponseAPDU resp = getCardChannel().sendCommandAPDU(cmd);
        System.out.println(IButtonException.errorString(resp.sw()));
        // 6F00 is accepted only when the first two data bytes are zero; a nonzero code throws with
        // that error, and so does 6F00 without a two-byte code.
        if (resp.sw() == 0x9000 || resp.sw() == 0x6F00)
        {
            if (resp.sw() != 0x9000) {
                if (resp.data() == null || resp.data().length < 2)
                    throw new CardServiceException(IButtonException.errorString(resp.sw()));
                System.out.println("resp: ");
                System.out.println("resp data length: "+resp.data().length);
                // The first two data bytes hold the error code read by errorByte.
                short temp  = ServiceUtil.byteArrayToShort(resp.data(), 0);
                System.out.println("resp: "+temp);
                for(int i=0; i<resp.data().length; i++) {
                    System.out.print(Integer.toHexString(resp.data()[i]));
                }
                if (temp != 0) {
                    throw new CardServiceException(IButtonException.errorByte(resp.data()));
                }
            }
        } else
        {
            throw new CardServiceException(IButtonException.errorString(resp.sw()));
        }
        return resp;
    }
}
