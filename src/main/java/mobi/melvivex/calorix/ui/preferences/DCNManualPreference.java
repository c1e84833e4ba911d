/*
 * A decimal preference whose row shows the parent's empty value text with an arrow background, and
 * which opens no dialog because showDialog is empty. Persisting a boolean also stores it as the
 * manual flag on UserProfile.
 */
package mobi.melvivex.calorix.ui.preferences;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;

public class DCNManualPreference extends DecimalPreference {

	public DCNManualPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	protected View getValueView() {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;

		View value = super.getValueView();
		// The arrow is set as the background of the parent's value TextView, and the text in that
		// view is left empty.
		value.setBackgroundResource(R.drawable.ic_action_arrow_right_invert);

		return value;

	}

	@Override
	protected boolean persistBoolean(boolean b) {
		super.persistBoolean(b);
		UserProfile.getInstance().setManualEer(b);
		// Reports success whatever super.persistBoolean returned.
		return true;
	}

	@Override
	protected void showDialog(Bundle state) {
	}
}
