/*
 * Treats query as a barcode. The local search returns nothing, and the online search runs at once,
 * asking the server by barcode and locale. When the shown list stays empty, a dialog offers to
 * open FoodEditActivity with the barcode filled in.
 */
package mobi.melvivex.calorix.ui.fragment.search;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.ExtendedFood;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.db.FoodEditActivity;
import mobi.melvivex.calorix.util.ServiceLocator;
import mobi.melvivex.calorix.util.WSError;

import app.db.exercise.NamedItem;

/**
 * The foods the server knows for a barcode that is not among the own foods. When it knows none,
 * it offers to create the food with that barcode.
 */
public class FoodSearchBarcodeResultsFragment extends FoodSearchResultsFragment {

	@Override
	protected List<NamedItem> find() {
		// No local match is possible here, so only online results are shown.
		return new ArrayList<NamedItem>();
	}

	@Override
	protected List<ExtendedFood> findOnline() throws Exception, WSError {
		return ServiceLocator.getService().searchFoodByBarcode(query, activity.getString(R.string.locale),
				CalorixApplication.getInstance().session.getKey());
	}

	@Override
	protected boolean searchesOnlineAtOnce() {
		return true;
	}

	@Override
	protected void showOnline(List<ExtendedFood> online) {
		super.showOnline(online);
		// Checked after the parent's showOnline, so it sees items as that call leaves them.
		if (items.isEmpty()) {
			new AlertDialog.Builder(activity).setTitle(query).setMessage(R.string.food_add_new)
					.setPositiveButton(R.string.btn_create, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(activity, FoodEditActivity.class);
							// The edit screen gets the barcode under the barcode extra.
							intent.putExtra("barcode", query);
							startActivity(intent);
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		}
	}
}
