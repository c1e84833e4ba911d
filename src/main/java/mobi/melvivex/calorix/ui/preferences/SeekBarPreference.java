/*
 * Lets the user pick an integer between a minimum and a maximum with a slider, and shows the
 * number and a units label beside it. The bounds, units and snapping step come from the XML
 * attributes when the object is built. onCreateView inflates the row and places the value on the
 * slider by subtracting the minimum. Each slider move is shifted back, snapped, clamped and
 * offered to the change listener before persistInt stores it, and persistInt also keeps the label
 * and slider in step.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import mobi.melvivex.calorix.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final String TAG = getClass().getName();

    private static final String androidns = "http://schemas.android.com/apk/res/android";
    private static final String robobunnyns = "http://robobunny.com";

    /**
     * These views are set only in onCreateView and are null until then, so persistInt and
     * setEnabled check them first.
     */
    private SeekBar seekBar;
    private TextView mStatusText;
    private TextView summary;

    /**
     * The SeekBar itself runs from 0 to mMaxValue - mMinValue, so these bounds are applied by
     * shifting.
     */
    private int mMaxValue = 100;
    private int mMinValue = 0;
    private int mInterval = 1;
    private int mCurrentValue;
    private String mUnits = "";
    private static final int DEFAULT_VALUE = 50;

    public SeekBarPreference(final Context context, final AttributeSet attrs) {
	super(context, attrs);
	setValuesFromXml(attrs);
    }

    public SeekBarPreference(final Context context, final AttributeSet attrs, final int defStyle) {
	super(context, attrs, defStyle);
	setValuesFromXml(attrs);
    }

    private void setValuesFromXml(final AttributeSet attrs) {
	// A missing attribute keeps max 100, min 0 and interval 1, and units become null.
	mMaxValue = attrs.getAttributeIntValue(androidns, "max", 100);
	mMinValue = attrs.getAttributeIntValue(robobunnyns, "min", 0);
	mUnits = attrs.getAttributeValue(robobunnyns, "units");

	try {
	    String newInterval = attrs.getAttributeValue(robobunnyns, "interval");
	    if (newInterval != null) {
		mInterval = Integer.parseInt(newInterval);
	    }
	}
	catch (Exception e) {
	    // A non-numeric interval is logged and the interval stays 1.
	    Log.e(TAG, "Invalid interval value", e);
	}

    }

    @Override
    protected View onCreateView(final ViewGroup parent) {

	LinearLayout layout = null;
	try {
	    final LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    layout = (LinearLayout) mInflater.inflate(R.layout.seek_bar_preference,
		    parent, false);

	    final TextView prefTitle = (TextView) layout.findViewById(R.id.seekBarPrefTitle);
	    prefTitle.setText(getTitle());
	    prefTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
		    .getDimension(R.dimen.preference_decimal_header_text_size));

	    final TextView prefSummary = (TextView) layout.findViewById(R.id.seekBarPrefSummary);
	    summary = prefSummary;
	    prefSummary.setText(getSummary());
	    prefSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources()
		    .getDimension(R.dimen.preference_decimal_summary_text_size));
	    prefSummary.setTextColor(getContext().getResources()
		    .getColor(R.color.body_text_3));
	    prefSummary.setVisibility(isEnabled() ? View.VISIBLE : View.GONE);

	    seekBar = (SeekBar) layout.findViewById(R.id.seekBarPrefBar);
	    // Example: min 10 and max 60 give a bar of 0..50, and a current value of 35 sits at
	    // progress 25.
	    seekBar.setMax(mMaxValue - mMinValue);
	    // progress is the value shifted by the minimum
	    seekBar.setProgress(mCurrentValue - mMinValue);
	    seekBar.setOnSeekBarChangeListener(this);

	    mStatusText = (TextView) layout.findViewById(R.id.seekBarPrefValue);
	    mStatusText.setText(String.valueOf(mCurrentValue));
	    mStatusText.setMinimumWidth(30);

	    final TextView unitsText = (TextView) layout.findViewById(R.id.seekBarPrefUnits);
	    unitsText.setText(mUnits);
	}
	catch (final Exception e) {
	    // A failure is logged and the layout built so far is returned, or null if inflation itself
	    // failed.
	    Log.e(TAG, "Error building seek bar preference", e);
	}

	return layout;
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray ta, final int index) {

	// Falls back to 50 when the attribute holds no int; onSetInitialValue receives this value when
	// nothing is stored.
	final int defaultValue = ta.getInt(index, DEFAULT_VALUE);
	return defaultValue;

    }

    @Override
    public void onProgressChanged(final SeekBar seek, int value, final boolean fromTouch) {
	// Snapping comes first and the clamping branches after, so the result stays in range. With
	// interval 5, 43 becomes round(8.6) * 5 = 45.
	int newValue = value + mMinValue;

	if (mInterval != 1 && newValue % mInterval != 0) {
	    newValue = Math.round(((float) newValue) / mInterval) * mInterval;
	}

	// Clamping also catches a snap that rounds past a bound. With min 0, max 98 and interval 5, a
	// value of 98 rounds to 100 and is cut back to 98.
	if (newValue > mMaxValue) {
	    newValue = mMaxValue;
	}
	else if (newValue < mMinValue) {
	    newValue = mMinValue;
	}

	// change rejected, revert to the previous value
	if (!callChangeListener(newValue)) {
	    seek.setProgress(mCurrentValue - mMinValue);
	    return;
	}

	// change accepted, store it
	mCurrentValue = newValue;
	mStatusText.setText(String.valueOf(newValue));
	// persistInt also moves the label and the bar, so the stored value and the display match.
	persistInt(newValue);

    }

    @Override
    public void onStartTrackingTouch(final SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seek) {
	// The row is asked to redraw once, when the drag ends, rather than on each step.
	notifyChanged();
    }

    @Override
    protected void onSetInitialValue(final boolean restore, final Object defaultValue) {
	// On restore the stored int wins, with the current field as fallback. Otherwise the default is
	// written and adopted.
	if (restore) {
	    mCurrentValue = getPersistedInt(mCurrentValue);
	}
	else {
	    final int temp = (Integer) defaultValue;
	    persistInt(temp);
	    mCurrentValue = temp;
	}
    }

    @Override
    public boolean persistInt(final int value) {
	// Every caller, not only the slider, refreshes the display here before the superclass stores
	// the value.
	mCurrentValue = value;
	if (mStatusText != null) {
	    mStatusText.setText(String.valueOf(value));
	}
	if (seekBar != null) {
	    seekBar.setProgress(mCurrentValue - mMinValue);
	}
	return super.persistInt(value);
    }

    @Override
    public void setEnabled(final boolean enabled) {
	super.setEnabled(enabled);
	if (summary != null) {
	    summary.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}
    }

}
