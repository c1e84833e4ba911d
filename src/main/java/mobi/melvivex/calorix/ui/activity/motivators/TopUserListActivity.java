/*
 * Shows TopUsersFragment under a title made of the top-users label and a user title chosen from
 * the "userTitle" extra, and passes all launch extras on as the fragment's arguments. A search
 * request opens SelectUserActivity instead of the platform search.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.TopUsersFragment;

/**
 * Activity which hosts {@link TopUsersFragment} that lists top users.
 */

public class TopUserListActivity extends BaseActivity{

	
	public TopUserListActivity() {
		super(R.string.top_users_title);
	}

	
	TopUsersFragment fragment;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    
	    setContentView(R.layout.content_frame);
	    if(getActionBar() != null)
	    	 getActionBar().setSubtitle(R.string.top_users_subtitle);
	    
	    
	    fragment = new TopUsersFragment();
	    
	    fragment.setActivity(this);
	    
	    String userTitleName = "";
	    Bundle args1 = this.getIntent().getExtras();
	    if (args1 != null){
        	// getInt yields 0 when extras exist but lack the key, so that case shows user_title_0;
        	// values 0 to 4 pick a string and any other value leaves the name empty.
        	int userTitle =  args1.getInt("userTitle");
        	if (userTitle == 0){
        		userTitleName = this.getResources().getString(R.string.user_title_0);
        	}
        		else if (userTitle == 1){
        			userTitleName = this.getResources().getString(R.string.user_title_1);
        		} else if (userTitle == 2){
        			userTitleName = this.getResources().getString(R.string.user_title_2);
            } else if (userTitle == 3){
    			userTitleName = this.getResources().getString(R.string.user_title_3);
    		} else if (userTitle == 4){
    			userTitleName = this.getResources().getString(R.string.user_title_4);
        } else {
        	userTitleName = "";
        }
	    
        } else {
        	userTitleName = "";
        }
	    
	    
	    // For example, userTitle 2 gives the top-users title, a colon and the user_title_2 text;
	    // with no extras the title ends in ": ".
	    this.setTitle(this.getResources().getString(R.string.top_users_title)+": "+userTitleName);
	    
	    Bundle args = this.getIntent().getExtras();
	    fragment.setArguments(args);
	    
  	   
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();
	    
	}
	
	@Override
	public boolean onSearchRequested() {
		Intent i = new Intent(TopUserListActivity.this, SelectUserActivity.class);
        Bundle bundle = new Bundle();
        i.putExtras(bundle);
        // Started without asking for a result, so any result SelectUserActivity sets is not
        // delivered here; returning true tells the system the search request was handled.
        startActivity(i);
		 return true;
	}
	
	
}
