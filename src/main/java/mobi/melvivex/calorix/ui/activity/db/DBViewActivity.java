/*
 * Shows a products-and-dishes database in a DBViewFragment placed in content_frame. The database
 * is found by matching the "db" extra against the application's database list, and the "category"
 * extra narrows it. The title combines the database name with that category. The optional journal
 * date is passed on to the fragment. The Back key is handed to the fragment, and search opens
 * FoodSearchActivity.
 */
package mobi.melvivex.calorix.ui.activity.db;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import app.db.exercise.ItemGroup;
import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.log.JournalActivity;
import mobi.melvivex.calorix.ui.activity.search.FoodSearchActivity;
import mobi.melvivex.calorix.ui.fragment.db.DBViewFragment;

///<summary>
///Сontrol about a database of products and dishes
///</summary>
public class DBViewActivity extends BaseActivity
{
	private ItemGroup db;
	DBViewFragment fragment;
	private String category;
	private long logDate;	
	public DBViewActivity()
	{
		super(R.string.title_dbs);
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		Bundle bundle = getIntent().getExtras();		
		if(bundle != null)
		{
			category = bundle.getString("category");
			int dbId = bundle.getInt("db");
			// getInt returns 0 for a missing key, so 0 skips the lookup; db then stays null and
			// the generic title is used.
			if(dbId != 0)
			{
				for(ItemGroup db : CalorixApplication.getInstance().getDatabases())
				{
					if(db.getId() == dbId)
					{
						this.db = db;
						break;
					}
				}
			}
							
			if(bundle.containsKey(JournalActivity.DATE_PARAM))
			{
				logDate = bundle.getLong(JournalActivity.DATE_PARAM);
			}
			else 
				logDate = 0L;
		}

		// A database named "Base" with category "Fruits" gives the title "Base/Fruits"; a null or
		// empty category gives just "Base".
		if(db != null)
			setTitle(db.getName() + 			
				(category != null && category.length() > 0 ? "/" + category : ""));
		else 
			setTitle(getResources().getString(R.string.title_dbs));				
		super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        
        fragment = new DBViewFragment();
        fragment.setActivity(this);
        // Only a positive date is handed over; otherwise the fragment keeps its own default.
        if(logDate > 0)
        	fragment.setLogDate(logDate);
        fragment.setDb(db);
        fragment.setCategory(category);
        getSupportFragmentManager().
    		beginTransaction().replace(R.id.content_frame, fragment).commit();
	}
	 	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the fragment's moveToBack instead of the default finish, and true is
		// returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Log.d(getClass().getName(), "back button pressed");
			fragment.moveToBack();	        
		}
		return true;
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent(this, FoodSearchActivity.class);
		Bundle appData = new Bundle();
		// The bundle is empty, so search starts without a journal date.
		intent.putExtras(appData);
		startActivity(intent);
		return true;
	}


	public void reload() 
	{
		// Calls made before onCreate has built the fragment do nothing.
		if(fragment != null)
			fragment.reload();
	}

}
