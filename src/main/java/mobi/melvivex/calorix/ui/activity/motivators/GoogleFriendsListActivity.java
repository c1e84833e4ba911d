/*
 * Shows the Google friends list fragment for a user with an account and a valid session, and
 * otherwise starts the sign-in screen. All of this happens in onResume, so a new fragment takes
 * the place of the old one in content_frame on each resume. The contact interaction callbacks
 * required by the list fragment's listener interface are left empty.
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
import mobi.melvivex.calorix.ui.fragment.motivators.GoogleFriendsListFragment;

public class GoogleFriendsListActivity extends BaseActivity implements ContactsListFragment.OnContactsInteractionListener {

	GoogleFriendsListFragment fragment;
	
    public GoogleFriendsListActivity()
	{
		super(R.string.google_friends_list_title);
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
	    	
		    fragment = new GoogleFriendsListFragment();
		    
		    // replace swaps out any fragment placed by an earlier resume instead of stacking a
		    // second one.
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			// Sign-in runs in a new task with an empty bundle; this screen stays and repeats the
			// check when it resumes.
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}

	/**
	 * Selecting or clearing a contact has no effect here.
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
