/*
 * Hosts a PreferenceListFragment that shows R.xml.preferences_measurements under the profile
 * measurements title. It registers no change listener and onPreferenceAttached does nothing, so
 * the preferences behave only as the fragment and the preference framework handle them.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

public class ProfileMeasurementsActivity extends BaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener {
	PreferenceListFragment fragment;

	public ProfileMeasurementsActivity () {
		super(R.string.profile_measurements_title);
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.content_frame);
        
        fragment = new PreferenceListFragment();
        fragment.setActivity(this);
        fragment.setXmlId(R.xml.preferences_measurements);
        fragment.setHasOptionsMenu(false);
        
		
        // replace() drops any fragment already in content_frame.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		
	}
}
