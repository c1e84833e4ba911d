/*
 * Opens a food or recipe for editing. It turns the launch extras into a FoodInfo, a Folder and a
 * barcode, and hands them to a FoodEditFragment that does the actual editing. Activity results are
 * forwarded to that fragment. On every resume the soft keyboard is hidden and the fragment's
 * picture is refreshed.
 */
package mobi.melvivex.calorix.ui.activity.db;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.db.exercise.FoodInfo;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Folder;
import mobi.melvivex.calorix.model.bo.Food;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.db.FoodEditFragment;

///<summary>
///    Редактирование блюда/рецепта.
///    В настоящем активити реализована общая обработка параметров.
///    Собственно редактирование происходит во фрагменте
///    FoodEditFragment
///</summary>
public class FoodEditActivity extends BaseActivity
{
	private static final String TAG = "EditFood";
	FoodInfo food;
	Folder folder;
	String barcode;
	FoodEditFragment fragment;
	public FoodEditActivity()
	{
		super(R.string.food_edit_title);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results are delivered to the fragment; with no fragment to receive them, the activity
		// closes.
		if(fragment == null)
			finish();
		else
			fragment.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{				
			try
			{
				// A zero or missing id leaves food null, so the fragment gets no existing food to
				// edit.
				int index = bundle.getInt("food");
				if(index != 0)
					food = CalorixApplication.getInstance().createMyDb().findFoodById(index);
				barcode = bundle.getString("barcode");
				index = bundle.getInt("folder");
				// A missing "folder" key reads as 0, which still passes this check, so the lookup
				// runs with id 0; only negative ids skip it.
				if(index >= 0)
					folder = CalorixApplication.getInstance().createMyDb().findFolderById(index);
				if(folder == null) // папка не найдена - ищем по имени категории
				{
					// A null category is replaced by an empty string so findByName always receives
					// a non-null name.
					String group = bundle.getString("category");
					if(group == null)
						group = "";			
					folder = CalorixApplication.getInstance().createMyDb().findByName(group);
				}
			}
			catch(Exception ex)
			{
				// Any lookup failure is only logged, and the fragment is still built with whatever
				// was resolved, possibly null.
				Log.e(TAG, ex.toString());
			}			
		}
		
		fragment = new FoodEditFragment();
        fragment.setActivity(this);
        // The cast requires any resolved food to be a Food; a null value passes through it.
        fragment.setFood((Food)food);
        fragment.setFolder(folder);
        fragment.setBarcode(barcode);
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.content_frame);		        
		
	    getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();				
	}

	@Override
	protected void onResume() {
		super.onResume();
		// HIDE_NOT_ALWAYS hides the keyboard unless the user explicitly forced it open.
		InputMethodManager imm =
			(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = getCurrentFocus();				
		if (view != null && imm != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Runs on every resume so the picture shown matches the food's current image.
		fragment.updatePicture();
	}

	  
}
