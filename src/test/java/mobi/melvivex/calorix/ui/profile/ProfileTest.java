package mobi.melvivex.calorix.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.KeyValueRecord;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.profile.ProfileActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNActivity;
import mobi.melvivex.calorix.ui.activity.profile.ProfileDCNCalculateActivity;
import mobi.melvivex.calorix.ui.fragment.preference.PreferenceListFragment;
import mobi.melvivex.calorix.util.NutrientCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The profile screens and the daily needs they compute. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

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
		List<NutrientSetting> needs = NutrientCalculator.calculate(true, 80, 180, 30, 1.375f, 0, 0);
		float energy = (66 + 13.7f * 80 + 5 * 180 - 6.8f * 30) * 1.375f;
		assertEquals(energy, needs.get(0).getOptimal(), 1f);
		assertEquals(energy * 0.2f / 4, needs.get(1).getOptimal(), 1f);
		assertEquals(energy * 0.3f / 9, needs.get(2).getOptimal(), 1f);
		assertEquals(energy * 0.5f / 4, needs.get(3).getOptimal(), 1f);
		// lactating adds 500 kcal
		assertEquals(energy + 500, NutrientCalculator.calculate(true, 80, 180, 30, 1.375f, 0, 2).get(0).getOptimal(), 1f);
	}

	@Test
	public void calculatedNeedsAreStoredAndShown() throws Exception {
		KeyValueRecord weight = new KeyValueRecord();
		weight.setKey("p_p_11");
		weight.setValue(80f);
		weight.setModified(System.currentTimeMillis());
		KeyValueRecord height = new KeyValueRecord();
		height.setKey("p_p_10");
		height.setValue("180");
		height.setModified(System.currentTimeMillis());
		UserProfile.getInstance().storePreferences(java.util.Arrays.asList(weight, height));
		UserProfile.getInstance().setIndexPa(1.2f);
		ProfileDCNCalculateActivity activity = Robolectric.buildActivity(ProfileDCNCalculateActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertTrue(Shadows.shadowOf(activity).clickMenuItem(R.id.menu_calculate));
		ShadowLooper.idleMainLooper();
		NutrientSetting calories = CalorixApplication.getInstance().getMissionDb().findByType(0);
		assertTrue(calories.getOptimal() > 1000);
		assertEquals(ProfileDCNActivity.class.getName(),
				Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
