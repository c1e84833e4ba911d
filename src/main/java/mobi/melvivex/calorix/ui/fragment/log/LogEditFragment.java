/*
 * Lets the user create or edit one diary entry, either a food portion or a timed exercise, and
 * stores it through the application's log store. The host configures it through the setters before
 * the view is built: setLog for an existing entry, or setFood or setExercise, with an optional
 * measure, quantity and day, for a new one. onCreateView creates the entry if none was given,
 * shows the food or exercise section, and wires pickers and spinners so that quantity, measure and
 * duration changes recompute calories and nutrients into the entry and the summary views. The
 * unsaved flag drives the save button and the exit prompt. save() creates or updates the entry and
 * closes the activity, opening the journal first when a day is recorded.
 */
package mobi.melvivex.calorix.ui.fragment.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.NutrientSetting;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.log.CalendarActivity;
import mobi.melvivex.calorix.ui.activity.log.JournalActivity;
import mobi.melvivex.calorix.ui.widget.NumberPicker;
import mobi.melvivex.calorix.util.DisplayUtils;

import app.db.exercise.CalorieItem;
import app.db.exercise.FoodInfo;
import app.db.exercise.LogStore;
import app.db.exercise.StatsRepository;
import app.db.exercise.WeightMeasure;

public class LogEditFragment extends Fragment
{
	private static final String TAG = "LogFoodFragment";
	Activity activity;
	ViewGroup viewRoot;
	/**
	 * onCreateView treats the editor as a food entry when food is set and as an exercise when
	 * exercise is set; with neither and no log it returns the bare layout.
	 */
	FoodInfo food = null;
	CalorieItem exercise;
	/**
	 * The entry being edited; null until setLog supplies one or onCreateView creates a new one,
	 * after which every recompute writes its results into it.
	 */
	DiaryEntry log = null;
	/**
	 * Measure position supplied by the caller; it is honored only when it lies between 1 and the
	 * last weight-measure index.
	 */
	int foodMeasure;
	/**
	 * Quantity supplied by the caller; when positive it replaces the entry's own quantity on the
	 * pickers.
	 */
	float foodQty;
	TimePicker timePicker;
	Button dateSelectionButton;
	Button timeSelectionButton;
	Button saveButton;
	Button qtyButton;
	Spinner measureSpinner;
	TextView qtyDialogMeasureLabel;
	NumberPicker mPickInteger;
	NumberPicker mPickDecimal;
	ArrayList<String> meals;
	Spinner mealSpinner;
	ArrayAdapter<SpinnerHelper> mealsAdapter;
	SpinnerHelper[] mealSpinnerItems;
	/**
	 * True while the entry has changes not yet written to the store; setUnsaved keeps the save
	 * button's enabled state equal to it.
	 */
	boolean unsaved;
	/**
	 * Set only in onCreateView when no entry was supplied; it chooses createLog over updateLogNow
	 * in save() and the meal source in updateMealItems.
	 */
	private boolean isNew;
	/**
	 * Selected day in epoch milliseconds, 0 when none. The time dialog also overwrites it, and any
	 * positive value makes save() open the journal for that day.
	 */
	private long logDate;
	/**
	 * Position in the food's weight measures used by updateTotalForFood, which keeps it in range;
	 * the measure spinner changes it.
	 */
	int measureIndex;
	/**
	 * Loaded once in the constructor and used only for label colors; null when loading failed.
	 */
	NutrientSetting calorieSettings;
	NutrientSetting proteinSettings;
	NutrientSetting fatSettings;
	NutrientSetting carbsSettings;

	/**
	 * Spinner row holding a meal name; toString returns the name so that ArrayAdapter displays it.
	 * updateMealItems sets both index and type to the row's position.
	 */
	public class SpinnerHelper
	{
		String name;
		int index;
		int type;

		public SpinnerHelper(String name, int index, int type)
		{
			this.name = name;
			this.index = index;
			this.type = type;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	 /**
	  * Registers the options menu and preloads the four nutrient settings. If a query throws, the
	  * error is logged and the settings not yet loaded stay null, which the color code treats as a
	  * request for the default resource color.
	  */
	 public LogEditFragment()
    {
        setHasOptionsMenu(true);
        StatsRepository statsRepository = CalorixApplication.getInstance().getNutrientSettingsDb();

        // Nutrient types: 0 = calories, 1 = protein, 2 = fat, 3 = carbs
        try
        {
            calorieSettings = statsRepository.findByType(0);
            proteinSettings = statsRepository.findByType(1);
            fatSettings = statsRepository.findByType(2);
            carbsSettings = statsRepository.findByType(3);

        }
        catch (SQLException ex)
        {
            Log.e(TAG, "Couldn't load calories settings", ex);
        }
    }

	

	/**
	 * Keeps the flag and the save button in step; the button may not exist yet, in which case only
	 * the flag changes.
	 */
	private void setUnsaved(boolean unsaved)
	{
		this.unsaved = unsaved;
		if (saveButton != null)
		{
			saveButton.setEnabled(unsaved);
		}

	}

	/**
	 * Rebuilds the meal spinner from the comma-separated meal list in the user profile, trimming
	 * each name, so "Breakfast, Lunch" gives the rows "Breakfast" and "Lunch". A new entry
	 * preselects the profile's current meal and an existing one its own meal. Matching ignores
	 * case and falls back to the first row when nothing matches. activity, log and mealSpinner
	 * must be set before this runs.
	 */
	private void updateMealItems()
	{
		String mealsSetting = UserProfile.getInstance().getMeals();
		meals = new ArrayList<String>();

		StringTokenizer tokenizer = new StringTokenizer(mealsSetting, ",");
		while (tokenizer.hasMoreTokens())
		{
			String tok = tokenizer.nextToken().trim();
			meals.add(tok);
		}

		String currentMeal = null;

		if (isNew)
		{
			currentMeal = UserProfile.getInstance().getCurrentMeal();
		}
		else
		{
			currentMeal = log.getMeal();
		}

		mealSpinnerItems = new SpinnerHelper[meals.size()];
		int toSelect = 0;
		for (int n = 0; n < meals.size(); n++)
		{
			mealSpinnerItems[n] = new SpinnerHelper(meals.get(n), n, n);
			if (meals.get(n).equalsIgnoreCase(currentMeal))
			{
				toSelect = n;
			}
		}

		mealsAdapter = new ArrayAdapter<SpinnerHelper>(activity, android.R.layout.simple_spinner_item,
				mealSpinnerItems);

		mealsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mealSpinner.setAdapter(mealsAdapter);
		mealSpinner.setSelection(toSelect);
	}

	/**
	 * Reads the duration as hours * 60 + minutes, stores it as the entry's quantity, and computes
	 * burned calories as rate * minutes * body weight / 10000. Example: rate 50, 1 h 15 min (75
	 * min) and 70 kg give 50 * 75 * 70 / 10000 = 26.25 kcal. A stored weight of zero or less is
	 * replaced by 50.
	 */
	private void updateTotalForExercise()
	{
		int minutesToExercise = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();

		log.setQty(minutesToExercise);

		TextView optCal = null;
		float weight = UserProfile.getInstance().getWeight();
		if (weight <= 0)
		{
			weight = 50;
		}

		float dailyNorm = 0;

		float caloriesBurned = (exercise.getCalories() * minutesToExercise * weight) / 10000;

		log.setCalories(caloriesBurned);

		// Update the summary section
		List<NutrientSetting> nutrientSettings = CalorixApplication.getInstance().getNutrientSettingsDb().listAll();
		// The daily calorie target is the calorie setting's optimal value, else its max, else its
		// min when both are negative. The loop stops at the first calorie-type setting and leaves
		// 0 when there is none.
		for (NutrientSetting setting : nutrientSettings)
		{
			float optimal = 0;
			if (setting.getOptimal() < 0)
			{
				if (setting.getMax() < 0)
				{
					optimal = setting.getMin();
				}
				else
				{
					optimal = setting.getMax();
				}
			}
			else
			{
				optimal = setting.getOptimal();
			}

			// type 0 = calories
			if (setting.getType() == 0)
			{
				dailyNorm = optimal;
				break;
			}
		}

		optCal = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_value);
		optCal.setText(DisplayUtils.formatKcal(activity, caloriesBurned));

		optCal = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_percent);

		// With a target of 0 the division gives infinity or NaN, and the percent shows "-".
		// Example: 26.25 kcal against 2000 gives 1.3125 before formatting.
		float percentOfTotal = (caloriesBurned * 100) / dailyNorm;
		String percentOfTotalStr = "";
		if (Float.isInfinite(percentOfTotal) || Float.isNaN(percentOfTotal))
		{
			percentOfTotalStr = "-";
		}
		else
		{
			percentOfTotalStr = DisplayUtils.decimalFormat.format(percentOfTotal);
		}

		optCal.setText(percentOfTotalStr + " %");

	}

	/**
	 * Recomputes the entry's quantity, measure, gram weight, calories and macronutrients from the
	 * food and the given quantity, then refreshes the summary values, percentages and colors.
	 * Every quantity or measure change calls it, and onCreateView calls it once after setting up a
	 * food.
	 */
	private void updateTotalForFood(float qty)
	{
		WeightMeasure weightMeasure = null;
		{
			List<WeightMeasure> measures1 = food.getWeightMeasures();
			if (measures1 != null && measures1.size() >= 1)
			{

				// Example: index 3 with two measures becomes 1, and the clamped value is written
				// back to the field.
				if (measureIndex >= food.getWeightMeasures().size())
				{
					// Happens when new food with less measure are defined
					measureIndex = food.getWeightMeasures().size() - 1;
				}
				weightMeasure = food.getWeightMeasures().get(measureIndex);
			}
			else if (measures1 == null || measures1.size() == 0)
			{
				// With no weight measures a default is built from the food's measure type. Types 0
				// and 1 give 100 g or 100 ml, 2 (pieces) and 3 (serving) give a weight of 0, and
				// any other type reads the weight and name from string resources, where the weight
				// string must parse as a float.
				FoodMeasure defaultMeasure = new FoodMeasure();
				weightMeasure = defaultMeasure;
				defaultMeasure.setFoodId(food.getId());
				switch (food.getMeasure())
				{

				case 0:
				{
					defaultMeasure.setGrWeight(100f);
					defaultMeasure.setName(activity.getResources().getString(R.string.measure_100g));
				}
					break;
				case 1:
				{
					defaultMeasure.setGrWeight(100f);
					defaultMeasure.setName(activity.getResources().getString(R.string.measure_100ml));
				}
					break;
				case 3:
				{
					defaultMeasure.setGrWeight(0f);
					defaultMeasure.setName(activity.getResources().getString(R.string.measure_1srvng));
				}
					break;
				case 2:
				{
					defaultMeasure.setGrWeight(0f);
					defaultMeasure.setName(activity.getResources().getString(R.string.measure_pcs));
				}
					break;
				default:
					defaultMeasure.setGrWeight(Float.parseFloat(activity.getResources().getString(
							R.string.measure_default)));
					defaultMeasure.setName(activity.getResources().getString(R.string.measure_default_name));

				}
			}
			else
			{
				weightMeasure = measures1.get(measureIndex);
			}
		}
		float optCal = 0;

		log.setQty(qty);
		log.setMeasure(weightMeasure.getSeq());
		log.setWeightMeasure(weightMeasure.getDescription());

		// The gram-based path needs a positive gram weight and a measure type of 0, 1 or 4, and
		// scales per-100 values by grams. Example: a 30 g measure, quantity 2 and 250 kcal per 100
		// g give 60 g and round(250 * 60 / 100) = 150 kcal.
		if (weightMeasure.getGrWeight() > 0
				&& (food.getMeasure() == 0 || food.getMeasure() == 1 || food.getMeasure() == 4))
		{
			if (weightMeasure.getGrWeight() == 100.0f && weightMeasure.getDescription().indexOf("100") == 0
					|| weightMeasure.getGrWeight() <= 0)
			{
				// old type units with default settings - 100g or 100ml
				log.setWeightMeasureGramms(qty);
			}
			else
			{
				// New measure type with gramms in measure description
				log.setWeightMeasureGramms(qty * weightMeasure.getGrWeight());
			}

			// Calories are rounded to a whole number and macronutrients are not. A negative
			// nutrient value on the food leaves the entry's previous value for that nutrient
			// untouched.
			log.setCalories(Math.round(food.getCalories() * log.getWeightMeasureGramms() / 100.0f));
			if (food.getProtein() >= 0)
			{
				log.setProtein(food.getProtein() * log.getWeightMeasureGramms() / 100.0f);
			}
			if (food.getCarbohydrate() >= 0)
			{
				log.setCarbohydrate(food.getCarbohydrate() * log.getWeightMeasureGramms() / 100.0f);
			}
			if (food.getFat() >= 0)
			{
				log.setFat(food.getFat() * log.getWeightMeasureGramms() / 100.0f);
			}

		}
		else
		{
			// The per-unit path covers pieces, servings and zero gram weights. The food's values
			// count per unit, so quantity 1.5 with 80 kcal gives round(120) = 120 kcal, and the
			// gram weight is stored as 0.
			log.setWeightMeasureGramms(0.0f);
			log.setCalories(Math.round(food.getCalories() * qty));
			if (food.getProtein() >= 0)
			{
				log.setProtein(food.getProtein() * qty);
			}
			if (food.getCarbohydrate() >= 0)
			{
				log.setCarbohydrate(food.getCarbohydrate() * qty);
			}
			if (food.getFat() >= 0)
			{
				log.setFat(food.getFat() * qty);
			}
		}

		List<NutrientSetting> nutrientSettings = CalorixApplication.getInstance().getNutrientSettingsDb().listAll();
		// Same target choice as for exercise: optimal, else max, else min; the target stays 0
		// without a calorie setting.
		for (NutrientSetting setting : nutrientSettings)
		{
			float optimal = 0;
			if (setting.getOptimal() < 0)
			{
				if (setting.getMax() < 0)
				{
					optimal = setting.getMin();
				}
				else
				{
					optimal = setting.getMax();
				}
			}
			else
			{
				optimal = setting.getOptimal();
			}

			// type 0 = calories
			if (setting.getType() == 0)
			{
				optCal = optimal;
				break;
			}
		}

		float carb = log.getCarbohydrate();
		float fat = log.getFat();
		float protein = log.getProtein();
		float calories = log.getCalories();

		StatsRepository statsRepos = CalorixApplication.getInstance().getNutrientSettingsDb();

		float optCarbs = 0F;
		float optFat = 0F;
		float optProtein = 0F;

		// The carb, fat and protein targets use the optimal value alone, with no max or min
		// fallback. A missing setting or a failed lookup leaves 0, which later shows "-".
		try
		{
			NutrientSetting setting = statsRepos.findByType(3);

			if (setting != null)
			{
				optCarbs = setting.getOptimal();
			}

			setting = statsRepos.findByType(2);

			if (setting != null)
			{
				optFat = setting.getOptimal();
			}

			setting = statsRepos.findByType(1);

			if (setting != null)
			{
				optProtein = setting.getOptimal();
			}

		}
		catch (Exception e)
		{
			Log.e(TAG, "Couldn't get nutrient settings", e);
		}

		float optCalPercent = (calories * 100) / optCal;
		float optCarbPercent = (carb * 100) / optCarbs;
		float optFatPercent = (fat * 100) / optFat;
		float optProteinPercent = (protein * 100) / optProtein;

		// Update the summary section; a color of 0 means no custom color
		Resources r = activity.getResources();
		TextView tv;

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_label);
		int color = calorieSettings != null && calorieSettings.getColor() != 0 ? calorieSettings
				.getColor() : r.getColor(R.color.calories);

		tv.setTextColor(color);

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_value);
		color = calorieSettings != null && calorieSettings.getColor() != 0 ? calorieSettings.getColor()
				: r.getColor(R.color.calories);

		tv.setTextColor(color);
		tv.setText(DisplayUtils.formatKcal(activity, calories));

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_label);
		color = carbsSettings != null && carbsSettings.getColor() != 0 ? carbsSettings.getColor() : r
				.getColor(R.color.carbs);

		tv.setTextColor(color);

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_value);
		color = carbsSettings != null && carbsSettings.getColor() != 0 ? carbsSettings.getColor() : r
				.getColor(R.color.carbs);

		tv.setTextColor(color);

		tv.setText(DisplayUtils.formatGrams(activity, carb));

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_label);
		color = fatSettings != null && fatSettings.getColor() != 0 ? fatSettings.getColor() : r
				.getColor(R.color.fat);

		tv.setTextColor(color);

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_value);
		color = fatSettings != null && fatSettings.getColor() != 0 ? fatSettings.getColor() : r
				.getColor(R.color.fat);

		tv.setTextColor(color);

		tv.setText(DisplayUtils.formatGrams(activity, fat));

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_label);
		color = proteinSettings != null && proteinSettings.getColor() != 0 ? proteinSettings.getColor()
				: r.getColor(R.color.protein);

		tv.setTextColor(color);

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_value);
		color = proteinSettings != null && proteinSettings.getColor() != 0 ? proteinSettings.getColor()
				: r.getColor(R.color.protein);

		tv.setTextColor(color);
		tv.setText(DisplayUtils.formatGrams(activity, protein));

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCalories_percent);
		color = calorieSettings != null && calorieSettings.getColor() != 0 ? calorieSettings.getColor()
				: r.getColor(R.color.calories);

		tv.setTextColor(color);
		optCalPercent = (calories * 100) / optCal;

		String optCalPercentStr = "";
		// A zero target makes the percentage infinite or NaN, and "-" is shown; otherwise the
		// shared decimal format is applied before the " %" suffix.
		if (Float.isInfinite(optCalPercent) || Float.isNaN(optCalPercent))
		{
			optCalPercentStr = "-";
		}
		else
		{
			optCalPercentStr = DisplayUtils.decimalFormat.format(optCalPercent);
		}

		tv.setText(optCalPercentStr + " %");

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsCarb_percent);
		color = carbsSettings != null && carbsSettings.getColor() != 0 ? carbsSettings.getColor() : r
				.getColor(R.color.carbs);

		tv.setTextColor(color);
		optCarbPercent = (carb * 100) / optCarbs;

		String carbsPercentStr = "";
		if (Float.isInfinite(optCarbPercent) || Float.isNaN(optCarbPercent))
		{
			carbsPercentStr = "-";
		}
		else
		{
			carbsPercentStr = DisplayUtils.decimalFormat.format(optCarbPercent);
		}

		tv.setText(carbsPercentStr + " %");

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsFat_percent);
		color = fatSettings != null && fatSettings.getColor() != 0 ? fatSettings.getColor() : r
				.getColor(R.color.fat);

		tv.setTextColor(color);
		optFatPercent = (fat * 100) / optFat;

		String fatPercentStr = "";
		if (Float.isInfinite(optFatPercent) || Float.isNaN(optFatPercent))
		{
			fatPercentStr = "-";
		}
		else
		{
			fatPercentStr = DisplayUtils.decimalFormat.format(optFatPercent);
		}

		tv.setText(fatPercentStr + " %");

		tv = (TextView) viewRoot.findViewById(R.id.foodViewComponentsProtein_percent);
		color = proteinSettings != null && proteinSettings.getColor() != 0 ? proteinSettings.getColor()
				: r.getColor(R.color.protein);

		tv.setTextColor(color);
		optProteinPercent = (protein * 100) / optProtein;

		String proteinPercentStr = "";
		if (Float.isInfinite(optProteinPercent) || Float.isNaN(optProteinPercent))
		{
			proteinPercentStr = "-";
		}
		else
		{
			proteinPercentStr = DisplayUtils.decimalFormat.format(optProteinPercent);
		}

		tv.setText(proteinPercentStr + " %");

	}

	/**
	 * With pending changes, asks whether to save first. Yes runs each picker's onClick with a null
	 * view, then save(), then finishes the activity; No finishes without saving; Cancel only
	 * closes the dialog and leaves the editor open. Without pending changes the activity finishes
	 * at once.
	 */
	public void confirmExit()
	{
		super.onPause();

		if (unsaved)
		{
			Context context = activity;
			Resources r = context.getResources();
			new AlertDialog.Builder(activity).setTitle(r.getString(R.string.dialog_save_before_exit_title))
					.setMessage(r.getString(R.string.dialog_save_before_exit))
					.setPositiveButton(r.getString(android.R.string.yes), new DialogInterface.OnClickListener() // Save
							{
						public void onClick(DialogInterface dialog, int which)
						{
							mPickInteger.onClick(null);
							mPickDecimal.onClick(null);
							save();
							activity.finish();
						}
					}).setNeutralButton(context.getResources().getString(android.R.string.no),
							new DialogInterface.OnClickListener() // Exit without
			// saving
					{
								public void onClick(DialogInterface dialog, int which)
								{
									activity.finish();
								}
							}).setNegativeButton(context.getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() // Cancel - comeback
					{
								public void onClick(DialogInterface dialog, int which)
								{

								}
							}).show();
		}
		else
		{
			activity.finish();
		}
	}

	/**
	 * Keeps the hosting activity for dialogs, resources and finishing; setActivity writes the same
	 * field.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		this.activity = activity;
	}

	/**
	 * The delete item is made visible only for an entry that already has a stored id above 0.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.log_edit_menu_items, menu);

		if (log != null && log.getId() > 0)
		{
			MenuItem mi = menu.findItem(R.id.menu_log_delete);
			if (mi != null)
			{
				mi.setVisible(true);
			}
		}
	}

	/**
	 * Builds the editor. The entry is created or kept first because the date and time buttons, the
	 * pickers and the totals all read from log, so that step must stay ahead of them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceView)
	{
		viewRoot = (ViewGroup) inflater.inflate(R.layout.fragment_log_edit, null);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		viewRoot.setLayoutParams(params);

		// With no entry, food or exercise there is nothing to edit, and the bare layout is
		// returned without listeners.
		if (log == null && food == null && exercise == null)
		{
			Toast.makeText(activity, activity.getResources().getString(R.string.measure_default), Toast.LENGTH_LONG);
			return viewRoot;
		}

		TextView tv = (TextView) viewRoot.findViewById(R.id.name);
		if (log != null)
		{
			tv.setText(log.getName());
		}
		else if (food != null)
		{
			tv.setText(food.getName());
		}
		else if (exercise != null)
		{
			tv.setText(exercise.getName());
		}

		// A missing entry means a new one. It starts unsaved, takes the profile's current meal
		// when meals are used, and gets the current time.
		if (log == null)
		{
			isNew = true;
			setUnsaved(true);
			log = new DiaryEntry();
			if (UserProfile.getInstance().isUseMeals() && UserProfile.getInstance().getCurrentMeal() != null)
			{
				log.setMeal(UserProfile.getInstance().getCurrentMeal());
			}

			log.setDate(System.currentTimeMillis());
			// When a day was chosen, its year and day of year are copied onto the current time; the
			// time of day stays now.
			if (logDate > 0)
			{
				Calendar selectedLogCalendar = Calendar.getInstance(TimeZone.getDefault());
				selectedLogCalendar.setTimeInMillis(logDate);
				int dayOfYear = selectedLogCalendar.get(Calendar.DAY_OF_YEAR);

				Calendar nowCalendar = Calendar.getInstance(TimeZone.getDefault());
				nowCalendar.setTimeInMillis(log.getDate());
				nowCalendar.set(Calendar.YEAR, selectedLogCalendar.get(Calendar.YEAR));
				nowCalendar.set(Calendar.DAY_OF_YEAR, dayOfYear);

				log.setDate(nowCalendar.getTimeInMillis());
			}

			if (food != null)
			{
				log.setName(food.getName());
				log.setFoodGUID(food.getGUID());

				// Measure type 4 is not copied to the entry. The first weight measure's
				// description becomes the entry's measure description, which the measure spinner
				// later matches against.
				if (food.getMeasure() != 4)
				{
					log.setMeasure(food.getMeasure());
				}
				List<WeightMeasure> weightMeasures = food.getWeightMeasures();
				if (weightMeasures != null && weightMeasures.size() > 0)
				{
					log.setWeightMeasure(weightMeasures.get(0).getDescription());
				}
			}
			else
			{
				// Exercise
				log.setName(exercise.getName());
				log.setFoodGUID(exercise.getGUID());
				// Exercise entries use measure 5 and, instead of a user meal, the exercise
				// database title string.
				log.setMeasure(5);
				log.setMeal(getResources().getString(R.string.db_exercisedb_title));
			}

		}
		else
		{
			// An existing entry starts with nothing to save, so the save button stays disabled
			// until a change.
			setUnsaved(false);
		}

		if (this.food != null)
		{
			viewRoot.findViewById(R.id.food_section).setVisibility(View.VISIBLE);
			viewRoot.findViewById(R.id.exercise_section).setVisibility(View.GONE);
		}

		// For exercises the last three nutrient rows are hidden, leaving the calories row that
		// updateTotalForExercise fills.
		if (this.exercise != null)
		{
			viewRoot.findViewById(R.id.exercise_section).setVisibility(View.VISIBLE);
			viewRoot.findViewById(R.id.food_section).setVisibility(View.GONE);

			viewRoot.findViewById(R.id.nutrinet_Row4).setVisibility(View.GONE);
			viewRoot.findViewById(R.id.nutrinet_Row5).setVisibility(View.GONE);
			viewRoot.findViewById(R.id.nutrinet_Row6).setVisibility(View.GONE);

			timePicker = (TimePicker) viewRoot.findViewById(R.id.timePicker);
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
			{

				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
				{
					updateTotalForExercise();
				}
			});

			// A new exercise starts at 15 minutes, an edited one at its stored minutes, in 24-hour
			// mode so the hour field counts whole hours. The preset buttons below recompute the
			// totals themselves after setting the picker.
			int minutes = isNew ? 15 : (int) log.getQty();
			timePicker.setIs24HourView(true);
			// Example: 75 stored minutes show as 1 hour and 15 minutes.
			timePicker.setCurrentHour(minutes / 60);
			timePicker.setCurrentMinute(minutes % 60);
			viewRoot.findViewById(R.id.btn_select_15m).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(15);
					updateTotalForExercise();
				}
			});

			viewRoot.findViewById(R.id.btn_select_30m).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(30);
					updateTotalForExercise();
				}
			});

			viewRoot.findViewById(R.id.btn_select_45m).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					timePicker.setCurrentHour(0);
					timePicker.setCurrentMinute(45);
					updateTotalForExercise();
				}
			});

			viewRoot.findViewById(R.id.btn_select_60m).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					timePicker.setCurrentHour(1);
					timePicker.setCurrentMinute(0);
					updateTotalForExercise();
				}
			});

			viewRoot.findViewById(R.id.btn_select_75m).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					timePicker.setCurrentHour(1);
					timePicker.setCurrentMinute(15);
					updateTotalForExercise();
				}
			});

		}

		// Shows the entry's day in short form; a tap opens CalendarActivity with request code 0.
		dateSelectionButton = (Button) viewRoot.findViewById(R.id.btn_select_date);
		dateSelectionButton.setText(DisplayUtils.formatDateShort(new Date(log.getDate()), activity));
		dateSelectionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent dateSelectActivity = new Intent(activity, CalendarActivity.class);
				startActivityForResult(dateSelectActivity, 0);
			}
		});

		timeSelectionButton = (Button) viewRoot.findViewById(R.id.btn_select_time);

		SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(R.string.time_pattern));
		String date = dateFormat.format(new Date(log.getDate()));
		timeSelectionButton.setText(date);

		timeSelectionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog opens at the entry's current hour and minute in 24-hour mode.
				Calendar cal = Calendar.getInstance(TimeZone.getDefault());
				cal.setTimeInMillis(log.getDate());
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				int minute = cal.get(Calendar.MINUTE);

				TimePickerDialog timePickerDialog = new TimePickerDialog(activity,
						new TimePickerDialog.OnTimeSetListener()
						{
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute)
							{
								// Only the hour and minute change, and the entry keeps its day.
								// The result is also stored in logDate, so save() will open the
								// journal afterwards even when no day was chosen.
								Calendar c = Calendar.getInstance(TimeZone.getDefault());
								c.setTimeInMillis(log.getDate());

								c.set(Calendar.HOUR_OF_DAY, hourOfDay);
								c.set(Calendar.MINUTE, minute);

								logDate = c.getTimeInMillis();

								log.setDate(c.getTimeInMillis());

								SimpleDateFormat dateFormat = new SimpleDateFormat(getResources().getString(
										R.string.time_pattern));
								String date = dateFormat.format(new Date(log.getDate()));
								timeSelectionButton.setText(date);
							}
						}, hour, minute, true);
				timePickerDialog.show();
			}
		});

		// Quantity is entered as a whole part from 0 to 10000 and a fractional part from 0 to 99.
		mPickInteger = (NumberPicker) viewRoot.findViewById(R.id.integer_picker);
		mPickInteger.setFormatter(NumberPicker.ONE_DIGIT_FORMATTER);
		mPickInteger.setRange(0, 10000);

		mPickDecimal = (NumberPicker) viewRoot.findViewById(R.id.decimal_picker);
		mPickDecimal.setFormatter(NumberPicker.ONE_DIGIT_FORMATTER);
		mPickDecimal.setRange(0, 99);
		// Each key event in the text field re-parses both fields, and unparsable text counts as 0.
		// The fraction digits are appended after "0.", so whole part 2 and fraction 25 give 2.25.
		// Returning false lets the field handle the key as usual.
		mPickInteger.getTextEditor().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2)
			{
				int ipart = 0;
				int reminder = 0;
				try
				{
					ipart = Integer.parseInt(mPickInteger.getTextEditor().getText().toString());
				}
				catch (Exception e)
				{

				}
				try
				{
					reminder = Integer.parseInt(mPickDecimal.getTextEditor().getText().toString());
				}
				catch (Exception e)
				{
				}
				float parseFloat = ipart + Float.parseFloat("0." + Integer.toString(reminder));

				updateTotalForFood(parseFloat);
				return false;
			}
		});

		// Same parsing for the fraction field, so that typing in either field recomputes the
		// totals.
		mPickDecimal.getTextEditor().setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2)
			{
				int ipart = 0;
				int reminder = 0;
				try
				{
					ipart = Integer.parseInt(mPickInteger.getTextEditor().getText().toString());
				}
				catch (Exception e)
				{

				}
				try
				{
					reminder = Integer.parseInt(mPickDecimal.getTextEditor().getText().toString());
				}
				catch (Exception e)
				{
				}
				float parseFloat = ipart + Float.parseFloat("0." + Integer.toString(reminder));
				updateTotalForFood(parseFloat);
				return false;
			}
		});
		// Step changes on either picker recompute from the pickers' current values, joining the
		// digits in the same way.
		mPickInteger.setOnChangeListener(new NumberPicker.OnChangedListener()
		{
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal)
			{
				float parseFloat = mPickInteger.getCurrent()
						+ Float.parseFloat("0." + Integer.toString(mPickDecimal.getCurrent()));
				updateTotalForFood(parseFloat);
			}
		});

		mPickDecimal.setOnChangeListener(new NumberPicker.OnChangedListener()
		{
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal)
			{

				float parseFloat = mPickInteger.getCurrent()
						+ Float.parseFloat("0." + Integer.toString(mPickDecimal.getCurrent()));
				updateTotalForFood(parseFloat);
			}
		});

		// Splits the stored quantity across the two pickers through its string form: 2.5 gives
		// whole part 2 and fraction digits "5".
		mPickInteger.setCurrent((int) Math.floor(log.getQty()));
		String qtyInt = Float.toString(log.getQty());
		qtyInt = qtyInt.substring(qtyInt.indexOf('.') + 1);

		mPickDecimal.setCurrent(Integer.parseInt(qtyInt));

		if (this.food != null)
		{
			// Foods with weight measures get a spinner of short descriptions, one per measure;
			// otherwise a fixed label shows the description for position 0.
			boolean hasWeightMeasures = false;
			List<WeightMeasure> weightMeasures = food.getWeightMeasures();
			if (weightMeasures != null && weightMeasures.size() >= 1)
			{
				hasWeightMeasures = true;
			}

			measureSpinner = (Spinner) viewRoot.findViewById(R.id.measureSpinner);
			TextView measureLbl = (TextView) viewRoot.findViewById(R.id.measureLbl);
			if (hasWeightMeasures)
			{
				measureSpinner.setVisibility(View.VISIBLE);
				measureLbl.setVisibility(View.GONE);

				String[] measure = new String[weightMeasures.size()];
				for (int n = 0; n < weightMeasures.size(); n++)
				{
					measure[n] = DisplayUtils.describeMeasureShort(food, activity, n);
				}

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
						android.R.layout.simple_spinner_item, measure);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				// Picking a measure stores its position and recomputes with the current quantity.
				measureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						measureIndex = position;
						float parseFloat = mPickInteger.getCurrent()
								+ Float.parseFloat("0." + Integer.toString(mPickDecimal.getCurrent()));
						updateTotalForFood(parseFloat);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});
				// A foodMeasure from 1 up to the last index takes precedence. Otherwise the first
				// measure whose description equals the entry's is chosen, else the first measure.
				measureIndex = 0;

				for (WeightMeasure wm : weightMeasures)
				{
					if (foodMeasure > 0 && foodMeasure < weightMeasures.size())
					{

						measureIndex = foodMeasure;
					}
					else if (log.getWeightMeasure().equals(wm.getDescription()))
					{
						measureIndex = weightMeasures.indexOf(wm);
						break;
					}
				}

				measureSpinner.setAdapter(adapter);
				measureSpinner.setSelection(measureIndex);
			}
			else
			{
				measureSpinner.setVisibility(View.GONE);
				measureLbl.setVisibility(View.VISIBLE);

				String measureStr = DisplayUtils.describeMeasureShort(food, activity, 0);
				measureLbl.setText(measureStr);
			}

			// A positive quantity from the caller replaces what the pickers took from the entry,
			// split the same way.
			if (foodQty > 0)
			{
				mPickInteger.setCurrent((int) Math.floor(foodQty));
				qtyInt = Float.toString(foodQty);
				qtyInt = qtyInt.substring(qtyInt.indexOf('.') + 1);

				mPickDecimal.setCurrent(Integer.parseInt(qtyInt));
			}
			// First computation of the totals for a food, so that the summary and the entry's
			// values are filled before any input.
			float parseFloat = mPickInteger.getCurrent()
					+ Float.parseFloat("0." + Integer.toString(mPickDecimal.getCurrent()));
			updateTotalForFood(parseFloat);

			UserProfile up = UserProfile.getInstance();
			// The meal spinner is shown only when the profile uses meals. Its listener writes the
			// picked meal into the entry and marks it unsaved.
			viewRoot.findViewById(R.id.mealSpinner).setVisibility(up.isUseMeals() ? View.VISIBLE : View.INVISIBLE);
			if (up.isUseMeals() && this.exercise == null)
			{
				mealSpinner = (Spinner) viewRoot.findViewById(R.id.mealSpinner);

				mealSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						log.setMeal(meals.get(position));
						setUnsaved(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{

					}
				});
				// Runs after the listener is attached and after log exists, because it reads the
				// entry's meal.
				updateMealItems();
			}
		}
		else
		{
			// Exercise entries never show a meal spinner.
			mealSpinner = (Spinner) viewRoot.findViewById(R.id.mealSpinner);
			mealSpinner.setVisibility(View.INVISIBLE);

		}

		return viewRoot;
	}

	/**
	 * Delete asks for confirmation, then removes the entry from the log store and finishes the
	 * activity; the menu event then goes to the superclass. Save invokes each picker's onClick
	 * with a null view, as the exit dialog does, then calls save() and consumes the event. A null
	 * item returns false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem mi)
	{
		if (mi != null)
		{
			switch (mi.getItemId())
			{
			case R.id.menu_log_delete:
			{
				if (log != null)
				{
					new AlertDialog.Builder(activity)

					.setTitle(getResources().getString(R.string.btn_delete) + " '" + log.getName() + "'")
							.setMessage(getResources().getString(R.string.dialog_delete_this_entry))
							.setPositiveButton(getResources().getString(R.string.btn_delete),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{
											CalorixApplication.getInstance().getLogStore().removeLog(log);
											getActivity().finish();
										}
									})

							.setNegativeButton(getResources().getString(android.R.string.no),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int whichButton)
										{

										}
									}).show();

				}

			}
				return super.onOptionsItemSelected(mi);
			case R.id.menu_save:
			{
				if (mPickInteger != null)
				{
					mPickInteger.onClick(null);
				}

				if (mPickDecimal != null)
				{
					mPickDecimal.onClick(null);
				}
				save();
			}
				return true;
			default:
				return super.onOptionsItemSelected(mi);

			}
		}
		return false;

	}

	/**
	 * A new entry goes through createLog, whose returned object replaces log; an existing one goes
	 * through updateLogNow. After a new food entry the profile records its trimmed meal, when
	 * meals are used, and its date. Any exception is only logged, which leaves the activity open
	 * and the entry still marked unsaved.
	 */
	public void save()
	{
		LogStore logStore = CalorixApplication.getInstance().getLogStore();
		try
		{
			if (isNew)
			{
				log = logStore.createLog(log);

				if (this.food != null)
				{
					UserProfile profile = UserProfile.getInstance();
					if (profile.isUseMeals())
					{
						profile.setCurrentMeal(log.getMeal().trim());
					}

					profile.setCurrentLogDate(log.getDate());
				}
			}
			else
			{
				logStore.updateLogNow(log);
			}
			setUnsaved(false);

			// With a positive logDate the journal is started for that day through the
			// "p_selected_date" extra before this activity finishes; otherwise the activity just
			// finishes.
			if (this.logDate > 0)
			{

				Intent activityIntent = new Intent(activity, JournalActivity.class);

				Bundle bundle = new Bundle();
				if (this.logDate > 0)
				{
					bundle.putLong("p_selected_date", logDate);
				}

				activityIntent.putExtras(bundle);

				startActivity(activityIntent);
				activity.finish();
			}
			else
			{
				activity.finish();
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, ex.toString());
		}
	}

	/**
	 * Records the chosen day. When an entry already exists, it moves the entry to that day's year
	 * and day of year and keeps its time of day, so an entry at 14:30 stays at 14:30 on the new
	 * day. The date button text follows when the view exists. Without an entry, onCreateView
	 * copies the day onto the new entry itself.
	 */
	public void setLogDate(long logDate)
	{
		this.logDate = logDate;
		if (log != null)
		{
			Calendar cal = Calendar.getInstance(TimeZone.getDefault());
			cal.setTimeInMillis(log.getDate());

			Calendar selectedCal = Calendar.getInstance(TimeZone.getDefault());
			selectedCal.setTimeInMillis(logDate);

			cal.set(Calendar.YEAR, selectedCal.get(Calendar.YEAR));
			cal.set(Calendar.DAY_OF_YEAR, selectedCal.get(Calendar.DAY_OF_YEAR));

			log.setDate(cal.getTimeInMillis());
			if (dateSelectionButton != null)
			{
				dateSelectionButton.setText(DisplayUtils.formatDateShort(new Date(log.getDate()), activity));
			}

		}
	}

	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}

	public void setExercise(CalorieItem exercise)
	{
		this.exercise = exercise;
	}

	public void setFood(FoodInfo food)
	{
		this.food = food;
	}

	public void setFoodMeasure(int foodMeasure)
	{
		this.foodMeasure = foodMeasure;
	}

	public void setFoodQty(float foodQty)
	{
		this.foodQty = foodQty;
	}

	/**
	 * Supplying an entry puts the editor in edit mode. It takes effect only before onCreateView,
	 * which decides from it whether the entry is new.
	 */
	public void setLog(DiaryEntry log)
	{
		this.log = log;
	}

}
