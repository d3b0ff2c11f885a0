/*
 * Imports a certificate or an RSA CRT private key onto a CyberFlex card and reads a certificate
 * back, all by APDUs on the service's card channel. Each import or read calls setup, which
 * allocates the channel and selects the applet unless the channel state already marks it selected,
 * and releases the channel in finally. Every command goes through sendAPDU, which records the
 * status word and checks it. Large data is split into 128-byte packets numbered in P2, and each
 * import packet is preceded by the padded PIN. After a key is loaded, the card signs a random
 * padded block and its answer is compared with a local RSA result.
 */
package com.sun.opencard.service.cyberflex;

import com.sun.opencard.opt.security.CertificateAlias;
import com.sun.opencard.opt.security.PrivateKeyAlias;
import com.sun.opencard.service.common.KeyImportCardService;
import com.sun.opencard.service.common.OCFCardException;
import com.sun.opencard.service.common.ServiceUtil;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Vector;

import opencard.core.OpenCardException;
import opencard.core.service.CardChannel;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.terminal.ISOCommandAPDU;

/**
 * Key import card service for CyberFlex cards.
 */
public class CyberFlexKeyImportCardService extends KeyImportCardService {

    /**
     * Status word of the most recent card answer; it is set before the status check, so it also
     * holds a word the check rejects.
     */
    int apdu_status;
    /**
     * Largest data part sent or requested per APDU; both import loops and the read loop split
     * their data on this size.
     */
    private static int PACKET_SIZE = 128;
    /**
     * Largest certificate accepted; with its two length bytes the data sent is at most 1024 bytes,
     * eight full packets.
     */
    private static int MAX_CERT = 1022;
    /**
     * Fixed size of the key data sent to the card; the CRT blob is padded with 0xFF up to it, so
     * the blob must not exceed it (343 bytes for 64-byte components).
     */
    private static int MAX_KEY = 384;
    private Certificate cert;
    private PrivateKey privKey;

    public CyberFlexKeyImportCardService() {

        // Every command byte, the AID and the PIN length come from ocf_codes, so it must be set
        // before any other method runs.
        ocf_codes = new CyberFlexCode();
    }

    public void setup() throws CardServiceException, CardTerminalException
    {
        // The channel is allocated here; the import and read methods release it in their finally
        // blocks.
        allocateCardChannel();
        CardChannel channel = getCardChannel();
        // Compares by reference, so the select is skipped only when the state holds the very array
        // that AIDBytes() returns now.
        if (channel.getState() == ocf_codes.AIDBytes())
            return;
        else
        {
            // A failed select throws before the state is set, so the next setup selects again.
            ISOCommandAPDU apdu = new ISOCommandAPDU(ocf_codes.Select_CLAByte(), ocf_codes.Select_INSByte(), 4, 0 , ocf_codes.AIDBytes());
            try
            {
                sendAPDU(apdu);
            }
            catch (OpenCardException oce)
            {
                oce.printStackTrace();
                throw new CardServiceException(oce.getMessage());
            }
            // Recording the AID as channel state lets later setup calls on this channel skip the
            // select.
            channel.setState(ocf_codes.AIDBytes());
        }

    }


    /**
     * Needs an allocated channel, so setup must run before it.
     */
    public ResponseAPDU sendAPDU(ISOCommandAPDU apdu) throws OpenCardException
    {

        ResponseAPDU apdu_resp = getCardChannel().sendCommandAPDU(apdu);
        apdu_status = apdu_resp.sw();
        OCFCardException.checkStatus(apdu_resp.sw());

        return apdu_resp;



    }



    public void importCertificate( byte[] pin, CertificateAlias certAlias, byte[] certToImport)
                        throws CardServiceException,
                               CardTerminalException,
                               java.security.cert.CertificateException,
                               OpenCardException,OCFCardException
    {
        try
        {

            // The padded PIN goes in front of every packet's data.
            byte[] c_pin = ServiceUtil.paddingZero(pin, ocf_codes.USER_PIN_LENGTH_Byte());

            setup();
            String alias = certAlias.getAlias();

            // Checked before anything is sent; the OCFCardException is printed and rethrown by the
            // catch below.
            if (certToImport.length > MAX_CERT )
                throw new OCFCardException (-28410, "Certificate is too big" );

            // the certificate is prefixed with its two byte length and sent in packets
            byte[] cert_len = ServiceUtil.shortToByteArray((short) certToImport.length);
            // Two length bytes plus the certificate: a 300-byte certificate gives 302 bytes.
            byte[] chunk = new byte[certToImport.length + 2];
            int bytes_sent_count = 0, toSend = chunk.length, packetLen= 0;
            int packetNo = 0;



            chunk[0] = cert_len[0];
            chunk[1] = cert_len[1];
            System.arraycopy(certToImport, 0, chunk, 2, certToImport.length);

            // Worked: 302 bytes go as packets of 128, 128 and 46 with P2 values 1, 2 and 3; P1
            // stays 0. An empty certificate still sends one packet holding just the two length
            // bytes.
            while ( toSend > 0 )
            {
                packetNo++;
                if (toSend <= PACKET_SIZE)
                {
                    packetLen = toSend;
                }
                else
                {
                    packetLen = PACKET_SIZE;
                }

                byte[] packet_data = new byte[packetLen];
                System.arraycopy(chunk, bytes_sent_count, packet_data, 0, packetLen);



                byte[] lastdata = ServiceUtil.arrayJoin(c_pin, packet_data);

                // Data is the padded PIN followed by the packet; P2 is the one-based packet number
                // cast to a byte.
                ISOCommandAPDU c_apdu =
                    new ISOCommandAPDU( ocf_codes.Select_RSAByte(), ocf_codes.IMPORT_CERTIFICATE_Byte(),
                                        0X00, (byte)packetNo, lastdata);
                sendAPDU(c_apdu);
                    bytes_sent_count = bytes_sent_count + packetLen;
                    toSend = toSend - packetLen;

            }//while




        }
        catch (Exception e)
        {
            // Failures, including the size check, end here: they are printed and passed to the
            // caller.
            System.out.println(e.getMessage());
            e.printStackTrace();
            throw e;
        }
        finally
        {
            releaseCardChannel();
        }


    }

    /**
     * Reads one certificate, not a list: the returned Vector always holds a single hex string.
     */
    public Vector readCertificates() throws CardServiceException
    {
        try
        {
            setup();

            Vector certsAlias = new Vector();

            byte[] kdata = new byte[0];
            // First read uses P2 0 with no data and asks for up to PACKET_SIZE bytes; the answer
            // starts with the certificate length.
            ISOCommandAPDU rsaapdu = new ISOCommandAPDU(ocf_codes.Select_RSAByte(), ocf_codes.READ_CERTIFICATE_Byte(),0X00, 0X00, kdata, PACKET_SIZE);
            ResponseAPDU result = sendAPDU(rsaapdu);
            byte[] data = result.data();

            byte[] cert_len = new byte[2];
            cert_len[0] = data[0];
            cert_len[1] = data[1];

            // Length rebuilt big-endian from the two bytes, e.g. 0x01 0x2C gives 300.
            byte[] cert = new byte[(cert_len[1] & 0XFF) + ((cert_len[0] & 0XFF)*256) ];

            /* copy the data received so far to the cert buffer */
            System.arraycopy(data, 2, cert, 0, result.data().length-2);

            // The first answer's bytes after the length are already certificate bytes; if it holds
            // more than the length allows, the copy above throws and the call ends with the
            // generic error.
            int offset = result.data().length-2; // no of bytes get  so far
            int packetNo = 2;        // packet number sent as P2
            int toGet;



            // Worked, for a 300-byte certificate and 128-byte answers: 126 bytes come with the
            // first read, then P2 2 brings 128 (offset 254) and P2 3 the last 46.
            while (offset < cert.length )
            {
                if (PACKET_SIZE < (cert.length - offset))
                    toGet = PACKET_SIZE;
                else
                    toGet = (cert.length - offset) ;

                rsaapdu = new ISOCommandAPDU(ocf_codes.Select_RSAByte(), ocf_codes.READ_CERTIFICATE_Byte(), 0x00, (byte)packetNo,kdata,PACKET_SIZE);
                result = sendAPDU(rsaapdu);
                // Only toGet bytes are taken from each answer; an answer shorter than that makes
                // arraycopy throw.
                System.arraycopy(result.data(), 0, cert, offset, toGet);

                offset = offset + toGet;
                packetNo ++;

            }

            // return the certificate as a hex string
            certsAlias.add(ServiceUtil.toHexString(cert));

            return certsAlias;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Every failure, card status or bad length, is reported with this one message; the
            // cause is only printed.
            throw new CardServiceException("Error reading certificate");
        }
        finally
        {
            releaseCardChannel();
        }



    }


    /**
     * Derives the CRT values, packs them into a fixed 384-byte blob, sends it with the PIN, has
     * the card create the key, then checks it with a test signature. Any failure, including a
     * non-CRT key or a card error, surfaces as InvalidKeyException carrying the original message.
     */
    public void importPrivateKey( byte[] pin, PrivateKeyAlias keyAlias,
                                  PrivateKey keyToImport)
                        throws CardServiceException,
                               CardTerminalException,
                               InvalidKeyException,
                               OpenCardException,OCFCardException
    {
        try
        {
            // key component length depends on the modulus size, see below
            int comp_len;
            byte c_pin[] = ServiceUtil.paddingZero(pin, ocf_codes.USER_PIN_LENGTH_Byte());

            // here we convert the PrivateKey type to RSAPrivateCrtKey for us to use.
            RSAPrivateCrtKey key;
            // p is read through the CRT interface, so other PrivateKey types end as
            // InvalidKeyException.
            if ( keyToImport instanceof RSAPrivateCrtKey )
            {
                key = (RSAPrivateCrtKey) keyToImport;
            }
            else
            {
                throw new InvalidKeyException();
            }

            BigInteger modulus_N = key.getModulus();

            BigInteger d = key.getPrivateExponent();
            // we will have fixed public exponent, 0X010001
            BigInteger e = toBigInt(ServiceUtil.parseHexString("010001"));

            // we calculate these components.
            BigInteger p = key.getPrimeP().abs();
            // q is derived as N / p rather than read from the key; for a valid key N = p*q, so the
            // division is exact.
            BigInteger q = modulus_N.divide(p).abs();
            // u = p^-1 mod q, e.g. p 5 and q 11 give 9, since 5*9 = 45 = 4*11 + 1; dmp1 and dmq1
            // reduce d by p-1 and q-1.
            BigInteger u = (p.abs()).modInverse(q.abs());
            BigInteger dmp1 = d.mod( p.subtract(new BigInteger("1")));
            BigInteger dmq1 = d.mod( q.subtract(new BigInteger("1")));

            // to fix the data componenet according to the hardware constrain.
            // if the modulus is equal or bigger than 128 then 64 bytes else 32 bytes
            if (modulus_N.toByteArray().length >= 128)
            {
                // toByteArray includes a sign byte: a 1024-bit modulus gives 129 bytes and so
                // 64-byte components, a 512-bit one gives 65 bytes and so 32.
                comp_len = 64;
            }
            else
            {
                comp_len = 32;
            }


           byte[] tmpp = p.toByteArray();
           byte[] tmpq = q.toByteArray();
           byte[] tmpu = u.toByteArray();
           byte[] tmpdp = dmp1.toByteArray();
           byte[] tmpdq = dmq1.toByteArray();

           // Zero-filled buffers; a 63-byte p with comp_len 64 lands at index 1 and leaves pp[0]
           // as 0.
           byte[] pp = new byte[comp_len];
           byte[] qq = new byte[comp_len];
           byte[] uu = new byte[comp_len];
           byte[] dp = new byte[comp_len];
           byte[] dq = new byte[comp_len];


           // A leading zero is only the sign byte and is dropped. A component shorter than
           // comp_len is copied to the end, after zeros; a longer one makes arraycopy throw, which
           // ends as InvalidKeyException.
           if (tmpp[0] == 0)
               System.arraycopy(tmpp, 1, pp, comp_len - (tmpp.length - 1), tmpp.length - 1);
           else
               System.arraycopy(tmpp, 0, pp, comp_len - tmpp.length, tmpp.length);

           if (tmpq[0] == 0)
               System.arraycopy(tmpq, 1, qq, comp_len - (tmpq.length - 1), tmpq.length - 1);
           else
               System.arraycopy(tmpq, 0, qq, comp_len - tmpq.length, tmpq.length);

           if (tmpu[0] == 0)
               System.arraycopy(tmpu, 1, uu, comp_len - (tmpu.length - 1), tmpu.length - 1);
           else
               System.arraycopy(tmpu, 0, uu, comp_len - tmpu.length, tmpu.length);

           if (tmpdp[0] == 0)
               System.arraycopy(tmpdp, 1, dp, comp_len - (tmpdp.length - 1), tmpdp.length - 1);
           else
               System.arraycopy(tmpdp, 0, dp, comp_len - tmpdp.length, tmpdp.length);

           if (tmpdq[0] == 0)
               System.arraycopy(tmpdq, 1, dq, comp_len - (tmpdq.length - 1), tmpdq.length - 1);
           else
               System.arraycopy(tmpdq, 0, dq, comp_len - tmpdq.length, tmpdq.length);

            if ((pp.length != comp_len) || (qq.length != comp_len) || (dp.length != comp_len)
                || (dq.length != comp_len) || (uu.length != comp_len))
            {
                System.out.println("invalidate key component length");
                throw new InvalidKeyException();
            }




            // we create a super seq of CRT components. The length should be total of components
            byte[] seq_1 = new byte[(comp_len+3)*2 + 8];
            // seq_1 holds an 8-byte header and the p and q entries, seq_2 the u, dp and dq
            // entries; each entry is 3 header bytes plus comp_len, 67 when comp_len is 64, giving
            // 142 and 201 bytes.
            byte[] seq_2 = new byte[(comp_len+3)*3 ];

            // fixed header followed by the p and q components

            seq_1[0] = (byte)0XC2;
            seq_1[1] = 0X06;

            seq_1[2] = (byte)0XC1;
            seq_1[3] = 0X08;
            seq_1[4] = 0x30;
            seq_1[5] = 0x00;
            seq_1[6] = 0x00;
            seq_1[7] = 0x05;
            // p starts right after the header at 8 and q follows at 8 + 3 + comp_len; the length
            // byte 1 + comp_len counts the type byte and the value.
            setCRT(seq_1, 8, pp, (byte)(0X01 + comp_len),(byte)0X00,comp_len);


            setCRT(seq_1, 11 + comp_len,  qq, (byte)(0X01 + comp_len), (byte)0X00,comp_len);
            // u, dp and dq components
            setCRT(seq_2, 0, uu, (byte)(0X01 + comp_len), (byte)0X00,comp_len);



            // Offsets in seq_2 step by one entry: 0, 67 and 134 for comp_len 64.
            setCRT(seq_2, (0X03 + comp_len),  dp, (byte)(0X01 + comp_len), (byte)0X00,comp_len);


            setCRT(seq_2, 2*(0X03 + comp_len),  dq, (byte)(0X01 + comp_len), (byte)0X00,comp_len);



            // Everything above is local, so errors in encoding the key arise before any APDU is
            // sent.
            setup();
            String alias = keyAlias.getAlias();

            // 343 bytes for comp_len 64 and 183 for 32, both within MAX_KEY.
            byte[] keyBlob = new byte[(comp_len+3)*5 + 8];
            System.arraycopy(seq_1, 0, keyBlob, 0, seq_1.length);
            System.arraycopy(seq_2, 0, keyBlob, seq_1.length, seq_2.length);


            /* the key data is padded to MAX_KEY bytes */
            byte[] kdata = new byte[MAX_KEY];
            int offset = 0, toSend = kdata.length;
            int packetLen= 0;
            int packetNo = 0;


            System.arraycopy(keyBlob, 0, kdata, 0, keyBlob.length);
            // fills up the rest of the data to 0xFF
            for (int m = keyBlob.length; m < kdata.length; m++)
                kdata[m] = (byte)0XFF;

            // The 384 bytes always go as three packets of 128 with P2 1 to 3, each preceded by the
            // padded PIN.
            while ( toSend > 0 )
            {
                packetNo++;
                if (toSend <= PACKET_SIZE)
                {
                    packetLen = toSend;
                }
                else
                {
                    packetLen = PACKET_SIZE;
                }

                byte[] packet_data = new byte[packetLen];
                System.arraycopy(kdata, offset, packet_data, 0, packetLen);

                byte[] lastdata = ServiceUtil.arrayJoin(c_pin, packet_data);

                ISOCommandAPDU c_apdu =
                    new ISOCommandAPDU( ocf_codes.Select_RSAByte(), ocf_codes.IMPORT_PRIVATE_KEY_Byte(),
                                        0X00, (byte)packetNo, lastdata);
                sendAPDU(c_apdu);
                offset = offset + packetLen;
                toSend = toSend - packetLen;

            }//while

            // A length byte and up to 8 PIN bytes; a c_pin longer than 8 makes the copy below
            // throw.
            byte[] c_data = new byte[9];
            //pin length
            c_data[0] = (byte)0X08;
            System.arraycopy(c_pin,0,c_data,1,c_pin.length);

            // Sent only after every key packet has been accepted.
            ISOCommandAPDU c_apdu =
                        new ISOCommandAPDU( ocf_codes.Select_RSAByte(), ocf_codes.CREATE_PRIVKEY_Byte(),
                                            0, 0, c_data, -1);

            sendAPDU(c_apdu);

            // verify the imported key by comparing a signature made by the card with one computed here
            byte[] randomBytes = new byte[20];
            int nextStartPos = 0;
            SecureRandom random = null;
            // If no SHA1PRNG provider exists, random stays null and nextBytes throws, which the
            // outer catch turns into InvalidKeyException.
            try
            {
                random = SecureRandom.getInstance("SHA1PRNG");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            random.nextBytes(randomBytes);

            // Block as long as the modulus is taken to be: 128 bytes for comp_len 64.
            int keyByteLen = 2 * comp_len;



            // Layout 00 01 FF..FF 00 then the 20 random bytes, as in PKCS #1 v1.5 block type 1:
            // for 128 bytes, 0xFF fills 2 to 106, the zero sits at 107 and the random bytes fill
            // 108 to 127.
            byte[] padMsg = new byte[keyByteLen];
            padMsg[0] = 0;
            padMsg[1] = 1;
            int k;

            /*
             * pad message with 0xFF
             */
            for (k = 2; k < (keyByteLen - 1 - randomBytes.length); k++)
                {
                padMsg[k] = (byte) 0XFF;
                nextStartPos = k + 1;
                }

            padMsg[nextStartPos] = 0;
            System.arraycopy(randomBytes, 0, padMsg, nextStartPos + 1, randomBytes.length);


            // padMsg starts with 0, so the number is positive; raising it to d mod N gives the
            // value the card's signature must match.
            BigInteger s = new BigInteger(padMsg);
            s = s.modPow(d, modulus_N);

            // The card receives the padded PIN followed by the whole block to sign.
            byte[] pinNmsg = ServiceUtil.arrayJoin(c_pin, padMsg);

            ISOCommandAPDU rsaapdu = new ISOCommandAPDU(ocf_codes.Select_RSAByte(), ocf_codes.SIGN_DATA_Byte(),
                                                        0, 0, pinNmsg);
        
            byte[] check_res = sendAPDU(rsaapdu).data();

            // The card's answer must hold the local result, whatever zero bytes lead either; a
            // missing or short answer fails.
            if (check_res == null || !new BigInteger(1, check_res).equals(s))
            {
                System.out.println("bad key");
                throw new InvalidKeyException();
            }
            System.out.println("good key");

        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println(e.getMessage());
            // Every failure, the bad key check included, is rethrown as a new InvalidKeyException
            // keeping only the message.
            throw new InvalidKeyException(e.getMessage());
        }
        finally
        {
            releaseCardChannel();
        }



    }

    /**
     * Writes one entry at pos: tag 0xC2, the length byte, the type byte, then exactly comp_len
     * value bytes; seq needs room for pos + 3 + comp_len.
     */
    private void setCRT( byte[] seq, int pos, byte[] value, byte len, byte type, int comp_len)
    {

        seq[pos] = (byte)0XC2;
        seq[pos + 1] = len;

        seq[pos + 2] = type;


        System.arraycopy(value, 0, seq, pos+3, comp_len);



    }

    /**
     * Reads the bytes as an unsigned big-endian number through a hex string of two digits per
     * byte, e.g. {0x0A, 0xFF} gives "0AFF", which is 2815.
     */
    public BigInteger toBigInt(byte[] value)
        throws Exception
    {
        String hexStr = "";


        for (int d = 0; d < value.length; d++)
        {
            if ((value[d] & 0XFF) < 16)
                hexStr += "0";


            hexStr += Integer.toHexString(value[d]& 0XFF).toUpperCase();


        }

        return new BigInteger(hexStr, 16);//16 indicate hex
    }

}
