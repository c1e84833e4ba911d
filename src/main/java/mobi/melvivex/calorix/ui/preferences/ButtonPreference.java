/*
 * A decimal preference whose value area is a Button labelled with the preference title. A click
 * runs whatever listener was handed to setOnClickListener.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import mobi.melvivex.calorix.R;

public class ButtonPreference extends DecimalPreference {

	private Button button;

	public ButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The button is built in the constructor rather than in getValueView, so a listener can be
		// attached before the row view exists, and every getValueView call returns this same
		// instance.
		button = new Button(getContext());
	}

	@Override
	protected View getValueView() {

		LinearLayout.LayoutParams layout_description = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		layout_description.gravity = Gravity.CENTER;

		button.setText(this.getTitle());
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
				.getDimension(R.dimen.preference_decimal_value_text_size));
		button.setGravity(Gravity.CENTER);
		button.setLayoutParams(layout_description);
		return button;
	}

	public void setOnClickListener(android.view.View.OnClickListener listener) {

		button.setOnClickListener(listener);
	}

}
