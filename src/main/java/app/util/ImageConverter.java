/*
 * Turns a camera Image into JPEG bytes. A JPEG image is copied straight from its single plane. A
 * YUV_420_888 image is packed by imageToNv21 into one array and then compressed by encodeJpeg. Any
 * other format yields null.
 */
package app.util;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class ImageConverter {
    private static byte[] encodeJpeg(byte[] source, int sourceWidth, int sourceHeight) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        YuvImage yuv = new YuvImage(source, ImageFormat.NV21, sourceWidth, sourceHeight, null);
        // Crops to the full frame at quality 100, so the only loss comes from the JPEG encoding
        // itself.
        yuv.compressToJpeg(new Rect(0, 0, sourceWidth, sourceHeight), 100, out);
        return out.toByteArray();
    }

    private static byte[] imageToNv21(Image image) {

        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();
        // Planes are copied back to back as they lie in their buffers, Y then V then U, without
        // reading row or pixel strides.
        byte[] value = new byte[ySize + uSize + vSize];
        //U and V are swapped
        yBuffer.get(value, 0, ySize);
        vBuffer.get(value, ySize, vSize);
        uBuffer.get(value, ySize + vSize, uSize);
        return value;
    }

    public static byte[] imageToJpegBytes(Image image) {
        if (image.getFormat() == ImageFormat.JPEG) {

            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.capacity()];
            buffer.get(bytes);
            return bytes;

        } else if (image.getFormat() == ImageFormat.YUV_420_888) {
            byte[] nv21 = imageToNv21(image);
            byte[] jpegBytes = encodeJpeg(nv21, image.getWidth(), image.getHeight());
            return jpegBytes;
        }
        // Reached for every format other than the two handled above.
        return null;
    }
}
