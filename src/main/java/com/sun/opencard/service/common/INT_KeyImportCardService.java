/*
 * Imports an RSA private key or a certificate through a KeyImportCardService, and lists the
 * certificates already stored. Both imports read the PIN from the inherited card, which
 * INT_PinCardService.validateAndUnlock stores with card.setPin. That step should therefore come
 * first. setCardService must be called before any other method.
 */
package com.sun.opencard.service.common;

import com.sun.opencard.common.OCFReturnValues;
import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

import opencard.core.OpenCardException;
import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;

public class INT_KeyImportCardService extends INT_CardService {

    private KeyImportCardService cardService;

    // Sets the CardService object used by this interface
    public void setCardService(CardService cs) { 
        cardService = (KeyImportCardService) cs; }

    /**
     * keybytes must be PKCS#8-encoded RSA data; bad bytes throw InvalidKeySpecException before the
     * card is touched.
     */
    public void importPrivateKey(PrivateKeyAlias alias, 
          byte[] keybytes) throws InvalidKeyException, CardServiceException, CardTerminalException, OpenCardException, 
      NoSuchAlgorithmException, InvalidKeySpecException {

      System.out.println("INT_KeyImportCardService::Invoking KeyImportCardService");

      PKCS8EncodedKeySpec keyspec = new PKCS8EncodedKeySpec(keybytes);
      PrivateKey privkey = KeyFactory.getInstance("RSA").generatePrivate(keyspec);
      // A null alias is replaced by one named "default", so the service always gets an alias.
      if (alias == null) {
        alias = new PrivateKeyAlias("default");
      }
      // The PIN comes from the card object, not from this call's arguments.
      cardService.importPrivateKey(card.getPin(), alias, privkey);
   }

    public void importCertificate(CertificateAlias alias,
        byte[] cert) 
      throws Exception {
      System.out.println("alias is: "+alias);
      // A null alias falls back to "default", the same rule as for private keys.
      if (alias == null) {
        alias = new CertificateAlias("default");
      }
      cardService.importCertificate(card.getPin(), 
          alias, cert);
    }
	
    /**
     * Each alias is cast to String and given a leading space, so aliases "a" and "b" give " a b",
     * returned under the key "list".
     */
    public String readCertificates() throws Exception {
          OCFReturnValues rval = new OCFReturnValues();
      String out = "";
      for (Enumeration e = cardService.readCertificates().elements(); e.hasMoreElements();) {
        String alias = (String) e.nextElement();
        out = out + " "+ alias;
      }
      rval.addReturnParam("list", out);
      return(rval.getReturnValues());
    }
}
