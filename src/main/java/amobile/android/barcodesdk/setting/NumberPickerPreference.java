/*
 * Edits an int setting from 0 to 60 through a NumberPicker inside a preference dialog.
 * onCreateDialogView builds the picker, onBindDialogView loads the current value into it, and a
 * positive click persists the picked value and notifies the change listener.
 */
package amobile.android.barcodesdk.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

	private final int scMaxNumber = 60;
	private final int scMinNumber = 0;
	private Integer mCurrValue;
	private NumberPicker mPicker;
	
	
	public NumberPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mCurrValue = 0;
	}
	
	/**
	 * Values outside 0 to 60 are ignored, and the picker is updated only once the dialog view has
	 * been created.
	 */
	public void SetValue(int value){
		if(value>=scMinNumber && value<=scMaxNumber){
			mCurrValue = value;
			if(mPicker!=null)
				mPicker.setValue(value);
		}
	}
	
	@Override
	protected void onBindDialogView(View v) {   
       super.onBindDialogView(v);     
       mPicker.setMaxValue(scMaxNumber);
       mPicker.setMinValue(0);
       mPicker.setWrapSelectorWheel(true);
       mPicker.setValue(mCurrValue);
	}
    
    @Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		
		if(which==DialogInterface.BUTTON_POSITIVE){
			mCurrValue = mPicker.getValue();
			persistInt(mCurrValue);
			callChangeListener(mCurrValue);
		}
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new NumberPicker(getContext());
		// The picker's first child is cast to EditText so that typing into it can be turned off.
		EditText nPicker = (EditText)mPicker.getChildAt(0);
		
		// Disable keyboard input in the picker's text field.
		nPicker.setFocusable(false); 
		nPicker.setInputType(InputType.TYPE_NULL);
		return mPicker;
	}
}
