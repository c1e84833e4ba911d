/*
 * List preference for body height that keeps the entry values fixed while switching the visible
 * entry labels between inches and centimetres according to the profile's unit flag. Choosing a
 * height that differs from the profile's records a body measurement of type 10 in the database and
 * marks the key "p_p_10" modified on the profile. The right-hand text is formatted by
 * DisplayUtils.formatHeight in the current unit.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.sql.SQLException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.DisplayUtils;

import app.db.exercise.FoodRepository;

public class HeightPreference extends MyListPreference {
	public final static String TAG = WeightPreference.class.getName();

	/**
	 * labels is loaded from the centimetre array; values holds the entry values used to match and
	 * parse heights.
	 */
	CharSequence[] labels;
	CharSequence[] values;
	
	Context context;

	private TextView valueView;	
    
	public HeightPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// update only switches the entry arrays, so calling it before values is loaded is
		// harmless.
		update();
		
		values = context.getResources().getTextArray(R.array.height);
    	labels = context.getResources().getTextArray(R.array.height_cm);
	}
	
	@Override
	protected View getValueView() {

	    LayoutParams payload_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    payload_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;  

	    UserProfile userProfile = UserProfile.getInstance();
	    
	    valueView = new TextView(getContext());	    
	    valueView.setText(DisplayUtils.formatHeight(userProfile.getHeight(), userProfile.isPoundMeasure(), getContext()));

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
		
		try {
			UserProfile userProfile = UserProfile.getInstance();
			float val = Float.parseFloat(value);
			// Only a change from the profile's current height creates a measurement, so re-saving
			// the same value adds no row.
			if(val != userProfile.getHeight()) {				
				userProfile.setKeyModified("p_p_10", System.currentTimeMillis());
				FoodRepository db = CalorixApplication.getInstance().createMyDb();

				BodyMeasurement bm = new BodyMeasurement();
				bm.setDate(System.currentTimeMillis());

				bm.setType((byte) 10);				
				bm.setValue(val);
				
				try {
					db.createEntry(bm);
				} catch (SQLException e) {					
					// A failed insert is only logged; the value is still shown and persisted
					// below.
					Log.e(TAG, e.toString());
				}
			}
			update(Float.parseFloat(value));
			
		} catch (Exception e) {
			
			// A value that does not parse as a float returns false before super.persistString
			// runs, so nothing is stored.
			return false;
		}
		
		return super.persistString(value);
		
	}	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		int i = 0;
		// Finds the entry value equal to value; if none matches, the first entry value is shown
		// instead.
		for (i=0;i<values.length;i++){
			if(values[i].equals(value)){
				break;
			}
		}
		
		if(i<values.length){
			update(Float.valueOf(values[i].toString()).floatValue());
		} else {
			update(Float.valueOf(values[0].toString()).floatValue());
		}

	}
	@Override
	public void setValueIndex(int index) {
		
		super.setValueIndex(index);
		
		// index must lie within values.
		update(Float.valueOf(values[index].toString()).floatValue());

	}
	
	@Override
	public void update(float val) {
		UserProfile userProfile = UserProfile.getInstance();
		
		// Entry values stay the same array in both branches, so a stored height keeps its meaning
		// when the unit changes; only the labels differ.
		if(userProfile.isPoundMeasure()){
  			setEntries(R.array.height_in);
			setEntryValues(R.array.height);
		} else {
  			setEntries(R.array.height_cm);
			setEntryValues(R.array.height);
		}
		
		if (valueView != null) {
			valueView.setText(DisplayUtils.formatHeight(val, userProfile.isPoundMeasure(), getContext()));
			valueView.refreshDrawableState();
		}
	}
	@Override
	public void update() {

		UserProfile userProfile = UserProfile.getInstance();
		if(userProfile.isPoundMeasure()){
  			setEntries(R.array.height_in);
			setEntryValues(R.array.height);
		} else {
  			setEntries(R.array.height_cm);
			setEntryValues(R.array.height);
		}
	}	

}
