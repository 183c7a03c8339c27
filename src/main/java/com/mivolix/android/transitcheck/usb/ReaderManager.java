/*
 * Flattens logged chunks into one byte list, checks that the list forms a frame, and splits the
 * bytes after the two-byte frame prefix into packets with PacketParser.
 */
package com.mivolix.android.transitcheck.usb;

import android.util.Log;
import android.util.SparseArray;

import com.mivolix.android.transitcheck.hex.HexUtils;

import java.util.ArrayList;

public class ReaderManager {
	private static final String TAG = "t";
	
	private ArrayList<Byte> bytes;
  
	public ReaderManager(SparseArray<byte[]> sparseArrayLogList) {
		bytes = flattenData(sparseArrayLogList, 16);
	}

	/**
	 * get(i) looks up key i, so keys must run 0..size-1 and each chunk must hold at least
	 * chunk_length bytes; setting i past size ends both loops at the first -2.
	 */
	public static ArrayList<Byte> flattenData(SparseArray<byte[]> sparseArrayLogList, int chunk_length) {
		ArrayList<Byte> retval = new ArrayList<Byte>();
		for (int i = 0; i < sparseArrayLogList.size(); i++) {
			byte[] chunk = sparseArrayLogList.get(i); 
			for (int k = 0; k < chunk_length; k++) {
				byte current = chunk[k];
				if (current == -2) { // means no more data
					i = sparseArrayLogList.size() + 1;
					break;
				}
				retval.add(current);				
			}
		}
		Log.i(TAG+"/ReaderManager", "Processed Data: "+ HexUtils.bytesToHex(retval));
		return retval;
	}

	public ArrayList<PacketParser> parsePackets() {
		ArrayList<PacketParser> parsers = new ArrayList<PacketParser>();  
		int head = 2; // skip frame tag and length bytes
		PacketParser currentParser = new PacketParser();  
  
		// A parser still incomplete when the bytes run out is not added to the result.
		while(head < bytes.size()) {
			currentParser.feed(bytes.get(head));
	      
			if(currentParser.isComplete()) {
				parsers.add(currentParser);
				currentParser = new PacketParser();
			}
			head++;
		}
		return parsers;
	}

	public boolean isValidFrame() {
		if(bytes.size() < 3) {
	        return false;
		}
		else if(bytes.get(0) != (byte) 0x03) {
			return false;
		}
		else if((bytes.get(1) & 0xFF) != bytes.size()-2) { // nLEN
			return false; 
		}
		else {
			return true;
		}
	}
}
