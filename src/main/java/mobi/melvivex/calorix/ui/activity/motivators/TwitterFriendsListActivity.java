/*
 * Hosts TwitterFriendsListFragment for a signed-in user and sends anyone else to SigninActivity.
 * The account and session check runs in every onResume, so each time the activity returns to the
 * front a new fragment replaces the old one. The contact-list callbacks it implements do nothing.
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
import mobi.melvivex.calorix.ui.fragment.motivators.TwitterFriendsListFragment;

/**
 * Activity which hosts {@link TwitterFriendsListFragment} that lists
 * Twitter friends.
 */


public class TwitterFriendsListActivity extends BaseActivity implements
ContactsListFragment.OnContactsInteractionListener{

	
	public TwitterFriendsListActivity() {
		super(R.string.twitter_friends_list_title);
	}
	
	TwitterFriendsListFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.content_frame);
	    
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Needs both an account and a non-null, valid session; missing either one leads to
		// sign-in.
		if(AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid()){
			
			this.getSlidingMenu().setTouchModeAbove(0);
			
			
	    	
		    
		    setContentView(R.layout.content_frame);
		    
		    fragment = new TwitterFriendsListFragment();
  	   
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();
		}else {
			
		    Intent i = new Intent(TwitterFriendsListActivity.this, SigninActivity.class);
	        Bundle bundle = new Bundle();
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.putExtras(bundle);
	        // This activity is not finished, so the check runs again when it is resumed after
	        // sign-in.
	        startActivity(i);
		
		
	}
	}

	
	public void onSelectionCleared() {
		// This callback is triggered only on large-screen layouts where a
		// calling activity may have a persistent area that shows the currently
		// selected item.
	}

	
	/**
	 * Contact selections from the list are ignored here.
	 */
	public void onContactSelected(Uri uri) {
		
	}
	
}
