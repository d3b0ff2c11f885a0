/*
 * Static helpers for building smart-card command payloads: length-prefixed joining, fixed-width
 * padding with 0x00 or 0xFF, big-endian conversion of shorts and ints, hex parsing and printing,
 * and dumping bytes to a file. The methods keep no state and can be combined freely. The card
 * service nests paddingZero inside arrayJoin to build fixed-width fields.
 */
package com.sun.opencard.service.common;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ServiceUtil{

	// joins both arrays, each one preceded by its length byte
    public static byte[] arrayJoin(byte[] _srcData1, byte[] _srcData2){
        // Lengths are cast to a single byte, so a length above 255 wraps. For example, {1,2} and
        // {9,8,7} give {2,1,2,3,9,8,7}.
        byte[] buffer = new byte[_srcData1.length + _srcData2.length+2];
        buffer[0] = (byte) _srcData1.length;
        System.arraycopy(_srcData1, 0, buffer, 1, _srcData1.length);
        buffer[_srcData1.length + 1] = (byte) _srcData2.length;
        System.arraycopy(_srcData2, 0, buffer, _srcData1.length + 2, _srcData2.length);
        return buffer;
    }

    public static byte[] paddingZero(byte[] _srcData, int _length) throws OCFCardException{
        // Longer input is rejected with code -28410 rather than truncated.
        if(_srcData.length > _length){
            throw new OCFCardException( -28410, "Invalid Parameter Length");
        }

        byte[] buffer;
        if (_srcData.length < _length){
            buffer = new byte[_length];
            System.arraycopy( _srcData, 0, buffer, 0, _srcData.length);
        }else{
            // Input of exactly _length comes back as the same array object, not a copy.
            buffer = _srcData;
        }
        return buffer;
    }

    public static byte[] paddingFF(byte[] _srcData, int _length){
        byte[] buffer;
        if (_srcData.length < _length){
            buffer = new byte[_length];
            System.arraycopy( _srcData, 0, buffer, 0, _srcData.length);
            // Unlike paddingZero, longer input is not rejected but returned unchanged. For
            // example, {0x31} padded to length 3 gives {0x31,0xFF,0xFF}.
            for (int i= _srcData.length;i<_length;i++) buffer[i] = (byte) 0xff;
        }else{
            buffer = _srcData;
        }
        return buffer;
    }

    public static byte[] shortToByteArray(short _value){
        byte[] shortbuffer = new byte[2];
        // Big-endian: 0x1234 yields {0x12, 0x34}.
        shortbuffer[0] = (byte) ((_value & 0xff00) >>> 8);
        shortbuffer[1] = (byte) (_value & 0x00ff);
        return shortbuffer;
    }

    public static short byteArrayToShort(byte[] _srcData, int _pos){
        short ret = 0;
        // The masks drop the byte's sign extension, so {0x01, 0xFF} reads as 0x01FF rather than
        // -1.
        ret = (short)(ret | (_srcData[_pos] << 8 & 0xff00));
        ret = (short)(ret | (_srcData[_pos+1] & 0x00ff));
        return ret;

    }

    public static void intToByteArray( byte[] _srcData, int _pos, int _value ){
        _srcData[_pos]   = (byte) ((_value & 0xff000000) >>> 24);
        _srcData[_pos+1] = (byte) ((_value & 0x00ff0000) >>> 16);
        _srcData[_pos+2] = (byte) ((_value & 0x0000ff00) >>> 8);
        _srcData[_pos+3] = (byte) (_value & 0x000000ff);
    }

    public static int intFromByteArray( byte[] _srcData, int _pos ){
    	int intValue=0;
		// Each byte is shifted and then masked to drop sign-extension bits, so
		// {0x00,0x00,0x01,0x80} gives 384.
		intValue |= _srcData[_pos  ]<<24 & 0xff000000;
		intValue |= _srcData[_pos+1]<<16 & 0x00ff0000;
		intValue |= _srcData[_pos+2]<< 8 & 0x0000ff00;
		intValue |= _srcData[_pos+3]     & 0x000000ff;
		return intValue;
    }

    public static byte[] parseHexString(String _str){
		if (_str == null) {
			return	null;
		}
		int cnt = _str.length();
		// Odd-length input gets a leading '0', so "ABC" becomes "0ABC" and parses to {0x0A, 0xBC}.
		if ((cnt & 0x01)!=0) {
			cnt++;
			_str = "0"+_str;
	 	}
		byte[] baRet = new byte[cnt / 2];
		int i = 0, j = 0;

		while (i < cnt) {
	    	int	k = Character.digit(_str.charAt(i++), 16);
		    k <<= 4;
    		k |= Character.digit(_str.charAt(i++), 16);
    		baRet[j++] = (byte)k;
	 	}
				     
		return baRet;
	}

	public static void printhex( byte[] _srcData ){
		if (_srcData == null) {
			System.out.println("array is null");
			return;
		}
		byte left4,right4;
		for(int i=0;i<_srcData.length;i++){
    		// Splits each byte into high and low nibbles and prints them as uppercase hex digits
    		// with no separators.
    		left4  = (byte) ((_srcData[i] & 0xf0) >>> 4);
    		right4 = (byte) (_srcData[i] & 0x0f);
    		if (left4 < 0x0a) System.out.print((char)('0'+left4 ));
    		else System.out.print((char)('A'+left4 - 0x0a));
    		if (right4 < 0x0a) System.out.print((char)('0'+right4 ));
    		else System.out.print((char)('A'+right4 - 0x0a));
		}
		// println adds its own newline after the two given, leaving blank lines after the dump.
		System.out.println("\n\n");
	}

	public static String toHexString( byte[] _srcData ){
		String	sret = "";
		for(int i=0;i<_srcData.length;i++){
    		// Values below 0x10 get a leading zero so every byte takes two characters; {0x0A,
    		// 0xFF} gives "0AFF".
    		if ((_srcData[i] & 0xff) <0x10) sret += "0";
			sret += Integer.toHexString( _srcData[i] & 0xff ).toUpperCase();
		}
		return sret;
	}
	
	public static void writeToFile(String fileName,byte[] srcData)
	{
		try{
	   		// FileOutputStream truncates an existing file. I/O errors are only printed, not passed
	   		// to the caller.
	   		FileOutputStream	fos = new FileOutputStream ( fileName ) ;
			DataOutputStream	dos = new DataOutputStream  ( fos );
	   		for(int i=0;i<srcData.length;i++)
				dos.writeByte(srcData[i]);
			dos.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
	}

}
