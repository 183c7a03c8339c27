package com.mivolix.android.transitcheck.support;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivolix.android.transitcheck.AppReve;
import com.mivolix.android.transitcheck.inspection.TemplateImage;
import com.mivolix.android.transitcheck.services.TaskFactory;

import app.scheduler.TaskScheduler;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Helper class for saving and deleting template images in the inspection app.
 */
public class ImageManager {

  private static final String TAG = "n";

  /**
   * Removes a previous template image that differs from the new one and schedules the new image to be saved.
   * @param itemPortalId Holds the portal ID of the image captured.
   * @param imageId Holds the ID of the image captured.
   * @param imagePath Holds the path of the image captured.
   */
  public static void queueImageSave(long itemPortalId, long imageId, String imagePath) {
    // The existing record is looked up by the portal ID, not by imageId.
    TemplateImage templateImage = TemplateImage.getByImageId(itemPortalId);

    // Delete existing image if one already exists for the template
    if (templateImage != null) {
      String db_image_path = templateImage.getPath();

      // Only the file name of the stored path is compared, trimmed: a stored "/a/b/x.jpg" gives
      // "x.jpg", so the old record is kept only when imagePath equals "x.jpg" exactly.
      if (!imagePath.equals(db_image_path.substring(db_image_path.lastIndexOf("/") + 1).trim())) {
        // Remove prior record
        if (templateImage.delete()) {
          // The file is removed only after its record was deleted; if the record delete fails,
          // both stay.
          File file = new File(db_image_path);
          // A failed file delete is only logged, and the new save is still scheduled.
          if (file.exists() && !file.delete()) { // Delete the image if possible
            Logger.logWarning(TAG, "Unable to delete picture from directory with portal id: "
                + templateImage.getId());
          }
        }
      }
    }

    // Validate image information creating a new image if all looks good
    ArrayList<ImageInfo> images = new ArrayList<>();

    // This check runs after the old record may already be gone, so invalid input can still remove
    // the previous image without queuing a new one.
    if (!imagePath.isEmpty() && itemPortalId > 0 && imageId > 0) {
      ImageInfo image = new ImageInfo(itemPortalId, imageId, imagePath);
      images.add(image);

      // Save the image
      Bundle requestData = new Bundle();
      // The task always receives a list holding exactly one ImageInfo.
      requestData.putParcelableArrayList("TEMPLATE_IMAGES", images);

      // Hand the save task to the TaskScheduler of the AppReve class
      TaskScheduler scheduler = AppReve.getInstance().getAppSession();
      scheduler.schedule(
              TaskFactory.createTask(34, requestData),
              TaskScheduler.ScheduleMode.TRANSIT_CHECK
      );
    } else {
      Logger.logWarning(TAG, "Invalid image information provided");
    }
  }

  /**
   * Deletes an image and its associated record
   * @param imageId The supposed ImageID of the image which we should attempt to delete...
   * @return false if the record could not be deleted, else true
   */
  public static boolean deleteImage(Long imageId) {
    // Delete the Template Image Record
    String image_path = "";

    TemplateImage templateImage = TemplateImage.getByImageId(imageId);
    if (templateImage != null) {
      image_path = templateImage.getPath();
    }

    // A missing record is not a failure: the method falls through and returns true.
    if (templateImage != null && !templateImage.delete()) {
      Logger.logWarning(TAG, "Unable to delete Image with Portal ID: " + imageId.toString());
      return false;
    }

    // We also need to delete the image (if it exists)
    if (!image_path.isEmpty()) {
      File file = new File(image_path);
      // A failed file delete is only logged; the method still returns true.
      if (file.exists() && !file.delete()) { // Delete the image if possible
          Logger.logWarning(TAG, "Unable to delete picture from directory with portal id: " + imageId);
      }
    }
    return true;
  }

  /**
   * Container class for holding the portal ID, image ID and path
   */
  public static class ImageInfo implements Parcelable {

    /**
     * Parcelable Interface
     */
    public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
      @Override
      public ImageInfo createFromParcel(Parcel in) {
        return new ImageInfo(in); // PARCEL CONSTRUCTOR
      }

      @Override
      public ImageInfo[] newArray(int size) {
        return new ImageInfo[size];
      }
    };
    /**
     * Boxed on purpose or not, a null portalId or imageId throws NullPointerException in
     * writeToParcel, since writeLong unboxes it.
     */
    private final Long portalId;
    private final Long imageId;
    private final String path;

    // Parcel Constructor
    private ImageInfo(Parcel in) {
      // Read order must stay portalId, imageId, path, matching writeToParcel; any change must be
      // made in both places.
      portalId = in.readLong();
      imageId = in.readLong();
      path = in.readString();
    }

    public ImageInfo(Long portalId, Long imageId, String path) {
      this.portalId = portalId;
      this.path = path;
      this.imageId = imageId;
    }

    /**
     * Gets the image ID
     * @return Returns the image ID
     */
    public Long getImageId() {
      return imageId;
    }

    /**
     * Returns the path of the image
     * @return the image's path
     */
    public String getPath() {
      return path;
    }

    /**
     * Returns the portal ID associated with the image.
     * @return the portal ID
     */
    public Long getPortalId() {
      return portalId;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Write order must match the Parcel constructor.
      dest.writeLong(portalId);
      dest.writeLong(imageId);
      dest.writeString(path);
    }
  }
}
