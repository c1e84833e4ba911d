/*
 * Drives the profile's weight, height, waist, nutrient and Google Fit preference classes through
 * the screens that host them, and checks what each one stores. Imperial input goes in through
 * persistFloat and is checked in metric, both on UserProfile and as the newest entry of the body
 * measurement history. Nutrient rows are switched through their CheckBox views, and the test
 * counts the stored nutrient settings and compares protein with the diet-ratio suggestion. The
 * Google Fit row is checked for starting its connect screen, and switching it off is checked for
 * removing imported diary entries.
 */
package mobi.melvivex.calorix.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.StandIn;
import mobi.melvivex.calorix.model.bo.BodyMeasurement;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.LauncherTest;
import mobi.melvivex.calorix.ui.activity.account.GoogleFitActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileMeasurementsActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.ui.fragment.preference.ProfileNutrientListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The profile's preference classes as their screens use them. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Before
	public void freshProfile() throws Exception {
		// Runs before each test, so every test starts from whatever profile state
		// StandIn.freshProfile leaves.
		StandIn.freshProfile();
	}

	@Test
	public void weightInPoundsIsStoredAndRecordedInKilograms() throws Exception {
		// With pounds on, weight and length preferences take and show imperial values and store
		// metric ones.
		UserProfile.getInstance().setPoundMeasure(true);
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		WeightPreference weight = (WeightPreference) ((PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame)).findPreference("p_p_11");

		// 176.37 lbs is about 80 kg (176.37 / 2.2046 ≈ 80.0), which is the figure asserted below
		// on the profile and in the history.
		weight.persistFloat(176.37f);
		// shown in pounds, converted once
		List<String> shown = LauncherTest.texts(activity.getWindow().getDecorView(), new ArrayList<String>());
		// The decor view's texts must hold the weight rounded to one decimal with its unit, so
		// 176.37 shows as "176.4 lbs"; a second conversion would show a different number.
		assertTrue(shown.toString(), shown.contains("176.4 lbs"));
		HeightPreference height = (HeightPreference) ((PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame)).findPreference("p_p_10");
		// A height that does not parse as a number is refused: persistString returns false.
		assertFalse(height.persistString("tall"));

		assertEquals(80f, UserProfile.getInstance().getWeight(), 0.01f);
		List<BodyMeasurement> history = CalorixApplication.getInstance().createMyDb().listEntriesBetween(0, Long.MAX_VALUE);
		// The newest history entry is the one just recorded, so it must also hold the metric 80 kg
		// rather than the pound value.
		assertEquals(80f, history.get(history.size() - 1).getValue(), 0.01f);
	}

	@Test
	public void measurementScreenStoresInchesAsCentimetres() throws Exception {
		UserProfile.getInstance().setPoundMeasure(true);
		ProfileMeasurementsActivity activity = Robolectric.buildActivity(ProfileMeasurementsActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		LengthPreference waist = (LengthPreference) ((PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame)).findPreference("p_p_12");

		// 30 inches × 2.54 = 76.2 cm, the value asserted on the profile key and on the newest
		// history entry.
		waist.persistFloat(30f);

		assertEquals(76.2f, UserProfile.getInstance().getFloatProperty("p_p_12"), 0.01f);
		List<BodyMeasurement> history = CalorixApplication.getInstance().createMyDb().listEntriesBetween(0, Long.MAX_VALUE);
		assertEquals(76.2f, history.get(history.size() - 1).getValue(), 0.01f);
	}

	@Test
	public void nutrientIsSwitchedOffAndOnWithItsSuggestion() throws Exception {
		// Diet ratio type 3 gives protein 40% of energy, and the protein check further down
		// depends on that share.
		UserProfile.getInstance().setDietRatioType(3); // high protein, 40:40:20
		ProfileDCNActivity activity = Robolectric.buildActivity(ProfileDCNActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ProfileNutrientListFragment tab = StandIn.shown(ProfileNutrientListFragment.class, activity.getSupportFragmentManager().getFragments());
		ListView list = tab.getListView();
		CheckBox first = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox);
		// The count is taken while the first row is on, so it serves as the baseline for the
		// removal and the restore.
		int stored = CalorixApplication.getInstance().getNutrientSettingsDb().listAll().size();
		assertTrue(first.isChecked());

		// Unchecking a row deletes its setting (count drops by one), and checking it again
		// recreates it (count back to the baseline).
		first.setChecked(false);
		assertEquals(stored - 1, CalorixApplication.getInstance().getNutrientSettingsDb().listAll().size());

		first.setChecked(true);
		assertEquals(stored, CalorixApplication.getInstance().getNutrientSettingsDb().listAll().size());
		// protein, switched off and on, takes the suggestion of the profile's diet ratio
		CheckBox protein = (CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox);
		protein.setChecked(false);
		protein.setChecked(true);
		// Protein carries 4 kcal per gram, so the suggestion is energy × 0.4 / 4; for example 2000
		// kcal gives 200 g. The tolerance is 1 g.
		assertEquals(CalorixApplication.getInstance().getNutrientSettingsDb().findByType(Nutrient.calories).getOptimal() * 0.4f / 4,
				CalorixApplication.getInstance().getNutrientSettingsDb().findByType(Nutrient.protein).getOptimal(), 1f);

		// its optimal value edited
		list.getAdapter().getView(0, null, list).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.opt_picker).findViewById(R.id.timepicker_input)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets any work posted to the main looper by the dialog's button run before the database
		// is read.
		ShadowLooper.idleMainLooper();
		boolean edited = false;
		// The row's setting is found by value: any stored setting whose optimal equals 1234 proves
		// that the edit was saved.
		for (NutrientSetting s : CalorixApplication.getInstance().getNutrientSettingsDb().listAll()) {
			edited |= s.getOptimal() == 1234f;
		}
		assertTrue(edited);
	}

	@Test
	public void googleFitIsConnectedAndItsImportsRemoved() throws Exception {
		ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		GoogleFitPreference fit = (GoogleFitPreference) ((PreferenceListFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.content_frame)).findPreference("p_user_google_fit_key");

		// Switching the row on does not only store the flag; it starts GoogleFitActivity to
		// connect.
		fit.persistBoolean(true);
		assertEquals(GoogleFitActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The flag is set directly, since no connection completes in this test, and an entry whose
		// food GUID starts with "fit:" stands for a Google Fit import.
		UserProfile.getInstance().setUseGoogleFit(true);
		DiaryEntry imported = new DiaryEntry();
		imported.setName("Walk");
		imported.setFoodGUID("fit:walk-1");
		imported.setDate(System.currentTimeMillis());
		imported.setCreated(System.currentTimeMillis());
		CalorixApplication.getInstance().getLogStore().createLog(imported);
		// Switching off asks for confirmation. The positive button starts the removal, and await
		// polls until no log with the "fit:" prefix is left in the full time range.
		fit.persistBoolean(false);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> CalorixApplication.getInstance().getLogStore()
				.getLogsByGuidPrefix(0, Long.MAX_VALUE, "fit:").isEmpty());
	}
}
