/*
 * Shows the list of foods the user has recently worked with, using a RecentFoodFragment in place
 * of a DBViewFragment. The optional journal date from the extras is forwarded to it.
 */
package mobi.melvivex.calorix.ui.activity.log;

import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.db.DBViewFragment;
import mobi.melvivex.calorix.ui.fragment.log.RecentFoodFragment;

/**
* При запуске отображается список продуктов с которыми работал пользователь
*/
public class RecentFoodActivity extends BaseActivity
{
	private static final String TAG = "RecentFoodActivity";
	private long logDate;
	public RecentFoodActivity()
	{
		super(R.string.title_recent_food);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		setTitle(getResources().getString(R.string.title_recent_food));
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			// A missing date key gives 0, and a null bundle leaves the field's default 0.
			if(bundle.containsKey(JournalActivity.DATE_PARAM))
			{
				logDate = bundle.getLong(JournalActivity.DATE_PARAM);
			}
			else 
				logDate = 0L;
		}
		DBViewFragment fragment = new RecentFoodFragment();
        fragment.setActivity(this);
        // Unlike DBViewActivity, the date is set even when it is 0.
        fragment.setLogDate(logDate);
        getSupportFragmentManager().
    		beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

}
