/*
 * Hosts a PreferenceListFragment built from R.xml.preferences. When the launch extras carry
 * ERROR_TITLE, it shows that error in an alert with ERROR_DESCRIPTION as the message. On each
 * resume the Google Fit checkbox is set from UserProfile, and onPreferenceAttached gives the
 * gender row a change listener. The fragment is created in onCreate, which lets onResume reach it.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.ui.preferences.GenderPreference;

/**
 * Shows the preferences from R.xml.preferences.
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
	    fragment.setHasOptionsMenu(false);
	    
	    getSupportFragmentManager().beginTransaction()
	    		.replace(R.id.content_frame, fragment)
	    		.commit();

	    // An error that could not be shown where it happened is shown here.
	    Bundle extras = getIntent().getExtras();
	    // Only ERROR_TITLE is tested, so a missing ERROR_DESCRIPTION leaves the dialog with a null
	    // message.
	    if (extras != null && extras.containsKey("ERROR_TITLE")) {
	    	new AlertDialog.Builder(this).setTitle(extras.getString("ERROR_TITLE"))
	    			.setMessage(extras.getString("ERROR_DESCRIPTION"))
	    			.setIcon(android.R.drawable.ic_dialog_alert)
	    			.setNeutralButton(android.R.string.ok, null).show();
	    }
	}
	
	 
	

	/** GoogleFitActivity switches Google Fit off again when it cannot connect: the row follows. */
	@Override
	protected void onResume() {
		super.onResume();
		// The cast expects a CheckBoxPreference under this key; a null lookup result is skipped
		// below.
		CheckBoxPreference fit = (CheckBoxPreference) fragment.findPreference(UserProfile.USE_GOOGLE_FIT_KEY_PROP);
		if (fit != null) {
			fit.setChecked(UserProfile.getInstance().isUseGoogleFit());
		}
	}

	/** GenderPreference keeps its list choice only through persistString, as on the calculation screen. */
	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		root.findPreference(UserProfile.GENDER_PROP).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				((GenderPreference) preference).persistString((String) newValue);
				// Returning false means the framework neither stores newValue nor updates the row
				// on its own.
				return false;
			}
		});
	}
	

	
}
