/*
 * A decimal preference whose value lives in the shared UserProfile under the preference key. The
 * value is shown with a blood sugar unit chosen by the profile's pound-measure setting. Saving
 * works in two steps. For keys starting "p_p_" whose value differs from the profile's current one,
 * it first writes a dated BodyMeasurement row to the database, and it stamps "p_g_" and "p_p_"
 * keys as modified. The parent class then persists the float, and update() reloads the value and
 * label from the profile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.sql.SQLException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.DisplayUtils;

import app.db.exercise.FoodRepository;

public class BloodSugarPreference extends DecimalPreference {

	public static final String TAG = BloodSugarPreference.class.getName();
	private TextView valueView;

	public BloodSugarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected View getValueView() {

		LinearLayout.LayoutParams layout_description = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_description.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		valueView = new TextView(getContext());
		// This first text is replaced by the update() call below, which sets the profile value
		// followed by the blood sugar unit label.
		valueView.setText(DisplayUtils.decimalFormat.format(mValue)
				+ (UserProfile.getInstance().isPoundMeasure() ? " "
						+ this.context.getResources().getString(R.string.in)
						: " "
								+ this.context.getResources().getString(
										R.string.cm)));
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(
						R.dimen.preference_decimal_value_text_size));
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(layout_description);
		update();
		return valueView;
	}

	@Override
	protected boolean persistFloat(float lastValue) {

		UserProfile uProfile = UserProfile.getInstance();

		BodyMeasurement entry = null;

		FoodRepository db = CalorixApplication.getInstance().createMyDb();
		entry = new BodyMeasurement();
		// The entry is stamped with the current time when it is built, even if the key check below
		// never stores it.
		entry.setDate(System.currentTimeMillis());

		try {
			String k = getKey();
			// An indexOf result of 0 means the key begins with the prefix.
			if (k.indexOf("p_g_") == 0) {
				uProfile.setKeyModified(k, System.currentTimeMillis());
			} else if (k.indexOf("p_p_") == 0) {
				uProfile.setKeyModified(k, System.currentTimeMillis());
				// The text after the four-character prefix is the measurement type id, so "p_p_3"
				// gives type 3. A suffix that does not parse as a byte throws
				// NumberFormatException, which the SQLException handler below does not catch.
				byte bid = Byte.parseByte(k.substring(4));

				// This compares against the profile's value before the parent class persists the
				// new one, so saving an unchanged value adds no history row.
				float lv = uProfile.getFloatProperty(k);
				if (lv != lastValue) {
					entry.setType(bid);
					entry.setValue(lastValue);
					db.createEntry(entry);
				}
			}

		} catch (SQLException e) {

			Log.e(TAG, e.toString());
		}

		// Runs even when the database write failed, so the preference value is saved regardless.
		boolean r = super.persistFloat(lastValue);
		update();
		return r;
	}

	@Override
	public void update() {
		UserProfile uProfile = UserProfile.getInstance();
		mValue = uProfile.getFloatProperty(getKey());
		// The label is appended straight after the number with no space, unlike the "in"/"cm" text
		// set above.
		measureLabel = uProfile.isPoundMeasure() ? context.getResources()
				.getString(R.string.blood_sugar_us_unit) : context
				.getResources().getString(R.string.blood_sugar_int_unit);
		if (valueView != null) {
			valueView.setText(DisplayUtils.decimalFormat.format(mValue)
					+ measureLabel);
			valueView.refreshDrawableState();
		}
	}
}
