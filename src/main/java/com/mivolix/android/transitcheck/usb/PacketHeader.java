/*
 * Splits one header byte: bit 0x08 gives idFlag (0 or 8, not 1) and the low three bits give
 * typeLength 0..7.
 */
package com.mivolix.android.transitcheck.usb;

public class PacketHeader {
  private int idFlag;
  private int typeLength;

  PacketHeader(byte data) {
    idFlag = data & 0x08;
    typeLength = data & 0x07;
  }
  
  public int getIdFlag() {
    return idFlag;
  }
  
  public int getTypeLength() {
    return typeLength;
  }    
}
