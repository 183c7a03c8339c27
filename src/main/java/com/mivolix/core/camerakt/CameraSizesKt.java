package com.mivolix.core.camerakt;

import android.graphics.Point;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Display;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CameraSizesKt {
    /**
     * The cap is compared by long and short side, so portrait and landscape sizes are treated the
     * same.
     */
    private static final SmartSize MAX_PREVIEW_SIZE = new SmartSize(1920, 1080);

    public static final SmartSize getDisplaySmartSize(Display display) {
        Point outPoint = new Point();
        display.getRealSize(outPoint);
        return new SmartSize(outPoint.x, outPoint.y);
    }

    /**
     * Bit 8 in mask drops the format, so sizes are looked up by targetClass instead.
     */
    public static Size chooseOptimalSize$default(Display display, CameraCharacteristics characteristics, Class targetClass, Integer format, int mask, Object marker) {
        if ((mask & 8) != 0) {
            format = null;
        }

        return chooseOptimalSize(display, characteristics, targetClass, format);
    }

    /**
     * Returns an output size no larger than the screen. Once the screen reaches 1920x1080 in
     * either side, the cap becomes 1920x1080. On a 1280x720 screen, a 1920x1080 output is skipped.
     */
    public static final <T> Size chooseOptimalSize(Display display, CameraCharacteristics characteristics, Class<T> targetClass, Integer format) {
        SmartSize screenSize = getDisplaySmartSize(display);
        // Either side alone is enough. A 2400x1000 screen counts as HD since 2400 >= 1920.
        boolean hdScreen = screenSize.getLongSide() >= MAX_PREVIEW_SIZE.getLongSide() || screenSize.getShortSide() >= MAX_PREVIEW_SIZE.getShortSide();
        SmartSize maxSize = hdScreen ? MAX_PREVIEW_SIZE : screenSize;
        StreamConfigurationMap config = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (format == null) {
            StreamConfigurationMap.isOutputSupportedFor(targetClass);
        } else {
            config.isOutputSupportedFor(format.intValue());
        }

        Size[] allSizes;
        if (format == null) {
            allSizes = config.getOutputSizes(targetClass);
        } else {
            allSizes = config.getOutputSizes(format.intValue());
        }

        // Order the sizes by their area
        Iterable sortedSizes = ArraysKt.sortedWith(allSizes, new Comparator<Size>() {
            @Override
            public int compare(Size first, Size second) {
                // Areas are int products. A 4032x3024 size is about 12.2 million, well within int
                // range.
                return ComparisonsKt.compareValues(first.getHeight() * first.getWidth(), second.getHeight() * second.getWidth());
            }
        });

        Collection<SmartSize> smartSizes = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sortedSizes, 10));
        for (Size size : (Iterable<Size>) sortedSizes) {
            smartSizes.add(new SmartSize(size.getWidth(), size.getHeight()));
        }

        // Return the first candidate that fits inside the maximum size
        for (Iterator iterator = CollectionsKt.reversed(smartSizes).iterator(); iterator.hasNext(); ) {
            SmartSize candidate = (SmartSize) iterator.next();
            if (candidate.getLongSide() <= maxSize.getLongSide() && candidate.getShortSide() <= maxSize.getShortSide()) {
                return candidate.getSize();
            }
        }

        // Reached when no size fits the limit, including when the device reports no sizes.
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }
}
