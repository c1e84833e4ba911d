/*
 * Hosts a PreferenceListFragment built from R.xml.preferences_goals, with nothing added once the
 * screen is attached.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

public class ProfileGoalsActivity extends BaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener{

	
	public ProfileGoalsActivity() {
		super(R.string.profile_goals_title);
	}

	PreferenceListFragment fragment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.content_frame);	    
	    
	    
	    fragment = new PreferenceListFragment();
	    fragment.setActivity(this);
	    fragment.setXmlId(R.xml.preferences_goals);
	    // The fragment contributes no options menu items.
	    fragment.setHasOptionsMenu(false);
	    
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();
	}
	
	 
	

	/**
	 * No listeners are registered on the attached screen.
	 */
	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		

	}
	
	
	
	
}
