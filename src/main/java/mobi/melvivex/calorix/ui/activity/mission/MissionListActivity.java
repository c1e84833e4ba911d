/*
 * Hosts the mission list screen. After creation it checks for an account and a valid session: if
 * both are present it puts a MissionListFragment in the content frame, otherwise it starts
 * sign-in. Each onResume registers a new location listener whose fixes are forwarded to that
 * fragment, and prompts for coarse or fine location access at most once per activity instance.
 * onPause removes the listener and closes the location manager.
 */
package mobi.melvivex.calorix.ui.activity.mission;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import location.LocationChangeListener;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.db.CalorixApplication;
import mobi.melvivex.calorix.service.sync.AccountAuthenticatorService;
import mobi.melvivex.calorix.ui.activity.BaseActivity;
import mobi.melvivex.calorix.ui.activity.account.SigninActivity;
import mobi.melvivex.calorix.ui.fragment.mission.MissionListFragment;

import location.TrackLocationManager;

public class MissionListActivity extends BaseActivity
{

	protected static final String TAG = MissionListActivity.class.getSimpleName();
	/**
	 * Held so that onPause and onResume can unregister the same listener they registered; null
	 * while none is registered.
	 */
	private LocationChangeListener locationListener;
	private TrackLocationManager tracksLocationManager;
	/**
	 * Set on the first permission prompt and never reset here, so later resumes of this instance
	 * do not prompt again even if access is still denied.
	 */
	private boolean permissionRequested;
	/**
	 * Stays null until onPostCreate adds the fragment, and remains null when the user is sent to
	 * sign-in, so location callbacks must check it.
	 */
	MissionListFragment f;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_frame);
		setTitle(getString(R.string.missions_title));
		tracksLocationManager = new TrackLocationManager(this, Looper.myLooper(), true);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (locationListener != null) {
			tracksLocationManager.removeLocationUpdates(locationListener);
			// Cleared so the next onResume does not try to remove a listener that is already gone.
			locationListener = null;
		}
		tracksLocationManager.close();
	}

	@Override
	public void onPostCreate( Bundle savedInstanceState )
	{
		super.onPostCreate(savedInstanceState);

		// The null check runs before isValid(); because && stops at the first false, isValid() is
		// never called on a missing session.
		if (AccountAuthenticatorService.hasAccount(this) && CalorixApplication.getInstance().session != null && CalorixApplication.getInstance().session.isValid())
		{
			getSlidingMenu().setTouchModeAbove(0);
			FragmentManager fragmentManager = getSupportFragmentManager();

			f = new MissionListFragment();
			f.setActivity(this);
			// replace() swaps out any fragment already in content_frame, so running this again
			// does not stack a second list.
			fragmentManager.beginTransaction().replace(R.id.content_frame, f).commit();

		}
		else
		{
			Intent i = new Intent(this, SigninActivity.class);
			// An empty bundle is attached, so sign-in starts with no extras.
			Bundle b = new Bundle();
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtras(b);
			startActivity(i);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			// 123 must match the request code passed to requestPermissions in onResume. Each
			// Only the first result is checked.
			case 123: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// Only a denial is handled here; a grant does not start updates in this
					// method, so they begin on a later onResume once the check there passes.
					Toast.makeText(this, getString(R.string.gps_access_denied_by_user), Toast.LENGTH_SHORT).show();
				}

				return;
			}
			default:
				// Any other request code is passed on to BaseActivity.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

	}

	@Override
	protected void onResume()
	{
		super.onResume();


		// Removes a listener left from an earlier registration before a new one replaces it, so
		// two listeners are never active at once.
		if (locationListener != null) {
			tracksLocationManager.removeLocationUpdates(locationListener);
			locationListener = null;
		}

		// Each fix is stored in the fragment, which is then told to refresh; both calls do nothing
		// while the fragment is absent.
		this.locationListener = new LocationChangeListener() {
			@Override
			public void onLocationChanged(Location location) {
				setCurrentLocation(location);
				updateCurrentLocation();
			}
		};

		int mPermissionGranted = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);

		int mPermissionGrantedLocation = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_COARSE_LOCATION);

		// The coarse and fine checks are separate, so with both permissions granted the listener
		// is registered for both coarse and fine updates.
		if (mPermissionGrantedLocation == PackageManager.PERMISSION_GRANTED)
		{
			tracksLocationManager.requestCoarseLocationUpdates(locationListener);
		} else if (!permissionRequested) {
			permissionRequested = true;
			// When a rationale should be shown, the user first sees an explanation. Cancel does
			// nothing, and yes asks for both coarse and fine access.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				final AlertDialog.Builder ad=new AlertDialog.Builder(this);
				ad.setTitle(R.string.permission_fine_location_title);
				ad.setMessage(R.string.permission_fine_location_message);
				ad.setNegativeButton(android.R.string.cancel, null);
				ad.setPositiveButton( android.R.string.yes,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1)
					{
						// Code 123 sends the answer to the matching case in
						// onRequestPermissionsResult.
						ActivityCompat.requestPermissions(MissionListActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
					}
				});
				ad.show();

			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 123);
			}

		}


		// mPermissionGranted was read before any prompt, so access granted from the prompt above
		// applies only on a later resume. If the coarse branch already prompted,
		// permissionRequested is true and this branch does not prompt again.
		if (mPermissionGranted == PackageManager.PERMISSION_GRANTED)
		{
			tracksLocationManager.requestLocationUpdates(0, 0, locationListener);
		} else if (!permissionRequested) {
			permissionRequested = true;
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))
			{
				final AlertDialog.Builder ad=new AlertDialog.Builder(this);
				ad.setTitle(R.string.permission_fine_location_title);
				ad.setMessage(R.string.permission_fine_location_message);
				ad.setNegativeButton(android.R.string.cancel, null);
				ad.setPositiveButton( android.R.string.yes,	new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int arg1)
					{
						ActivityCompat.requestPermissions(MissionListActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
					}
				});
				ad.show();

			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
			}

		}
	}


	private void setCurrentLocation(Location location) {
		// A fix can arrive before the fragment exists or after the user was sent to sign-in, hence
		// the null check.
		if (f != null) f.setLocation(location);
	}

	private void updateCurrentLocation() {
		if (f != null) f.updateCurrentLocation();
	}

	private void checkPermission( String permission )
	{
	}

	public MissionListActivity()
	{
		super(R.string.blog_list_title);
	}
}
