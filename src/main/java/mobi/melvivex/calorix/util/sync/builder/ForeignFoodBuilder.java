/*
 * Variant of FoodBuilder whose build returns an ExtendedFood through buildForeignFood. Any
 * exception thrown while parsing is logged, and null is returned in its place.
 */
package mobi.melvivex.calorix.util.sync.builder;

import android.content.Context;
import android.util.Log;

import mobi.melvivex.calorix.model.bo.ExtendedFood;

import org.w3c.dom.Node;

public class ForeignFoodBuilder extends FoodBuilder {
	public static final String TAG = "ForeignFoodBuilder";

	public ForeignFoodBuilder(Context context, long timeOffset) {
		super(context, timeOffset);
	}
	
	public ExtendedFood build(Node node){
		ExtendedFood ret = null;
		try {
			ret =  super.buildForeignFood(node);
		} catch (Exception e){
			Log.e(TAG, "Coudlnt' parse foreign food", e);
		}
		
		return ret;
	}
	
}
