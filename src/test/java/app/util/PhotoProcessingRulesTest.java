package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.BitmapFactory;
import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppTestRunner;
import testsupport.CameraDevice;

/** The rules an item photo goes through after the camera (ActivityInspection's MediaSaveTask). */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PhotoProcessingRulesTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    private File photo(String name, int width, int height) throws Exception {
        File file = new File(dir.getRoot(), name);
        Files.write(file.toPath(), CameraDevice.jpeg(width, height, 0xff808080));
        return file;
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void gpsIsWrittenOnceAndOnlyWithALocation() throws Exception {
        File unknown = photo("1.jpg", 64, 48);
        ExifGpsWriter.writeLocationToExif(unknown.getPath(), null);
        assertNull(new ExifInterface(unknown.getPath()).getLatLong());

        File south = photo("2.jpg", 64, 48);
        ExifGpsWriter.writeLocationToExif(south.getPath(), at(-33.8688, 151.2093));
        ExifInterface exif = new ExifInterface(south.getPath());
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertArrayEquals(new double[]{-33.8688, 151.2093}, exif.getLatLong(), 1e-4);

        ExifGpsWriter.writeLocationToExif(south.getPath(), at(47.6, -122.3));
        assertArrayEquals("a photo's own position is kept", new double[]{-33.8688, 151.2093},
                new ExifInterface(south.getPath()).getLatLong(), 1e-4);
        ExifGpsWriter.writeLocationToExif(new File(dir.getRoot(), "none.jpg").getPath(), at(1, 1));
    }

    @Test
    public void theKeptCopyFits1024By768AndCarriesTheGps() throws Exception {
        File taken = photo("3.jpg", 1600, 1200);
        ExifGpsWriter.writeLocationToExif(taken.getPath(), at(47.6062, -122.3321));
        ImageScaler.compressImage(taken.getPath());
        File kept = new File(dir.getRoot(), "3_compressed.jpg");
        ImageScaler.scaleImage(taken, kept, null);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(kept.getPath(), size);
        assertEquals(1024, size.outWidth);
        assertEquals(768, size.outHeight);
        assertArrayEquals(new double[]{47.6062, -122.3321}, new ExifInterface(kept.getPath()).getLatLong(), 1e-4);
        assertFalse("the original is removed", taken.exists());

        File strip = photo("4.jpg", 800, 200);
        ImageScaler.compressImage(strip.getPath());
        BitmapFactory.decodeFile(new File(dir.getRoot(), "4_compressed.jpg").getPath(), size);
        assertEquals("a small photo is enlarged to the width", 1024, size.outWidth);
        assertEquals(256, size.outHeight);
    }
}
