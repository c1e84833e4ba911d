package mobi.melvivex.calorix.ui.menu;

import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a suggestion menu: it fills its view for the text being edited.
 */
public abstract class Row {

	public abstract void filterView(View v, int resourse, View edit, ViewGroup viewGroup);
}
