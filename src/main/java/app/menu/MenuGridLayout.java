/*
 * Lays out menu item views in a grid of up to four rows of two, inflated from a template into this
 * LinearLayout, with a logo loaded during construction. The constructor runs initViews to find the
 * rows and the logo. setUpMenu then fills the rows in list order, skips certain home items, and
 * pads an odd last row with a blank button template. showLogo and hideLogoOnSmallScreen change the
 * logo's visibility afterwards.
 */
package app.menu;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ui.home.menu.HomeMenuItem;
import app.util.LogoLoader;

import com.mivolix.android.safefleet.R;

import java.util.List;

public class MenuGridLayout extends LinearLayout {
	private final LayoutInflater inflater;
	private LinearLayout firstRow = null;
	private LinearLayout secondRow = null;
	private LinearLayout thirdRow = null;
	private LinearLayout fourthRow = null;
	private ImageView logo;
	/**
	 * One params object, with height 0 and weight 1, is shared by all four rows so they split the
	 * parent's height equally; changing it changes every row.
	 */
	private LinearLayout.LayoutParams rowParams;
	private Context context;

	/**
	 * True only for the last index of an odd-sized list, e.g. size 5 and position 4.
	 */
	private Boolean isLastOddItem(int size, int position) {
		return ((size - (position + 1) == 0) && (size % 2 == 1));
	}

	public MenuGridLayout(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(context);
		initViews();
	}

	private void initViews() {
		LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.menu_item_wrapper_template_without_logo, this, true);
		rowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
		rowParams.weight = 1;
		parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT ));

		firstRow = (LinearLayout) parentLayout.findViewById(R.id.first_row);
		secondRow = (LinearLayout) parentLayout.findViewById(R.id.second_row);
		thirdRow = (LinearLayout) parentLayout.findViewById(R.id.third_row);
		fourthRow = (LinearLayout) parentLayout.findViewById(R.id.fourth_row);
		firstRow.setLayoutParams(rowParams);
		secondRow.setLayoutParams(rowParams);
		thirdRow.setLayoutParams(rowParams);
		fourthRow.setLayoutParams(rowParams);
		logo = (ImageView) parentLayout.findViewById(R.id.main_logo_image_view);
		LogoLoader.loadLogoInto(LogoLoader.getLogoFile("primary_logo.png"), logo);
	}
	public void showLogo(){
		logo.setVisibility(View.VISIBLE);
	}
	// Hides the logo on screens at most 640dp wide when rowNumber is 2.
	public void hideLogoOnSmallScreen(int rowNumber) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Width in dp, e.g. 1280 px at density 2.0 gives 640 dp, which still counts as small.
		float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
		if (dpWidth <= 640 && rowNumber == 2) {
			logo.setVisibility(GONE);
		}
	}



	public void setUpMenu(List<? extends MenuItemView> itemList) {
		// The fourth row starts hidden and is made visible only when it receives items.
		fourthRow.setVisibility(GONE);
		LinearLayout parentRow = null;
		int count = 0;
		// count tracks placed items, not the list index, so skipped items leave no gap; counts
		// 0-1, 2-3, 4-5 and 6-7 map to the four rows, and items at count 8 or more are added to no
		// row.
		for (int i = 0; i < itemList.size(); i++) {

				if(itemList.get(i) instanceof HomeMenuItem){
					String description = ( (HomeMenuItem) itemList.get (i)).getDescription();
					if(description.equals("HISTORY")||description.equals("CALLHOME")){
						continue;
					}
				}

			if (count < 2) {
				firstRow.addView(itemList.get(i));
				parentRow = firstRow;
			}
			if (count >= 2 && count < 4) {
				secondRow.addView(itemList.get(i));
				parentRow = secondRow;
			}
			if (count >= 4 && count < 6) {
				thirdRow.addView(itemList.get(i));
				parentRow = thirdRow;
			}
			if (count >= 6 && count < 8) {
				fourthRow.addView(itemList.get(i));
				fourthRow.setVisibility(VISIBLE);
				parentRow = fourthRow;
			}
			// Checked against the list index and the full list size: with five items and none
			// skipped, the fifth lands alone in the third row and a blank button template is
			// inflated beside it to fill the second cell.
			if (isLastOddItem(itemList.size(), i)) {
				inflater.inflate(R.layout.menu_button_template, parentRow, true);
			}
			count++;
		}
	}
}
