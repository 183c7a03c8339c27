/*
 * Reassembles one packet a byte at a time: a header byte, a type length byte, a payload length
 * byte, an id length byte only when the header id flag is set, then that many type, id and payload
 * characters. After each byte skipEmptyFields jumps past zero-length fields, and isComplete turns
 * true once the payload ends. A parser handles one packet; bytes fed after completion hit the
 * default case and are ignored.
 */
package com.mivolix.android.transitcheck.usb;

import java.util.ArrayList;

public class PacketParser {

  enum ParseState {
    PROCESS_PARAMETERS,
    PROCESS_TYPE_LENGTH,
    PROCESS_PAYLOAD_LENGTH,
    PROCESS_ID_LENGTH,
    PROCESS_TYPE,
    PROCESS_ID,
    PROCESS_PAYLOAD,
    ALL_DATA_PROCESSED
  };
  
  private PacketHeader header;
  /**
   * -1 until the matching length byte is read; idLength stays -1 when the id flag is clear.
   */
  private int typeLength = -1;
  private int idLength = -1;
  private int payloadLength = -1;
  private ArrayList<Character> typeChars = new ArrayList<Character>();
  private ArrayList<Character> idChars = new ArrayList<Character>();
  private ArrayList<Character> payloadChars = new ArrayList<Character>();
  private ParseState state = ParseState.PROCESS_PARAMETERS;

  PacketParser(){
  }
  
  public ArrayList<Character> getPayloadChars() {
    return payloadChars;
  }
  
  public PacketHeader getHeader() {
    return header;
  }
  
  public boolean isComplete() {
    return state == ParseState.ALL_DATA_PROCESSED;
  }

  /**
   * The checks cascade within one call, so a zero type length, clear id flag and zero payload
   * length complete the packet right after the payload length byte.
   */
  private void skipEmptyFields() {
    if (state == ParseState.PROCESS_TYPE && typeLength == 0) {
      state = header.getIdFlag() != 0 ? ParseState.PROCESS_ID : ParseState.PROCESS_PAYLOAD;
    }
    if (state == ParseState.PROCESS_ID && idLength == 0) {
      state = ParseState.PROCESS_PAYLOAD;
    }
    if (state == ParseState.PROCESS_PAYLOAD && payloadLength == 0) {
      state = ParseState.ALL_DATA_PROCESSED;
    }
  }
  
  public void feed(byte inputByte) {
    switch(state) {
      case PROCESS_PARAMETERS: {
        header = new PacketHeader(inputByte); 
        state = ParseState.PROCESS_TYPE_LENGTH;     
        break;
      }
      
      case PROCESS_TYPE_LENGTH: {
        typeLength = (int)inputByte & 0xFF;
        state = ParseState.PROCESS_PAYLOAD_LENGTH;
        break;
      }
      
      case PROCESS_PAYLOAD_LENGTH: {
        payloadLength = (int) inputByte & 0xFF;
        if(header.getIdFlag() != 0) { 
          state = ParseState.PROCESS_ID_LENGTH; 
        } else { 
          state = ParseState.PROCESS_TYPE; 
        }
        break;    
      }
      
      case PROCESS_ID_LENGTH: {
        idLength = (int) inputByte & 0xFF;
        state = ParseState.PROCESS_TYPE;
        break;    
      }
      
      case PROCESS_TYPE: {
        // Bytes are cast to char with sign extension, so 0x80 becomes U+FF80; mask with 0xFF to
        // recover the byte.
        typeChars.add((char)inputByte);
        
        if(typeChars.size() == typeLength) {
        
          if(header.getIdFlag() != 0) { 
            state = ParseState.PROCESS_ID;
          } else { 
            state = ParseState.PROCESS_PAYLOAD;
          }
        } 
        break;
      }
      
      case PROCESS_ID: {
        idChars.add((char)inputByte);
         
        if(idChars.size() == idLength) {
          state = ParseState.PROCESS_PAYLOAD;
        } 
        break;
      }
      
      // Example: 0x00, 0x01, 0x02, 'T', 'a', 'b' gives id flag 0, type "T" and payload "ab",
      // complete after the sixth byte.
      case PROCESS_PAYLOAD: {
        payloadChars.add((char)inputByte);
        if(payloadChars.size() == payloadLength) {
          state = ParseState.ALL_DATA_PROCESSED;
        } 
        break;    
      } 
      
      default: {
      }
    }
    skipEmptyFields();
  } 
}
