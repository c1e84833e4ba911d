/*
 * Shows the heroes-and-rating fragment, but only for a user with an account and a valid session;
 * otherwise it starts the sign-in screen. The check runs in onResume, so a new fragment takes the
 * place of the old one each time the screen comes back.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.HeroesAndRatingFragment;

public class HeroesAndRatingActivity extends BaseActivity {
	
	HeroesAndRatingFragment fragment;

    public HeroesAndRatingActivity()
	{
		super(R.string.heroes_and_rating_title);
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
		// Both an account and a valid session are required; a missing session counts as signed
		// out.
		if (AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid())
		{
			// Make sure we can use the side drawer
	    	getSlidingMenu().setTouchModeAbove(0);
	    	
	    	fragment = new HeroesAndRatingFragment();
		    
		    // replace swaps out the fragment from an earlier resume instead of adding another on
		    // top.
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			// Sign-in runs in a new task with an empty bundle; this activity is not finished and
			// checks again when resumed.
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}
}
