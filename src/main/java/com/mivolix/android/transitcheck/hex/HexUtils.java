/*
 * Converts between byte values and hex text for reader commands. Byte lists become spaced
 * uppercase hex, two integers are appended to a fixed command prefix, and free-form hex text is
 * packed back into bytes. The methods are independent static helpers and share no state.
 */
package com.mivolix.android.transitcheck.hex;

import java.util.ArrayList;
import java.util.Formatter;

/**
 * Utility class for handling data to/from hex format for APDU 
 * commands.
 */
public class HexUtils {
	/**
	 * Takes a list of bytes and converts them into a String Hex
	 * Example: Hex Code for [0xBF, 0x0A, 0x02, 0x5B, 0xEA] = "BF 0A 02 5B EA "
	 * 
	 * @param cmdWrite - list of bytes to be converted to string format
	 * @return String 
	 */
	public static String bytesToHex(ArrayList<Byte> cmdWrite) {
		// "%02x" on a Byte prints a negative value in its unsigned form, so 0xBF stays "bf" rather
		// than gaining a sign. Every pair is followed by a space, the last one included, and the
		// whole string is uppercased at the end.
		Formatter formatter = new Formatter();
		for (Byte b : cmdWrite)
				formatter.format("%02x ", b);
		return formatter.toString().toUpperCase();
	}
	
	/**
	 * This function builds the header of the APDU command to be sent to the
	 * reader: "FFB000" followed by the two values, each formatted as
	 * two digits.
	 * 
	 * Formatting:
	 * 1) Convert numeric values to hex format
	 * 2) Make sure that values are two digits long ( 5 or 0xA = 05 or 0A )
	 * 
	 * @param p1 first value appended to the header
	 * @param p2 second value appended to the header
	 * @return String value of the header in hex format
	 */
	public static String buildApduHeader(int p1, int p2){
		String hexP1;
		String hexP2;
		String header;
		
	//	Fixed command prefix
		header = "FFB000";
		
	//	Formats P1 into 2-digit hex value
		if (p1 > 9)
			hexP1 = Integer.toHexString(p1);
		else 
			hexP1 = "0" + p1;
		// For 0-9 the decimal digit is also the hex digit, so a leading "0" is enough. For 10-15
		// toHexString returns one lowercase digit, which is padded here: 10 becomes "0a", while 26
		// gives "1a" untouched. Values above 255 give more than two digits, so callers keep p1 and
		// p2 within 0-255.
		if ( p1 > 9 && p1 < 16)
			hexP1 = "0" + hexP1;
	
	//	Formats P2 into two digit hex value		
		if ( p2 > 9 ) 
			hexP2 = Integer.toHexString(p2);
		else 
			hexP2 = "0" + p2;
		// Same padding as for p1. With p1 = 5 and p2 = 10 the header is "FFB000050a"; the letters
		// from toHexString stay lowercase.
		if (p2 > 9 && p2 < 16)
			hexP2 = "0" + hexP2;

	//	Appends the p1 and p2 value to the header command
		header += hexP1;
		header += hexP2;
		
		return header;
	}
	
	/**
	 * Converts an ArrayList of Characters to a String
	 * 
	 * @param l ArrayList of Characters
	 * @return String representation of the Array
	 */
	public static String charsToString(ArrayList<Character> l){
		StringBuilder builder = new StringBuilder(l.size());
		for (Character ch : l){
			builder.append(ch);
		}
		return builder.toString();
	}
	
	// Decodes the hex digits of a string into bytes; other characters are skipped.
	public static byte[] hexToBytes(String s) {
	    int len = s.length();
	    int count = 0;
	    for(int i = 0; i < len; i++) {
	    	char c = s.charAt(i);
	    	if( c >= '0' && c <= '9') {
	    		++count;
	    	}
	    	else if ( c >= 'A' && c <= 'F') {
	    		++count;
	    	}
	    	else if( c >= 'a' && c <= 'f') {
	    		++count;
	    	}
	    }
	    
	    // The first pass counted only hex digits, so spaces and other separators take no room.
	    // (count+1)/2 rounds up, so "ABC" gives 2 bytes, 0xAB then 0xC0, and the last byte holds
	    // only a high nibble.
	    byte[] data = new byte[(count+1) / 2];
	    int i = 0;
	    boolean start = true;
	    for (int character = 0; character < len; character++) {
	    	int nibble = s.charAt(character);
	        if (nibble >= '0' && nibble <= '9')
	            nibble -= '0';
	        else if (nibble >= 'A' && nibble <= 'F')
	        	nibble -= 'A' - 10;
	        else if (nibble >= 'a' && nibble <= 'f')
	        	nibble -= 'a' - 10;
	        else
	            nibble = -1;
	        // Non-hex characters were set to -1 and are skipped here without breaking the digit
	        // pairing, so "A1 b2" and "A1b2" both give 0xA1, 0xB2. For letters, 'A' minus ('A' -
	        // 10) is 10.
	        if (nibble >= 0) {
	            if (start) {
	                data[i] = (byte) (nibble << 4);
	            } else {
	                data[i] |= nibble;
	                i++;
	            }
	            // start alternates. The first digit of each pair is shifted into the high nibble,
	            // and the second is ORed into the low nibble before i advances.
	            start = !start;
	        }
	    }
	    return data;
	}
}
