package com.sun.opencard.service.ocf;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFException;
import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.server.CardLockedException;
import com.sun.opencard.server.CardNotSupportedException;
import com.sun.opencard.server.DoubleLockException;
import com.sun.opencard.server.InvalidCardHandleException;
import com.sun.opencard.server.InvalidClientHandleException;
import com.sun.opencard.server.NoCardException;
import com.sun.opencard.server.OCFCardHandle;
import com.sun.opencard.server.OCFClientHandle;
import com.sun.opencard.server.OCFServer;
import com.sun.opencard.server.TimeoutException;
import com.sun.opencard.server.UnauthorizedAccessException;
import com.sun.opencard.service.common.ServiceUtil;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.ListIterator;

import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.CardTerminalException;

/**
 * Services the requests of one client, acting on its client handle and
 * card handle through the OCFServer.
 */
public class OCFService {

    private OCFClientHandle clientHandle;
    private OCFCardHandle cardHandle;
    private long _uid;

    /**
     * A uid of 0 is the only value allowed to set or delete server properties.
     */
    public OCFService(OCFClientHandle ch, OCFCardHandle cah, long uid) {
	clientHandle = ch;
	cardHandle = cah;
	_uid = uid;
    }

  /**
   * Looks up the card in the given terminal via OCFServer.getCard
   *
   * @param terminalLabel label of the terminal
   * @return          cardhandle block
   */
    public String getCard(String terminalLabel) throws Exception {
        String terminalRawName = OCFServer.getTerminalRawName(clientHandle, terminalLabel);
	// A null raw name means the label is not among this client's terminals, so the request is
	// refused rather than treated as an empty reader.
	if (terminalRawName == null)
	    throw new UnauthorizedAccessException();
	debug("getCard","terminalRawName=" + terminalRawName);
        OCFCardHandle h =  OCFServer.getCard(terminalRawName);
	if (h == null)
	    throw new NoCardException();
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
        ocfReturnValues.addReturnParam("cardhandle", String.valueOf(h.getHandle()));
        return ocfReturnValues.getReturnValues();
    }

  /**
   * Waits for a card to be present in the given terminal via
   * OCFServer.waitForCardPresent
   *
   * @param terminalLabel label of the terminal
   * @return              cardhandle block
   */
    public String waitForCardPresent(String terminalLabel) throws Exception {
        String terminalRawName = OCFServer.getTerminalRawName(clientHandle, terminalLabel);
	if (terminalRawName == null)
	    throw new UnauthorizedAccessException();
	debug("waitForCardPresent","terminalRawName=" + terminalRawName);
	OCFCardHandle h = 
	    OCFServer.waitForCardPresent(terminalRawName,clientHandle);
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
        ocfReturnValues.addReturnParam("cardhandle", String.valueOf(h.getHandle()));
        return ocfReturnValues.getReturnValues();
    }

  /*waits for card to be removed before returning, or throws a TimeoutException
    @return void
    */
    public void waitForCardRemoved() 
	throws InvalidClientHandleException,TimeoutException {
	cardHandle.waitForCardRemoved(clientHandle);
    }

  /**
   * waits for the card to be reset before returning, or throws a TimeoutException
   *
   * @return              void
   * @exception TimeoutException
   */
    public void waitForCardReset() throws InvalidClientHandleException,
	InvalidCardHandleException,TimeoutException {
	cardHandle.waitForCardReset(clientHandle);
    }

  /**
   * Removes a property of this client
   *
   * @param key          name of property
   * @return             void
   * @exception NoSuchPropertyException
   */
    public void deleteClientProperty(String key) throws NoSuchPropertyException {
        // Client properties are stored as client prefix + client name + "." + key, which keeps
        // each client's keys separate; a null result means nothing was deleted.
        if (OCFUtils.deleteProperty(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX + clientHandle.getName() + "." + key) == null){ 
            throw new NoSuchPropertyException();
        }
    }

  /**
   * Used to delete a server property
   *
   * @param key          name of property
   * @return             void
   * @exception NoSuchPropertyException
   * @exception UnauthorizedAccessException
   */
    public void deleteProperty(String key) throws NoSuchPropertyException,
	UnauthorizedAccessException {
	// Only uid 0 may delete server properties; every other caller is refused before the key is
	// touched.
	if (_uid != 0 )
	    throw new UnauthorizedAccessException();
	// Keys outside the OpenCard namespace are stored under the server prefix, so "x" deletes the
	// server prefix plus "x".
	if (!(key.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX)))
	    key = OCFConstants.OCF_SERVER_PROPERTY_PREFIX + key;
        if (OCFUtils.deleteProperty(key) == null)
            throw new NoSuchPropertyException();
    }

  /*frees resources allocated on the OCF server side for this client
  @return void
     */
    public void deregister() {
        // Releases this client's server-side handle; the card handle is left as it is.
        OCFServer.removeClientHandle(clientHandle);
    }

  /*returns identifying string of card type
  @return short string
*/
    public String getCardType() throws Exception {
	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	String cn = cardHandle.getCardName();
	// A card without a name is reported as "UnknownCard" instead of a null value.
	ocfReturnValues.addReturnParam("value", 
                  ((cn==null)?"UnknownCard":cn));
        return ocfReturnValues.getReturnValues();
    }

  /**
   * returns the ATR of the card
   *
   * @return             string that is hex value of the ATR
   */
    public String getATR() throws Exception {
        byte[] rc = cardHandle.getATR();
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
        ocfReturnValues.addReturnParam("value", ServiceUtil.toHexString(rc));
        return ocfReturnValues.getReturnValues();
    }

    /**
   * @param key          name of property (concatenates with client
   * handle name to make a fully-qualified name)
   * @return             value of the property
   */
    public String getClientProperty(String key) throws Exception {
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
	String realKey =
	    OCFConstants.OCF_CLIENT_PROPERTY_PREFIX +
	    clientHandle.getName() + "." + key;
	try {
	    ocfReturnValues.addReturnParam("value", 
					   OCFUtils.getProperty(realKey, null));
	} catch (OCFException ocfe) {
	    throw new NoSuchPropertyException();
	}
	return ocfReturnValues.getReturnValues();
    }

    /*
      returns value of property
      @return value of the property
      @param key name of property (prepends the server property prefix
      unless it starts with the OpenCard property prefix)
      @exception NoSuchPropertyException
    */
    public String getProperty(String key) throws Exception {
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
	// Uses the same prefix rule as setProperty, so a key reads back exactly as it was stored.
	if (!(key.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))){
	    key = OCFConstants.OCF_SERVER_PROPERTY_PREFIX + key;
	}
	try {
	    ocfReturnValues.addReturnParam("value", 
					   OCFUtils.getProperty(key, null));
	} catch (OCFException ocfe) {
	    throw new NoSuchPropertyException();
	}
	return ocfReturnValues.getReturnValues();
    }

  /*returns name of the reader that the card handle is assigned to
  @return             the assigned reader name
*/
    public String getReaderName() throws Exception {
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam("value", cardHandle.getReaderName());
	return ocfReturnValues.getReturnValues();
    }

  /*locks the card handle on behalf of the client until it can be
  acquired or there is a timeout
  @param timeout      lock timeout
*/
    public void lock(long timeout) throws DoubleLockException,
	InvalidClientHandleException, InvalidCardHandleException, 
	TimeoutException {
	debug("lock", "timeout=" + timeout);
	cardHandle.lock(clientHandle, timeout);
    }

  /**
   * passes an APDU to the card for processing
   *
   * @param commandData   the command APDU
   * @return              text string block
   */
    public String exchangeAPDU(byte [] commandData) throws Exception {
	debug("exchangeAPDU","");
	// The caller must hold the lock on the card before an APDU is sent; the check runs before any
	// exchange.
	cardHandle.verifyLockAccess(clientHandle);
        byte r[] = cardHandle.exchangeAPDU(commandData);
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
        ocfReturnValues.addReturnParam("responseData", ServiceUtil.toHexString(r));
        return ocfReturnValues.getReturnValues();

    }

    /*resets the card
      @return void
      @exception CardLockedException
      @exception CardTerminalException
    */
    public void reset() throws CardTerminalException, CardLockedException {
	debug("reset","");
	// Reset needs the same lock check as exchangeAPDU, since it affects every client of the card.
	cardHandle.verifyLockAccess(clientHandle);
	cardHandle.reset();
    }

  /**
   * returns list of supported card names as a blank-separated String of tokens
   *
   * @return              list
   */
    public String listCardsConfigured() throws Exception {
        OCFReturnValues ocfReturnValues = new OCFReturnValues();
        Enumeration ss = OCFServer.listSupportedCards();
        String r = "";
        while (ss.hasMoreElements()) {
            // Each name is followed by one blank, so the list ends with a trailing blank. An empty
            // enumeration gives an empty string.
            r += ss.nextElement() + " ";
        }
        ocfReturnValues.addReturnParam("list", r);
        return ocfReturnValues.getReturnValues();
    }


  public String listClientProperties() throws Exception {
      String p = "";
      Enumeration pn = OCFUtils.listPropertyNames();
      while (pn.hasMoreElements()) {
	  String n = (String)pn.nextElement();
	  // The trailing dot keeps client "ab" from matching keys of client "abc".
	  if (n.startsWith
	      (OCFConstants.OCF_CLIENT_PROPERTY_PREFIX +
	       clientHandle.getName() + ".")) {
	      // Strips the prefix, the client name and the dot. For client "abc", the stored name
	      // prefix + "abc.pin" lists as "pin".
	      String m = n.substring
		  (OCFConstants.OCF_CLIENT_PROPERTY_PREFIX.length() + 
		   clientHandle.getName().length() + 1);
	      p += m + " ";
	  }
      }
      OCFReturnValues ocfReturnValues = new OCFReturnValues();
      ocfReturnValues.addReturnParam("list", p);
      return ocfReturnValues.getReturnValues();
    }

    public String listClients() throws Exception {
	OCFDebug.debugln("OCFService::listClients");
	String p = "";
	Enumeration pn = OCFUtils.listPropertyNames();
	while (pn.hasMoreElements()) {
	    String n = (String)pn.nextElement();
	    if (n.startsWith
		(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)) {
		// The client name is the text between the prefix and the first dot after it.
		int l = OCFConstants.OCF_CLIENT_PROPERTY_PREFIX.length();
		String m = n.substring(l,n.length());
		int dot = m.indexOf(".");
		m = m.substring(0,dot);
		// match whole names only
		if ((" " + p).indexOf(" " + m + " ") == -1)
		    p += m + " ";
	    }
	}
	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam("list", p);
	return ocfReturnValues.getReturnValues();
    }

    public String listProperties() throws Exception {
	OCFDebug.debugln("OCFService::listProperties");
	String p = "";
	Enumeration pn = OCFUtils.listPropertyNames();
	while (pn.hasMoreElements()) {
	    String n = (String)pn.nextElement();
	    // Client properties are left out here; they are listed through listClientProperties and
	    // listClients.
	    if (n.startsWith
		(OCFConstants.OCF_CLIENT_PROPERTY_PREFIX)) {
		continue;
	    } else if (n.startsWith
		       (OCFConstants.OCF_SERVER_PROPERTY_PREFIX)) {
		// Server properties are listed without their prefix, and any other name, such as an
		// OpenCard one, is listed in full.
		int l = OCFConstants.OCF_SERVER_PROPERTY_PREFIX.length();
		String m = n.substring(l,n.length());
		p += m + " ";
	    } else {
		p += n + " ";
	    }
	}
	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam("list", p);
	return ocfReturnValues.getReturnValues();
    }


  /** lists the client's terminal names as a blank-separated String
   *@return string of terminal names
   */
  public String listReadersConfigured() throws  Exception {
	   ListIterator ts = OCFServer.listTerminalNames(clientHandle).listIterator();
      String s = "";
      while (ts.hasNext()) {
          s += ts.next() + " ";
      }
      OCFReturnValues ocfReturnValues = new OCFReturnValues();
      ocfReturnValues.addReturnParam("list", s);
      return ocfReturnValues.getReturnValues();
  }


  /*lists names of card services of the card service factory with the given name
  @return blank-separated string of card services
  @param cardName name of the card service factory
  */
    public String listCardServices(String cardName) throws Exception {
	OCFDebug.debugln("OCFService::listCardServices");
	
	String r = "";  
	Enumeration cfs =
	    CardServiceRegistry.getRegistry().getCardServiceFactories();
	while (cfs.hasMoreElements()) {
	    CardServiceFactory cf = 
		(CardServiceFactory)cfs.nextElement();
	    if (cf.getName().equals(cardName)) {
		// A null CardID is passed, so the factory answers without a particular card.
		Enumeration cs = cf.cardServiceClasses(null);
		while (cs.hasMoreElements()) {
		    Class cc = (Class)cs.nextElement();
		    String n = cc.getName();
		    // Only the simple class name is kept, so "a.b.FooService" becomes "FooService". A name
		    // with no dot is kept whole because lastIndexOf returns -1.
		    int p = n.lastIndexOf(".");
		    n = n.substring(p+1);
		    r += n + " ";
		}
    	    }
	}
	// An empty list covers both an unmatched factory name and a factory with no service classes.
	if (r.equals(""))
	    throw new CardNotSupportedException();
	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam("list", r);
	return ocfReturnValues.getReturnValues();
    }

    /*
    @param name identifying string of the client
    @param type passed on to OCFServer.createClientHandle
    @param aux passed on to OCFServer.createClientHandle
    @return block with keyword 'clienthandle' that holds the new
    client handle
 */
    public String register(String name, String type, String aux)
	throws Exception {
	OCFDebug.debugln("OCFService::register ");
	// The uid given to this service is handed to the new client handle.
	long h = OCFServer.createClientHandle(name, _uid, type, aux);
	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam
	    ("clienthandle", String.valueOf(h));
	OCFDebug.debugln("OCFService::register, client handle=" + h);
	return ocfReturnValues.getReturnValues();
    }
  
    /**
     * 
     * @param key string
     * @param value string
     */
      public void setClientProperty(String key, String value) {
	  String realKey =
	      OCFConstants.OCF_CLIENT_PROPERTY_PREFIX + 
	      clientHandle.getName() + "." + key;
	  OCFUtils.setProperty(realKey, value);
      }


  /*sets a property
  @param key name of property (prepends the server property prefix
  unless it starts with the OpenCard property prefix)
  @param value value of property*/
      public void setProperty(String key, String value)
	  throws UnauthorizedAccessException {
	  // Same rule as deleteProperty: only uid 0 may write server or OpenCard properties.
	  if (_uid != 0)
	      throw new UnauthorizedAccessException();
	  // Keys already carrying the OpenCard prefix are written as given, and all others go under
	  // the server prefix, matching getProperty and deleteProperty.
	  if (!(key.startsWith(OCFConstants.OCF_OPENCARD_PROPERTY_PREFIX))){
	      key = OCFConstants.OCF_SERVER_PROPERTY_PREFIX + key;
	  }
	  OCFUtils.setProperty(key, value);
      }
       
    /*unlocks the card handle for the client
    @return void
    */
    public void unlock()  
	throws CardLockedException {
	debug("unlock","");
	cardHandle.unlock(clientHandle);
  }

    public String getTerminalInfo(String terminalLabel, String name) 
    throws Exception{
        String terminalRawName = OCFServer.getTerminalRawName(clientHandle, terminalLabel);
	// Access to the terminal is checked before any terminal info is looked up.
	if (terminalRawName == null)
	    throw new UnauthorizedAccessException();
	String info = 
	    OCFServer.getTerminalInfo(clientHandle, terminalRawName, name);
	// A null info value means the terminal has no entry under that name.
	if (info == null) {
	    throw new NoSuchPropertyException();
	}

	OCFReturnValues ocfReturnValues = new OCFReturnValues();
	ocfReturnValues.addReturnParam("value", info);
	return ocfReturnValues.getReturnValues();
    }
    
    private void debug(String function, String msg) {
	OCFDebug.debugln("OCFService::" + function + " " + msg);
    }
}
