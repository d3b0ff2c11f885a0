package com.sun.opencard.service.common;

import java.util.Hashtable;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceScheduler;
import opencard.core.service.SmartCard;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * CardService for the Cardlet Administration facilities to install applets into the card.
 */
public abstract class CardletAdminCardService 
  extends CardService 
{

  protected OCFCode ocf_codes;

    /**
    * load an applet into the card
    * @param tab hash table consisting of key value pairs
    */
    public abstract void loadApplet(Hashtable tab) 
      throws CardServiceException;


    /**
      * unload an applet from the card 
      * @param aid the aid of the applet
      * @param apppassword the card password
      * @throws CardServiceException an error has occured
      */
    public abstract void unloadApplet(byte[] aid, String apppassword)
      throws CardServiceException;
    
    /**
      * unload all applets from the card 
      * @param password the card password
      * @throws CardServiceException an error has occured
      */
    public abstract void unloadAllApplets(byte[] password)
      throws CardServiceException;


    /**
      * list the applets from the card 
      * @return a vector containing all applet info
      * @throws CardServiceException an error has occured
      */
    public abstract Vector listApplets()
      throws CardServiceException; 

    /**
     * This only delegates to CardService.initialize with the scheduler, the card and the blocking
     * flag. Overrides must still call super.
     */
    protected void initialize(CardServiceScheduler s, SmartCard c, boolean b)
         throws CardServiceException
    {
        super.initialize(s, c, b);
    }


    /** 
     * Selects the Cardlet Admin applet.
     */
    public abstract void setup() throws OpenCardException, OCFCardException;

    /**
     * Sends one ISO command APDU and returns the card's response.
     */
    public abstract ResponseAPDU sendAPDU(ISOCommandAPDU apdu)
        throws OpenCardException, OCFCardException;

    /**
     * Parses the AID of an applet to load, given in hex; AIDs are 5 to 16
     * bytes. A missing AID or code is refused.
     */
    protected static byte[] parseHexAID(String aidString, byte[] code) throws CardServiceException
    {
        if (aidString == null) {
            throw new CardServiceException("No AID specified");
        }
        if (code == null) {
            throw new CardServiceException("No bytes to load or incompatible bytes  ");
        }
        return parseHexAID(aidString);
    }

    /**
     * Parses an AID given in hex; AIDs are 5 to 16 bytes.
     */
    protected static byte[] parseHexAID(String aidString) throws CardServiceException
    {
        byte[] aid = ServiceUtil.parseHexString(aidString);
        if (aid.length < 5 || aid.length > 16) {
            throw new CardServiceException("invalid AID length");
        }
        return aid;
    }

    /**
     * Reads a card's applet list, made of [aidLen][aid] entries, as hex AIDs.
     */
    protected static Vector hexAIDs(byte[] list)
    {
        Vector aids = new Vector();
        for (int i = 0; list != null && i < list.length; i += 1 + list[i]) {
            byte[] aid = new byte[list[i]];
            System.arraycopy(list, i + 1, aid, 0, aid.length);
            aids.addElement(ServiceUtil.toHexString(aid));
        }
        return aids;
    }



}// class
