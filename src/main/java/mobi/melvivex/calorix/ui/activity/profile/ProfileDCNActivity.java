/*
 * Hosts ProfileDCNFragment and offers a back item in its menu whose effect depends on UserProfile.
 * With manual EER set, back opens ProfileDCNCalculateActivity; otherwise it just finishes.
 * ProfileDCNCalculateActivity opens this screen after a calculation or when manual EER is chosen.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.ui.fragment.preference.ProfileDCNFragment;

public class ProfileDCNActivity extends BaseActivity implements PreferenceListFragment.OnPreferenceAttachedListener{

	public ProfileDCNActivity() {
		super(R.string.profile_dcn_label);
	}

	public static final String TAG = ProfileDCNActivity.class.getName();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getSlidingMenu().setTouchModeAbove(2);
	    setContentView(R.layout.content_frame);	    
	    
	    
	    
	    ProfileDCNFragment fragment = new ProfileDCNFragment();
	    fragment.setActivity(this);
	    
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_dcn_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
		switch (item.getItemId()) {
		case R.id.menu_back:
			UserProfile profile = UserProfile.getInstance();
			// The calculate screen is started on top without finishing this one, so both stay on
			// the back stack.
			if (profile.isManualEer()) {
				
	            Intent i = new Intent(ProfileDCNActivity.this, ProfileDCNCalculateActivity.class);
	            Bundle bundle = new Bundle();
	            i.putExtras(bundle);
	            this.startActivity(i);
			} else {	
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * No listeners are registered on the attached screen.
	 */
	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
	}
}
