/*
 * Shows an int as text between a "+" button above and a "-" button below, all built in code in a
 * vertical layout. The setters that move the value (setRange, setCurrent) clamp it into start..end
 * and rewrite the field through updateView. change, used by the buttons and by the typed value,
 * wraps instead and is the only path that calls the listener.
 */
package mobi.melvivex.calorix.ui.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import mobi.melvivex.calorix.R;

/**
 * A number picker: a text field between "+" and "-" buttons, kept within a range (stepping past
 * one end wraps to the other). onClick(v) steps by one for the buttons; for any other view (or
 * null) it takes the number typed into the field when it is in range. The formatter decides how the current value is written, e.g. with leading zeros.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	public interface Formatter {
		String toString(int value);
	}

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public static final Formatter ONE_DIGIT_FORMATTER = digits(1);
	public static final Formatter TWO_DIGIT_FORMATTER = digits(2);
	public static final Formatter THREE_DIGIT_FORMATTER = digits(3);
	public static final Formatter FOUR_DIGIT_FORMATTER = digits(4);

	/**
	 * Pads non-negative values with zeros to n digits, using US digits, and writes negatives
	 * plainly: with n = 2, 7 gives "07" and -3 gives "-3".
	 */
	private static Formatter digits(final int n) {
		return new Formatter() {
			@Override
			public String toString(int value) {
				return value < 0 ? Integer.toString(value) : String.format(Locale.US, "%0" + n + "d", value);
			}
		};
	}

	private final Button increment;
	private final Button decrement;
	private final EditText text;
	/**
	 * With no range set, the picker accepts 0 up to Integer.MAX_VALUE and starts at 0.
	 */
	private int start = 0;
	private int end = Integer.MAX_VALUE;
	private int current;
	private long speed = 300;
	private Formatter formatter;
	private OnChangedListener listener;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		increment = new Button(context);
		increment.setText("+");
		increment.setOnClickListener(this);
		text = new EditText(context);
		text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		text.setGravity(Gravity.CENTER);
		text.setId(R.id.timepicker_input);
		decrement = new Button(context);
		decrement.setText("-");
		decrement.setOnClickListener(this);
		addView(increment);
		addView(text);
		addView(decrement);
		updateView();
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		// Pulls the current value into the new range without notifying the listener: 30 after
		// setRange(0, 23) becomes 23.
		current = Math.max(start, Math.min(end, current));
		updateView();
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	/** How fast a held button repeats, in ms. */
	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public void setOnChangeListener(OnChangedListener listener) {
		this.listener = listener;
	}

	public void setCurrent(int value) {
		// Clamps rather than wraps, and never calls the listener: setCurrent(75) in 0..59 gives
		// 59.
		current = Math.max(start, Math.min(end, value));
		updateView();
	}

	public int getCurrent() {
		return current;
	}

	public String getCurrentFormatted() {
		return formatter == null ? Integer.toString(current) : formatter.toString(current);
	}

	public EditText getTextEditor() {
		return text;
	}

	@Override
	public void onClick(View v) {
		if (v == increment) {
			change(current + 1);
		} else if (v == decrement) {
			change(current - 1);
		} else {
			// An unparsable field leaves typed at current, so change gets the same value and the
			// listener stays silent.
			int typed = current;
			try {
				typed = Integer.parseInt(text.getText().toString().trim());
			} catch (NumberFormatException e) {
				// keeps the current value
			}
			if (typed >= start && typed <= end) {
				change(typed);
			} else {
				// Out of range, the field is rewritten with the current value and what was typed
				// is discarded: typing 75 in 0..59 shows the old value again.
				updateView();
			}
		}
	}

	private void change(int value) {
		int old = current;
		// Wraps one step past an end to the other end: in 0..59, 59 + 1 gives 0 and 0 - 1 gives
		// 59.
		if (value > end) {
			value = start;
		} else if (value < start) {
			value = end;
		}
		current = value;
		updateView();
		// Skips the listener when the value did not move, for example in a one-value range.
		if (listener != null && old != current) {
			listener.onChanged(this, old, current);
		}
	}

	private void updateView() {
		if (text != null) {
			text.setText(getCurrentFormatted());
		}
	}
}
