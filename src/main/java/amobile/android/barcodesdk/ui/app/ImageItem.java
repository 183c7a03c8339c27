package amobile.android.barcodesdk.ui.app;

import android.graphics.Bitmap;

/**
 * One app in the picker grid: its icon (may be null), label and package name.
 */
public class ImageItem {
	private Bitmap image;
	private String title;
	private String packageName;

	public ImageItem(Bitmap image, String title, String packageName) {
		this.image = image;
		this.title = title;
		this.packageName = packageName;
	}

	public Bitmap getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getPackageName() {
		return packageName;
	}
}
