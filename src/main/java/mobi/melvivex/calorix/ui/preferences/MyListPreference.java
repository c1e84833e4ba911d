/*
 * Builds a custom row for a list preference that shows the user's height next to the title and
 * summary. onCreateView lays out a horizontal row from two overridable pieces, getHeaderView and
 * getValueView, so subclasses can replace either piece and keep the row structure. The value text
 * comes from the UserProfile singleton, not from the preference's own stored value. The two update
 * methods are empty hooks that subclasses override to refresh the value text.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.util.DisplayUtils;

/**
 * Subclasses reuse onCreateView and override the header, value and update hooks.
 */
public class MyListPreference extends ListPreference {

	/**
	 * Set only when getValueView runs, so it stays null until the row has been created.
	 */
	private TextView valueView;
	Context context;
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Stacks the title above the summary in a vertical layout with weight 1, so the header takes
	 * the space the value text leaves free. The padding values are raw pixels, not dip.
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
		// The dimension resource is already in pixels, so the size unit is set to COMPLEX_UNIT_PX
		// to stop it being scaled a second time.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.preference_decimal_header_text_size));
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setTextColor(context.getResources().getColor(R.color.body_text_2));
		title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		title.setPadding(20, 5, 20, 0);
		title.setLayoutParams(layoutParams);

		view.addView(title);

		TextView summary = new TextView(getContext());
		CharSequence summaryString = getSummary();
		summary.setText(summaryString);
		summary.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.preference_decimal_summary_text_size));
		summary.setTextColor(context.getResources().getColor(R.color.body_text_3));
		summary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		summary.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		summary.setPadding(20, 5, 20, 0);

		view.addView(summary);

		// The row built in onCreateView also takes this id, so the same id appears on both the
		// outer and inner layouts.
		view.setId(android.R.id.widget_frame);
		return view;
	}

	/**
	 * Reads height and unit choice from the profile each time the row is built, so the shown
	 * height follows the profile rather than the list entry that was picked.
	 */
	protected View getValueView() {
		LinearLayout.LayoutParams valueLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		valueLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		
		UserProfile up = UserProfile.getInstance();
		
		valueView = new TextView(getContext());
		valueView.setText(DisplayUtils.formatHeight(up.getHeight(), up.isPoundMeasure(), getContext()));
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

	/**
	 * No-op hook. The subclass in this package overrides only the no-argument form.
	 */
	public void update(float val) {
	}

	public void update() {
	}
}
