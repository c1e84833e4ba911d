/*
 * Shows the user's gender as a list preference whose right-hand text is one of two localized
 * labels, and writes the choice to the shared UserProfile as a boolean. The profile's gender flag
 * picks the label: true shows values[1], false shows values[0].
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

public class GenderPreference extends MyListPreference {
	
	Context context;
	/**
	 * Filled in the constructor from the profile_gender_male string at index 0 and the
	 * profile_gender_female string at index 1.
	 */
	public String[] values = new String[2];
			
	private TextView valueView;
	
	public GenderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		values[0] = this.context.getResources().getString(R.string.profile_gender_male);
		values[1] = this.context.getResources().getString(R.string.profile_gender_female);
		update();
	}
	@Override
	protected View getValueView() {

	    LayoutParams payload_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    payload_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;  

	    UserProfile userProfile = UserProfile.getInstance();
	    
	    valueView = new TextView(getContext());

	    valueView.setText(userProfile.isGender() ? values[1] : values[0]);
		Resources res = context.getResources();
		float ts = res.getDimension(R.dimen.preference_decimal_value_text_size);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(payload_params);
	    
		return valueView;
	} 		
	@Override
	public boolean persistString(String value) {
		super.persistString(value);
		try {
			UserProfile userProfile = UserProfile.getInstance();
			// The incoming value is matched against the values[1] label text; any other string,
			// including null, sets the flag to false.
			boolean isChecked = values[1].equals(value);
			userProfile.setGender(isChecked);
			
			// Repaints from the new flag without rereading the profile.
			update(isChecked);
			
			return true;
		} catch (Exception e) {
			
			return false;
		}
		
	}
	
	
	@Override
	public void update() {
		UserProfile userProfile = UserProfile.getInstance();
		if (valueView != null) {
			valueView.setText(userProfile.isGender() ? values[1] : values[0]);
			valueView.refreshDrawableState();
		}
	}
	public void update(boolean val) {
		if (valueView != null) {
			valueView.setText(val ? values[1] : values[0]);
			valueView.refreshDrawableState();
		}
	}
	@Override
    public void setValue(String value) {
		// Only the display changes here: the string "true" shows values[1] and anything else shows
		// values[0]; the base setValue is not called.
		update("true".equals(value));
	}	
}
