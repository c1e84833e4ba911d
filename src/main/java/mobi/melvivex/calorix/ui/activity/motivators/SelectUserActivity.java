/*
 * Lets a signed-in user pick another user and returns that user's id to the caller. Each onResume
 * checks for an account and a valid session. If both hold, it installs a new SelectUserFragment
 * whose selection listener puts the id under "userid" in the result and finishes; otherwise it
 * starts SigninActivity. Speech results arriving in onActivityResult are offered in a dialog, and
 * the chosen phrase is searched through the fragment field that onResume set.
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
import mobi.melvivex.calorix.ui.fragment.motivators.SelectUserFragment;
import mobi.melvivex.calorix.ui.fragment.motivators.UserListFragment;

public class SelectUserActivity extends BaseActivity{

	public SelectUserActivity() {
		super(R.string.select_user_title);
	}
	
	SelectUserFragment fragment;
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to request code 1234 is handled; any other result or a
		// cancellation is ignored.
		if (requestCode != 1234 || resultCode != RESULT_OK) {
			return;
		}
		
		ArrayList<String> matches = data.getStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS);
		// populate the Matches
		final String[] items = new String[matches.size()];
		// The matches are copied into a final array because the dialog takes an array and the
		// click listener reads from it by position.
		for (int i = 0; i < items.length; ++i) {
			items[i] = matches.get(i);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.search_voice_perhaps_you_had_in_mind);
		// Passing -1 leaves no item checked; a tap runs the search but does not by itself dismiss
		// the dialog.
		builder.setSingleChoiceItems(items, -1,
				new DialogInterface.OnClickListener() {
		
					public void onClick(DialogInterface dialog, int item) {
						String doSearchString = items[item];
						
						fragment.doSearch(doSearchString);
					}
				});
		builder.create().show();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		
	
	 	
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.content_frame);
	    
	}
	  

	@Override
	protected void onResume() {
		super.onResume();
		if(AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid()){
			
			this.getSlidingMenu().setTouchModeAbove(0);
			
			
	    	
		    
		    setContentView(R.layout.content_frame);
		    
		    
		    fragment = new SelectUserFragment();
		    fragment.setActivity(this);
		  
		    fragment.setSelectedListener(new UserListFragment.UserSelectedListener() {
				
				public void userSelected(UserItem item) {
					Intent data = getIntent();
					// The result is the launching intent with "userid" added, so the caller also
					// gets back its own extras.
					data.putExtra("userid", item.getId());
					setResult(RESULT_OK, data);
					
					
					// When this activity is embedded in a parent activity, the result is also set
					// on the parent.
					if (getParent() == null) {
						setResult(RESULT_OK, data);
					} else {
						getParent().setResult(RESULT_OK, data);
					}
					finish();
				}
			});
		    
			    
			   
			    getSupportFragmentManager().beginTransaction()
			    		.replace(R.id.content_frame, fragment)
			    		.commit();
		    
		}else {
			
		    Intent i = new Intent(SelectUserActivity.this, SigninActivity.class);
	        Bundle bundle = new Bundle();
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.putExtras(bundle);
	        startActivity(i);
		
		
	}
	}
	
	
}
