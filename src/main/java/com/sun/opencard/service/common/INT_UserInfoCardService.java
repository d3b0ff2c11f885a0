package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFDebug;
import com.sun.opencard.common.OCFReturnValues;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;

/** 
 * UserInfo service interface
 * @see UserInfoCardService
 */
public class INT_UserInfoCardService extends INT_CardService {    

    private UserInfoCardService cardService; 

    // Sets the CardService object used by this interface
    public void setCardService(CardService cs) { 
        cardService = (UserInfoCardService) cs; 
    }


  /**
   * returns the (string) password for the user 
   *
   * @param userName the username to read the password for
   * @return the return values containing the password
   * @exception Exception  thrown if an error occured
   *  while getting the password
   */
  public String getUserPassword(String userName) throws Exception {
       OCFDebug.debugln("INT_UserInfoCardService.getUserPassword");
       OCFReturnValues rval = new OCFReturnValues();
       // Needs the PIN kept by validateAndUnlock. The result is returned under the "password" key.
       rval.addReturnParam("password", cardService.getUserPassword(card.getPin(), userName));
       return(rval.getReturnValues());
  }


  /**
   * Returns the user info for the given user.
   *
   * @param userName the username to get the info for
   * @return the return values containing the user info 
   * @exception Exception  thrown if an error occured
   *  while getting the info
   */
	public String getUserInfo (String userName) throws Exception {

	    OCFDebug.debugln("INT_UserInfoCardService.getUserInfo");
	    OCFReturnValues rval = new OCFReturnValues();
	    OCFDebug.debugln("INT_UserInfoCardService::Invoking UserInfoCardService");
	    // No PIN is passed for reading info. The value is returned under the "username" key even
	    // though it holds the user info.
	    rval.addReturnParam("username", cardService.getUserInfo(userName));
	    return(rval.getReturnValues());
	}


  /**
   * sets the user info  with the newly supplied info.
   * @param username the user name
   * @param userInfo the new user info
   */
  public void setUserInfo(String username, String userInfo) throws OpenCardException {
    OCFDebug.debugln("INT_UserInfoCardService.setUserInfo");
    // UserInfo takes the info first and the name second, the reverse of this method's parameters.
    UserInfo ui = new UserInfo(userInfo, username);
    cardService.setUserInfo(card.getPin(), ui);
  }

  /**
   * sets the user password  with the newly supplied one.
   * @param username the user name
   * @param password the new password
   */
  public void setUserPassword(String username, String password) throws Exception {
    OCFDebug.debugln("INT_UserInfoCardService.setUserPassword");
    // The card service takes the password before the user name, the reverse of this method's
    // parameters.
    cardService.setUserPassword(card.getPin(), password, username);
  }

  /**
   * delete the info of this user.
   * @param username the user name
   */
  public void deleteUserInfo(String username) throws Exception {
    OCFDebug.debugln("INT_UserInfoCardService.deleteUserInfo");
    // Uses the PIN kept by validateAndUnlock. Without it the delete goes to the card with whatever
    // the card holds.
    cardService.deleteUserInfo(card.getPin(), username);
  }
}
