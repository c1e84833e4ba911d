/*
 * Shows the motivators fragment for a user with an account and a valid session, and otherwise
 * starts the sign-in screen. The check and the fragment creation run in onResume, so each resume
 * installs a fresh fragment that is given this activity as its host.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.MotivatorsFragment;

public class MotivatorsActivity extends BaseActivity {
	
	MotivatorsFragment fragment;

    public MotivatorsActivity()
	{
		super(R.string.motivators_title);
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);                
	    setContentView(R.layout.content_frame);
	}

	protected void onResume() 
	{
		super.onResume();
		// Both an account and a valid session are required; a missing session counts as signed
		// out.
		if (AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid())
		{
			// Make sure we can use the side drawer
	    	getSlidingMenu().setTouchModeAbove(0);
	    	
	    	// Show the fragment
		    fragment = new MotivatorsFragment();
		    // The fragment gets its activity reference before it is placed in content_frame.
		    fragment.setActivity(this);
		    
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			// Sign-in runs in a new task with an empty bundle; this screen stays and repeats the
			// check on its next resume.
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}
}
