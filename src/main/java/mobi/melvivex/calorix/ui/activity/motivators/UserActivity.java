/*
 * Shows one user's page in UserFragment for a signed-in user. The launch extras, which carry the
 * user id under USERID, are passed to the fragment as its arguments. Without an account and a
 * valid session it starts SigninActivity instead.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.UserFragment;

/**
 * Activity which displays user data.
 */
public class UserActivity extends BaseActivity {

	public static final String USERID = "userid";
	
	
	public UserActivity() {
		super(R.string.title_chat);
	}
	
	UserFragment fragment;
	private int userid;
	Bundle extras = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		 // Extras are read once here and reused in every onResume.
		 extras = getIntent().getExtras();

		 // Window features must be requested before any content is set, so this runs before
		 // super.onCreate and setContentView.
		 requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	    
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.content_frame);
	    
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid()){
			
			
			
			// getInt returns 0 when the extras lack the key.
			userid = extras.getInt(USERID);
			


			this.setTitle(getResources().getString(R.string.user_page_title));
			
			// A new fragment replaces the previous one on each resume.
			fragment = new UserFragment();
		    
			fragment.setArguments(extras);
			
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, fragment)
					.commit();
	    	
		    
			
		    
		    
		}else {
			
		    Intent i = new Intent(UserActivity.this, SigninActivity.class);
	        Bundle bundle = new Bundle();
	        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        i.putExtras(bundle);
	        startActivity(i);
		
		
	}
	}
	
	

}
