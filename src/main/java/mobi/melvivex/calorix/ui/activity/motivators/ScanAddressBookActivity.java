/*
 * Shows the contacts list fragment for a user with an account and a valid session, and otherwise
 * starts the sign-in screen. The fragment is created in onResume, so every resume replaces the
 * previous one in content_frame. The activity acts as the list's interaction listener, but its
 * contact selection callbacks do nothing.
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

public class ScanAddressBookActivity extends BaseActivity implements ContactsListFragment.OnContactsInteractionListener {

	ContactsListFragment fragment;
	
    public ScanAddressBookActivity()
	{
		super(R.string.find_user_title);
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
	    	
		    fragment = new ContactsListFragment();
		    
		    // replace keeps at most one list fragment in content_frame across repeated resumes.
		    getSupportFragmentManager().beginTransaction()
		        .replace(R.id.content_frame, fragment).commit();
		}
		else
		{
			// Sign-in runs in a new task with an empty bundle; this activity remains and checks
			// again when it comes back.
			Intent loginIntent = new Intent(this, SigninActivity.class);
			Bundle bundle = new Bundle();
		    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		    loginIntent.putExtras(bundle);
			startActivity(loginIntent);
		}
	}

	/**
	 * A chosen contact triggers no action in this activity.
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
