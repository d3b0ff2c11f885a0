package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFConstants;
import com.sun.opencard.utils.OCFUtils;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import opencard.core.terminal.CardID;

/**
 * A generic CardServiceFactory class.
 */
public abstract class CardServiceFactory 
  extends opencard.core.service.CardServiceFactory {
 
  private final String cardName;
  protected final Vector services;

  protected CardServiceFactory(String name) {
    cardName = name;
    // make a vector for classes
    services = new Vector(); 
  }

  /**
   * Returns the <code>CardService</code> classes implemented by
   * this factory for the supplied <code>CardID</code>.
   *
   * @param  cid  the <code>CardID</code> for which to return CardService classes.
   * @return  <code>Enumeration</code> of <code>CardService</code> classes for <code>cid</code>.
   */
  public Enumeration cardServiceClasses(CardID cid) {
    // The same classes are returned for every CardID; cid is not consulted.
    return services.elements();
  }


  /**
   * Returns whether this gives access to the smartcard
   * represented by the <code>CardID</code>.
   *
   * @param  cid  that should be tested.
   * @return  <code>true</code> if access shoud be possible.
   */
  public boolean knows(CardID cid) {
    String atrList = null;
    try {
      // The ATR list is read again on every call, so property changes apply without a restart. If
      // the property cannot be read, the answer is false.
      atrList = OCFUtils.getProperty(OCFConstants.OCF_SERVER_PROPERTY_PREFIX +
                                 cardName + ".ATR", "");
    }
    catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    //convert ATR to hex ascii to compare with contents from property
    String atrString = ServiceUtil.toHexString(cid.getATR());
    StringTokenizer st = new StringTokenizer(atrList, " ");
    while (st.hasMoreTokens()) {
      String token = st.nextToken();
      if (atrString.equalsIgnoreCase(token)) return true;
    }
    return false;
  }


   /**
   * Returns the name of the CardServiceFactory.
   *
   * @return  <code>String</code> with the name of the CardServiceFactory.
   */
  public String getName() {
    return cardName;
  }
} // class CardServiceFactory
