/*
 * A decimal preference in kilocalories. Its value is read from UserProfile under the preference
 * key, and a stored 0 stands for 500. After the parent persists a float, update() reloads and
 * redraws the value, so the row matches the profile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.util.DisplayUtils;

public class CaloricDeficitPreference extends DecimalPreference {

	public static final String TAG = CaloricDeficitPreference.class.getName();
	private TextView valueView;

	public CaloricDeficitPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This replaces the base class's default "%" label, which the dialog shows as the suffix
		// after the number pickers.
		measureLabel = context.getResources().getString(R.string.KCal);
	}

	@Override
	protected View getValueView() {

		LinearLayout.LayoutParams layout_description = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_description.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		valueView = new TextView(getContext());
		valueView.setText(DisplayUtils.decimalFormat.format(mValue) + " "
				+ this.context.getResources().getString(R.string.KCal));
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(
						R.dimen.preference_decimal_value_text_size));
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(layout_description);
		// The text set just above is rewritten by update(), which may also swap a zero value for
		// 500.
		update();
		return valueView;
	}

	@Override
	protected boolean persistFloat(float lastValue) {

		boolean r = super.persistFloat(lastValue);
		// Refreshes right after saving so that the row shows what the profile now holds.
		update();
		return r;
	}

	@Override
	public void update() {
		UserProfile uProfile = UserProfile.getInstance();
		mValue = uProfile.getFloatProperty(getKey());
		// A zero profile value is treated as unset. For example, a stored 0 leaves mValue at 500,
		// so the row shows "500 KCal" and the next dialog opens with the pickers at 500 and 0.
		if (mValue == 0) {
			mValue = 500;
		}
		if (valueView != null) {
			valueView.setText(DisplayUtils.decimalFormat.format(mValue) + " "
					+ context.getResources().getString(R.string.KCal));
			valueView.refreshDrawableState();
		}
	}
}
