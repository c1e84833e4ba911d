/*
 * Lets the user pick a date in a CalendarFragment that opens on today. If the activity was started
 * for a result, the chosen date goes back to the caller under JournalActivity.DATE_PARAM and the
 * activity finishes. Otherwise the journal opens at that date.
 */
package mobi.melvivex.calorix.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;

import java.util.Date;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.log.CalendarFragment;

public class CalendarActivity extends BaseActivity implements CalendarFragment.OnDateSelectedListener 
{
	boolean returnResult;
	public static final int RESULT_RETURN_DATE = 0;
	
	public CalendarActivity() 
	{
		super(R.string.calendar_title);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getCallingActivity is non-null only when the activity was started with
		// startActivityForResult.
		returnResult = getCallingActivity() != null; 

		getSlidingMenu().setTouchModeAbove(0);

		setContentView(R.layout.content_frame);
		
		CalendarFragment fragment = new CalendarFragment();
		fragment.setListener(this);		
		fragment.setDate(new Date());

		getSupportFragmentManager().
			beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	///<summary> Выбор даты в календаре</summary>
	@Override
	public void onDateSelected(long date) 
	{
		Intent intent = getIntent();
		if(returnResult)
		{
			// The incoming intent is reused as the result, with the date added.
			intent.putExtra(JournalActivity.DATE_PARAM, date);
			setResult(RESULT_OK, intent);
			// When the activity is nested in a parent, the parent's result is set as well, so the
			// caller of the parent gets the date.
			if(getParent() == null)
				setResult(RESULT_OK, intent);
			else
				getParent().setResult(RESULT_OK, intent);	
			finish();
		}
		else 
		{
			// The calendar stays open underneath the journal it starts.
			intent = new Intent(this, JournalActivity.class);
			intent.putExtra(JournalActivity.DATE_PARAM, (long)date);
			startActivity(intent);		
		}
	}
}
