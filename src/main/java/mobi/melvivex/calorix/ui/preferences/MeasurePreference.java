/*
 * Checkbox for the pound measure unit: each save stores the box state, copies it to UserProfile as
 * the pound measure flag, stamps "p_weightMeasure" as modified and returns true.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import mobi.melvivex.calorix.model.bo.UserProfile;

public class MeasurePreference extends CheckBoxPreference {
	
	Context context;
	
	public MeasurePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
		
	@Override
	protected boolean persistBoolean(boolean value) {
		super.persistBoolean(value);
		
		UserProfile userProfile = UserProfile.getInstance();		
		userProfile.setPoundMeasure(value);		
		userProfile.setKeyModified("p_weightMeasure", System.currentTimeMillis());
		
		return true;		
	}

}
