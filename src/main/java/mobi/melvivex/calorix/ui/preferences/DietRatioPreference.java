/*
 * Shows and stores the diet ratio choice as a list preference with a custom row: a title and
 * summary column on the left and the chosen label on the right. Two parallel resource arrays map
 * each stored value to its label. setValue and setValueIndex turn the chosen value into label text
 * held in val, and update pushes that text into the value view once it exists. Saving writes the
 * string through the base class and also sets the parsed integer as the diet ratio type on the
 * shared UserProfile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

public class DietRatioPreference extends MyListPreference {
	
	Context context;
	String val;
	private TextView valueView;
	
	/**
	 * Parallel to values: labels[i] is the text shown for values[i], so both arrays must have the
	 * same length and order.
	 */
	CharSequence[] labels;
	CharSequence[] values;
	
	public DietRatioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		values = context.getResources().getTextArray(R.array.diet_ratio_values);
		labels = context.getResources().getTextArray(R.array.diet_ratio_labels);
		this.context = context;
	}
	
	@Override
	protected View getHeaderView() {
	
		LinearLayout header = new LinearLayout(getContext());		
	    LayoutParams header_params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    header_params.gravity = Gravity.LEFT;		 
	    header_params.weight = 1.0f;		
	    header.setLayoutParams(header_params);
		header.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		
		Resources res = context.getResources();
		float ts = res.getDimension(R.dimen.preference_decimal_header_text_size);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		title.setTextColor(context.getResources().getColor(R.color.body_text_2));
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setPadding(20, 5, 20, 0);
		title.setLayoutParams(header_params);
		header.addView(title);

		TextView summary = new TextView(getContext());
		summary.setText(getSummary());
		ts = res.getDimension(R.dimen.preference_decimal_summary_text_size);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		summary.setTextColor(context.getResources().getColor(R.color.body_text_3));
		summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		summary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		summary.setPadding(20, 5, 20, 0);
		header.addView(summary);
		
	    header.setId(android.R.id.widget_frame);
		return header;
	}	
	@Override
	protected View getValueView() {

	    LayoutParams value_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	    value_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;  

	    UserProfile userProfile = UserProfile.getInstance();
	    
	    valueView = new TextView(getContext());
	    valueView.setText(val);
		Resources res = context.getResources();
		float ts = res.getDimension(R.dimen.preference_decimal_value_text_size);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(value_params);
	    
		return valueView;
	}   	
	@Override
	protected View onCreateView(ViewGroup parent)	{
		
		LinearLayout root = new LinearLayout(getContext());
		LayoutParams root_parms =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		root_parms.gravity = Gravity.LEFT;
		root_parms.weight = 1.0f;	
	    root.setOrientation(LinearLayout.HORIZONTAL);
	    
	    root.addView(getHeaderView());
	    root.addView(getValueView());
	    
	    root.setId(android.R.id.widget_frame);
	    
	    update();

	    return root;
	}  
	

	@Override
	public boolean persistString(String value) {
		// The string is stored before parsing, so a value that is not an integer is still
		// persisted even though false is returned.
		super.persistString(value);

		try {
			UserProfile ups = UserProfile.getInstance();
			// A NumberFormatException here lands in the catch, and the profile keeps its old ratio
			// type.
			int ratioType = Integer.parseInt(value);
			ups.setDietRatioType(ratioType);
			
			return true;
			
		} catch (Exception e) {
			
			return false;
		}
		
	}
	@Override
	public void setValue(java.lang.String value) {
		super.setValue(value);
		// Linear search for the stored value; for example, if value equals values[2], the loop
		// stops with i == 2 and labels[2] is shown.
		int i = 0;
		for (i=0;i<values.length;i++){
			if(values[i].equals(value)){
				break;
			}
		}
		if(i<values.length){
			update(labels[i].toString());
		} else {
			// No match (i ends at values.length) falls back to the first label, which needs labels
			// to be non-empty.
			update(labels[0].toString());
		}

	}	
	@Override
	public void setValueIndex(int index) {
		
		super.setValueIndex(index);
		
		// index is used directly, so it must lie within labels.
		update(labels[index].toString());
		

	}
	
	public void update(String val) {
		this.val = val;
		update();
	}
	@Override
	public void update() {

		// Before onCreateView runs there is no view, so only val is kept and the text is applied
		// later by getValueView.
		if (valueView != null) {
			valueView.setText(this.val);
			valueView.refreshDrawableState();
		}
	}
}
