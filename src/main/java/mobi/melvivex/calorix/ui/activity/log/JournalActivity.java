/*
 * Hosts the food diary for one day in a JournalFragment. The day comes from the DATE_PARAM extra
 * and defaults to now. Results from other activities can switch the day and, with
 * OPERATION_COPY_TO, copy a diary entry to the new day first. Search opens FoodSearchActivity with
 * the current day. Configuration changes and reload calls refresh the fragment.
 */
package mobi.melvivex.calorix.ui.activity.log;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.fragment.log.JournalFragment;
import mobi.melvivex.calorix.util.RateDialogHelper;

///<summary>
///   Рабочее пространство журнала
///</summary>
public class JournalActivity extends BaseActivity
{
	/**
	 * Extra keys shared with the other diary activities for passing a date, an operation and a log
	 * id.
	 */
	public final static String DATE_PARAM = "p_selected_date";
	public final static String OPERATION_PARAM = "p_operation";	
	public final static String LOG_PARAM = "p_selected_log";	
	
	/**
	 * Values for OPERATION_PARAM; only OPERATION_COPY_TO triggers extra work here.
	 */
	public final static int OPERATION_SELECT_DATE = 0;
	public final static int OPERATION_COPY_TO = 1;
	
	Date date;
	JournalFragment fragment;
	public JournalActivity()
	{
		super(R.string.journal_title);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);  
		if(resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			if(bundle != null)
			{
				// A result without a date reads as 0, the epoch.
				long newDate = bundle.getLong(DATE_PARAM);
				if(bundle.containsKey(OPERATION_PARAM))
				{
					int operation = bundle.getInt(OPERATION_PARAM);
					if(operation == OPERATION_COPY_TO)
					{
						int logId = bundle.getInt(LOG_PARAM);
						DiaryEntry log = CalorixApplication.getInstance().getLogStore().getLogById(logId);
						if(log != null)
						{
							// The entry is cloned so the original stays on its day, and the copy
							// is saved as a new log dated newDate.
							DiaryEntry copy = log.clone();
							copy.setDate(newDate);
							CalorixApplication.getInstance().getLogStore().createLog(copy);
						}							
					}
				}
				// Setting the date and then calling update redraws the fragment for the chosen
				// day, whether or not a copy happened.
				date = new Date(newDate);
				fragment.setDate(date);
				
				fragment.update();				
				// Removes the date from the result bundle.
				bundle.remove(DATE_PARAM);				
			}
		}
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The fragment is redrawn in place instead of being recreated.
		fragment.update();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSlidingMenu().setTouchModeAbove(0);
		
		setContentView(R.layout.content_frame);

		//show journal fragment		
		date = new Date();

		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			if(bundle.containsKey(DATE_PARAM))
			{					 
				// The extra's value is used only when the key is present; otherwise the date stays
				// at the current moment.
				date = new Date(bundle.getLong(DATE_PARAM));
			}
		}

		fragment = new JournalFragment();
		
		fragment.setActivity(this);
		fragment.setDate(date);

		getSupportFragmentManager().
			beginTransaction().replace(R.id.content_frame, fragment).commit();

		// Called after the fragment transaction is committed, on every creation.
		RateDialogHelper.showRateDialogIfNeeded(this);
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, FoodSearchActivity.class);				
		Bundle appData = new Bundle();
		// Passing the shown day lets search work against that day rather than today.
		if(date != null)
			appData.putLong(JournalActivity.DATE_PARAM, date.getTime());
		intent.putExtras(appData);
		startActivity(intent);
		return true;
	}

	public void reload() 
	{
		// Requires onCreate to have run, since the fragment is created there.
		fragment.reload();		
	}

}
