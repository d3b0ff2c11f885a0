package com.sun.opencard.server;

import com.sun.opencard.common.ClosableObject;
import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.ObjectCloseListener;
import com.sun.opencard.common.ThreadInterrupter;
import com.sun.opencard.service.common.INT_CardService;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.Slot;

/**
 * OCFCardHandle class.
 */
public class OCFCardHandle
{
  /**
   * Constant to use when invalid UID
   */
  private static final long NOUID = -1;

  /**
   * Handle for the card
   */
  private final long handle;

  /**
   * Smartcard object for this card
   */
  private final SmartCard smartCard;

  /**
   * Slot containing the card
   */
  private final Slot slot;

  /**
   * CardID object for the card
   */
  private CardID cardID;

  /**
   * CardServiceFactory object for the card
   */
  private CardServiceFactory cardServiceFactory;

  /**
   * A temporary record of the current PIN
   */
  private byte[] pin = new byte[0];

  /**
   * The UID of the card
   */
  private long uid = NOUID;

  /**
   * Counts the number of times the card has been reset
   */
  private long resetCount = 0;

  /**
   * Object to wait on to see if the card is locked.
   */
  private final Object lockNotifier;

  /**
   * Object to wait on for card reset.
   */
  private final Object resetNotifier;

  /**
   * Object to wait on to see if the card has been removed.
   */
  private final Object closeNotifier;

  /**
   * Context object that is currently holding the lock to this card.
   */
  private ClosableObject lockOwner = null;

  /**
   * ObjectCloseListener on lock owner
   */
  private final ObjectCloseListener lockOwnerListener;

  /**
   * boolean set by close() method
   */
  private boolean closed = false;

  /**
   * Constructor for the OCFCardHandle object
   * @param handle handle
   * @param smartCard smartCard object
   * @param slot Slot holding the card
   * @param cardID CardID object for the card.
   */  
  public OCFCardHandle(long handle, SmartCard smartCard, Slot slot,
      CardID cardID)
  {
    this.handle = handle;
    this.smartCard = smartCard;
    this.slot = slot;
    this.cardID = cardID;

    // Each event has its own monitor, so a notifyAll wakes only the waiters for that event.
    // close() notifies all three.
    this.lockNotifier = new Object();
    this.resetNotifier = new Object();
    this.closeNotifier = new Object();

    // When the lock owner closes, this listener releases its lock so that threads blocked in
    // lock() wake up. If the closing object is no longer the owner, the CardLockedException is
    // only logged.
    lockOwnerListener = new ObjectCloseListener() {
          public void objectClosed(ClosableObject lockOwner)
          {
            try
            {
              unlock(lockOwner);
            }
            catch (CardLockedException e)
            {
              OCFDebug.printStackTrace(e);
            }
          }
        };
  }

  /**
   * Package method to set the card service factory.
   * 
   * @param cardServiceFactory CardServiceFactory object
   */
  void setCardServiceFactory(CardServiceFactory cardServiceFactory)
  {
    this.cardServiceFactory = cardServiceFactory;
  }

  /**
   * Get the handle for the CardHandle.
   * 
   * @return OCF handle
   */
  public long getHandle()
  {
    return handle;
  }

  /**
   * Get the name of the card.
   * 
   * @return name of the card
   */
  public String getCardName()
  {
    // The name is null until setCardServiceFactory has been called.
    if (cardServiceFactory == null)
    {
      return null;
    }
    return cardServiceFactory.getName();
  }

  /**
   * Get the ATR for the card.
   * 
   * @return ATR for the card
   */
  public byte[] getATR()
  {
    // The ATR comes from the current CardID, which reset() replaces.
    return this.getCardID().getATR();
  }

  /**
   * Get the name of the reader containing the card.
   * 
   * @return reader name
   */
  public String getReaderName()
  {
    return slot.getCardTerminal().getName();
  }

  /**  
   *  Return the CardID for this CardHandle, so
   *  that other packages can use that to initialize
   *  their CardServices if they need to.
   *
   *  This method is not OCF compliant.
   */
  public CardID getCardID()
  {
    return cardID;
  }

  /**
   * Construct a String describing this object.
   * 
   * @return String describing the object
   */
  public String toString()
  {
    return "CardHandle=" + handle + " CardName=" + getCardName()
        + " ReaderName=" + getReaderName();
  }

  /**
   * Returns the current value of the pin.
   * 
   * @return pin
   */
  public byte[] getPin()
  {
    // This returns the stored array itself, so changes made by the caller change the held PIN. It
    // starts as an empty array.
    return pin;
  }

  /**
   * Set the PIN for the card.
   * 
   * @param pin PIN 
   */
  public void setPin(byte[] pin)
  {
    this.pin = pin;
  }

  /**
   * Verify the UID provided is ok.
   * 
   * @param uid UID
   * @exception UnauthorizedAccessException Thrown to indicate that a supplied UID is
   *            inconsistent with the UID bound to an OCF object, or that
   *            authentication was required and unsuccessful.
   */
  public void verifyUID(long uid) throws UnauthorizedAccessException
  {
    // The check passes when no UID is bound (NOUID), when the caller passes 0, or when the UIDs
    // match. For example, with 42 bound, 0 and 42 pass and 7 throws.
    if (this.uid != NOUID && uid != 0 && uid != this.uid)
    {
      throw new UnauthorizedAccessException();
    }
  }

  /**
   * Set the UID provided is ok.
   * 
   * @param uid UID
   */
  public void setUID(long uid)
  {
    this.uid = uid;
  }

  /**
   * Send an APDU to the card. 
   * 
   * @param apdu APDU 
   * @return return APDU 
   * @exception CardTerminalException
   *              Throw to indicate that an error occurred while sending a
   *              Command APDU to the card or receiving a Response APDU from a
   *              card.
   */
  public byte[] exchangeAPDU(byte[] apdu) throws CardTerminalException
  {
    return smartCard.exchangeAPDU(apdu);
  }

  /**
   * Reset the card.
   * 
   * @exception CardTerminalException
   *              Throw to indicate that an error occurred while sending a
   *              Command APDU to the card or receiving a Response APDU from a
   *              card.
   */
  public void reset() throws CardTerminalException
  {
    try
    {
      // The new CardID is stored before waiters are notified. If the reset fails, both the CardID
      // and the reset count stay unchanged and the exception is rethrown.
      cardID = smartCard.reset();
      synchronized (resetNotifier)
      {
        // The counter lets waitForCardReset tell a real reset apart from a timeout or a wake
        // caused by close().
        resetCount++;
        resetNotifier.notifyAll();
      }
    }
    catch (CardTerminalException e)
    {
      debug("reset", e.getMessage());
      throw e;
    }
  }

  /**
   * Wait for a card to be reset.
   * 
   * @param clientHandle client handle
   * @exception InvalidCardHandleException Thrown to indicate that a supplied cardHandle
   *            argument is stale, illegal, or does not refer to a valid card.
   * @exception InvalidClientHandleException Thrown to indicate that a supplied clientHandle
   *            argument is stale, illegal, or has been deregistered.
   * @exception TimeoutException Thrown to indicate that an operation has taken more than
   *            the maximum time allowed to it, and has had some of the
   *            operations restored.
   */  
  public void waitForCardReset(OCFClientHandle clientHandle)
      throws InvalidCardHandleException, InvalidClientHandleException,
      TimeoutException
  {
    // The interrupter is registered on the client handle for the length of the wait. An interrupt
    // during the wait is reported as an invalid client handle.
    ThreadInterrupter interrupter = new ThreadInterrupter();
    long myResetCount;
    long currentResetCount;
    synchronized (resetNotifier)
    {
      // This is a snapshot of the count. Only one wait is made, so any wake without a count change
      // ends in TimeoutException.
      myResetCount = resetCount;
      if (!closed)
      {
        clientHandle.addCloseListener(interrupter);
        try
        {
          resetNotifier.wait(OCFConstants.MAX_BLOCKING_TIME);
        }
        catch (InterruptedException e)
        {
          clientHandle.removeCloseListener(interrupter);
          throw new InvalidClientHandleException();
        }
        clientHandle.removeCloseListener(interrupter);
      }
      currentResetCount = resetCount;
    }

    // closed is tested first, so a wake caused by close() reports an invalid card handle rather
    // than a timeout.
    if (closed)
    {
      throw new InvalidCardHandleException();
    }
    else if (myResetCount == currentResetCount)
    {
      throw new TimeoutException();
    }
  }

  /**
   * Wait for the card to be removed from the reader.
   * 
   * @param clientHandle client handle 
   * @exception InvalidClientHandleException Thrown to indicate that a supplied clientHandle
   *            argument is stale, illegal, or has been deregistered.
   * @exception TimeoutException Thrown to indicate that an operation has taken more than
   *            the maximum time allowed to it, and has had some of the
   *            operations restored.
   */  
  public void waitForCardRemoved(OCFClientHandle clientHandle)
      throws InvalidClientHandleException, TimeoutException
  {
    ThreadInterrupter interrupter = new ThreadInterrupter();
    synchronized (closeNotifier)
    {
      // If the handle is already closed, there is no wait and the method returns at once.
      if (!closed)
      {
        clientHandle.addCloseListener(interrupter);
        try
        {
          closeNotifier.wait(OCFConstants.MAX_BLOCKING_TIME);
        }
        catch (InterruptedException e)
        {
          clientHandle.removeCloseListener(interrupter);
          throw new InvalidClientHandleException();
        }
        clientHandle.removeCloseListener(interrupter);
      }
    }
    // The method returns normally only once close() has run. Otherwise MAX_BLOCKING_TIME has
    // passed and it times out.
    if (!closed)
    {
      throw new TimeoutException();
    }
  }

  /**
   * Return the card service specified by the name.
   * 
   * @param cardServiceName name of card service
   * @return CardService object
   */  
  public INT_CardService getCardService(String cardServiceName)
  {
    try
    {
      // The name is resolved in com.sun.opencard.service.common, and the wrapper is the same name
      // prefixed with INT_. For example, "Foo" gives the service Foo and the wrapper INT_Foo.
      Class cardServiceClass = Class.forName("com.sun.opencard.service.common."
          + cardServiceName);
      CardService cardService = smartCard.getCardService(cardServiceClass, true);
      if (cardService == null)
      {
        return null;
      }
      INT_CardService intCardService = (INT_CardService) Class
          .forName("com.sun.opencard.service.common.INT_" + cardServiceName)
          .newInstance();
      intCardService.setCardHandle(this);
      intCardService.setCardService(cardService);
      return intCardService;
    }
    catch (Exception e)
    {
      // Any lookup, cast or instantiation failure ends in null, which dispatchCardService turns
      // into ServiceNotSupportedException.
      OCFDebug.printStackTrace(e);
    }
    return null;
  }

  /**
   * Lock the card for access by an object.  This may block for a maximum of
   * 'timeout' seconds.
   * 
   * @param lockOwner Owner of the object
   * @param timeout Number of seconds to wait
   * @exception DoubleLockException Thrown to indicate that a card resource is already
   *            locked by the caller.
   * @exception InvalidCardHandleException Thrown to indicate that a supplied cardHandle
   *            argument is stale, illegal, or does not refer to a valid card.
   * @exception InvalidClientHandleException Thrown to indicate that a supplied clientHandle
   *            argument is stale, illegal, or has been deregistered.
   * @exception TimeoutException Thrown to indicate that an operation has taken more than
   *            the maximum time allowed to it, and has had some of the
   *            operations restored.
   */
  public void lock(ClosableObject lockOwner, long timeout)
      throws DoubleLockException, InvalidCardHandleException,
      InvalidClientHandleException, TimeoutException
  {
    debug("lock", "");

    // The timeout is given in seconds and counted here in milliseconds, so 5 becomes 5000. If the
    // lock is held and the value is zero or negative, TimeoutException is thrown without waiting.
    long timeoutLeft = timeout * 1000;
    ThreadInterrupter interrupter = new ThreadInterrupter();
    synchronized (lockNotifier)
    {
      // The interrupter is registered on the requester so that closing the requester interrupts
      // the wait.
      lockOwner.addCloseListener(interrupter);
      // The loop also ends once the requester is inactive. The check after the loop then refuses
      // it the lock and leaves the lock with its owner.
      while (this.lockOwner != null && lockOwner.isActive())
      {
        // A second lock by the same owner is refused, because waiting would never end.
        if (this.lockOwner == lockOwner)
        {
          lockOwner.removeCloseListener(interrupter);
          throw new DoubleLockException();
        }
        
        debug("lock", "lock held by another object");
        
        if (timeoutLeft <= 0)
        {
          debug("lock", "timed out");
          lockOwner.removeCloseListener(interrupter);
          throw new TimeoutException();
        }
        // Sit here until the card is unlocked
        debug("lock", "Timed wait");
        
        long start = System.currentTimeMillis();
        try
        {
          lockNotifier.wait(timeoutLeft);
        }
        catch (InterruptedException e)
        {
          lockOwner.removeCloseListener(interrupter);
          throw new InvalidClientHandleException();
        }
        // The elapsed time is subtracted: with 5000 ms left and a wake after 1200 ms, 3800 remain.
        // The loop then rechecks the owner, because notifyAll wakes every waiter.
        timeoutLeft += (start - System.currentTimeMillis());
        if (closed)
        {
          lockOwner.removeCloseListener(interrupter);
          throw new InvalidCardHandleException();
        }
      }
      lockOwner.removeCloseListener(interrupter);
      if (!lockOwner.isActive())
      {
        throw new InvalidClientHandleException();
      }
      this.lockOwner = lockOwner;
      // The listener is attached only after the owner is set, so when the owner closes, its lock
      // is released.
      this.lockOwner.addCloseListener(lockOwnerListener);
      // An owner that closed since the check above does not keep the lock. The field is cleared,
      // the listener removed and the call fails.
      if (!this.lockOwner.isActive())
      {
        this.lockOwner.removeCloseListener(lockOwnerListener);
        this.lockOwner = null;
        throw new InvalidCardHandleException();
      }
    }
  }

  /**  Unlock the card.
   * 
   * @param lockOwner object that owns the lock
   * @exception CardLockedException Thrown to indicate that a card resource is locked and
   *            owned by another OCF object.
   */  
  public void unlock(ClosableObject lockOwner) throws CardLockedException
  {
    debug("unlock", "");

    synchronized (lockNotifier)
    {
      // With no lock held, the call returns silently for any caller.
      if (this.lockOwner == null)
      {
        return;
      }

      // Only the current lock owner is allowed to unlock
      if (lockOwner == this.lockOwner)
      {
        this.lockOwner = null;
        lockOwner.removeCloseListener(lockOwnerListener);
        // All lock waiters are woken and each one rechecks the owner.
        lockNotifier.notifyAll();
      }
      else
      {
        throw new CardLockedException();
      }
    }
  }

  /**  Verify that the client owns the lock.
   * 
   * @param lockOwner object that owns the lock
   */  
  public void verifyLockAccess(ClosableObject lockOwner)
      throws CardLockedException
  {
    synchronized (lockNotifier)
    {
      // Access passes when the card is unlocked or when the caller is the owner.
      if (this.lockOwner != null && this.lockOwner != lockOwner)
      {
        throw new CardLockedException();
      }
    }
  }

  /**  
   * Package method to close down the card handle.
   */
  void close()
  {
    debug("close", "");
    try
    {
      // Errors from closing the card are only logged, so waiters are still released.
      smartCard.close();
    }
    catch (CardTerminalException e)
    {
      OCFDebug.printStackTrace(e);
    }
    synchronized (lockNotifier)
    {
      if (lockOwner != null)
      {
        // The listener is removed so that a later close of the owner does not call unlock. The
        // lockOwner field itself is left set.
        lockOwner.removeCloseListener(lockOwnerListener);
      }
      // closed is set under lockNotifier so that lock waiters see it after they wake.
      closed = true;
      lockNotifier.notifyAll();
    }
    // waitForCardReset and waitForCardRemoved each check closed after they wake.
    synchronized (resetNotifier)
    {
      resetNotifier.notifyAll();
    }
    synchronized (closeNotifier)
    {
      closeNotifier.notifyAll();
    }
  }

  /**  Send message to debugging display.
   * 
   * @param method name of method 
   * @param text text to debug
   */  
  private void debug(String method, String text)
  {
    try
    {
      // Failures of debug output are swallowed so that logging cannot break card operations.
      OCFDebug.debugln("OCFCardHandle::" + method + " " + text);
    }
    catch (Exception e)
    {
    }
  }
}
