/*
 * Gives the MultiProcessor a new BarcodeProcessor for each barcode it starts tracking, each bound
 * to the same context, which must implement BarcodeUpdateListener.
 */
package com.mivolix.core.reader;

import android.content.Context;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private Context context;

    public BarcodeTrackerFactory(Context context) {
        super();

        this.context = context;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeProcessor(this.context);
    }
}
