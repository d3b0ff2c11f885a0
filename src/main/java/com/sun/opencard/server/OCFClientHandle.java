package com.sun.opencard.server;

import com.sun.opencard.common.ClosableObject;
import com.sun.opencard.common.EventDispatcher;
import com.sun.opencard.common.OCFDebug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 *  This Class represents The Client side of a OCF Server to Client
 *  interface.
 */
public class OCFClientHandle extends ClosableObject
    implements Serializable {

    /**
     * _value identifies the handle in equals(), and _uid is the value checked by verifyUID().
     */
    private long _uid;
    private long _value;
    private String _appName;
    private String _display;
    private String _filterKey;

    /**
     * Creates a new <code>OCFClientHandle</code> instance.
     *
     * @param name a <code>String</code> value
     * @param value a <code>long</code> value
     * @param uid a <code>long</code> value
     * @param display a <code>String</code> value
     * @param filterKey a <code>String</code> value
     * @param dispatcher a <code>EventDispatcher</code> value
     */
    public OCFClientHandle (String name, long value,
			    long uid, String display, String filterKey,
			    EventDispatcher dispatcher) {
	super(dispatcher);
	_uid = uid;
	_appName = name;
	_value = value;
	_display = display;
	_filterKey = filterKey;
    }
    
  /**
   * Check if OCFClientHandle is equal to another client handle.
   * 
   * @return true if <code>handle</code> has the same value as this; false
   *         otherwise.
   */
  public boolean equals(OCFClientHandle handle)
  {
    // Only the handle value is compared; name, UID, display and filter key are ignored. This
    // method takes an OCFClientHandle, so calls made through Object, as in collections, use
    // Object.equals instead.
    if (handle.getValue() == _value)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * 
   * @return display of the client
   */
  public String getDisplay()
  {
    return _display;
  }

  /**
   * 
   * @return filter key of the client
   */
  public String getFilterKey()
  {
    return _filterKey;
  }

  /**
   * Method to get the value of the client handle.
   * 
   * @return value of the client handle
   */
  public long getValue()
  {
    return _value;
  }

  /**
   * return the name of the client.
   * 
   * @return a <code>String</code> value
   */
  public String getName()
  {
    return _appName;
  }

  /**
   * 
   * @param uid UID
   * @throws InvalidClientHandleException
   */
  public void verifyUID(long uid) throws InvalidClientHandleException
  {
    // A UID of 0 is accepted for any handle. Any other value must equal the bound UID.
    if (uid != 0 && uid != _uid)
    {
      throw new InvalidClientHandleException();
    }
  }

  public long getUID()
  {
    return _uid;
  }

  /** 
   * Writes the object onto the object output stream using the
   * default mechanism used by serialization service.
   *
   * @param streamOut - stream to be written to.
   */
  public void writeObject(ObjectOutputStream streamOut) throws java.io.IOException {
      // The default mechanism writes this class's non-transient fields: UID, value, name, display
      // and filter key.
      streamOut.defaultWriteObject();
  }

  /** 
   * Reads the object from the object input stream using the
   * default mechanism used by serialization service.
   *
   * @param streamIn - stream to be read from.
   */
  public void readObject(ObjectInputStream streamIn) throws java.io.IOException, ClassNotFoundException
  {
      streamIn.defaultReadObject();
  }

  /**
   * 
   * @return a <code>String</code> value
   */
  public String toString()
  {
    return "Client handle app name  = " + _appName
        + "\nClient handle value = " + _value;
  }
  
  /**
   * Close the client handle.
   */
  protected void close()
  {
    debug("close", "");
    // The debug line is written before the superclass closes the handle.
    super.close();
  }

  /**
     * 
     * @param method name of method
     * @param text text to debug
     */
    void debug(String method,String text)
    {
	OCFDebug.debugln("OCFClientHandle::"+method+" "+text);
    }
}
