/*
 * Checks the profile screens and NutrientCalculator, which turns body data, activity index, diet
 * ratio type and pregnancy state into daily needs. The list rows are driven as a user would drive
 * them: tap finds a preference's row in the fragment's list, choose picks a dialog entry, and
 * shown reads the row's summary. One long test walks the main profile screen, the Google Fit round
 * trip, the calculation screen and the log screen in order; Google Fit only behaves as asserted
 * because an earlier step in that same test switched the profile to female. Another test stores
 * weight and height as raw key-value records and checks the needs computed from the calculate
 * menu.
 */
package mobi.melvivex.calorix.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.account.GoogleFitActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNCalculateActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileLogActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileMeasurementsActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.util.NutrientCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The profile screens and the daily needs they compute. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Before
	public void freshProfile() throws Exception {
		// Runs before each test, so every test starts from whatever profile state
		// StandIn.freshProfile leaves.
		StandIn.freshProfile();
	}

	@Test
	public void profileScreenShowsTheProfilesPreferences() throws Exception {
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceListFragment fragment = (PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertNotNull(fragment.findPreference("p_p_11"));
		assertNotNull(fragment.findPreference("p_gender"));
	}

	@Test
	public void dailyNeedsFollowTheProfile() {
		// a 30 year old man, 80 kg, 180 cm, lightly active, balanced diet (50:20:30)
		List<NutrientSetting> needs = NutrientCalculator.calculate(false, 80, 180, 30, 1.375f, 0, 0);
		// Male energy is (66 + 1096 + 900 − 204) × 1.375 = 1858 × 1.375 ≈ 2554.75 kcal.
		float energy = (66 + 13.7f * 80 + 5 * 180 - 6.8f * 30) * 1.375f;
		assertEquals(energy, needs.get(0).getOptimal(), 1f);
		// Protein and carbohydrate are divided by 4 kcal per gram and fat by 9: 2554.75 × 0.2 / 4
		// ≈ 127.7 g protein, × 0.3 / 9 ≈ 85.2 g fat, × 0.5 / 4 ≈ 319.3 g carbohydrate.
		assertEquals(energy * 0.2f / 4, needs.get(1).getOptimal(), 1f);
		assertEquals(energy * 0.3f / 9, needs.get(2).getOptimal(), 1f);
		assertEquals(energy * 0.5f / 4, needs.get(3).getOptimal(), 1f);
		// the manual ratio (the last entry) is the profile's own
		UserProfile.getInstance().setDietRatioProtein(35);
		// Ratio type 4 reads the protein share from the profile, so 35% gives 2554.75 × 0.35 / 4 ≈
		// 223.5 g.
		assertEquals(energy * 0.35f / 4, NutrientCalculator.calculate(false, 80, 180, 30, 1.375f, 4, 0).get(1).getOptimal(), 1f);
		// lactating adds 500 kcal
		assertEquals(energy + 500, NutrientCalculator.calculate(false, 80, 180, 30, 1.375f, 0, 2).get(0).getOptimal(), 1f);
		// a woman (the profile's gender flag set) by the female formula: 44, 70 kg, 160 cm, sedentary
		assertEquals(1690, NutrientCalculator.calculate(true, 70, 160, 44, 1.2f, 0, 0).get(0).getOptimal(), 0.5f);
	}

	/** Taps the row of the preference with this key, as a finger on the list would. */
	private static void tap(PreferenceListFragment fragment, String key) {
		// Matches rows by identity with the Preference object, so the row found is that exact
		// preference. A key with no row fails the test rather than passing silently.
		ListView list = fragment.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				// A fresh row view is built for the click, and both position and id are set to i,
				// as a ListView adapter without stable ids would report.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list row and picks the entry at index in the dialog it opens. */
	private static void choose(PreferenceListFragment fragment, String key, int index) {
		tap(fragment, key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Shadows.shadowOf(dialog).clickOnItem(index);
		// the list posts its dismiss to the dialog's window, which Robolectric does not run
		dialog.dismiss();
		// Runs the change listeners the pick posted, so the profile and the summaries are updated
		// before the caller checks them.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Returns the summary text of a ListPreference's row. It relies on the summary being the
	 * second child of the row view that getView builds.
	 */
	private static String shown(PreferenceListFragment fragment, String key) {
		ListPreference pref = (ListPreference) fragment.findPreference(key);
		ViewGroup row = (ViewGroup) pref.getView(null, fragment.getListView());
		// The text is read from a row built fresh, so it reflects the summary as it stands now and
		// not a cached view.
		return ((TextView) row.getChildAt(1)).getText().toString();
	}

	@Test
	public void rowsOpenTheirDialogsAndStoreTheChoice() throws Exception {
		ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
		ProfileActivity activity = controller.get();
		ShadowLooper.idleMainLooper();
		PreferenceListFragment profile = (PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Gender index 0 leaves isGender false and index 1 sets it, so the profile ends female for
		// the rest of this test.
		choose(profile, "p_gender", 0);
		assertFalse(UserProfile.getInstance().isGender());
		choose(profile, "p_gender", 1);
		assertTrue(UserProfile.getInstance().isGender());
		assertEquals("Female", shown(profile, "p_gender"));
		// Activity entry 3 maps to index 1.725, summarised as "Very active".
		choose(profile, "p_dcn_iPa", 3);
		assertEquals(1.725f, UserProfile.getInstance().getIndexPa(), 0.001f);
		assertEquals("Very active", shown(profile, "p_dcn_iPa"));
		// Pregnancy entry 2 is stored as 2, the lactating value that NutrientCalculator adds 500
		// kcal for.
		choose(profile, "p_pregnant", 2);
		assertEquals(2, UserProfile.getInstance().getPregnantOrLactating());
		// The weight row opens its own dialog instead of a list of entries.
		tap(profile, "p_p_11");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// a sub-screen row opens its screen
		ListView list = profile.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The first row that carries an Intent is the sub-screen link. A click on it starts
			// the measurements screen, which confirms which sub-screen that row leads to.
			if (((Preference) list.getAdapter().getItem(i)).getIntent() != null) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		assertEquals(ProfileMeasurementsActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// Google Fit cannot connect here: the flag and the row go back off
		tap(profile, UserProfile.USE_GOOGLE_FIT_KEY_PROP);
		assertEquals(GoogleFitActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The profile screen is paused while GoogleFitActivity runs, and resumed after it
		// finishes, so the row's resume handling can re-read the flag.
		controller.pause();
		GoogleFitActivity fit = Robolectric.buildActivity(GoogleFitActivity.class).setup().get();
		// Without a connection the Google Fit screen finishes by itself; await polls until it
		// does.
		StandIn.await(() -> fit.isFinishing());
		controller.resume();
		assertFalse(UserProfile.getInstance().isUseGoogleFit());
		assertFalse(((CheckBoxPreference) profile.findPreference(UserProfile.USE_GOOGLE_FIT_KEY_PROP)).isChecked());

		// the calculation screen: a diet ratio, and the needs of the woman chosen above
		ProfileDCNCalculateActivity calculate = Robolectric.buildActivity(ProfileDCNCalculateActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceListFragment dcn = (PreferenceListFragment) calculate.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		assertNotNull(dcn.findPreference("p_pregnant"));
		// Diet type 2, "Low carb", fixes the ratios, so the carbohydrate row is disabled; type 4,
		// "Manual", enables it for entry.
		choose(dcn, "p_dr_type", 2);
		assertEquals(2, UserProfile.getInstance().getDietRatioType());
		assertEquals("Low carb", shown(dcn, "p_dr_type"));
		assertFalse(dcn.findPreference("p_dr_carb").isEnabled());
		// manual ratios are entered on the rows
		choose(dcn, "p_dr_type", 4);
		assertEquals("Manual", shown(dcn, "p_dr_type"));
		assertTrue(dcn.findPreference("p_dr_carb").isEnabled());

		// the log settings
		ProfileLogActivity log = Robolectric.buildActivity(ProfileLogActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		PreferenceListFragment logRows = (PreferenceListFragment) log.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		// Log trim entry 3 keeps 365 days, summarised as "One year".
		choose(logRows, "p_trim_log", 3);
		assertEquals(365, UserProfile.getInstance().getTrimLog());
		assertEquals("One year", shown(logRows, "p_trim_log"));
	}

	@Test
	public void calculatedNeedsAreStoredAndShown() throws Exception {
		// Weight and height go in as raw key-value records. Height is stored as the string "180"
		// and weight as a float, as the two preferences keep them.
		KeyValueRecord weight = new KeyValueRecord();
		weight.setKey("p_p_11");
		weight.setValue(80f);
		weight.setModified(System.currentTimeMillis());
		KeyValueRecord height = new KeyValueRecord();
		height.setKey("p_p_10");
		height.setValue("180");
		height.setModified(System.currentTimeMillis());
		UserProfile.getInstance().storePreferences(Arrays.asList(weight, height));
		UserProfile.getInstance().setIndexPa(1.2f);
		UserProfile.getInstance().setDietRatioType(3); // high protein, 40:40:20
		ProfileDCNCalculateActivity activity = Robolectric.buildActivity(ProfileDCNCalculateActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// clickMenuItem returns true only if the calculate item was handled. The idle after it
		// lets the stored needs and the start of the next screen settle.
		assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.menu_calculate));
		ShadowLooper.idleMainLooper();
		// Type 0 is read as the energy setting. More than 1000 kcal shows that a real calculation
		// ran, and protein must be 40% of it at 4 kcal per gram.
		NutrientSetting calories = CalorixApplication.getInstance().getNutrientSettingsDb().findByType(0);
		assertTrue(calories.getOptimal() > 1000);
		assertEquals(calories.getOptimal() * 0.4f / 4, CalorixApplication.getInstance().getNutrientSettingsDb()
				.findByType(Nutrient.protein).getOptimal(), 1f);
		// After calculating, the screen moves on to the nutrient list of ProfileDCNActivity.
		assertEquals(ProfileDCNActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
