package mobi.melvivex.calorix.ui.activity.profile;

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
	}
	
	 
	

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}
	

	
}
