package mobi.melvivex.calorix.ui.activity.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceScreen;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

/**
 * Shows the preferences from R.xml.preferences. The attach callback does nothing, so the screen is
 * used as inflated.
 */
public class ProfileActivity extends BaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener{

	
	public ProfileActivity() {
		super(R.string.profile_title);
	}

	PreferenceListFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.content_frame);	    
	    
	    
	    fragment = new PreferenceListFragment();
	    fragment.setActivity(this);
	    fragment.setXmlId(R.xml.preferences);
	    // The fragment adds no options menu items of its own.
	    fragment.setHasOptionsMenu(false);
	    
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();

	    // An error that could not be shown where it happened is shown here.
	    Bundle extras = getIntent().getExtras();
	    if (extras != null && extras.containsKey("ERROR_TITLE")) {
	    	new AlertDialog.Builder(this).setTitle(extras.getString("ERROR_TITLE"))
	    			.setMessage(extras.getString("ERROR_DESCRIPTION"))
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setNeutralButton(android.R.string.ok, null).show();
	    }
	}
	
	 
	

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}
	

	
}
