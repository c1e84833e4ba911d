/*
 * Collects the inputs for a nutrient calculation as preferences and, from the menu, recomputes
 * every stored nutrient setting from them. The fragment's attached screen arrives in
 * onPreferenceAttached, which caches the rows in fields and registers this activity as their
 * listener. onPreferenceChange then persists each edit by hand, shows or hides the p_pregnant row
 * and switches the diet ratio rows between fixed and manual. The calculate item reads UserProfile,
 * runs NutrientCalculator, copies min, max and optimal onto each row from StatsRepository and
 * opens ProfileDCNActivity.
 */
package mobi.melvivex.calorix.ui.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.ui.preferences.DatePickerPreference;
import mobi.melvivex.calorix.ui.preferences.DietRatioPreference;
import mobi.melvivex.calorix.ui.preferences.GenderPreference;
import mobi.melvivex.calorix.ui.preferences.HeightPreference;
import mobi.melvivex.calorix.ui.preferences.LifestylePreference;
import mobi.melvivex.calorix.ui.preferences.SeekBarPreference;
import mobi.melvivex.calorix.util.NutrientCalculator;

import app.db.exercise.FoodRepository;
import app.db.exercise.StatsRepository;

public class ProfileDCNCalculateActivity extends BaseActivity implements
		Preference.OnPreferenceChangeListener, PreferenceListFragment.OnPreferenceAttachedListener, Preference.OnPreferenceClickListener{

	public ProfileDCNCalculateActivity() {
		super(R.string.profile_dcn_calculate_label);
	}

	public static final String TAG = ProfileDCNCalculateActivity.class.getName();
	/**
	 * Both onCreate and onPreferenceAttached create this only when it is null, so whichever runs
	 * first builds it.
	 */
	PreferenceListFragment fragment;
	Preference prefSex;
	Preference prefBirthday;
	Preference prefHeight;
	Preference prefWeight;
	Preference prefPa;
	/**
	 * Kept in a field because changeVisibility removes this row from the screen and needs the
	 * reference to add it back.
	 */
	Preference pregnantPref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSlidingMenu().setTouchModeAbove(0);
		setContentView(R.layout.content_frame);
		
		if (fragment == null) {
			initFragment();
		}
		
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commit();
	}
	
	private void initFragment() {
		fragment = new PreferenceListFragment();
		fragment.setActivity(this);
		fragment.setXmlId(R.xml.preferences_calculate_dcn);
		fragment.setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profile_calculate_dcn_menu_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Take appropriate action for each action item click
	    switch (item.getItemId()) {
	    case R.id.menu_calculate: {
	    	UserProfile profile = UserProfile.getInstance();
	    	
	    	// Age is in whole years: the millisecond difference is divided as a long by 365 days
	    	// before widening to float, so 30 years and 200 days gives 30.0. With no birthday, age
	    	// stays 0.
	    	float age = 0f;
	    	if (profile.getBirthday() != null) {
	    		long bd = profile.getBirthday().getTime();
	    		age = (System.currentTimeMillis() - bd) / (365L * 24 * 60 * 60 * 1000);
	    	}
	    	
	    	CharSequence[] drValues = getResources().getTextArray(R.array.diet_ratio_values);
    		// drType becomes the position of the profile's type in diet_ratio_values, not the type
    		// itself. For example, with values 1, 2, 3 and profile type 2, the loop stops at index
    		// 1.
    		int drType = 0;
    		for (CharSequence drValue : drValues) {
    			if (drValue.toString().equals(Integer.toString(profile.getDietRatioType()))) {
    				break;
    			}
    			drType++;
    		}
    		// fall back to the first ratio type when none matches
    		if (drType == drValues.length) {
    			drType = 0;
    		}
	    	
	    	List<NutrientSetting> cms = NutrientCalculator.calculate(
	    			profile.isGender(), profile.getWeight(), profile.getHeight(), 
	    			age, profile.getIndexPa(), drType, profile.getPregnantOrLactating());
	    	
	    	
	    	// Calculated settings are keyed by type; if two share a type, the later one wins.
	    	Map<Byte, NutrientSetting> nCms = new HashMap<Byte, NutrientSetting>();
	    	for(NutrientSetting nCm : cms) {
	    		nCms.put(nCm.getType(), nCm);
	    	}
	    	
	    	StatsRepository statsRepository = CalorixApplication.getInstance().getNutrientSettingsDb();
	    	List<NutrientSetting> dbCms = statsRepository.listAll();
	    	boolean saved = true;
	    	// Each stored row takes min, max and optimal from the calculated setting of its own
	    	// type, plus a new timestamp; this loop only updates existing rows.
	    	for (NutrientSetting dbCm : dbCms) {
	    		NutrientSetting nCm =  nCms.get(dbCm.getType());

	    		dbCm.setMax(nCm.getMax());
	    		dbCm.setMin(nCm.getMin());
	    		dbCm.setOptimal(nCm.getOptimal());
	    		dbCm.setTimestamp(System.currentTimeMillis());
	    		
	    		try {
	    			statsRepository.update(dbCm);
		    	} catch (SQLException ex) {
		    		Log.d(TAG, "Couldn't save nutrient setting");
		    		// A failed update is logged and the loop goes on, so one bad row only
		    		// suppresses the confirmation toast.
		    		saved = false;
		    	}
	    	}
	    	
            // Opens ProfileDCNActivity and, when every setting was stored, confirms the save with
            // a toast. The break leads to returning true.
            Intent i = new Intent(ProfileDCNCalculateActivity.this, ProfileDCNActivity.class);
            Bundle bundle = new Bundle();
            i.putExtras(bundle);
            this.startActivity(i);
            
            if (saved) {
                Toast.makeText(this, R.string.profile_dcn_settings_saved, Toast.LENGTH_LONG).show();
            }
	    	break;
	    }
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
		return true;
	}
	
	@Override
	public void onPreferenceAttached(PreferenceScreen root, int xmlId) {
		// Builds the fragment if this callback comes first, then hands it the root screen so
		// findPreference searches that screen.
		if (fragment == null) {
			initFragment();
		}
		
		fragment.setPreferenceScreen(root);
		prefSex = (Preference)fragment.findPreference("p_gender");
		// Listeners are wired only when the root contains p_gender; the other rows are then
		// dereferenced without checks.
		if (prefSex != null) {
			prefSex.setOnPreferenceChangeListener(this);
			prefHeight = fragment.findPreference("p_p_10");
			prefHeight.setOnPreferenceChangeListener(this);
			prefWeight = fragment.findPreference("p_p_11");
			prefWeight.setOnPreferenceChangeListener(this);
			prefBirthday = fragment.findPreference("p_birthday");
			prefBirthday.setOnPreferenceChangeListener(this);
			prefPa = fragment.findPreference("p_dcn_iPa");
			prefPa.setOnPreferenceChangeListener(this);
			pregnantPref = fragment.findPreference("p_pregnant");
			// p_mErr gets a click listener, not a change listener, so taps on it go to
			// onPreferenceClick.
			fragment.findPreference("p_mErr").setOnPreferenceClickListener(this);
			
			Preference prefDrType = fragment.findPreference("p_dr_type");
			prefDrType.setOnPreferenceChangeListener(this);
			boolean manual = false;
			String drType = ((DietRatioPreference)prefDrType).getValue();
			// diet ratio type 6 means the ratios are entered manually
			if (6 == Integer.parseInt(drType)) {
				manual = true;
			}
			Preference prefDrCarb = fragment.findPreference("p_dr_carb");
			// The three ratio rows are editable only in manual mode.
			prefDrCarb.setEnabled(manual);
			prefDrCarb.setOnPreferenceChangeListener(this);
			Preference prefDrProtein = fragment.findPreference("p_dr_protein");
			prefDrProtein.setEnabled(manual);
			prefDrProtein.setOnPreferenceChangeListener(this);
			Preference prefDrFat = fragment.findPreference("p_dr_fat");
			prefDrFat.setEnabled(manual);
			prefDrFat.setOnPreferenceChangeListener(this);
			// Applies the current type's fixed ratios to the profile and the rows before the user
			// changes anything.
			updateRatios(manual, drType);
			
			// The p_pregnant row is shown only when the profile's isGender() is true.
			changeVisibility(UserProfile.getInstance().isGender());
		}
	}

	/**
	 * Returning false makes the framework ignore newValue, so every branch that returns false
	 * stores the value itself. The three ratio sliders return true and let the framework persist
	 * them.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		UserProfile profile = UserProfile.getInstance();
		if ("p_mErr".equals(preference.getKey())) {
			CheckBoxPreference pref = (CheckBoxPreference)preference;
			Boolean merr = (Boolean)newValue;
			// The checkbox is set by hand because the false return leaves it unchanged.
			pref.setChecked(merr);
			profile.setManualEer(merr);
			
			if (merr) {
                Intent i = new Intent(ProfileDCNCalculateActivity.this, ProfileDCNActivity.class);
                Bundle bundle = new Bundle();
                i.putExtras(bundle);
                this.startActivity(i);
			}
		} else 	if ("p_gender".equals(preference.getKey())) {
			GenderPreference pref = (GenderPreference)preference;
			String value = (String)newValue;
			pref.persistString(value);
			// Visibility is recomputed from the profile after the new choice is persisted.
			changeVisibility(UserProfile.getInstance().isGender());
		} else if (preference.getKey().equals("p_p_10")) {
			HeightPreference pref = (HeightPreference)preference;
			String value = (String)newValue;
			pref.persistString(value);
		} else 	if ("p_birthday".equals(preference.getKey())) {
			DatePickerPreference pref = (DatePickerPreference)preference;
			Date date = (Date)newValue;
			// The date is stored through the preference's own update method rather than
			// persistString.
			pref.update(date);
		} else 	if ("p_dcn_iPa".equals(preference.getKey())) {
			LifestylePreference pref = (LifestylePreference)preference;
			String ipa = (String)newValue;
			pref.persistString(ipa);
			// The value is both persisted and set on the row, since the false return does neither.
			pref.setValue(ipa);
		} else if ("p_dr_carb".equals(preference.getKey())) {
			return true;
		} else if ("p_dr_protein".equals(preference.getKey())) {
			return true;
		} else if ("p_dr_fat".equals(preference.getKey())) {
			return true;
		} else if ("p_dr_type".equals(preference.getKey())) {
			boolean manual = false;
			String drType = (String)newValue;
			if (6 == Integer.parseInt(drType)) {
				manual = true;
			}
			DietRatioPreference prefDrType = (DietRatioPreference)preference;
			prefDrType.setValue(drType);
			// The profile keeps the raw type number, which the calculate item later looks up in
			// diet_ratio_values.
			profile.setDietRatioType(Integer.parseInt(drType));
			
			updateRatios(manual, drType);
		}
		
		return false;
	}
	
	/**
	 * Adds or removes the cached row on the root screen; the argument passed in is the profile's
	 * isGender() value.
	 */
	private void changeVisibility(boolean isPregnant) {
		if (isPregnant) {
			fragment.getPreferenceScreen().addPreference(pregnantPref);
		} else {
			fragment.getPreferenceScreen().removePreference(pregnantPref);
		}
	}
	
	/**
	 * In fixed mode, the entry for the type is split on colons into carb, protein and fat; an
	 * entry such as "50:20:30" gives 50, 20 and 30. Each value that differs from the profile is
	 * stored there and recorded as a timestamped BodyMeasurement with its own type byte. A failed
	 * insert is only logged, and the profile keeps the new value. The three sliders are then
	 * enabled only in manual mode, and in fixed mode they are persisted with the parsed values; in
	 * manual mode nothing is written.
	 */
	private void updateRatios(boolean manual, String drType) {
		int carb = 0;
		int prot = 0;
		int fat = 0;
		UserProfile profile = UserProfile.getInstance();
		if (!manual) {
			CharSequence[] drInfos = getResources().getTextArray(R.array.diet_ratio_values_info);
			// Unlike the calculate item, this uses the type number as the array index as is,
			// without looking it up in diet_ratio_values.
			int drInfoIdx = Integer.parseInt(drType);
			StringTokenizer st = new StringTokenizer(drInfos[drInfoIdx].toString(), ":");
			carb = Integer.parseInt(st.nextToken());
			prot = Integer.parseInt(st.nextToken());
			fat = Integer.parseInt(st.nextToken());
			FoodRepository foodDb = CalorixApplication.getInstance().createMyDb();
			if (profile.getDietRatioCarb() != carb) {
				profile.setDietRatioCarb(carb);
				BodyMeasurement bm = new BodyMeasurement();
				bm.setDate(System.currentTimeMillis());
				bm.setType((byte)4);
				bm.setValue(carb);
		        try {
		        	foodDb.createEntry(bm);
		        } catch (SQLException ex) {
		        	Log.e(TAG, ex.toString());
		        }
			}
			if (profile.getDietRatioProtein() != prot) {
				profile.setDietRatioProtein(prot);
				BodyMeasurement bm = new BodyMeasurement();
				bm.setDate(System.currentTimeMillis());
				bm.setType((byte)2);
				bm.setValue(prot);
		        try {
		        	foodDb.createEntry(bm);
		        } catch (SQLException ex) {
		        	Log.e(TAG, ex.toString());
		        }
			}
			if (profile.getDietRatioFat() != fat) {
				profile.setDietRatioFat(fat);
				BodyMeasurement bm = new BodyMeasurement();
				bm.setDate(System.currentTimeMillis());
				bm.setType((byte)3);
				bm.setValue(fat);
		        try {
		        	foodDb.createEntry(bm);
		        } catch (SQLException ex) {
		        	Log.e(TAG, ex.toString());
		        }
			}
		}
		
		Preference prefDRCarb = (Preference)fragment.findPreference("p_dr_carb");
		prefDRCarb.setEnabled(manual);
		if (!manual) {
			((SeekBarPreference)prefDRCarb).persistInt(carb);
		}
		Preference prefDRProtein = fragment.findPreference("p_dr_protein");
		prefDRProtein.setEnabled(manual);
		if (!manual) {
			((SeekBarPreference)prefDRProtein).persistInt(prot);
		}
		Preference prefDRFat = fragment.findPreference("p_dr_fat");
		prefDRFat.setEnabled(manual);
		if (!manual) {
			((SeekBarPreference)prefDRFat).persistInt(fat);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only p_mErr registers this click listener, so any click here turns manual EER on before
		// opening ProfileDCNActivity; returning true marks the click as handled.
		UserProfile.getInstance().setManualEer(true);
		
        Intent i = new Intent(ProfileDCNCalculateActivity.this, ProfileDCNActivity.class);
        Bundle bundle = new Bundle();
        i.putExtras(bundle);
        this.startActivity(i);
	    	
	    return true;
	}
}
