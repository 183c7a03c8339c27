/*
 * Lays out image thumbnails in a vertical container of horizontal rows holding four cells each.
 * Only the last row is padded with invisible placeholders, so every cell keeps an equal weighted
 * width. addImage strips the padding from the last row, appends the image (starting a new row when
 * full) and pads again. removeItem detaches every item from every row into a flat list, drops the
 * removed item and all placeholders, and rebuilds the rows.
 */
package app.form.ui;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.mivolix.transitforms.activities.ActivityForm;

import app.form.view.ImageItemView;
import com.mivolix.android.safefleet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageRowManager {
	
	private final LinearLayout container;
	private final ActivityForm activity;
	private final Context context;
	private final LayoutInflater inflater;
	private final Long moduleId;
	

	public ImageRowManager(LinearLayout container, Context context, ActivityForm activity, Long moduleId){
    	this.container = container;
    	this.context = context;
    	this.activity = activity;
    	this.moduleId = moduleId;
		this.inflater = LayoutInflater.from(context);
	}
	
	private void addPlaceholder() {
		lastRow().addView(createPlaceholder());
	}
	
	private void addImageView(Uri imageUri) {
		lastRow().addView(createImageItem(imageUri));
	}
	
	private void addItemView(ImageItemView item) {
		lastRow().addView(item);
	}
	
	/**
	 * Four cells per row; addItems and addImage also test against 4.
	 */
	private Boolean hasSpace(LinearLayout row) {
		return row.getChildCount() < 4;
	}
	
	/**
	 * Inflated with a null parent; the row is then added to the container directly.
	 */
	private void addRow() {
		container.addView(inflater.inflate(R.layout.image_row, null));
	}
	
	
	
	private void fillRow() {
		while (hasSpace(lastRow())) {
			addPlaceholder();
		}
	}
	
	
	/**
	 * Because j grows with each removed row, i - j is always 0, so each pass takes the first
	 * remaining row. The inner loop offsets the shrinking child count with count2: with 4
	 * children, l runs 0 to 3 and the bound stays 4, so all four are removed. Views must lose
	 * their parent before addItems can add them again.
	 */
	private List<ImageItemView> extractItems() {
		List<ImageItemView> itemList = new ArrayList<>();
		
		int count = rowCount();
		int j = 0;
		
		if (count > 0) {
			for (int i = 0; i < count; i++) {	
				LinearLayout view =  (LinearLayout) container.getChildAt(i - j);
				int start = itemList.size();
				for (int k = 0; k < view.getChildCount(); k++) {
					itemList.add((ImageItemView) view.getChildAt(k));
				}
				int  count2 = 0;
				for (int l = 0; l < view.getChildCount() + count2; l++) {
					view.removeView(itemList.get(start + l));
					count2++;
				}
				container.removeView(view);
				j++;
			}
		}
		
		return itemList;
	}
	
	
	
	
	/**
	 * The placeholder is created with id 0, timestamp 0 and an empty path. INVISIBLE still takes
	 * up its cell, unlike GONE.
	 */
	private ImageItemView createPlaceholder() {
	    
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        layoutParams.setMargins(8, 8, 8, 8);
        layoutParams.weight = 1;
        
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        ImageItemView thisItem = new ImageItemView(context, activity, moduleId, 0L, "");
        thisItem.getImageView().setBackgroundColor(ContextCompat.getColor(context, R.color.image_background));
        thisItem.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.image_placeholder));
        thisItem.getImageView().setId(0);
        thisItem.getImageView().setLayoutParams(imageParams);
        thisItem.getItem().setLayoutParams(layoutParams);
        thisItem.getItem().setVisibility(View.INVISIBLE);
        
        return thisItem.getItem();
	}
	
	/**
	 * Returns null when there are no rows, so callers check rowCount first.
	 */
	private  LinearLayout lastRow() {
		return  (LinearLayout) container.getChildAt(container.getChildCount()-1);
	}
	
	private int rowCount() {
		return container.getChildCount();
	}
	
	
	
	/**
	 * The timestamp is taken from the last seven characters of the URI with ".jpg", "ia" and "/"
	 * stripped; a file named ia1.jpg yields 1. A remainder that is not numeric makes parseLong
	 * throw.
	 */
	private ImageItemView createImageItem(Uri imageUri) {
		
		String filePath =  imageUri.toString();
	    String timestamp = (filePath.substring(filePath.length() - 7)).replace(".jpg","").replace("ia","").replace("/",""); //just the name
	
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        layoutParams.setMargins(8, 8, 8, 8);
        layoutParams.weight = 1;
        
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        ImageItemView thisItem = new ImageItemView(context, activity, moduleId, Long.parseLong(timestamp), imageUri.getPath());
        thisItem.getImageView().setBackgroundColor(ContextCompat.getColor(context, R.color.image_background));

        // Glide loads the file into the view asynchronously; the cell is laid out before the image
        // arrives.
        Glide.with(activity).load(new File(imageUri.getPath())).into(thisItem.getImageView());
        
        thisItem.getImageView().setLayoutParams(imageParams);
        thisItem.getItem().setLayoutParams(layoutParams);
        return thisItem.getItem();
	}
	
	
	/**
	 * An empty list adds no rows and no padding, which leaves the container empty.
	 */
	private void addItems(List<ImageItemView> itemList) {

		// Rebuild original structure
		for (int i = 0; i < itemList.size(); i ++) {
			if (rowCount() < 1 || lastRow().getChildCount() >= 4) {
				addRow();
			}
			addItemView(itemList.get(i));
		}
		
		if (itemList.size() > 0) {
			// Pad out this row with blanks
			fillRow();    
		}
		
	}
	
	/**
	 * Same index-shift trick as extractItems: j counts removed views so getChildAt(i - j) sees
	 * each remaining child once.
	 */
	private void removeHiddenItems() {
		
		LinearLayout row = lastRow();
		int j = 0;
		
		for (int i = 0; i < row.getChildCount() + j; i++) {
			ImageItemView view = (ImageItemView) row.getChildAt(i - j);
			if (view.getVisibility() == View.INVISIBLE) {
				row.removeView(view);
				j++;
			} 
		}

	}
	
	
	
	
	/**
	 * Placeholders exist only in the last row, so clearing that row is enough before appending.
	 */
	public void addImage(Uri imageUri) {
	
		if (rowCount() > 0){	
			removeHiddenItems();
		}

		if (rowCount() < 1 || lastRow().getChildCount() >= 4) {
			addRow();
		}
			
		addImageView(imageUri);
		fillRow();
		
		
	}
	
	
	/**
	 * Drops every item whose getId() equals the argument, plus every placeholder, before
	 * rebuilding the rows.
	 */
	public void removeItem(Long moduleId) {
		
		List<ImageItemView> itemList = extractItems();
		int j = 0;
		
		for (int i = 0; i < itemList.size() + j; i++) {
			if (itemList.get(i - j).getId() == moduleId || itemList.get(i - j).getVisibility() == View.INVISIBLE) {
				itemList.remove(i - j);
				j++;
			}
		}
		
		addItems(itemList);
		
	}
	
	
}
