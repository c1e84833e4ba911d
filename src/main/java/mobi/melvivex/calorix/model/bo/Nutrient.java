/*
 * Maps one nutrient amount to the ORMLite table "nutrient": an int type code, an indexed owner and
 * a float value. The static code constants double as array indexes, so names maps a type to its
 * string resource and measures maps the code from getMeasure to its unit label. getCategory and
 * getMeasure derive the display group and unit from the type code alone through range and equality
 * tests, and the two static label helpers chain these lookups.
 */
package mobi.melvivex.calorix.model.bo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import mobi.melvivex.calorix.R;

@DatabaseTable(tableName = "nutrient")
public class Nutrient
{

	public static final int CATEGORY_GENERAL = 0;
	public static final int CATEGORY_MINERALS = 1;
	public static final int CATEGORY_VITAMINS = 2;
	public static final int CATEGORY_LIPIDS = 3;
	public static final int CATEGORY_AMINO_ACIDS = 4;

	/**
	 * Each code is the index of its unit label in measures, so the two lists must keep the same
	 * order.
	 */
	public static final int MEASURE_G = 0;
	public static final int MEASURE_MG = 1;
	public static final int MEASURE_MKG = 2;
	public static final int MEASURE_IU = 3;
	public static final int MEASURE_RAE = 4;
	public static final int MEASURE_KCAL = 5;

	/**
	 * Type codes run without gaps from 0 to 82, and each is the index of its label in names.
	 * getCategory relies on this order, so renumbering moves nutrients between categories.
	 */
	public static final int calories = 0;
	public static final int protein = 1;
	public static final int fat = 2;
	public static final int carb = 3;
	public static final int water = 4;
	public static final int ash = 5;
	public static final int fiber = 6;
	public static final int sugar = 7;
	public static final int calcium = 8;
	public static final int iron = 9;
	public static final int magnesium = 10;
	public static final int phosphorus = 11;
	public static final int potassium = 12;
	public static final int sodium = 13;
	public static final int zinc = 14;
	public static final int chromium = 15;
	public static final int copper = 16;
	public static final int manganese = 17;
	public static final int selenium = 18;
	public static final int molybdenum = 19;
	public static final int iodine = 20;
	public static final int boron = 21;
	public static final int nickel = 22;
	public static final int vanadium = 23;
	public static final int fluoride = 24;
	public static final int chloride = 25;
	public static final int vitC = 26;
	public static final int thiamin = 27;
	public static final int ribolfavin = 28;
	public static final int niacin = 29;
	public static final int pantoAcid = 30;
	public static final int vitB6 = 31;
	public static final int folate = 32;
	public static final int folic = 33;
	public static final int foodFolate = 34;
	public static final int folateDFE = 35;
	public static final int choline = 36;
	public static final int vitB12 = 37;
	public static final int biotin = 38;
	public static final int vitAIU = 39;
	public static final int vitARAE = 40;
	public static final int retinol = 41;
	public static final int alphaCarot = 42;
	public static final int betaCarot = 43;
	public static final int betaCrypt = 44;
	public static final int lycopene = 45;
	public static final int lutZea = 46;
	public static final int vitE = 47;
	public static final int vitK = 48;
	public static final int vitD = 49;
	public static final int fASAt = 50;
	public static final int fAMono = 51;
	public static final int fAPoly = 52;
	public static final int cholestrl = 53;

	/**
	 * Amino acids occupy 54 to 75, the range getCategory reports as CATEGORY_AMINO_ACIDS.
	 */
	public static final int alanine = 54;
	public static final int arginine = 55;
	public static final int asparagine = 56;
	public static final int asparticacid = 57;
	public static final int cysteine = 58;
	public static final int glutamicacid = 59;
	public static final int glutamine = 60;
	public static final int glycine = 61;
	public static final int histidine = 62;
	public static final int isoleucine = 63;
	public static final int leucine = 64;
	public static final int lysine = 65;
	public static final int methionine = 66;
	public static final int phenylalanine = 67;
	public static final int proline = 68;
	public static final int pyrrolysine = 69;
	public static final int selenocysteine = 70;
	public static final int serine = 71;
	public static final int threonine = 72;
	public static final int tryptophan = 73;
	public static final int tyrosine = 74;
	public static final int valine = 75;

	/**
	 * These codes follow the amino acids, but getCategory sends 76 to 82 back to CATEGORY_VITAMINS
	 * by a separate range test.
	 */
	public static final int vitB8 = 76;
	public static final int vitB11 = 77;
	public static final int coenzymeQ = 78;
	public static final int acldumUpolcum = 79;
	public static final int vitU = 80;
	public static final int vitB13 = 81;
	public static final int vitB10 = 82;


	/**
	 * Equal to the code of vitB8, so it counts codes 0 to 75 and leaves out the seven from vitB8
	 * to vitB10.
	 */
	public static final int TOTAL_NUTRIENT_COUNT = 76;

	/**
	 * Entry i is the label of type code i, giving 83 entries for codes 0 to 82; a new nutrient
	 * must be appended in code order or every later label shifts.
	 */
	public static final int[] names = new int[] {
		R.string.nutrients_calories,
		R.string.nutrients_protein,
		R.string.nutrients_fat,
		R.string.nutrients_carb,
		R.string.nutrients_water,
		R.string.nutrients_ash,
		R.string.nutrients_fiber,
		R.string.nutrients_sugar,
		R.string.nutrients_calcium,
		R.string.nutrients_iron,
		R.string.nutrients_magnesium,
		R.string.nutrients_phosphorus,
		R.string.nutrients_potassium,
		R.string.nutrients_sodium,
		R.string.nutrients_zinc,
		R.string.nutrients_chromium,
		R.string.nutrients_copper,
		R.string.nutrients_manganese,
		R.string.nutrients_selenium,
		R.string.nutrients_molybdenum,
		R.string.nutrients_iodine,
		R.string.nutrients_boron,
		R.string.nutrients_nickel,
		R.string.nutrients_vanadium,
		R.string.nutrients_fluoride,
		R.string.nutrients_chloride,
		R.string.nutrients_vitC,
		R.string.nutrients_thiamin,
		R.string.nutrients_ribolfavin,
		R.string.nutrients_niacin,
		R.string.nutrients_pantoAcid,
		R.string.nutrients_vitB6,
		R.string.nutrients_folate,
		R.string.nutrients_folic,
		R.string.nutrients_foodFolate,
		R.string.nutrients_folateDFE,
		R.string.nutrients_choline,
		R.string.nutrients_vitB12,
		R.string.nutrients_biotin,
		R.string.nutrients_vitAIU,
		R.string.nutrients_vitARAE,
		R.string.nutrients_retinol,
		R.string.nutrients_alphaCarot,
		R.string.nutrients_betaCarot,
		R.string.nutrients_betaCrypt,
		R.string.nutrients_lycopene,
		R.string.nutrients_lutZea,
		R.string.nutrients_vitE,
		R.string.nutrients_vitK,
		R.string.nutrients_vitD,
		R.string.nutrients_fASAt,
		R.string.nutrients_fAMono,
		R.string.nutrients_fAPoly,
		R.string.nutrients_cholestrl,
		R.string.nutrients_alanine,
		R.string.nutrients_arginine,
		R.string.nutrients_asparagine,
		R.string.nutrients_asparticacid,
		R.string.nutrients_cysteine,
		R.string.nutrients_glutamicacid,
		R.string.nutrients_glutamine,
		R.string.nutrients_glycine,
		R.string.nutrients_histidine,
		R.string.nutrients_isoleucine,
		R.string.nutrients_leucine,
		R.string.nutrients_lysine,
		R.string.nutrients_methionine,
		R.string.nutrients_phenylalanine,
		R.string.nutrients_proline,
		R.string.nutrients_pyrrolysine,
		R.string.nutrients_selenocysteine,
		R.string.nutrients_serine,
		R.string.nutrients_threonine,
		R.string.nutrients_tryptophan,
		R.string.nutrients_tyrosine,
		R.string.nutrients_valine,
		R.string.nutrients_vitB8,
		R.string.nutrients_vitB11,
		R.string.nutrients_coenzymeQ,
		R.string.nutrients_acldumUpolcum,
		R.string.nutrients_vitU,
		R.string.nutrients_vitB13,
		R.string.nutrients_vitB10,
	};

	public static final String COLOR_PROTEIN = "#7bbc4c";
	public static final String COLOR_CARB = "#d23820";
	public static final String COLOR_FAT = "#ffa445";
	public static final String COLOR_CALORIES = "#29549f";

	/**
	 * Entry i is the unit label of measure code i: g, mg, mkg, IU, RAE and kcal for codes 0 to 5.
	 */
	public static final int[] measures = new int[] {
		R.string.g,
		R.string.mg,
		R.string.mkg,
		R.string.iu,
		R.string.rae,
		R.string.KCal,
	};

	/**
	 * getMeasure only returns 0 to 5, so this index stays inside measures; a null nutrient throws
	 * NullPointerException.
	 */
	public static int getMeasureLabel(Nutrient nutrient) {
		return measures[nutrient.getMeasure()];
	}

	/**
	 * Uses the raw type as the index, so a type outside 0 to 82 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static int getNutrientLabel(Nutrient nutrient) {
		return names[nutrient.getType()];
	}
	
	/**
	 * Package-private and filled by ORMLite on insert; this class has no accessor for it.
	 */
	@DatabaseField(generatedId = true)
	int id;
	@DatabaseField
	private int type;
	/**
	 * Indexed so rows can be selected by owner; the class stores it without checking it.
	 */
	@DatabaseField(index=true)
	private int owner;
	@DatabaseField
	private float value;

	/**
	 * Tests run in order: up to sugar (7) is general, up to chloride (25) minerals; codes above
	 * vitD (49) and outside vitB8 to vitB10 are lipids up to cholestrl (53) and amino acids
	 * beyond; all else is vitamins. So iron (9) gives minerals, vitC (26) gives vitamins, leucine
	 * (64) gives amino acids, and coenzymeQ (78) gives vitamins. A code above 82 also reaches
	 * amino acids, and a negative one gives general.
	 */
	public int getCategory() {
		if(type <= sugar) return CATEGORY_GENERAL;
		if(type <= chloride) return CATEGORY_MINERALS;
		if ((type > vitD) && ((type < vitB8) || (type > vitB10))) {
			if(type <= cholestrl) return CATEGORY_LIPIDS;
			else return CATEGORY_AMINO_ACIDS;
		}
		else return CATEGORY_VITAMINS;
		}
	
	/**
	 * The first matching test wins: calories gives kcal, the listed macronutrients, fatty acids
	 * and chloride give grams, the listed trace items give micrograms, the two vitamin A codes
	 * give RAE and IU, and any other code, including every amino acid and the codes from vitB8 on,
	 * falls through to milligrams. For example selenium (18) returns MEASURE_MKG, while calcium
	 * (8) matches nothing and returns MEASURE_MG.
	 */
	public int getMeasure() {
		if(type == calories) return MEASURE_KCAL;
		if(type == protein || type == fat || type == carb || type == water || type == ash
			|| type == fiber || type == sugar || type == fASAt
			|| type == fAMono || type == fAPoly || type == chloride
			|| type == water) return MEASURE_G;
		if(type == selenium || type == folate || type == folic
			|| type == foodFolate || type == folateDFE || type == vitB12
			|| type == alphaCarot || type == betaCarot || type == betaCrypt
			|| type == lycopene || type == lutZea
			|| type == vitK || type == vitD || type == iodine
			|| type == molybdenum || type == retinol || type == chromium
			|| type == biotin)
			return MEASURE_MKG;
		if(type == vitARAE) return MEASURE_RAE;
		if(type == vitAIU) return MEASURE_IU;
		return MEASURE_MG;
	}

	/**
	 * @return the owner
	 */
	public int getOwner() {
		return owner;
	}

	/**
	 * @return the type
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the value
	 */
	public float getValue() {
		return value;
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(int owner) {
		this.owner = owner;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(float value) {
		this.value = value;
	}

}
