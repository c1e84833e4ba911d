/*
 * Hosts the find-and-invite fragment for signed-in users and follows a user picked on a screen
 * that returns a result. onResume checks for an account and a valid session, then places the
 * fragment; otherwise it starts sign-in. When a result returns OK, onActivityResult reads a
 * "userid" extra. It calls the web API's followUser with the session key on a background thread,
 * then shows a confirmation toast on the UI thread only if that call did not throw.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.FindAndInviteMotivatorsFragment;
import mobi.melvivex.calorix.util.CalorixWebApi;
import mobi.melvivex.calorix.util.ServiceLocator;

import needle.Needle;
import needle.UiRelatedTask;

public class FindAndInviteMotivatorsActivity extends BaseActivity {
	
	protected static final String TAG = "FindAndInvit";

	FindAndInviteMotivatorsFragment fragment;

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any request code is accepted; only the result code is checked.
		if (resultCode == Activity.RESULT_OK)
		{
			Bundle value = data.getExtras();
			if (value != null)
			{
				// getInt yields 0 when "userid" is absent, and that value is passed to followUser
				// unchanged.
				final int userid = value.getInt("userid");
				// With Needle, doWork runs on a background thread so the network call stays off
				// the UI thread, and thenDoUiRelatedWork then receives its return value on the UI
				// thread.
				Needle.onBackgroundThread().execute(new UiRelatedTask<Integer>() {
					
					@Override
					protected Integer doWork()
					{
						try
						{
							CalorixWebApi api = ServiceLocator.getService();
							// The follow request is made with the current session's key as its
							// token.
							String token = CalorixApplication.getInstance().session.getKey();
							api.followUser(userid, token);
						}
						catch (final Throwable ex)
						{
							// The error is logged and doWork returns 1, so the "now following"
							// toast is not shown.
							Log.e(TAG, "Couldn't follow user", ex);
							return 1;
						}
						return 0;
					}

					@Override
					protected void thenDoUiRelatedWork(Integer result)
					{
						// 0 means the follow succeeded; any other value, or null, skips the toast.
						if (result == null || result != 0)
						{
							return;
						}
						Toast.makeText(FindAndInviteMotivatorsActivity.this,
								getString(R.string.сhat_user_now_following),
								Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}

    public FindAndInviteMotivatorsActivity()
	{
		super(R.string.find_and_invite_motivators_title);
	}

	@Override public void onPostCreate(Bundle savedInstanceState) 
	{
	    super.onPostCreate(savedInstanceState);
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);                
	    setContentView(R.layout.content_frame);
	}

	protected void onResume() 
	{
		super.onResume();
		if (AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid())
		{
			// Make sure we can use the side drawer
	    	getSlidingMenu().setTouchModeAbove(0);
	    	
		    fragment = new FindAndInviteMotivatorsFragment();
		    // Gives the fragment a reference to this activity before the fragment is placed.
		    fragment.setActivity(this);
		    
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}
}
