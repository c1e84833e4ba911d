/*
 * A base class for number preferences edited with two NumberPickers, one for the integer part and
 * one for the fraction digits, separated by a dot and followed by measureLabel. The row from
 * onCreateView pairs a title-and-summary header with a value view that subclasses replace.
 * Subclasses also fill in update(), which is empty here. onSetInitialValue supplies mValue,
 * BindData splits it into picker positions when the dialog is built and bound, and a positive
 * close parses "integer.fraction" back into mValue before persistFloat runs. Subclasses override
 * persistFloat to also write the profile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.widget.NumberPicker;

public class DecimalPreference extends DialogPreference {

	protected NumberPicker mPickInteger;
	protected NumberPicker mPickDecimal;
	protected TextView mSplashText, mValueText;
	/**
	 * The standard Android attribute namespace, used to read dialogMessage, text and defaultValue
	 * from the XML attributes.
	 */
	protected static final String androidns = "http://schemas.android.com/apk/res/android";
	protected static final String appns = "http://schemas.android.com/apk/res/net.mandaria.tippytipper";
	protected Context context;

	protected float mDefault, mValue = 0.0f;
	protected int mInteger, mDecimal = 0;
	protected String mDialogMessage, mSuffix;
	/**
	 * Values 2 and 3 are handled specially. Every other value falls back to one fraction digit in
	 * both BindData and the dialog formatter.
	 */
	protected int numberOfdigitsAfterDot = 1;
	/**
	 * Shown after the pickers in the dialog. Subclasses overwrite it in their constructor or in
	 * update().
	 */
	protected String measureLabel = "%";

	public DecimalPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Read parameters from attributes
		mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns, "text");
		// Read as an integer attribute, giving 0 when the attribute is absent.
		mDefault = attrs.getAttributeIntValue(androidns, "defaultValue", 0);
	}

	protected void BindData() {
		// A worked example with one digit: mValue 72.5 gives mInteger 72 and decCalc 725 - 720 =
		// 5, so the fraction picker gets 5. With two digits, 72.5 gives 7250 - 7200 = 50.
		mInteger = (int) Math.floor(mValue);

		float decCalc = mValue;

		switch (numberOfdigitsAfterDot) {
		case 3:
			decCalc *= 1000;
			decCalc -= mInteger * 1000;
			break;
		case 2:
			decCalc *= 100;
			decCalc -= mInteger * 100;
			break;
		default:
			decCalc *= 10;
			decCalc -= mInteger * 10;
			break;
		}
		mDecimal = (int) decCalc;
		// If the pickers have not been created yet, the exception is swallowed and only mInteger
		// and mDecimal are updated.
		try {
			mPickInteger.setCurrent(mInteger);
			mPickDecimal.setCurrent(mDecimal);
		} catch (Exception ex) {

		}
	}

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
		prefTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(
						R.dimen.preference_decimal_header_text_size));
		prefTitle.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		prefTitle.setTextColor(context.getResources().getColor(
				R.color.body_text_2));
		prefTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		prefTitle.setPadding(20, 5, 20, 0);
		prefTitle.setLayoutParams(params_header);
		layout_root.addView(prefTitle);

		TextView prefSummary = new TextView(getContext());
		prefSummary.setText(getSummary());
		prefSummary.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(
						R.dimen.preference_decimal_summary_text_size));
		prefSummary.setTextColor(context.getResources().getColor(
				R.color.body_text_3));
		prefSummary.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		prefSummary.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		prefSummary.setPadding(20, 5, 20, 0);
		layout_root.addView(prefSummary);
		layout_root.setId(android.R.id.widget_frame);
		return layout_root;
	}

	/**
	 * Returns an empty styled TextView. Subclasses override this to put the current value in it.
	 */
	protected View getValueView() {

		LinearLayout.LayoutParams layout_description = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout_description.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		TextView valueView = new TextView(getContext());
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context
				.getResources().getDimension(
						R.dimen.preference_decimal_value_text_size));
		valueView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		valueView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		valueView.setPadding(0, 0, 20, 0);
		valueView.setLayoutParams(layout_description);

		return valueView;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Rebinding each time the dialog is shown makes the pickers reflect mValue as it was last
		// loaded or saved.
		BindData();
	}

	@Override
	protected View onCreateDialogView() {

		TableLayout layout = new TableLayout(context);
		layout.setPadding(6, 6, 6, 6);

		mSplashText = new TextView(context);
		if (mDialogMessage != null)
			mSplashText.setText(mDialogMessage);

		TableRow tableRowSplash = new TableRow(context);
		tableRowSplash.addView(mSplashText);

		mPickInteger = new NumberPicker(context);
		mPickDecimal = new NumberPicker(context);

		// The formatted fraction is what onDialogClosed parses after the dot, so the formatter
		// decides the scale of the saved value. Integer 72 with fraction text "05" gives 72.05,
		// while "5" would give 72.5.
		switch (numberOfdigitsAfterDot) {
		case 3:
			mPickDecimal.setFormatter(NumberPicker.THREE_DIGIT_FORMATTER);
			break;
		case 2:
			mPickDecimal.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
			break;
		default:
			mPickDecimal.setFormatter(NumberPicker.ONE_DIGIT_FORMATTER);
			break;
		}

		TextView txtDot = new TextView(context);
		txtDot.setTextColor(context.getResources().getColor(R.color.body_text_1));
		txtDot.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(R.dimen.preference_decimal_dot_size));
		txtDot.setText(".");

		TextView txtSufix = new TextView(context);
		// The label is read when the dialog is built, so it must already be set when the dialog
		// opens.
		txtSufix.setText(measureLabel);
		txtSufix.setTextColor(context.getResources().getColor(R.color.body_text_1));
		txtSufix.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(R.dimen.preference_decimal_dot_size));

		TableRow tableRow = new TableRow(context);
		tableRow.setGravity(Gravity.CENTER);
		tableRow.addView(mPickInteger);
		tableRow.addView(txtDot);
		tableRow.addView(mPickDecimal);
		tableRow.addView(txtSufix);

		layout.addView(tableRowSplash);

		TableLayout layoutNested = new TableLayout(context);
		layoutNested.addView(tableRow);

		TableRow tableRowNested = new TableRow(context);
		tableRowNested.setGravity(Gravity.CENTER_HORIZONTAL);
		tableRowNested.addView(layoutNested);

		layout.addView(tableRowNested);
		// Fills the freshly created pickers. onBindDialogView then binds them again.
		BindData();

		return layout;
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
	protected void onDialogClosed(boolean positiveResult) {

		if (positiveResult) {

			// The parent's close handling runs only for a positive result. A cancelled dialog
			// leaves mValue and the stored value untouched.
			super.onDialogClosed(positiveResult);
			mPickInteger.onClick(null);
			mPickDecimal.onClick(null);
			// Builds text such as "72" + "." + "5" and parses it to 72.5. Fraction text that is
			// not numeric makes Float.valueOf throw NumberFormatException.
			mValue = Float.valueOf(String.valueOf(mPickInteger.getCurrent())
					+ "." + mPickDecimal.getCurrentFormatted());

			if (shouldPersist())
				persistFloat(mValue);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		// When restoring, the stored float is used if the preference persists, otherwise 0. Any
		// exception while reading, for example a value stored under another type, falls back to
		// the XML default.
		if (restore)
			try {
				mValue = shouldPersist() ? getPersistedFloat(mDefault) : 0.0f;
			} catch (Exception ex) {
				mValue = mDefault;
			}
		else
			mValue = (Float) defaultValue;
	}

	/**
	 * Does nothing here. Subclasses override it to reload mValue and redraw their value view.
	 */
	public void update() {
	}
}
