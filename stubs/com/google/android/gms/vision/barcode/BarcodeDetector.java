// Stand-in for play-services-vision's BarcodeDetector (com.google.android.gms:play-services-vision,
// not served by any registry here). The decoding is handed on to ZXing (com.google.zxing:core): the
// frame's grey plane is read as it is, then turned a quarter for codes held across the sensor.
// Each distinct text keeps one id, so trackers follow it from frame to frame.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        int width = frame.getMetadata().getWidth(), height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] grey = new byte[width * height];
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        view.get(grey, 0, Math.min(grey.length, view.remaining()));

        SparseArray<Barcode> found = new SparseArray<>();
        Result result = decode(grey, width, height);
        if (result == null) {
            byte[] turned = new byte[grey.length];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) turned[x * height + (height - 1 - y)] = grey[y * width + x];
            result = decode(turned, height, width);
        }
        if (result != null) {
            String text = result.getText();
            Integer id = ids.get(text);
            if (id == null) {
                id = ids.size();
                ids.put(text, id);
            }
            found.put(id, new Barcode(text, text));
        }
        return found;
    }

    private Result decode(byte[] grey, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
