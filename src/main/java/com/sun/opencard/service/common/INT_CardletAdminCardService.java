/*
 * Passes string-based requests on to a CardletAdminCardService, which does the applet loading,
 * unloading and listing on the card. setCardService has to run before any other method, because
 * each one calls the stored service.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import java.util.Enumeration;
import java.util.Hashtable;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;

public class INT_CardletAdminCardService extends INT_CardService {    

    private CardletAdminCardService cardService;

    // Sets the CardService object used by this interface
    public void setCardService(CardService cs) { 
      // A CardService of any other type fails this cast with ClassCastException.
      cardService = (CardletAdminCardService) cs; 
    }

   /**
    * The cardname argument is not used; the table goes to the service unchanged.
    */
   public void loadApplet(String cardname, Hashtable tab) 
      throws CardServiceException  {

    OCFDebug.debugln("INT_cardletAdmin::hash before call to loadApplet:"+tab);

    cardService.loadApplet(tab);

  }

  public void  unloadApplet(String aidstring, String apppassword) 
    throws CardServiceException   {

    // The AID string's bytes in the default charset are passed on, not decoded from hex; null
    // stays null for the service to handle.
    if (aidstring != null) 
      cardService.unloadApplet(aidstring.getBytes(), apppassword);
    else
      cardService.unloadApplet(null, apppassword);
  }

    public void unloadAllApplets(String apppassword) 
      throws CardServiceException   {  
      if (apppassword != null) 
        cardService.unloadAllApplets(apppassword.getBytes());
      else
        cardService.unloadAllApplets(null);
    }

    /**
     * Each applet entry gets a leading space, so entries "A" and "B" give " A B", returned under
     * the key "applets".
     */
    public String listApplets() throws Exception {

      OCFReturnValues rval = new OCFReturnValues();
      String app_list = "";
      
	for (Enumeration e =(cardService.listApplets()).elements();e.hasMoreElements();) {
	 app_list = app_list + " " + e.nextElement();
	}
  	// vector of applet information
      rval.addReturnParam("applets", app_list);
      return(rval.getReturnValues());
    }
}
