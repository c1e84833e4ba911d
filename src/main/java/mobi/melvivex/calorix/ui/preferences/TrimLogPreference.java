/*
 * Shows a list choice as a row with the title and summary on the left and the chosen entry's label
 * in bold on the right. The stored value is found in a values array and shown through the label at
 * the same position of a parallel labels array. persistString writes no string preference: it
 * parses the value as an int and hands it to UserProfile. The label is cached in val so that the
 * value view, built later, can show it.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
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

public class TrimLogPreference extends MyListPreference {
    public static final String TAG = TrimLogPreference.class.getName();
    /**
     * Holds the label being shown, not the stored value.
     */
    String val;
    /**
     * labels[i] is the text shown for values[i].
     */
    CharSequence[] values;
    CharSequence[] labels;
    private TextView valueView;
    Context context;

    public TrimLogPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	values = context.getResources().getTextArray(R.array.trimLog_values);
	labels = context.getResources().getTextArray(R.array.trimLog_lables);
	this.context = context;
	// No view exists yet, so this does nothing.
	update();
    }

    @Override
    public boolean persistString(String value) {
	// Writes to UserProfile instead of preference storage, and calls setTrimLog only when the
	// number differs. A value that doesn't parse returns false and leaves the profile unchanged.
	try {
	    UserProfile profile = UserProfile.getInstance();
	    if (profile.getTrimLog() != Integer.parseInt(value))
		profile.setTrimLog(Integer.parseInt(value));
	    return true;
	}
	catch (Exception e) {
	}
	return false;
    }
    
    @Override
    public void setValue(String value) {
	super.setValue(value);
	// A linear search for the value's position. A value that isn't found shows labels[0].
	int index=0;
	while(index<values.length && !values[index].equals(value))
	    index++;
	if(index<values.length)
	    update(labels[index].toString());
	else
	    update(labels[0].toString());
    }
    
    @Override
    public void setValueIndex(int index) {
	super.setValueIndex(index);
	// The index is used directly, so it must be valid for labels.
	update(labels[index].toString());
    }

    @Override
    protected View onCreateView(ViewGroup parent) {

	// The header's weight of 1 takes the spare width and pushes the value view to the right end.
	LinearLayout layout = new LinearLayout(getContext());
	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	layoutParams.gravity = Gravity.LEFT;
	layoutParams.weight = 1;
	layout.setOrientation(LinearLayout.HORIZONTAL);
	layout.addView(getHeaderView());
	layout.addView(getValueView());
	layout.setId(android.R.id.widget_frame);

	return layout;
    }

    /**
     * @return Value view (right part of preference)
     */
    @Override
    protected View getValueView() {
	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
	// Each call makes a new TextView and replaces the stored reference, so update reaches only the
	// newest one.
	valueView = new TextView(getContext());
	valueView.setText(val);
	valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
		.getDimension(R.dimen.preference_decimal_value_text_size));
	valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	valueView.setPadding(0, 0, 20, 0);
	valueView.setLayoutParams(layoutParams);
	return valueView;
    }

    @Override
    protected View getHeaderView() {
	LinearLayout layout = new LinearLayout(getContext());
	LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	layoutParams.gravity = Gravity.LEFT;
	layoutParams.weight = 1;
	layout.setLayoutParams(layoutParams);
	layout.setOrientation(LinearLayout.VERTICAL);
	TextView text;
	text = new TextView(getContext());
	text.setText(getTitle());
	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
		.getDimension(R.dimen.preference_decimal_header_text_size));
	text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	text.setPadding(20, 5, 20, 0);
	text.setLayoutParams(layoutParams);
	layout.addView(text);
	text = new TextView(getContext());
	text.setText(getSummary());
	text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
		.getDimension(R.dimen.preference_decimal_summary_text_size));
	text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
	text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	text.setPadding(20, 5, 20, 0);
	layout.addView(text);
	layout.setId(android.R.id.widget_frame);
	return layout;
    }

    public void update(String val) {
	this.val = val;
	update();
    }

    @Override
    public void update() {
	// Before a view exists, val is only kept. getValueView shows it when it builds the view.
	if (valueView != null) {
	    valueView.setText(val);
	    valueView.refreshDrawableState();
	}
    }

}
