/*
 * Decimal preference for a body length that the profile stores in centimetres but shows in inches
 * when the pound measure flag is set. persistFloat converts the input to centimetres and records a
 * body measurement when the key names one. update reloads the inherited mValue and measureLabel
 * from the profile in the display unit.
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

public class LengthPreference extends DecimalPreference {
	public final static String TAG = LengthPreference.class.getName();

	private TextView valueView;

	public LengthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected View getValueView() {

		LayoutParams payload_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		payload_params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		valueView = new TextView(getContext());

		// This first text is replaced straight away by update, which reads the value from the
		// profile.
		valueView.setText(DisplayUtils.decimalFormat.format(mValue) + " "
				+ (UserProfile.getInstance().isPoundMeasure() ? context.getResources().getString(R.string.in) : context.getResources().getString(R.string.cm)));

		Resources res = context.getResources();
		float ts = res.getDimension(R.dimen.preference_decimal_value_text_size);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(payload_params);

		update();

		return valueView;
	}

	@Override
	protected boolean persistFloat(float value) {
		UserProfile userProfile = UserProfile.getInstance();

		FoodRepository db = CalorixApplication.getInstance().createMyDb();
		BodyMeasurement bm = new BodyMeasurement();
		bm.setDate(System.currentTimeMillis());
		
		try {
			String key = this.getKey();
			// indexOf(...) == 0 means the key starts with the prefix; keys with neither prefix are
			// saved but not marked modified.
			if (key.indexOf("p_g_") == 0) {
				userProfile.setKeyModified(key, System.currentTimeMillis());
			} else if (key.indexOf("p_p_") == 0) {
				userProfile.setKeyModified(key, System.currentTimeMillis());
				// the measurement type is the numeric suffix of the key
				byte type = Byte.parseByte(key.substring(4));

				// The stored value is in centimetres, so it is compared with the converted input:
				// 30 in becomes 2.54 × 30 = 76.2 cm.
				float currentValue = userProfile.getFloatProperty(key);
				float newValue = userProfile.isPoundMeasure() ? 2.54f * value : value;
				// Equal values write no measurement row.
				if (currentValue != newValue) {

					bm.setType(type);
					bm.setValue(newValue);
					db.createEntry(bm);
				}
			}

		} catch (SQLException e) {
			Log.e(TAG, e.toString());
		}

		// The entered value is stored in centimetres; update() then reloads mValue from the profile.
		boolean result = super.persistFloat(userProfile.isPoundMeasure() ? 2.54f * value : value);
		update();

		return result;
	}

	@Override
	public void update() {
		UserProfile userProfile = UserProfile.getInstance();
		// Converts back to the display unit: 76.2 cm stored shows as 76.2 / 2.54 = 30 in.
		mValue = userProfile.isPoundMeasure() ? userProfile.getFloatProperty(this.getKey()) / 2.54f : userProfile.getFloatProperty(this.getKey());
		measureLabel = userProfile.isPoundMeasure() ? context.getResources().getString(R.string.in) : context.getResources().getString(R.string.cm);

		if (valueView != null) {
			valueView.setText(DisplayUtils.decimalFormat.format(mValue)
					+ (UserProfile.getInstance().isPoundMeasure() ? " " + context.getResources().getString(R.string.in) : " " + context.getResources().getString(R.string.cm)));
			valueView.refreshDrawableState();
		}
	}
}
