/*
 * A Row whose filterView does nothing, so filtering leaves the given view unchanged.
 */
package mobi.melvivex.calorix.ui.menu;

import android.view.View;
import android.view.ViewGroup;

public class FoodAutoCompleteRow extends Row {

	@Override
	public void filterView(View v, int resourse, View edit, ViewGroup viewGroup) {
	}

}
