/*
 * Shows and stores the pregnant-or-lactating choice as a list preference. The chosen value is
 * written to the UserProfile singleton instead of preference storage, and the matching label is
 * shown at the right of the row. Two parallel resource arrays are loaded in the constructor and
 * map stored values to display labels by index. setValue and setValueIndex translate the value to
 * a label, and update pushes that label into the value view once it exists.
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
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

public class PregnantOrLactatingPreference extends MyListPreference {
	@SuppressWarnings("unused")
	public static final String TAG = PregnantOrLactatingPreference.class.getName();

	/**
	 * This class's own field, separate from the parent's private valueView. Only this subclass's
	 * getValueView assigns it.
	 */
	private TextView valueView;
	/**
	 * Parallel arrays where values[i] is shown as labels[i], so both arrays must have the same
	 * length and order.
	 */
	CharSequence values[];
	CharSequence labels[];
	
	Context context;
	String val;
	
	public PregnantOrLactatingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		values = context.getResources().getTextArray(R.array.dcn_pregnant_or_lactating_values);
		labels = context.getResources().getTextArray(R.array.dcn_pregnant_or_lactating_labels);
		this.context = context;
		
		// valueView is still null here, so this only has an effect in later calls made after
		// onCreateView.
		update();
	}

	/**
	 * Same layout as the parent's header but with a normal-weight title and default text colours.
	 */
	protected View getHeaderView() {
		LinearLayout view = new LinearLayout(getContext());

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT;
		layoutParams.weight = 1.0f;
		
		view.setLayoutParams(layoutParams);
		view.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.preference_decimal_header_text_size));
		title.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setPadding(20, 5, 20, 0);
		title.setLayoutParams(layoutParams);

		view.addView(title);

		TextView summary = new TextView(getContext());
		CharSequence summaryString = getSummary();
		summary.setText(summaryString);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.preference_decimal_summary_text_size));
		summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		summary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		summary.setPadding(20, 5, 20, 0);

		view.addView(summary);

		view.setId(android.R.id.widget_frame);
		return view;
	}

	/**
	 * Shows the cached label in val instead of the parent's height text.
	 */
	protected View getValueView() {
		LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		
		valueView = new TextView(getContext());
		valueView.setText(val);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.preference_decimal_value_text_size));	
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(valueLayoutParams);
		return valueView;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout view = new LinearLayout(getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT;
		layoutParams.weight = 1.0f;
		view.setOrientation(LinearLayout.HORIZONTAL);
		
		view.addView(getHeaderView());		
		view.addView(getValueView());
		view.setId(android.R.id.widget_frame);

		return view;
	}

	@Override
	public boolean persistString(String value) {
		try {
			UserProfile up = UserProfile.getInstance();
			if (up.getPregnantOrLactating() != Integer.parseInt(value)) {
				up.setPregnantOrLactating(Integer.parseInt(value));
			}
			return true;	
		} catch (Exception e) {
			
		}
		return false;
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		
		int i = 0;
		for (; i<values.length; i++) {
			if (values[i].equals(value)) {
				break;
			}
		}
		
		if (i < values.length) {
			update(labels[i].toString());	
		} else {
			update(labels[0].toString());
		}
	
	}

	@Override
	public void setValueIndex(int index) {
		super.setValueIndex(index);
		update(labels[index].toString());
	}
	
	/**
	 * Caches the label so that a value view created later starts with it, then refreshes any
	 * existing view.
	 */
	public void update(String val) {
		this.val = val;
		update();
	}
	
	@Override
	public void update() {
		if (valueView != null) {
			valueView.setText(val);
			valueView.refreshDrawableState();
		}
	}
}
