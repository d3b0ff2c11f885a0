package com.sun.opencard.server;

import com.sun.opencard.common.EventDispatcher;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.ThreadInterrupter;
import com.sun.opencard.common.TimedWaitObject;
import com.sun.opencard.utils.OCFUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.Slot;
import opencard.core.util.OpenCardPropertyLoadingException;

/**
 * OCF HTTP Servlet server side.
 * This class provides functions for servlet accessing OpenCard framework
 *
 */

public class OCFServer {

  /********************************************************

   PUBLIC METHODS

  *********************************************************/

  /**
   * Initialize the OpenCard subsystem.
   */
  public static void initializeOCF() throws ClassNotFoundException, CardServiceException,
      OpenCardPropertyLoadingException, CardTerminalException {
    // Failures from SmartCard.start are printed and passed to the caller, so setup stops when OCF
    // did not start.
    debug("initializeOCF", "");
    try {
      SmartCard.start();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      throw e;
    } catch (CardServiceException e) {
      e.printStackTrace();
      throw e;
    } catch (OpenCardPropertyLoadingException e) {
      e.printStackTrace();
      throw e;
    } catch (CardTerminalException e) {
      e.printStackTrace();
      throw e;
    }

    // These two registries are assigned only here. Every method that uses them depends on
    // initializeOCF having run first.
    cardServiceRegistry = CardServiceRegistry.getRegistry();
    cardTerminalRegistry = CardTerminalRegistry.getRegistry();
    // The listener is added before createEventsForPresentCards, so cards already in a reader at
    // startup get handles the same way as cards inserted later.
    cardTerminalRegistry.addCTListener(ctListener);
    try {
      cardTerminalRegistry.createEventsForPresentCards(ctListener);
    } catch(CardTerminalException e) {
      e.printStackTrace();
    }

    // start client close event dispatcher thread.
    clientCloseEventDispatcher.activate();

    debug("initializeOCF", "complete");
  }

  /**
   * Create a client handle.
   * @param display Display string.
   * @param jid Java identification.
   * @param filterKey Filter Key.
   * @param appName Application name.
   */
  public static synchronized long createClientHandle(
					String display, 
					long   jid,
					String filterKey,
                                        String appName) {
    // Handle numbers start at 1 and only go up, so a number is never reused. The class lock gives
    // concurrent callers distinct values.
    OCFClientHandle clientHandle = new OCFClientHandle(
				display,
				curClientHandle, 
				jid,
				filterKey,
                                appName,
				clientCloseEventDispatcher);

    // put this handle in the table
    clientHandles.put(new Long(curClientHandle), clientHandle);

    // increment handle index
    return curClientHandle++;
  }


  /**
   * Remove the client handle from the table.
   * @param   h		Client handle to remove from the table.
   */
  public static synchronized void removeClientHandle(OCFClientHandle h)
  {
    // The handle is closed before it leaves the table. It is looked up again by its own value, not
    // by a separate key.
    h.close();

    clientHandles.remove(new Long(h.getValue()));
  }


  /**
   * Get the OCFClientHandle from the table.
   * Returns OCFClientHandle.
   * @param   clientHandle	Client handle
   */
  public static OCFClientHandle getClientHandle(long clientHandle)
	throws InvalidClientHandleException
  {
    // Unknown and already removed handles both end in InvalidClientHandleException, never in null.
    OCFClientHandle ch = ((OCFClientHandle)clientHandles.get(
						new Long(clientHandle)));
    if (ch == null) {
      throw new InvalidClientHandleException(); 
    }

    return ch;
  }


  /** 
   * Remove the card handle according to a card reader name.
   * @param readerName Name of card reader.
   */
  private static void removeHandle(String readerName)
  {
    debug("removeHandle", "checking available handle for " + readerName);
    // Both card tables change together under cardTableLock, so a waiter never sees a handle in one
    // table but not the other.
    synchronized(cardTableLock) {
      OCFCardHandle o = ((OCFCardHandle)cardHandlesByReaderName.remove(readerName));
      if (o == null)
      {
        debug("removeHandle", "Handle not found for " + readerName);
        return;
      }
      debug("removeHandle", o.toString());
      cardHandles.remove(new Long(o.getHandle()));
      o.close();
    }
  }


  /**
   * Create a card handle according to a CardTerminalEvent.
   * @param cte CardTerminalEvent.
   */
  private static void createCardHandle(CardTerminalEvent cte)
  {
    debug ("createCardHandle", "");
    Slot slot = cte.getSlot();
    SmartCard card = null;
    CardID cardID = null;

    try 
    {
      // No handle is created for a slot without a card ID or without a SmartCard; the event is
      // dropped.
      cardID = slot.getCardID();
      if (cardID == null)
      {
        debug("createCardHandle", "cardID is null");
        return;
      }

      card = SmartCard.getSmartCard(cte);
      if (card == null)
      {
        debug("createCardHandle", "smartCard is null");
        return;
      }
    } 
    catch (CardTerminalException e) {
      OCFDebug.printStackTrace(e);
      return;
    }


    // Find a CardServiceFactory that can manage the card.
    CardServiceFactory csf = cardServiceRegistry.find(cardID);

    OCFCardHandle handle;

    // create an OCFCardHandle
    synchronized(cardTableLock) {
      // curCardHandle is read and incremented only while cardTableLock is held, so card handle
      // numbers are unique.
      handle = new OCFCardHandle(curCardHandle, card, slot, cardID);
      handle.setCardServiceFactory(csf);

      // put this handle in the table
      cardHandles.put(new Long(curCardHandle), handle);
      cardHandlesByReaderName.put(handle.getReaderName(), handle);

      // increment handle index
      curCardHandle++;
      // This wakes threads blocked in waitForCardPresent so they can look for the new card.
      cardTableLock.notifyAll();
    }

    debug("createCardHandle", handle.toString());
  }


  /**
   * If the cardServiceFactory of which name matches cardServiceName
   * can manage a card represented by a card handle with name equal 
   * to null, automatically use the CardServiceFactory to manage the 
   * card.
   *
   * @param cardServiceName  Name of a CardService. 
   */
  private static void updateCardHandles(String cardServiceName)
  {
    // Only handles whose card name is still null get the named factory. Handles that already have
    // a name keep their factory.
    debug("updateCardHandles", cardHandles.size() + " handles");

    CardServiceFactory csf = cardServiceRegistry.getCardServiceFactory(
                                         cardServiceName);
    if (csf == null) {
 
      debug("updateCardHandles", 
          "CardServiceFactory not found: " + cardServiceName);
      return;
    }


    // get name of the card
    Enumeration e = cardHandles.elements(); 

    while (e.hasMoreElements()) {
      OCFCardHandle handle = (OCFCardHandle)(e.nextElement());

      String currentName = handle.getCardName();
      debug("updateCardHandles", "current name = " + currentName);

      // if current name is "null" (unknown), replace it
      if (currentName == null) { // unknown card

        // if the cs can handle the card, use it
        if (csf.knows(handle.getCardID())) {
          handle.setCardServiceFactory(csf);
        }
      }
    } // while
  } // updateCardHandles


  /**
   * Get card handle according to a card handle index.
   * Return the OCFCardHandle.
   * @param cardHandle The card handle.
   */
  public static OCFCardHandle getCardHandle(long cardHandle) 
     throws InvalidCardHandleException
  {
    OCFCardHandle ch = (OCFCardHandle)(cardHandles.get(
                                    new Long(cardHandle)));
    if (ch==null) {
      throw new InvalidCardHandleException();
    }

    return ch;
  }


  /**
   * Get a list of names of applications supported by OpenCard.
   */
  public static Enumeration listSupportedCards() 
  {
    Vector v = new Vector();
    for (Enumeration e=
      cardServiceRegistry.getCardServiceFactories(); 
      e.hasMoreElements(); ) 
    {
      CardServiceFactory csFactory = (CardServiceFactory)e.nextElement();
      v.add(csFactory.getName());
    }
    return v.elements();
  }


  /**
   * Get a list of terminal names.
   * @param handle The client handle.
   * @return List<String>  list of terminal names.
   */
  public static List listTerminalNames(OCFClientHandle handle)
  {
    // The configured default reader, when it matches, is inserted at index 0 so it is listed
    // first. The other names keep the registry order.
    ArrayList lis = new ArrayList();
    boolean  wildcard =  false;
    String display = handle.getDisplay();
    String   filterKey = handle.getFilterKey();
    long uid             = handle.getUID();
    String defaultTerminalName;
    try {
       // If the property cannot be read, the listing goes ahead anyway.
       defaultTerminalName  = OCFUtils.getProperty("ocf.client.default.defaultreader", null);
    }
    catch (Exception e) {
       defaultTerminalName = "";
    }
 
    String name;
    for (Enumeration e = 
      cardTerminalRegistry.getCardTerminals(); 
      e.hasMoreElements(); ) 
    {
      CardTerminal t = (CardTerminal)e.nextElement();
      String termFilterKey = t.getFilterKey();
      String terminalName = t.getName();
      String termRawName = terminalName;
      String termFilteredName = terminalName;

      // strip filterKey substring from name
      if (termFilteredName.endsWith("|"+termFilterKey))
      {
        // The last "|<filterKey>" suffix is removed. For example, "Reader|:0" with filter key ":0"
        // becomes "Reader".
        termFilteredName = termFilteredName.substring (
            	           0,termFilteredName.lastIndexOf("|"));
      }
      
      // see if current filter is ":*"
      wildcard = filterKey.equals(":*");

      // A terminal is shown by its short name if the client's filter key equals the terminal's, or
      // if the client uses ":*" and the terminal's key equals the client's display. Under ":*" any
      // other authorized terminal is shown by its raw name, suffix included, so names from
      // different displays stay distinct.
      if (filterKey.equals(termFilterKey)
          || (wildcard && display.equals(termFilterKey)) )
      {
        /* name strictly matches or terminal is local: use strict name */
        if (isTerminalAccessable(t, uid))
        {
           name = termFilteredName;
           if (name.equals(defaultTerminalName) ) {
             lis.add(0,name);
           }
           else            
               lis.add(name);
        }
      } 
      else if (wildcard && isTerminalAccessable(t, uid))
      {
        // if wildcard and terminal is accessable, use raw name
        name = termRawName; 
        // The default reader test always uses the short name, even though the raw name is what
        // gets added.
        if (termFilteredName.equals(defaultTerminalName) ) {
          lis.add(0,name);
        }
        else            
              lis.add(name);
      }
    }
    return lis;
  }


  /**
   * OpenCard application wrapper.
   * Get information about the card terminal.
   * @param handle Client handle.
   * @param terminalName The name of the terminal.
   * @param info The category of terminal info to get.
   */
  public static String getTerminalInfo(
    OCFClientHandle handle, 
    String terminalName,
    String info)
  {
    CardTerminal cardTerminal =
    cardTerminalRegistry.cardTerminalForName(terminalName);
    if (cardTerminal == null)
    {
      return null;
    }
    // Returns null when no terminal has this name. info is a key into the terminal's feature
    // properties.
    return cardTerminal.features().getProperty(info);
  }



  /********************************************************

   PRIVATE STATIC METHODS

  *********************************************************/
  /**
   * Test if a client is authorized to access the
   * card terminal.
   * @param t Card terminal.
   * @param uid Client user id.
   * @returns true if the card reader is accessible.
   */
  private static boolean isTerminalAccessable(
    CardTerminal t, 
    long uid)
  {
    // Whether access is allowed is decided by the terminal, per uid.
    return t.isClientAuthorized(uid);
  }


  /* Get the terminal raw name given the short name.
   * @params handle The client handle.
   * @params terminalName Name of the card terminal
   */
  public static String getTerminalRawName(
    OCFClientHandle handle, 
    String terminalName)
  {
    // This reverses the naming used by listTerminalNames. The name is tried as given first, then
    // as name + "|" + key. The key is the client's filter key, or its display when the filter is
    // ":*". For example, "Reader" with filter ":0" becomes "Reader|:0". Returns null if neither
    // name exists or the uid is not authorized.
    CardTerminal terminal = null;
    boolean   wildcard =  false;
    String display = handle.getDisplay();
    String filterKey = handle.getFilterKey();
    String answer = null;
    String           rawName;

    rawName = terminalName;
    wildcard = filterKey.equals(":*");
    if (!wildcard) 
    {
      display = filterKey;
    }
    String filteredName = terminalName + "|" + display;
    
    terminal  =
         cardTerminalRegistry.cardTerminalForName(rawName);

    if (terminal == null)
    {
       rawName = filteredName;
       terminal = cardTerminalRegistry.cardTerminalForName(rawName);
    }
    if (terminal != null && isTerminalAccessable(terminal, handle.getUID()))
    {
        answer = rawName;
    }
    return answer;
  }


  /**
   * Get the OCFCardHandle of the card present in the named reader.
   * Return OCFCardHandle on success or null if no card is present.
   *
   */
  public static OCFCardHandle getCard(String terminalName)
  {
    synchronized (cardTableLock)
    {
      // waitForCardPresent calls this while it already holds cardTableLock, which works because
      // Java monitors are reentrant.
      return ((OCFCardHandle) cardHandlesByReaderName.get(terminalName));
    }
  }


  /**
   * Wait for a card to be present at a reader.
   * If the card is already present, return the card handle.
   *
   * @param terminalName Name of the terminal to wait for card 
   *			be present
   * @param clientHandle The client handle.
   */
  public static OCFCardHandle waitForCardPresent(
					String terminalName, 
					OCFClientHandle clientHandle)
    throws InvalidClientHandleException,
           TimeoutException
  {
    OCFCardHandle cardHandle = null;
    // Closing the client fires the interrupter, which ends the wait below with
    // InvalidClientHandleException. The finally block removes the listener on every way out.
    ThreadInterrupter interrupter = new ThreadInterrupter();
    clientHandle.addCloseListener(interrupter);
    long timeout = OCFConstants.MAX_BLOCKING_TIME;

    try {
       synchronized (cardTableLock) {
         // A card that is present is returned before the active and timeout checks, so a card that
         // arrives just as time runs out still succeeds.
         while ((cardHandle = getCard(terminalName)) == null)
         {
           // if client handle not active, throw exception
           if (clientHandle.isActive() == false) {
             throw new InvalidClientHandleException();
           }

           // Check the timeout.
           if (timeout <= 0) {
             throw new TimeoutException(); 
           }
	   // All wakeups share one MAX_BLOCKING_TIME budget, which shrinks by whatever timedWait
	   // returns each time.
	   timeout -= cardTableLock.timedWait(timeout);
         }
       }
    } catch (InterruptedException e) {
         throw new InvalidClientHandleException();
    } finally {
       clientHandle.removeCloseListener(interrupter);
    }

    return cardHandle;
  } // waitForCardPresent



  /********************************************************

   DATA

  *********************************************************/

  // The next client handle
  private static long curClientHandle = 1;

  // The next card handle
  private static long curCardHandle = 1;


  // key: Long (client's handle)
  // object: OCFClientHandle
  private static Hashtable clientHandles = new Hashtable();


  // Dispatches client close events.
  private static EventDispatcher 
		clientCloseEventDispatcher = new EventDispatcher();


  // key: Long (card handle)
  // object: OCFCardHandle 
  private static Hashtable cardHandles = new Hashtable();


  // key: String (card reader's name)
  // object: OCFCardHandle
  private static HashMap cardHandlesByReaderName = new HashMap();


  // object use just to provide synchronization
  private static TimedWaitObject cardTableLock = new TimedWaitObject();


  private static CardServiceRegistry cardServiceRegistry;


  private static CardTerminalRegistry cardTerminalRegistry;


  /**
   * Card terminal event listener.
   */
  private static CTListener ctListener = new CTListener() {

    // Notified when a card is inserted.
    public void cardInserted(CardTerminalEvent cte) {
         createCardHandle(cte);
    }


    // Notified when a card is removed.
    public void cardRemoved(CardTerminalEvent cte) {
        // The card handle to drop is looked up by the name of the slot's terminal.
        removeHandle (cte.getSlot().getCardTerminal().getName());
    } 
  };


  /**
   * The ATR property change listener.
   * When the ATR for a card is updated, this method will change
   * the CardServiceFactory of those card handles.
   */
  private static class ATRPropertyChangeListener 
    implements PropertyChangeListener
  {

    // Notification from OCFUtils when an ATR	
    // property is changed.
    public void propertyChange(PropertyChangeEvent e) {

      // find the id that was changed
      String s = OCFConstants.OCF_SERVER_PROPERTY_PREFIX;
      // The service name is whatever lies between the prefix and ".ATR". For "<prefix>xyz.ATR" it
      // is "xyz".
      int initial = s.length();
      int end = (".ATR").length();
      String propertyName = e.getPropertyName();

      // check property and find service name
      if (propertyName.startsWith(OCFConstants.OCF_SERVER_PROPERTY_PREFIX) &&
          propertyName.endsWith(".ATR")) {

        String serviceName = propertyName.substring(initial,
                                       propertyName.length() - end);
        debug("propertyChange", "ATR for " + serviceName + " changed");

        // update the card handles with the right service factory.
        updateCardHandles(serviceName);
      }
    }


    private void debug(String func, String s) {
      OCFDebug.debugln("ATRPropertyChangeListener : <" + func + "> " + s);

    }
  }


  // private instance of ATRPropertyChangeListener
  private static ATRPropertyChangeListener
                propertyChangeListener =
                  new ATRPropertyChangeListener();


  /**********************************************************

   DEBUGGING ROUTINES

  **********************************************************/

  // Print a debug message.
  private static void debug(String method, String s)  {
      OCFDebug.debugln("OCFServer : <"+ method + "> " + s);
  }


  /**********************************************************

   INITIALIZATION ROUTINES

  **********************************************************/

  static {

    // Register the listener as a PropertyChangeListener.
    OCFUtils.addPropertyChangeListener(propertyChangeListener);
  }

} // class OCFServer
