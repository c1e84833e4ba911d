package mobi.melvivex.calorix.ui.activity.log;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.DiaryEntry;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.bo.FoodMeasure;
import mobi.melvivex.calorix.model.bo.UserProfile;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.log.LogEditFragment;

import app.db.exercise.CalorieItem;
import app.db.exercise.FoodInfo;

///<summary>
///Редактирование записи в дневнике. Цели - добавить, редактировать
///</summary>
public class LogEditActivity extends BaseActivity
{
	private static final String TAG = "EditLog";
	FoodInfo food;
	CalorieItem exercise;
	DiaryEntry log;
	long logDate;
	/**
	 * Both stay 0 when neither the extras nor a previous entry supply a value.
	 */
	float foodQty;
	int foodMeasure;
	LogEditFragment fragment;
	public LogEditActivity()
	{
		super(R.string.log_add_title);
	}
	
	/**   
	* Эмулируем для текущего лога продукт/блюдо.
	*/
	private void emulateFood()
	{
		Food newFood = new Food();											
		newFood.setName(log.getName());
		if(log.getWeightMeasure() != null)	
		{
			ArrayList<FoodMeasure> measures=  new ArrayList<FoodMeasure>(1);			
			FoodMeasure measure = new FoodMeasure();
			measure.setName(log.getWeightMeasure());
			measure.setSeq(0);
			measure.setAmount(log.getCalories() / log.getQty());
			measure.setGrWeight(log.getWeightMeasureGramms());
			measures.add(measure);
			newFood.setWeightMeasures(measures);
			
			newFood.setCalories(log.getCalories() * 100.0F / log.getQty() / log.getWeightMeasureGramms());
			newFood.setFat(log.getFat() * 100.0F / log.getQty() / log.getWeightMeasureGramms());
			newFood.setProtein(log.getProtein() * 100.0F / log.getQty() / log.getWeightMeasureGramms());
			newFood.setCarbohydrate(log.getCarbohydrate() * 100.0F / log.getQty() / log.getWeightMeasureGramms());			
		}
		else
		{
			// With no weight measure the quantity itself is the divisor: 250 kcal at quantity 200
			// gives 125 per 100. These are float divisions, so a zero quantity yields Infinity or
			// NaN rather than an exception.
			newFood.setCalories(log.getCalories() * 100.0F / log.getQty());
			newFood.setFat(log.getFat() * 100.0F / log.getQty());
			newFood.setProtein(log.getProtein() * 100.0F / log.getQty());
			newFood.setCarbohydrate(log.getCarbohydrate() * 100.0F / log.getQty());								
		}
		food = newFood;
	}
	private void parseParams(Bundle bundle) 
	{		
		if(bundle != null)
		{
			try 
			{
				// A nonzero LOG_PARAM means an existing entry is being edited; the "exe:" prefix
				// on its GUID marks an exercise rather than a food.
				int id = bundle.getInt(JournalActivity.LOG_PARAM);
				if(id != 0)
				{
					log = CalorixApplication.getInstance().getLogStore().getLogById(id);
					String food = log.getFoodGUID();
					if(food != null )
					{
						if(food.startsWith("exe:"))
						{
							CalorieItem exe = CalorixApplication.getInstance().getExerciseById(food);
							exercise = exe;				
						}
						else
						{
							this.food = CalorixApplication.getInstance().getFoodByKey(food);						
						}
					}
				}
				else
				{
					// For a new entry, the most recent log of the same food supplies measure and
					// quantity when the extras omit them. For example, a missing "qty" with a
					// previous entry of 150 gives foodQty 150.
					String foodId = bundle.getString("food");
					DiaryEntry lastEntry = null;
					if(foodId != null)
					{
						food = CalorixApplication.getInstance().getFoodByKey(foodId);
						lastEntry = CalorixApplication.getInstance().getLogStore().getPreviousLogByFood(foodId);
					}
					
					if(bundle.containsKey("measure"))
						foodMeasure = bundle.getInt("measure");
					else
					{
						if(lastEntry != null)
						{
							foodMeasure = lastEntry.getMeasure();
						}
					}
					if(bundle.containsKey("qty"))
						foodQty = bundle.getFloat("qty");
					else
					{
						if(lastEntry != null)
						{
							foodQty = lastEntry.getQty();
						}
					}						
					
					// An exercise can be given alongside a food; both are passed to the fragment
					// if resolved.
					foodId = bundle.getString("exercise");
					if(foodId != null)
					{
						CalorieItem exe = CalorixApplication.getInstance().getExerciseById(foodId);
						exercise = exe;
					}
				}
			} 
			catch(Exception ex)
			{
				// Failures are only logged, and the date handling below still runs.
				Log.e(TAG, ex.toString());
			}
	
			logDate = 0;
			if(bundle.containsKey(JournalActivity.DATE_PARAM))
			{
				logDate = bundle.getLong(JournalActivity.DATE_PARAM);
			}
		}
		// Also covers a null bundle, where logDate keeps its default of 0.
		if(logDate == 0)
		{
			logDate = UserProfile.getInstance().getCurrentLogDate();
			if(logDate <= 0)
				logDate = System.currentTimeMillis();
		}
	}
	
	/**
	* Обрабатываем выбор даты для записи в дневнике.
	*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);  
		if(resultCode == RESULT_OK)
		{
			Bundle bundle = data.getExtras();
			if(bundle != null)
			{
				// Both the field and the fragment take the date the calendar returned.
				long newDate = logDate = bundle.getLong(JournalActivity.DATE_PARAM);											
				fragment.setLogDate(newDate);
				bundle.remove(JournalActivity.DATE_PARAM);				
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		Bundle bundle = getIntent().getExtras();
		parseParams(bundle);
		
		if(log != null)
			setTitle(getResources().getString(R.string.log_edit_title));					
		else 
			setTitle(getResources().getString(R.string.log_add_title));
		
		// Only for non-exercise entries: a missing food is retried by the log's GUID, and failing
		// that it is emulated, so an edited food entry always reaches the fragment with a food.
		if(exercise == null)
		{
			if(food == null)
			{
				if(log != null)		
				{
					food = CalorixApplication.getInstance().getFoodByKey(log.getFoodGUID());
					if(food == null)
						emulateFood();
				}
			}		
		}
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
				
		fragment = new LogEditFragment();
		fragment.setActivity(this);
		fragment.setLogDate(logDate);
		
		// Exercise, log and food are set only when non-null, while measure and quantity are always
		// passed, 0 when unknown.
		if(exercise != null)
			fragment.setExercise(exercise);
		if(log != null)
			fragment.setLog(log);
		if(food != null)
			fragment.setFood(food);
		fragment.setFoodMeasure(foodMeasure);			
		fragment.setFoodQty(foodQty);

		getSupportFragmentManager().
			beginTransaction().replace(R.id.content_frame, fragment).commit();	
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
	}

}
