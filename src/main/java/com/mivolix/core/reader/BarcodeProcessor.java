/*
 * Tracks one barcode for the vision MultiProcessor and reports it to the hosting activity when it
 * first appears; later updates, misses and the end of tracking are ignored.
 */
package com.mivolix.core.reader;

import android.content.Context;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeProcessor extends Tracker<Barcode> {
    private BarcodeUpdateListener listener;

    public interface BarcodeUpdateListener {
        void onBarcodeDetected(Barcode barcode);
    }

    /**
     * Throws a RuntimeException unless the context implements BarcodeUpdateListener, so it must be
     * given the activity, not an application context.
     */
    BarcodeProcessor(Context context) {
        if (context instanceof BarcodeUpdateListener) {
            listener = (BarcodeUpdateListener) context;
        } else {
            throw new RuntimeException("Hosting activity must implement BarcodeUpdateListener");
        }
    }

    @Override
    public void onDone() {
        // Do nothing
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
        // Do nothing
    }

    @Override
    public void onNewItem(int id, Barcode item) {
        this.listener.onBarcodeDetected(item);
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
        // Do nothing
    }
}
