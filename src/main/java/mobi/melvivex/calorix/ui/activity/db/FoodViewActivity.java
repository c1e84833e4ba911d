/*
 * Displays a single product or dish in a FoodViewFragment. The food is looked up by the string key
 * in the "food" extra, and the optional journal date is forwarded to the fragment.
 */
package mobi.melvivex.calorix.ui.activity.db;

import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.log.JournalActivity;
import mobi.melvivex.calorix.ui.fragment.db.FoodViewFragment;

import app.db.exercise.FoodInfo;

///<summary>
///	Отображение продукта/блюда
///</summary>
public class FoodViewActivity extends BaseActivity
{
	FoodViewFragment fragment;
	private long logDate;	
	public FoodViewActivity()
	{
		super(R.string.food_view_title);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);	
		super.setContentView(R.layout.content_frame);

		fragment = new FoodViewFragment();
        fragment.setActivity(this);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// The date is set on the fragment only when the extra is present.
			if(bundle.containsKey(JournalActivity.DATE_PARAM))
			{
				logDate = bundle.getLong(JournalActivity.DATE_PARAM);
				fragment.setLogDate(logDate);
			}
			else logDate = 0;										
			try
			{
				// Lookup failures are swallowed, so the fragment is shown without a food.
				String foodId = bundle.getString("food");
				if(foodId != null)
				{
					FoodInfo res = CalorixApplication.getInstance().getFoodByKey(foodId);
					fragment.setFood(res);
				}
			}
			catch(Exception ex)
			{
			}		
		}
		getSupportFragmentManager().
			beginTransaction().replace(R.id.content_frame, fragment).commit();		
	}

}
