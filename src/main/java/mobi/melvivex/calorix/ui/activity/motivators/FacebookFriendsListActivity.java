/*
 * Shows the Facebook friends list fragment, but only for a user with an account and a valid
 * session. Otherwise it starts the sign-in screen. The check and the fragment placement happen in
 * onResume, so each return to the screen puts a fresh fragment into content_frame. The contact
 * interaction callbacks are accepted and do nothing.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.ContactsListFragment;
import mobi.melvivex.calorix.ui.fragment.motivators.FacebookFriendsListFragment;

public class FacebookFriendsListActivity extends BaseActivity implements ContactsListFragment.OnContactsInteractionListener {

	FacebookFriendsListFragment fragment;
	
    public FacebookFriendsListActivity()
	{
		super(R.string.facebook_friends_list_title);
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
	    	
			// Sets the layout again before the fragment is placed, so content_frame exists for the
			// replace below.
			setContentView(R.layout.content_frame);
		    fragment = new FacebookFriendsListFragment();
		    
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			// Sign-in runs in a new task with an empty bundle, and this activity stays on the
			// stack.
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}

	/**
	 * Selections in the list cause no action in this activity.
	 */
	@Override
	public void onContactSelected(Uri contactUri)
	{
	}

	@Override
	public void onSelectionCleared()
	{
	}
}
