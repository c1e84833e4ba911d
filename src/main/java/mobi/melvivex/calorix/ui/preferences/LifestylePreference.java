/*
 * List preference for the physical activity index, shown as a row with title and summary on the
 * left and the chosen label on the right. Parallel resource arrays map each stored value to its
 * label. setValue and setValueIndex set the label text in val, which update copies to the value
 * view once it exists. Saving parses the value as a float and, if it differs from the profile's
 * index, updates the profile, marks "p_dcn_iPa" modified and records a body measurement of type 1.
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
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.sql.SQLException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.db.CalorixApplication;

import app.db.exercise.FoodRepository;

public class LifestylePreference extends MyListPreference {
	public final static String TAG = LifestylePreference.class.getName();
	
	Context context;
	String val;
	private TextView valueView;
	
	CharSequence[] labels;
	/**
	 * values[i] is the stored number for labels[i]; both arrays must line up in length and order.
	 */
	CharSequence[] values;

	public LifestylePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		values = context.getResources().getTextArray(R.array.index_pa_values);
		labels = context.getResources().getTextArray(R.array.index_pa_labels);
		this.context = context;
		update();
	}
	
	@Override
	protected View getHeaderView() {
	
		LinearLayout h = new LinearLayout(getContext());
	
	    LayoutParams header_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    header_params.gravity = Gravity.LEFT;
		 
	    header_params.weight = 1.0f;
		
		h.setLayoutParams(header_params);
		
		h.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		
		title.setText(getTitle());
		
		Resources res = context.getResources();
		// The dimension is already in pixels, hence COMPLEX_UNIT_PX.
		float ts = res.getDimension(R.dimen.preference_decimal_header_text_size);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setTextColor(context.getResources().getColor(R.color.body_text_2));
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setPadding(20, 5, 20, 0);
		title.setLayoutParams(header_params);
		h.addView(title);

		TextView summary = new TextView(getContext());
		summary.setText(getSummary());
		ts = res.getDimension(R.dimen.preference_decimal_summary_text_size);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		summary.setTextColor(context.getResources().getColor(R.color.body_text_3));
		summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		summary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		summary.setPadding(20, 5, 20, 0);
		h.addView(summary);

		h.setId(android.R.id.widget_frame);
		
		return h;
	}	
	@Override
	protected View getValueView() {
	    
	    LayoutParams payload_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    payload_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;  
	    
		UserProfile userProfile = UserProfile.getInstance();
		
		valueView = new TextView(getContext());	    
		// val may have been set by setValue before the view was built; this is where it first
		// reaches the screen.
		valueView.setText(val);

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
	protected View onCreateView(ViewGroup parent)	{
	    
		LinearLayout layout = new LinearLayout(getContext());
	    
	    LayoutParams layout_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    layout_params.gravity = Gravity.LEFT;
	    layout_params.weight = 1.0f;
	    
	    layout.setOrientation(LinearLayout.HORIZONTAL);

	    layout.addView(getHeaderView());
	    layout.addView(getValueView());
	    layout.setId(android.R.id.widget_frame);

		return layout;
    }    	

	@Override
	public boolean persistString(String value) {
		// The base persistString is not called here, so only the profile and the measurement table
		// receive the value.
		try {
			UserProfile userProfile = UserProfile.getInstance();
			// Comparing before writing means re-selecting the current level neither bumps the
			// modification time nor adds a row.
			if(userProfile.getIndexPa() != Float.parseFloat(value)) {
				userProfile.setKeyModified("p_dcn_iPa", System.currentTimeMillis());
				userProfile.setIndexPa(Float.parseFloat(value));
				FoodRepository db = CalorixApplication.getInstance().createMyDb();

				BodyMeasurement bm = new BodyMeasurement();
				bm.setDate(System.currentTimeMillis());

				bm.setType((byte) 1);				
				bm.setValue(userProfile.getIndexPa());
				
				try {
					db.createEntry(bm);
				} catch (SQLException e) {					
					// A failed insert is only logged; the profile is already updated and true is
					// still returned.
					Log.e(TAG, e.toString());
				}
			}		
			return true;
		} catch (Exception e) {
			// A value that does not parse as a float returns false and leaves the profile
			// unchanged.
			return false;
		}		
	}	
	@Override
	public void setValue(String value) {
		super.setValue(value);
		int i = 0;
		// Example: if value equals values[1], the loop stops at i == 1 and labels[1] is shown; no
		// match falls back to labels[0].
		for (i=0;i<values.length;i++){
			if(values[i].equals(value)){
				break;
			}
		}
		if(i<values.length){
			update(labels[i].toString());
		} else {
			update(labels[0].toString());
		}
	}	
	@Override
	public void setValueIndex(int index) {
		
		super.setValueIndex(index);
		
		// index must be within labels.
		update(labels[index].toString());
	}
	
	public void update(String val) {
		this.val = val;
		update();
	}
	@Override
	public void update() {
		// With no view yet, val is kept and applied later by getValueView.
		if (valueView != null) {
			valueView.setText(this.val);
			valueView.refreshDrawableState();
		}
	}

}
