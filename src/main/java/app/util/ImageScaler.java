package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Rewrites the metadata of target using the metadata of source, then deletes source. Work is
 * written to a temporary file first, so target is only replaced after a complete write.
 */
public class ImageScaler {
    private static final String TAG = "k";

    /**
     * When filteredSet is null, every tag of every source directory is copied. Errors are logged
     * and never thrown to the caller.
     */
    public static void scaleImage(File source, File target, List<TagInfo> filteredSet) {

        File convertedFile = null;
        OutputStream os = null;
        // The temporary file sits beside target (for example "/x/a.jpg" gives "/x/a.jpg.tmp"), so
        // renameTo stays within one directory.
        String targetName = target.getAbsolutePath() + ".tmp";
        try {
            convertedFile = new File(targetName);

            // 73 is only used when the source carries no value of its own
            TiffOutputSet sourceMetadata = readMetadata(source, 73);
            // The source's byte order is passed as the fallback, so a target without a value of its own
            // gets the source's value.
            TiffOutputSet set = readMetadata(target, sourceMetadata.byteOrder);
            //Both files must match
            if (sourceMetadata.byteOrder != set.byteOrder)
            {
                // Nothing has been written yet, so both files stay as they were.
                return;
            }

            set.getOrCreateExifDirectory();
            List<TiffOutputDirectory> directories = sourceMetadata.getDirectories();
            for (int i = 0; i < directories.size(); i++) {
                TiffOutputDirectory directory = directories.get(i);
                // A null result means the directory could not be added, and its tags are skipped.
                TiffOutputDirectory targetDirectory = getOrCreateDirectory(set, directory);
                if (targetDirectory != null)
                {
                    List<TiffOutputField> tags = directory.getFields();
                    for (int j = 0; j < tags.size(); j++) {
                        TiffOutputField currentTag = tags.get(j);
                        // Tags listed in filteredSet are only removed from the target. All other
                        // tags are removed and then added again from the source.
                        if (filteredSet != null && filteredSet.contains(currentTag.tagInfo)) {
                            targetDirectory.removeField(currentTag.tagInfo);
                        } else {
                            targetDirectory.removeField(currentTag.tagInfo);
                            targetDirectory.add(currentTag);
                        }
                    }
                }
            }

          os = new BufferedOutputStream(new FileOutputStream(convertedFile));
            new ExifRewriter().updateExifMetadataLossless(target, os, set);
            // Closing flushes the buffered bytes, and this must happen before the rename.
            os.close();

            //Replace the image with the new image
            if (target.delete())
            {
                // This runs only when target was deleted. If the delete fails, finally removes the
                // temporary file and target keeps its old content.
                if (!convertedFile.renameTo(target)){
                    Logger.logWarning(TAG+" ImageScale", "Unable to rename file");
                    // Keep the temporary file and the source, as target no longer exists.
                    convertedFile = null;
                    return;
                }
            }
            // This is reached after every completed write, unless the rename failed.
            if (!source.delete())
            {
                Logger.logInfo(TAG, "Unable to delete source file");
            }
        } catch (ImageReadException | IOException | ImageWriteException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        } finally {
            try {
                if (os != null)
                {
                    os.close();
                    os = null;
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Logger.logFatal(TAG, e.getMessage());
            }
            // A temporary file still present here means the write failed or the rename did not
            // happen.
            if (convertedFile != null && convertedFile.exists()) {
                if (! convertedFile.delete())
                {
                    Logger.logWarning(TAG+" ImageScale", "Unable to delete temp image");
                }
            }
        }
    }


    public static void compressImage(String imagePath) {

        Bitmap bmp = null;

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565; //for 16 bits per pixel
            bmp = BitmapFactory.decodeFile(imagePath, options); //load bitmap
            // A file that cannot be decoded returns here without writing output.
            if (bmp == null)
            {
                return;
            }
            float scale;

            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();

            // scale the image to fit 1024x768
            if ((float) bmpWidth / 1024 > (float) bmpHeight / 768) {
                scale = 1024.0F / bmpWidth;
            } else {
                scale = 768.0F / bmpHeight;
            }
            // A 4000x2000 image gives scale 0.256 and 1024x512. An 800x600 image gives scale 1.28
            // and 1024x768, so small images are enlarged.
            int scaledOutWidth = (int) (bmpWidth * scale);
            int scaledOutHeight = (int) (bmpHeight * scale);

            //a very thin image can scale down to 0 px on one side
            if (scaledOutHeight > 0 && scaledOutWidth > 0) {
                //create scaled image
                bmp = Bitmap.createScaledBitmap(bmp, scaledOutWidth, scaledOutHeight, false);
            }

            // Every ".jpg" in the path is replaced, and the match is case-sensitive. A path
            // without ".jpg" gives the same path, so the source is overwritten.
            String outputPath = imagePath.replace(".jpg","_compressed.jpg");

            // compress it
            try (FileOutputStream fos = new FileOutputStream(outputPath))
            {
                // Quality is 50 on the 0 to 100 JPEG scale.
                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            }
            catch(IOException e)
            {
                Logger.logWarning(TAG, e.getMessage());
            }
        }
        catch(Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            Logger.logFatal(TAG, e.getMessage());
        }
    }

    /**
     * Returns the directory of s whose type matches the given source directory, creating and adding
     * one if needed. Returns null when adding throws.
     */
    private static TiffOutputDirectory getOrCreateDirectory(TiffOutputSet s, TiffOutputDirectory source) {
        TiffOutputDirectory target = s.findDirectory(source.type);
        if (target != null) {
            return target;
        }
        target = new TiffOutputDirectory(source.type);
        try {
            s.addDirectory(target);
        }
        catch (ImageWriteException e)
        {
            return null;
        }
        return target;
    }

    /**
     * Never returns null. The fallback value comes from block.contents.header.byteOrder when a block was read, and
     * from imageType otherwise.
     */
    private static TiffOutputSet readMetadata(File source, int imageType) throws IOException, ImageReadException, ImageWriteException {
        TiffOutputSet result = null;
        JpegImageMetadata record = (JpegImageMetadata) Sanselan.getMetadata(source);
        TiffImageMetadata block = null;
        if(record != null) {
            block = record.getExif();
            if(block != null) {
                result = block.getOutputSet();
            }
        }
        if(result == null) {
            result = new TiffOutputSet(block != null ? block.contents.header.byteOrder : imageType);
        }
        return result;
    }
}
