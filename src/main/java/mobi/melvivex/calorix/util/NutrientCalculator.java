package mobi.melvivex.calorix.util;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Nutrient;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;

/**
 * Daily needs. Energy is the Harris-Benedict rate times the activity index, plus 300 kcal in
 * pregnancy and 500 while lactating; it is split into carbohydrate, protein and fat by the diet
 * ratio "carb:prot:fat" (percent of energy; 4, 4 and 9 kcal per gram; the manual ratio is the
 * profile's own). Each need gets a range of 10 % around it. The suggestions add the adult
 * reference intakes of the other nutrients.
 */
public class NutrientCalculator {

	/** Reference intakes: type, then male and female amounts in the nutrient's unit. */
	private static final float[][] REFERENCE = {
		{ Nutrient.calcium, 1000, 1000 }, { Nutrient.iron, 8, 18 }, { Nutrient.magnesium, 400, 310 },
		{ Nutrient.phosphorus, 700, 700 }, { Nutrient.potassium, 3400, 2600 }, { Nutrient.zinc, 11, 8 },
		{ Nutrient.copper, 0.9f, 0.9f }, { Nutrient.manganese, 2.3f, 1.8f }, { Nutrient.selenium, 55, 55 },
		{ Nutrient.iodine, 150, 150 }, { Nutrient.vitC, 90, 75 }, { Nutrient.thiamin, 1.2f, 1.1f },
		{ Nutrient.ribolfavin, 1.3f, 1.1f }, { Nutrient.niacin, 16, 14 }, { Nutrient.pantoAcid, 5, 5 },
		{ Nutrient.vitB6, 1.3f, 1.3f }, { Nutrient.folate, 400, 400 }, { Nutrient.choline, 550, 425 },
		{ Nutrient.vitB12, 2.4f, 2.4f }, { Nutrient.biotin, 30, 30 }, { Nutrient.vitARAE, 900, 700 },
		{ Nutrient.vitE, 15, 15 }, { Nutrient.vitK, 120, 90 }, { Nutrient.vitD, 15, 15 } };

	/** Limits not to exceed: type and amount; sugar and saturated fat as a share of energy. */
	private static final float[][] LIMITS = { { Nutrient.sodium, 2300 }, { Nutrient.cholestrl, 300 } };

	/** Every nutrient type, in code order. */
	public static List<Integer> getNutrientTypes() {
		List<Integer> types = new ArrayList<Integer>();
		for (int t = Nutrient.calories; t <= Nutrient.vitB10; t++) {
			types.add(t);
		}
		return types;
	}

	/** Energy, protein, fat and carbohydrate (types 0 to 3). gender is true for a woman, as UserProfile.isGender(). */
	public static List<NutrientSetting> calculate(boolean gender, float weight, float height, float age, float indexPa,
			int drType, int pregnantOrLactating) {
		float energy = DisplayUtils.calculateBmr(!gender, weight, height, age, indexPa);
		if (pregnantOrLactating == 1) {
			energy += 300;
		} else if (pregnantOrLactating == 2) {
			energy += 500;
		}
		Resources res = CalorixApplication.getInstance().getContext().getResources();
		CharSequence[] ratios = res.getTextArray(R.array.diet_ratio_values_info);
		int entry = drType < ratios.length ? drType : 0;
		String ratio = ratios[entry].toString();
		// the manual entry takes the shares entered on the profile
		CharSequence value = res.getTextArray(R.array.diet_ratio_values)[entry];
		if (Integer.toString(UserProfile.DIET_RATIO_CUSTOM).equals(value.toString())) {
			UserProfile profile = UserProfile.getInstance();
			ratio = profile.getDietRatioCarb() + ":" + profile.getDietRatioProtein() + ":" + profile.getDietRatioFat();
		}
		StringTokenizer st = new StringTokenizer(ratio, ":");
		float carb = Float.parseFloat(st.nextToken());
		float prot = Float.parseFloat(st.nextToken());
		float fat = Float.parseFloat(st.nextToken());

		List<NutrientSetting> settings = new ArrayList<NutrientSetting>();
		settings.add(around(Nutrient.calories, energy));
		settings.add(around(Nutrient.protein, energy * prot / 100 / 4));
		settings.add(around(Nutrient.fat, energy * fat / 100 / 9));
		settings.add(around(Nutrient.carb, energy * carb / 100 / 4));
		return settings;
	}

	/** The needs of calculate, then fibre, water, the reference intakes and the limits. */
	public static List<NutrientSetting> calculateSuggestions(boolean gender, float weight, float height, float age,
			float indexPa, int drType, int pregnantOrLactating) {
		List<NutrientSetting> settings = calculate(gender, weight, height, age, indexPa, drType, pregnantOrLactating);
		float energy = settings.get(0).getOptimal();
		settings.add(around(Nutrient.fiber, energy / 1000 * 14));
		settings.add(around(Nutrient.water, weight * 35));
		for (float[] r : REFERENCE) {
			settings.add(around((int) r[0], gender ? r[2] : r[1]));
		}
		settings.add(limit(Nutrient.sugar, energy * 0.1f / 4));
		settings.add(limit(Nutrient.fASAt, energy * 0.1f / 9));
		for (float[] l : LIMITS) {
			settings.add(limit((int) l[0], l[1]));
		}
		return settings;
	}

	private static NutrientSetting around(int type, float optimal) {
		NutrientSetting s = new NutrientSetting();
		s.setType(type);
		s.setOptimal(optimal);
		s.setMin(optimal * 0.9f);
		s.setMax(optimal * 1.1f);
		return s;
	}

	private static NutrientSetting limit(int type, float max) {
		NutrientSetting s = new NutrientSetting();
		s.setType(type);
		s.setMin(0);
		s.setOptimal(max);
		s.setMax(max);
		return s;
	}
}
