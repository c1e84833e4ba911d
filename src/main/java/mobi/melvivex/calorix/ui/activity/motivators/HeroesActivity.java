/*
 * Shows the heroes fragment under a subtitle, built once in onCreate with no account or session
 * check. Pressing search opens SelectUserActivity instead of the default search UI.
 */
package mobi.melvivex.calorix.ui.activity.motivators;

import android.content.Intent;
import android.os.Bundle;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.fragment.motivators.HeroesFragment;

public class HeroesActivity extends BaseActivity {
	
	HeroesFragment fragment;

    public HeroesActivity()
	{
		super(R.string.heroes_title);
	}

	@Override public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);                
	    setContentView(R.layout.content_frame);
		// getActionBar returns null when the window has no action bar, so the subtitle is set only
		// when one exists.
		if (getActionBar() != null)
		{
	    	getActionBar().setSubtitle(R.string.heroes_subtitle);
		}
	    
	    fragment = new HeroesFragment();
	    fragment.setActivity(this);
	    
	    getSupportFragmentManager().beginTransaction()
	        .replace(R.id.content_frame, fragment).commit();
	}
	
	/**
	 * Returning true marks the search request as handled. The started screen gets an empty bundle
	 * and no result is expected.
	 */
	public boolean onSearchRequested() {  
	    Bundle appData = new Bundle();
	    Intent intent = new Intent(this, SelectUserActivity.class);	     
	    intent.putExtras(appData);
	    startActivity(intent);	    
		return true;
	}  
}
