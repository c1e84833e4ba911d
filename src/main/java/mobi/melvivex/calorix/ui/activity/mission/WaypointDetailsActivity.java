/*
 * Shows one waypoint from the track database, either read-only or editable. onCreate reads the
 * waypoint id and edit flag from the intent extras and loads the waypoint. onResume needs an
 * account and a valid session, or it opens sign-in instead. It closes the screen when no waypoint
 * was loaded, warns when the waypoint's track no longer exists, and otherwise places a
 * WaypointDetailsFragment set up with the waypoint and flag. The save and delete menu items appear
 * only when editable: save copies the name and description from the fragment into the waypoint and
 * updates it, and delete asks for confirmation first.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.mission.WaypointDetailsFragment;

public class WaypointDetailsActivity extends BaseActivity
{
	/**
	 * Intent extra keys read in onCreate: an int waypoint id, and a boolean that decides both
	 * fragment editability and whether the save and delete items are visible.
	 */
	public static final String EXTRA_WAYPOINT_ID = "waypoint_id";
	public static final String EXTRA_EDITABLE = "edit";

	private static final String TAG = "WaypointDetails";

	/**
	 * Set only in onResume when the waypoint's track exists; the save listener and
	 * onActivityResult read values through it.
	 */
	WaypointDetailsFragment fragment;
	MenuItem saveMenu;
	MenuItem deleteMenu;
	/**
	 * Loaded once in onCreate; stays null when the id extra is missing or zero, or loading throws,
	 * and onResume then closes the screen.
	 */
	Waypoint waypoint;
	/**
	 * Fixed in onCreate; stays false when no extras are present or the key is absent.
	 */
	boolean editable;

	public WaypointDetailsActivity()
	{
		super(R.string.mission_marker_edit);
	}

	/**
	 * Removes the loaded waypoint from the track repository, then closes the screen.
	 */
	public void delete()
	{
		CalorixApplication.getInstance().getTrackDb().deleteWaypoint(waypoint);
		finish();
	}

	/**
	 * Passes results on to the fragment so it can handle screens it started; with no fragment in
	 * place the result has no receiver, so the screen closes.
	 */
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent)
	{
		if (fragment == null)
		{
			finish();
		}
		else
		{
			fragment.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_frame);
		
		Bundle value = getIntent().getExtras();
		if (value != null)
		{
			try
			{
				// getInt returns 0 when the key is absent, so 0 means there is no waypoint to load
				// and waypoint stays null.
				int id = value.getInt(EXTRA_WAYPOINT_ID);
				if (id != 0)
				{
					waypoint = CalorixApplication.getInstance().getTrackDb().loadWaypoint(id);
				}
				
		        // A missing key makes the screen read-only.
		        if (value.containsKey(EXTRA_EDITABLE))
		        {
		        	editable = value.getBoolean(EXTRA_EDITABLE);
		        }
		        else
		        {
		        	editable = false;
		        }
			}
			catch (Exception ex)
			{
				// Errors while reading extras or loading are only logged, so waypoint may stay
				// null and onResume will then finish the screen.
				Log.e(TAG, ex.toString());
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.waypoint_details_menu_items, menu);
		
		saveMenu = menu.findItem(R.id.save);
		deleteMenu = menu.findItem(R.id.delete);
		
		// Both items follow the editable flag set in onCreate, so a read-only screen offers
		// neither save nor delete.
		saveMenu.setVisible(editable);
		deleteMenu.setVisible(editable);
		
		saveMenu.setOnMenuItemClickListener(new OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				String name = fragment.getName();
				// Blank or whitespace-only names keep the stored name; "  Lake " is saved as
				// "Lake". The description is stored as returned, without trimming.
				if (name != null && name.trim().length() > 0)
				{
					waypoint.setName(name.trim());
				}
				
				waypoint.setDescription(fragment.getDescription());
				// The update is written before finish, so the caller sees the new values once this
				// screen closes.
				CalorixApplication.getInstance().getTrackDb().updateWaypoint(waypoint);
				
				finish();
				
				return true;
			}
			
		});
		
		deleteMenu.setOnMenuItemClickListener(new OnMenuItemClickListener(){

			@Override
			public boolean onMenuItemClick(MenuItem arg0)
			{
				// Deleting waits for the positive button; the item click itself only shows the
				// dialog.
				new AlertDialog.Builder(
						WaypointDetailsActivity.this)
						.setTitle(
								getString(R.string.marker_delete_one_confirm_title))
						.setMessage(
								getString(R.string.marker_delete_one_confirm_message))
						.setPositiveButton(
								getString(R.string.btn_delete),
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which)
									{
										// delete() removes the waypoint from the track database
										// and already finishes the screen.
										delete();
										finish();
									}
								})
						.setNegativeButton(
								getResources()
										.getString(
												android.R.string.no),
								new DialogInterface.OnClickListener() {

									// Does nothing, so the waypoint is kept and the screen stays
									// open.
									public void onClick(
											final DialogInterface dialog,
											final int which)
									{
										
									}
								}).show();
				
				return true;
			}
			
		});
		
		return super.onCreateOptionsMenu(menu);
	}

	protected void onResume()
	{
		super.onResume();
		// The session must exist and be valid in addition to an account being present; otherwise
		// the sign-in screen is started.
		if (AccountAuthenticatorService.hasAccount(this)
				&& CalorixApplication.getInstance().session != null
				&& CalorixApplication.getInstance().session
						.isValid())
		{
			if (waypoint == null)
			{
				finish();
				return;
			}
	        int trackId = waypoint.getTrackId();
			// A waypoint whose track cannot be loaded gets a dialog instead of the fragment, and
			// pressing OK closes the screen.
			if (CalorixApplication.getInstance().getTrackDb().loadTrack(trackId) == null)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		         builder.setTitle(getString(R.string.waypoint_edit_track_not_found_title));
		         builder.setMessage(getString(R.string.waypoint_edit_track_not_found_message));
		         builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						finish();						
					}});
		         builder.show();
			}
			else
			{
				// Just show fragment for input
		        fragment = new WaypointDetailsFragment();
		        fragment.setActivity(this);
		        fragment.setWaypoint(waypoint);
		        fragment.setEditable(editable);
		        
		        // replace puts the new fragment in place of any earlier one in content_frame,
		        // since onResume builds a fresh fragment on every resume.
		        getSupportFragmentManager().beginTransaction()
		                .replace(R.id.content_frame, fragment).commit();
		        
		        // Make sure we can use the side drawer
		    	getSlidingMenu().setTouchModeAbove(0);
			}
		}
		else
		{
			// Starts sign-in in a new task with an empty bundle; this activity is not finished, so
			// it resumes and checks again afterwards.
			Intent loginIntent = new Intent(this,
					SigninActivity.class);
			Bundle bundle = new Bundle();
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			loginIntent.putExtras(bundle);

			startActivity(loginIntent);
		}
	}
}
