// Stand-in for the Honeywell imager SDK's symbology settings record (com.hsm.barcode.SymbologyConfig,
// vendor SDK, not served by any registry). Only the members the scanner code uses.
package com.hsm.barcode;

public class SymbologyConfig {
    public int symID;
    public int Mask;
    public int Flags;

    public SymbologyConfig(int symbologyId) {
        symID = symbologyId;
    }
}
