package mobi.melvivex.calorix.model.bo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own resources, made by aapt, resolve under Robolectric through the labels' lookups. */
@RunWith(RobolectricTestRunner.class)
public class NutrientLabelTest {

	private static Nutrient of(int type) {
		Nutrient n = new Nutrient();
		n.setType(type);
		return n;
	}

	@Test
	public void labelsAndUnitsComeFromTheAppsResources() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("Calories", context.getString(Nutrient.getNutrientLabel(of(Nutrient.calories))));
		assertEquals("kcal", context.getString(Nutrient.getMeasureLabel(of(Nutrient.calories))));
		assertEquals("g", context.getString(Nutrient.getMeasureLabel(of(Nutrient.protein))));
		assertEquals("mg", context.getString(Nutrient.getMeasureLabel(of(Nutrient.iron))));
		assertEquals("µg", context.getString(Nutrient.getMeasureLabel(of(Nutrient.selenium))));
	}
}
