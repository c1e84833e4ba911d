/*
 * A dialog preference for the profile birthday. The row shows the title and summary on the left
 * and, on the right, the birthday formatted as MM.dd.yyyy or a "not set" string. Opening the
 * dialog builds a DatePicker that starts at the stored birthday, or twenty years before today if
 * none is set. Each picker change stores the chosen date in tmpDate. A positive close writes that
 * date to UserProfile, refreshes the value text, persists the formatted string and passes the Date
 * to the change listener.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

public class DatePickerPreference extends DialogPreference implements
		DatePicker.OnDateChangedListener {
	/**
	 * The validation expression for this preference
	 */
	private static final String VALIDATION_EXPRESSION = "[0-2]*[0-9]:[0-5]*[0-9]";

	/**
	 * The default value for this preference
	 */
	private String defaultValue;

	/**
	 * The date picked in the dialog but not yet confirmed. It is seeded when the dialog view is
	 * built and replaced on each onDateChanged.
	 */
	private Date tmpDate;

	private TextView valueView;

	private static final String TAG = "DatePickerPreference";

	/**
	 * Month comes first, so 3 July 2001 prints as "07.03.2001". SimpleDateFormat keeps internal
	 * state and must not be shared across threads.
	 */
	SimpleDateFormat dateFormat;

	private Context mContext;

	public DatePickerPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		dateFormat = new SimpleDateFormat("MM.dd.yyyy");
		initialize();
	}

	public DatePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		dateFormat = new SimpleDateFormat("MM.dd.yyyy");
		initialize();
	}

	private void initialize() {
		// Must be persistent for persistString in onDialogClosed to store the date in the
		// preference storage.
		setPersistent(true);
	}

	/**
	 * Stacks the title above the summary. The weight of 1 lets this column take the spare width,
	 * which pushes the value view to the right edge.
	 */
	protected View getHeaderView() {
		LinearLayout layout_root = new LinearLayout(getContext());
		LinearLayout.LayoutParams params_header = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params_header.gravity = Gravity.LEFT;
		params_header.weight = 1;
		layout_root.setLayoutParams(params_header);
		layout_root.setOrientation(LinearLayout.VERTICAL);

		TextView prefTitle = new TextView(getContext());
		prefTitle.setText(this.getTitle());
		prefTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
				.getResources().getDimension(
						R.dimen.preference_decimal_header_text_size));
		prefTitle.setTextColor(mContext.getResources().getColor(
				R.color.body_text_2));
		prefTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		prefTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		prefTitle.setPadding(20, 5, 20, 0);
		prefTitle.setLayoutParams(params_header);
		layout_root.addView(prefTitle);

		TextView prefSummary = new TextView(getContext());
		prefSummary.setText(getSummary());
		prefSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
				.getResources().getDimension(
						R.dimen.preference_decimal_summary_text_size));
		prefSummary.setTextColor(mContext.getResources().getColor(
				R.color.body_text_3));
		prefSummary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		prefSummary.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		prefSummary.setPadding(20, 5, 20, 0);
		layout_root.addView(prefSummary);
		layout_root.setId(android.R.id.widget_frame);
		return layout_root;
	}

	/**
	 * The TextView is kept in a field so that both update methods can change its text later. The
	 * birthday is read once, at build time.
	 */
	protected View getValueView() {

		LinearLayout.LayoutParams layout_description = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_description.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		UserProfile uProfile = UserProfile.getInstance();
		valueView = new TextView(getContext());
		valueView
				.setText(uProfile.getBirthday() != null ? dateFormat
						.format(uProfile.getBirthday()) : mContext
						.getResources().getString(R.string.not_set));
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext
				.getResources().getDimension(
						R.dimen.preference_decimal_value_text_size));
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(layout_description);

		return valueView;
	}

	@Override
	protected View onCreateDialogView() {
		DatePicker picker = new DatePicker(getContext());
		try {
			// The method is looked up by reflection. Where it exists, the calendar pane is hidden.
			// Where getMethod or invoke fails, the exception is swallowed and the picker keeps its
			// default look.
			Method setCalendarViewShown = picker.getClass().getMethod(
					"setCalendarViewShown", boolean.class);
			setCalendarViewShown.invoke(picker, false);
		} catch (Exception e) {
			// Nothing to do, just won't work
		}

		UserProfile uProfile = UserProfile.getInstance();
		Date maxDate, currentDate;
		maxDate = new Date();
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// With no birthday set, the start date is today minus twenty years, for example the same
		// day and month twenty years back.
		if (uProfile.getBirthday() != null) {
			currentDate = uProfile.getBirthday();
		} else {
			currentDate = maxDate;
			cal.setTime(currentDate);
			cal.add(Calendar.YEAR, -20);
			currentDate = cal.getTime();
		}
		cal.setTime(currentDate);
		// Seeding tmpDate means that confirming without touching the picker saves the date that
		// was shown.
		tmpDate = currentDate;
		try {
			picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), this);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, "Bad date in calendar: " + cal.toString());
			cal = Calendar.getInstance();
			picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH), this);
		}

		return picker;
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout_root = new LinearLayout(getContext());
		LinearLayout.LayoutParams params_header = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params_header.gravity = Gravity.LEFT;
		params_header.weight = 1;
		layout_root.setOrientation(LinearLayout.HORIZONTAL);
		layout_root.addView(getHeaderView());
		layout_root.addView(getValueView());
		layout_root.setId(android.R.id.widget_frame);
		return layout_root;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		// Starting from the epoch instant instead of the current time keeps the time-of-day fields
		// fixed, so picking the same day twice yields equal Dates.
		calendar.setTime(new Date(0));
		calendar.set(Calendar.YEAR, year);
		// The month passed in is zero-based, the same convention Calendar.MONTH uses, so no offset
		// is needed.
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		tmpDate = calendar.getTime();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			UserProfile uProfile = UserProfile.getInstance();
			// The profile is updated before update(tmpDate) runs, so the non-null birthday check
			// inside it passes and the new date is shown.
			uProfile.setBirthday(tmpDate);
			update(tmpDate);
			// The stored string uses the same MM.dd.yyyy pattern as the display.
			persistString(dateFormat.format(tmpDate));
			// The listener gets the Date object rather than the persisted string, and its boolean
			// result is ignored.
			if (this.getOnPreferenceChangeListener() != null) {
				this.getOnPreferenceChangeListener().onPreferenceChange(this,
						tmpDate);
			}
		}
	}

	/**
	 * Override the set default value method of {@link Preference}
	 */
	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);

		/*
		 * The default value must be a String
		 */
		if (!(defaultValue instanceof String)) {
			return;
		}

		/*
		 * The default value must match our validation expression
		 */
		String defaultVal = (String) defaultValue;
		if (!defaultVal.matches(VALIDATION_EXPRESSION)) {
			return;
		}

		/*
		 * Set the default value
		 */
		this.defaultValue = defaultVal;
	}

	/**
	 * Redraws the value from the profile's birthday. It does nothing until getValueView has built
	 * the view.
	 */
	public void update() {
		UserProfile uProfile = UserProfile.getInstance();

		if (valueView != null) {
			valueView
					.setText(uProfile.getBirthday() != null ? dateFormat
							.format(uProfile.getBirthday()) : mContext
							.getResources().getString(R.string.not_set));
			valueView.refreshDrawableState();
		}
	}

	/**
	 * Shows the given date, but only when the profile already has a birthday. Otherwise it shows
	 * the "not set" text.
	 */
	public void update(Date tmpDate) {
		UserProfile uProfile = UserProfile.getInstance();

		if (valueView != null) {
			valueView
					.setText(uProfile.getBirthday() != null ? dateFormat
							.format(tmpDate) : mContext.getResources()
							.getString(R.string.not_set));
			valueView.refreshDrawableState();
		}

	}
}
