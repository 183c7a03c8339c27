/*
 * Menu button view built from an icon and a label inflated from a template, whose look and touch
 * behavior follow a MenuItemState. setListener installs the item's own touch listener. setState
 * then recolors the icon and toggles enabled. It either keeps that listener or swaps in a
 * TouchFeedbackListener that explains why the item is blocked. The three tint colors are resolved
 * once at construction.
 */
package app.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivolix.android.safefleet.R;

public class MenuItemView extends RelativeLayout {
	public enum MenuItemState
	{
		ENABLED,
		DISABLED,
		UNDER_DEV,
		NOT_SUPPORTED_BY_HW,
		HIDDEN,
		TRANSITLOCK_NOT_ASSIGNED,
		TRANSIT_LOCK
	;};


	protected TextView menuLabel = null;
	public ImageView icon = null;
	protected String label = null;
	protected MenuItemState state = null;
	private TouchFeedbackListener touchListener = null;
	private Activity activity;
	private LayoutInflater inflater;
	private Integer enabledColor;
	private Integer disabledColor;
	private Integer underDevelopmentColor;

	protected MenuItemView(Activity activity, Context context)
	{
		super(context);

		this.activity = activity;

		inflater = LayoutInflater.from(context);

		// Runs before the colors below are resolved, so an override of inflateViews cannot rely on
		// them.
		inflateViews();
		enabledColor = ContextCompat.getColor(context, R.color.button_enabled);
		disabledColor = ContextCompat.getColor(context, R.color.button_disabled);
		underDevelopmentColor = ContextCompat.getColor(context, R.color.button_under_development);
	}


	private boolean isAvailable() {
		return false;
	}

	protected void inflateViews()
	{
		View parentLayout = inflater.inflate(R.layout.menu_button_template, this, true);
		icon = (ImageView)parentLayout.findViewById(R.id.icon);
		menuLabel = (TextView) parentLayout.findViewById(R.id.label);
		// Fills the parent with weight 1 so items placed in a horizontal row share its width
		// equally.
		final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams
				(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT 
				);
             
        param.weight = 1;
        this.setLayoutParams(param);
	}


	public TextView getMenuLabel(){
		return menuLabel;
	}

	public MenuItemState getState()
	{ return state;}

	protected void setListener(TouchFeedbackListener listener)
	{
		this.touchListener = listener;
		// A null listener is stored, but the icon keeps whatever touch handler it already had.
		if(this.touchListener != null)
		{
			this.icon.setOnTouchListener(this.touchListener);
		}
	}

	protected void setState(MenuItemState state)
	{
		this.state = state;

		// The stored listener learns the new state first so its touch feedback matches; a null
		// state makes the switch below throw NullPointerException.
		if(this.touchListener != null)
		{
			this.touchListener.setState(this.state);

		}

		switch(this.state)
		{
			case ENABLED:
			case TRANSIT_LOCK:
				// isAvailable returns false, so ENABLED and TRANSIT_LOCK always take the enabled
				// branch.
				if(isAvailable())
					setState(MenuItemState.DISABLED);
				else{
					this.icon.setColorFilter(this.enabledColor);
					this.setEnabled(true);
					if(this.touchListener != null)
					{
						// Reattaches the item's own listener, which an earlier blocked state may
						// have replaced on the icon.
						this.icon.setOnTouchListener(this.touchListener);
					}
				}
				break;
			case DISABLED:
				// Blocked states replace the icon's touch handler instead of removing it, so a tap
				// still shows why the feature is unavailable even though the view is disabled.
				this.icon.setColorFilter(this.disabledColor);
				this.icon.setOnTouchListener(TouchFeedbackListener.createPermissionDeniedListener(activity));
				this.setEnabled(false);
				break;
			case UNDER_DEV:
				this.icon.setColorFilter(this.underDevelopmentColor);
				this.icon.setOnTouchListener(TouchFeedbackListener.createUnderDevelopmentListener(activity));
				this.setEnabled(false);
				break;
			case NOT_SUPPORTED_BY_HW:
				this.icon.setColorFilter(this.disabledColor);
				this.icon.setOnTouchListener(TouchFeedbackListener.createUnsupportedHardwareListener(activity));
				this.setEnabled(false);
				break;
			case TRANSITLOCK_NOT_ASSIGNED:
				this.icon.setColorFilter(this.disabledColor);
				this.icon.setOnTouchListener(TouchFeedbackListener.createTransitLockUnassignedListener(activity));
				this.setEnabled(false);
				break;
			// HIDDEN collapses the icon and label and drops touch handling, without changing the
			// enabled flag or the tint.
			case HIDDEN:
				this.icon.setVisibility(View.GONE);
				this.menuLabel.setVisibility(View.GONE);
				this.icon.setOnTouchListener(null);
				break;
		}
	}

}
