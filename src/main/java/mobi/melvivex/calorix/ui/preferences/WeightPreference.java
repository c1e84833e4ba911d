/*
 * Edits a body weight as a decimal, storing kilograms and showing pounds or kilograms as
 * UserProfile selects. persistFloat converts pounds to kilograms and records when the key was
 * modified. For the current-weight key it also writes a dated BodyMeasurement before passing the
 * value to the parent. update reloads the shown value and unit label from the profile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.sql.SQLException;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.util.DisplayUtils;

import app.db.exercise.FoodRepository;

public class WeightPreference extends DecimalPreference {
    public static final String TAG = WeightPreference.class.getName();
    private TextView valueView;

    public WeightPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
	this.context = context;
    }

    @Override
    protected View getValueView() {
	LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
	// Each call builds a fresh view, and update fills it before it is returned.
	valueView = new TextView(getContext());
	valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
		.getDimensionPixelSize(R.dimen.preference_decimal_value_text_size));
	valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
	valueView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	valueView.setPadding(0, 0, 20, 0);
	valueView.setLayoutParams(layoutParams);
	update();
	return valueView;
    }

    @Override
    protected boolean persistFloat(float value) {
	UserProfile profile = UserProfile.getInstance();
	// The entered pounds are stored as kilograms.
	if (profile.isPoundMeasure()) value = value / 2.2046225F;
	// Only "p_p_11" also records a BodyMeasurement with the new weight and the current time. A
	// SQLException is logged, and persisting still continues.
	if (getKey().equals("p_p_11")) {
	    profile.setKeyModified("p_p_11", System.currentTimeMillis()); 
	    FoodRepository db = CalorixApplication.getInstance().createMyDb();
	    BodyMeasurement entry = new BodyMeasurement();
	    entry.setDate(System.currentTimeMillis());
	    entry.setType((byte) 11);
	    entry.setValue(value);
	    try {
		db.createEntry(entry);
	    }
	    catch (SQLException e) {
		Log.e(TAG,e.toString());
	    }
	} else if (getKey().equals("p_g_11")) {
	    profile.setKeyModified("p_g_11", System.currentTimeMillis()); 
	}
	// The parent receives kilograms. For example, 154 entered in pounds reaches it as about 69.85.
	boolean result = super.persistFloat(value);
	// Re-reads the profile, so the display follows what the profile now holds.
	update();
	return result;
    }
    
    @Override
    public void update() {
	UserProfile profile = UserProfile.getInstance();
	// mValue is in display units, so a stored 70 kg shows as about 154.3 in pounds. Any other key
	// leaves mValue unchanged.
	if (getKey().equals("p_p_11")) {
	    mValue = profile.isPoundMeasure() ? profile.getWeight() * 2.2046225F : profile.getWeight();    // measure based on settings
	} else if (getKey().equals("p_g_11")) {
	    mValue = profile.isPoundMeasure() ? profile.getTargetWeight() * 2.2046225F : profile.getTargetWeight();    // measure based on settings
	}
	// The unit label is chosen again on every update, so it follows changes to the unit setting.
	measureLabel = profile.isPoundMeasure() ? context.getResources().getString(R.string.lbs) : context.getResources().getString(R.string.kg); 
	if (valueView != null) {
	    // formatWeight takes kilograms and converts them to pounds itself.
	    valueView.setText(DisplayUtils.formatWeight(profile.isPoundMeasure() ? mValue / 2.2046225F : mValue,
		    profile.isPoundMeasure(), getContext()));
	    valueView.refreshDrawableState();
	}
    }
}
