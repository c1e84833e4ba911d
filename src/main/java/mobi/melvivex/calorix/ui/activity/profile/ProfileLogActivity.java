/*
 * Shows the diary log settings from R.xml.preferences_log and keeps its "use_meals" checkbox and
 * "meals" text in step with the UserProfile singleton. onCreate attaches a PreferenceListFragment.
 * onPostCreate then copies the profile's values into the preferences it finds and registers this
 * activity as their change listener. onPreferenceChange writes each edit back to the profile and
 * stamps the "meals" key as modified. Each lookup is null-checked, so a preference that is not
 * found is skipped.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import java.util.StringTokenizer;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;

public class ProfileLogActivity extends BaseActivity implements Preference.OnPreferenceChangeListener, PreferenceListFragment.OnPreferenceAttachedListener {
	PreferenceListFragment fragment;

	public ProfileLogActivity() {
		super(R.string.profile_log_label);
	}

	/**
	 * Enables the "meals" preference only while meal use is on, and registers this activity as its
	 * listener again.
	 */
	private void changeVisibility(boolean status) {
		Preference preference = fragment.findPreference("meals");
		if ( preference != null ) {
			preference.setEnabled(status);
			preference.setOnPreferenceChangeListener(this);
		}	
	}
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.content_frame);
        
        fragment = new PreferenceListFragment();
        fragment.setActivity(this);
        fragment.setXmlId(R.xml.preferences_log);
        fragment.setHasOptionsMenu(false);
		
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		
		boolean use_meals = UserProfile.getInstance().isUseMeals();
		Preference prefUseMeals = fragment.findPreference("use_meals"); 
		if ( prefUseMeals != null ) {
			((CheckBoxPreference)prefUseMeals).setChecked(use_meals);
			prefUseMeals.setOnPreferenceChangeListener(this);
		}
		
		Preference prefMeals = fragment.findPreference("meals");
		if ( prefMeals != null ) {
			prefMeals.setEnabled(use_meals); 
			// Meals are stored one per line, but the title shows them comma-separated. A null
			// meals value shows an empty title.
			prefMeals.setTitle(UserProfile.getInstance().getMeals() != null ? UserProfile.getInstance().getMeals().replaceAll("\n", ", ") : "");
			prefMeals.setOnPreferenceChangeListener(this);
		}
		changeVisibility(use_meals);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		UserProfile profile = UserProfile.getInstance();
		
		if ( "use_meals".equals(preference.getKey()) ) {
			CheckBoxPreference prefUseMeals = ((CheckBoxPreference)preference);
			Boolean status = (Boolean)newValue;
			
			// The checkbox is set by hand because this method returns false, and the framework
			// then leaves the preference unchanged.
			prefUseMeals.setChecked(status);
			
			changeVisibility(status);
			profile.setUseMeals(status);
			// The timestamp is recorded under "meals" even for a "use_meals" change, so both
			// settings share one modification key.
			profile.setKeyModified("meals", System.currentTimeMillis());
		} else if ( "meals".equals(preference.getKey()) ) {
			// Comma-separated input is stored as one meal per line
			StringTokenizer st = new StringTokenizer((String)newValue, ",");
			
			String meal = "";
			
			while ( st.hasMoreElements() ) {
				String token = st.nextToken().trim();
				if ( token.length() > 0 ) {
					// The newline is added only between kept tokens. Empty pieces are
					// dropped, e.g. "Breakfast, ,Lunch" becomes "Breakfast\nLunch".
					meal += (meal.length() > 0 ? "\n" : "") + token;
				}
			}
			
			profile.setMeals(meal);
			profile.setKeyModified("meals", System.currentTimeMillis());
			((EditTextPreference) preference).setText(meal.replaceAll("\n", ", "));
			preference.setTitle(meal.replaceAll("\n", ", "));
			return false;
		}
    	return false;
	}

	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		
	}
}
