/*
 * Lets a signed-in user find another user and returns the chosen user's id to the caller as an
 * activity result. onResume places a UserFinderFragment whose selection listener puts "userid"
 * into this activity's own intent, sets RESULT_OK and finishes. onActivityResult handles speech
 * recognition results by listing the recognized phrases in a single-choice dialog; picking one
 * runs the fragment's search with that phrase. The "userid" key is the one
 * FindAndInviteMotivatorsActivity reads from its results.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.inmemory.UserItem;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.UserFinderFragment;
import mobi.melvivex.calorix.ui.fragment.motivators.UserListFragment;

public class SearchUserActivity extends BaseActivity {
	
	UserFinderFragment fragment;

    public SearchUserActivity()
	{
		super(R.string.find_user_title);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // Only request code 1234 with RESULT_OK is handled; other codes and cancelled recognitions
	    // are ignored, and super is not called.
	    if(requestCode==1234 && resultCode==RESULT_OK) { 
	        ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); 
	        // Copies the recognized phrases into an array for the dialog; two matches such as
	        // "anna" and "ana" give a two-row list.
	        final String[] items = new String[textMatchList.size()];
	        for(int i=0; i<items.length; i++)
	        {
	        	items[i] = textMatchList.get(i);
	        }
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
	        builder.setTitle(R.string.search_voice_perhaps_you_had_in_mind);  
	        
	        // -1 means no row starts out checked.
	        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					String sw = items[which];
					// Uses the fragment set in onResume, which is only set when the sign-in check
					// passed.
					fragment.doSearch(sw);
				}});
	        
	        AlertDialog ad = builder.create();  
	        ad.show();
	    }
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
	    	
			// Sets the layout again before the fragment is placed, so content_frame is present for
			// the replace below.
			setContentView(R.layout.content_frame);
		    fragment = new UserFinderFragment();
		    fragment.setActivity(this);
		    fragment.setSelectedListener(new UserListFragment.UserSelectedListener(){

				@Override
				public void userSelected(final UserItem user)
				{
					// Reuses the intent that started this screen as the result, with the picked
					// user's id added.
					final Intent intent = SearchUserActivity.this.getIntent();
					intent.putExtra("userid", user.getId());
					SearchUserActivity.this.setResult(RESULT_OK, intent);
					// When embedded in a parent activity, the result is also set on the parent so
					// it reaches the caller that way.
					if (SearchUserActivity.this.getParent() == null) 
					{
						SearchUserActivity.this.setResult(RESULT_OK, intent);
				    } 
					else 
				    {
						SearchUserActivity.this.getParent().setResult(RESULT_OK, intent);
				    }
					
					SearchUserActivity.this.finish();
				}});
		    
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
