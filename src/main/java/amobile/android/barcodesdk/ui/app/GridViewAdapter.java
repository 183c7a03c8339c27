/*
 * Binds the app list to grid cells and turns a long press on an icon into the picker's result.
 * Each newly inflated cell gets its touch and long-click listeners once. getView then stores the
 * item position as the image view's id, and the long-click listener uses that id to find the item.
 * The touch listener keeps a single highlighted icon across all cells. On a long press, the
 * adapter saves the pick to settings according to the request code, puts Title and Package on the
 * activity's intent, and finishes the activity given through SetActivity.
 */
package amobile.android.barcodesdk.ui.app;

import amobile.android.barcodesdk.setting.SettingPreference;
import amobile.android.barcodesdk.ui.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GridViewAdapter extends ArrayAdapter {
  private Context context;
  private int layoutResourceId;
  private ArrayList data = new ArrayList();
  /**
   * The icon highlighted last; the next touch resets its background before darkening the new one,
   * so only one stays dark.
   */
  private View mLastPressedView = null;
  /**
   * Null until SetActivity is called, and while it is null a long press only logs.
   */
  private Activity mActivity = null;

  public GridViewAdapter(Context context, int layoutResourceId, ArrayList data) {
    super(context, layoutResourceId, data);
    this.layoutResourceId = layoutResourceId;
    this.context = context;
    this.data = data;
  }

  public void SetActivity(Activity ac) {
    mActivity = ac;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ViewHolder holder = null;

    if (row == null) {
      // The context is cast to Activity, so the adapter must be built with an Activity, as
      // APPPickerActivity does.
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
      row = inflater.inflate(layoutResourceId, parent, false);
      holder = new ViewHolder();
      holder.imageTitle = (TextView) row.findViewById(R.id.app_grid_text);
      holder.image = (ImageView) row.findViewById(R.id.app_grid_image);
      holder.image.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if( mLastPressedView != null){
              mLastPressedView.setBackgroundColor(0xFFF3F3F3);
            }
            v.setBackgroundColor(Color.DKGRAY);
            mLastPressedView = v;
          }
          // Returning false leaves the event unconsumed, so the long-click listener still receives
          // the press.
          return false;
        }
      });

      holder.image.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          // the view id holds the item position
          Log.d("GridViewAdapter", "Selected: " + v.getId());
          ImageItem item = (ImageItem) data.get(v.getId());
          Log.d("GridViewAdapter", "Selected: " + item.getTitle());
          Log.d("GridViewAdapter", "Selected: " + item.getPackageName());

          if (mActivity != null) {
            // Stays 0 when the intent has no extras, and getInt also gives 0 for a missing key.
            // Neither branch below then matches, so nothing is saved, but the result is still
            // returned.
            int reqCode = 0;
            Bundle bundle = mActivity.getIntent().getExtras();
            if (bundle != null) {
              reqCode = bundle.getInt(APPPickerActivity.scRequestCodeKey);
            }

            if (reqCode == APPPickerActivity.scRequestCodeCamera) {
              SettingPreference.sSetString(mActivity, "setting_camera_apps1", item.getTitle());
              SettingPreference.sSetString(mActivity, "setting_camera_pkg", item.getPackageName());
            }

            if (reqCode == APPPickerActivity.scRequestCodeCamera3rdParty) {
              SettingPreference.sSetString(mActivity, "setting_camera_3rdparty_title", item.getTitle());
              SettingPreference.sSetString(mActivity, "setting_camera_3rdparty_pkg", item.getPackageName());
            }

			// The activity's own launch intent is reused as the result, so its original extras,
			// including the request code, go back along with Title and Package.
			Intent retIntent = mActivity.getIntent();
			retIntent.putExtra("Title", item.getTitle());
			retIntent.putExtra("Package", item.getPackageName());
            mActivity.setResult(Activity.RESULT_OK, retIntent);
            mActivity.finish();
          }
          return true;
        }
      });
      row.setTag(holder);
    } else {
      holder = (ViewHolder) row.getTag();
    }

    ImageItem item = (ImageItem) data.get(position);
    holder.imageTitle.setText(item.getTitle());
    holder.image.setImageBitmap(item.getImage());
    // Reset on every bind because recycled cells move to other positions; a stale id would make a
    // long press select the cell's earlier item.
    holder.image.setId(position);
    return row;
  }

  @Override
  public boolean isEnabled(int position) {
    return true;
  }

  static class ViewHolder {
    TextView imageTitle;
    ImageView image;
  }
}
