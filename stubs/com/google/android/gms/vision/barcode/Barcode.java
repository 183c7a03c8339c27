// Stand-in for play-services-vision's Barcode (com.google.android.gms:play-services-vision, not
// served by any registry here): one decoded barcode's text.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
    public String displayValue;

    public Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
