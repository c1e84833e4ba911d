/*
 * Lists a mission's waypoints between a start-address header and an end-address footer, fed by a
 * TrackDataHub while the fragment is resumed. The host supplies the hub, overlays, mission and
 * activity through setters; onResume registers for waypoint, sampled-in track point and preference
 * data and onPause unregisters. Hub callbacks that change views post the change to the UI thread,
 * where waypoints go into the adapter created in onAttach and the header and footer show formatted
 * start and end locations read from the mission track overlay. Mission state callbacks only toggle
 * editMode, which is forwarded when a waypoint row opens WaypointDetailsActivity.
 */
package mobi.melvivex.calorix.ui.fragment.mission;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;

import java.util.EnumSet;

import mobi.melvivex.calorix.R;
import mobi.melvivex.calorix.model.bo.Waypoint;
import mobi.melvivex.calorix.model.bo.Mission;
import mobi.melvivex.calorix.model.bo.Track;
import mobi.melvivex.calorix.model.bo.TrackDataHub;
import mobi.melvivex.calorix.model.bo.TrackDataListener;
import mobi.melvivex.calorix.model.bo.DataTable;
import mobi.melvivex.calorix.ui.activity.mission.MissionActivity;
import mobi.melvivex.calorix.ui.activity.mission.WaypointDetailsActivity;
import mobi.melvivex.calorix.ui.adapters.MissionWaypointListAdapter;
import mobi.melvivex.calorix.ui.widget.MissionTrackOverlay;
import mobi.melvivex.calorix.ui.widget.UserTrackOverlay;
import mobi.melvivex.calorix.util.AddressUtils;

public class MissionWaypointsFragment extends ListFragment implements TrackDataListener, MissionActivity.MissionStateListener{

	protected static final String TAG = "MissionWaypoints";
	MissionWaypointListAdapter adapter;
	View header;
	View footer;
    /**
     * Last track delivered by onTrackUpdated.
     */
    private Track currentTrack;
	AQuery aqHeader;
	AQuery aqFooter;
    Activity activity;
    protected ViewGroup viewRoot;
    /**
     * Supplies the start and end locations for the header and footer; it must be set before track
     * point or waypoint batches finish, since those callbacks read it without a null check.
     */
    MissionTrackOverlay missionTrackOverlay;
    UserTrackOverlay userTrackOverlay;
    AQuery aq;
    Mission mission;
    /**
     * Toggled by edit and unedit and sent as the edit extra to WaypointDetailsActivity.
     */
    boolean editMode = false;
    private TrackDataHub missionTrackDataHub;

	@Override
	public void clearTrackPoints() {

		
	}

	@Override
	public void clearWaypoints() {
        // Ignored unless resumed; otherwise the adapter is cleared on the UI thread, where views
        // may be changed.
        if (!isResumed()) {
            return;
        } else {
        	activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	adapter.clear();
                }

            });
        }	
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;		
		// The adapter is created on attach, so it exists before onViewCreated and before any hub
		// callback. MissionActivity registers this fragment for the mission's events.
		adapter = new MissionWaypointListAdapter(activity);	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated without a parent, hence the explicit fill-parent layout params.
		viewRoot = (ViewGroup) inflater.inflate(
				R.layout.fragment_mission_waypoints_view, null);
		
		viewRoot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
		
		// Header and footer start hidden and enter the list in onViewCreated; the done callbacks
		// show them once the overlay has a start or end location.
		header = activity.getLayoutInflater().inflate(R.layout.list_item_mission_startpoint, null);
		header.setVisibility(View.GONE);
		aqHeader = new AQuery(activity, header);
		
		footer = activity.getLayoutInflater().inflate(R.layout.list_item_mission_endpoint, null);
		footer.setVisibility(View.GONE);
		aqFooter = new AQuery(activity, footer);
		
        return viewRoot;

	}

	@Override
	public boolean onMapTypeChanged(int mapType) {
		return false;
	}

	@Override
	public boolean onMetricUnitsChanged(boolean isMetric) {
		return false;
	}

	@Override
	public void onNewTrackPointsDone() {
		// Touches a view only when its visibility must flip: a newly known location fills in the
		// address and shows it, a lost one hides it and clears the text. Needs onCreateView to
		// have run and missionTrackOverlay to be set.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
		        if (missionTrackOverlay.getStartLocation() == null) {
		        	if (header.getVisibility() == View.VISIBLE) {
		        		header.setVisibility(View.GONE);
		        		aqHeader.id(R.id.waypoint_address).text("");
		        	}
		        } else {
		        	// Example: the header is hidden and a start location is now known, so the
		        	// formatted address is written and the header shown; a later call with it
		        	// already visible leaves the text untouched.
		        	if (header.getVisibility() == View.GONE &&
		        			missionTrackOverlay.getStartLocation() != null) {
						aqHeader.id(R.id.waypoint_address)
	                    .text(
	                            AddressUtils.formatAddress(activity, missionTrackOverlay
	                                    .getStartLocation().getLocation()));
		        		header.setVisibility(View.VISIBLE);
		        	}
		        }
		        if (missionTrackOverlay.getEndLocation() == null) {
		        	if (footer.getVisibility() == View.VISIBLE) {
		        		footer.setVisibility(View.GONE);
		        		aqFooter.id(R.id.waypoint_address).text("");
		        	}
		        } else {
		        	if (footer.getVisibility() == View.GONE &&
		        			missionTrackOverlay.getEndLocation() != null) {
						aqFooter.id(R.id.waypoint_address)
	                    .text(
	                            AddressUtils.formatAddress(activity, missionTrackOverlay
	                                    .getEndLocation().getLocation()));
		        		footer.setVisibility(View.VISIBLE);
		        	}
		        }
		

	        }
		});

	}

	@Override
	public void onNewWaypoint(final Waypoint waypoint) {
        // Waypoints arriving while not resumed, or null ones, are dropped; the rest are appended
        // on the UI thread one at a time.
        if (!isResumed() || waypoint == null) {
            return;
        }
        
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	adapter.add(waypoint);
            	adapter.notifyDataSetChanged();
            }

        });
	}

	@Override
	public void onNewWaypointsDone() {
		Log.d(TAG, "New waypoints done");
        activity.runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
            	// Redraws the rows once after a batch of onNewWaypoint calls.
            	adapter.notifyDataSetChanged();
    	        // Visibility is toggled here, and the address text is set whenever a view is
    	        // shown, as in onNewTrackPointsDone.
    	        if (missionTrackOverlay.getStartLocation() == null) {
    	        	header.setVisibility(View.GONE);
    	        } else {
    	        	aqHeader.id(R.id.waypoint_address).text(AddressUtils.formatAddress(activity, missionTrackOverlay.getStartLocation().getLocation()));
    	        	header.setVisibility(View.VISIBLE);
    	        }
    	        if (missionTrackOverlay.getEndLocation() == null) {
    	        	footer.setVisibility(View.GONE);
    	        } else {
    	        	aqFooter.id(R.id.waypoint_address).text(AddressUtils.formatAddress(activity, missionTrackOverlay.getEndLocation().getLocation()));
    	        	footer.setVisibility(View.VISIBLE);
    	        }

        	}
        });
	}

	@Override
	public void onPause() {
        super.onPause();        
        // Unregistering here stops hub callbacks while the fragment is paused; resumeTrackDataHub
        // registers again on the next resume.
        pauseMissionTrackDataHub();
	}

	@Override
	public void onResume() {
		super.onResume();	
        // Registration waits for resume, so hub data reaches the adapter only after onViewCreated
        // has set it as the list adapter.
        resumeTrackDataHub();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Header and footer are added before setListAdapter, as older platform releases reject
        // header and footer views once an adapter is set; they take positions 0 and count plus
        // one.
        getListView().addHeaderView(header);        
        getListView().addFooterView(footer);

        setListAdapter(adapter);
        
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so row position p maps to waypoint p minus 1. Example:
				// with 2 waypoints, position 3 is the footer and fails the count check because 2 >
				// 2 is false.
				if (position > 0) {
					if (adapter.getCount() > position-1) {
						Waypoint waypoint = adapter.getItem(position-1);
						if (waypoint != null) {
							Intent intent = new Intent(activity, WaypointDetailsActivity.class);
							Bundle bundle = new Bundle();
							
							// The waypoint id is narrowed to int for the extra.
							bundle.putInt("waypoint_id", (int)waypoint.getId());
							bundle.putBoolean("edit", editMode);
							intent.putExtras(bundle);
							startActivity(intent);				
						}
					}
				}
				
			}
			
		});

	}

	@Override
	public void connectionStatusChanged() {

		
	}

	@Override
	public void missionStarted(Mission mission, Track track) {

		
	}

	@Override
	public void pauseRecording(Mission mission) {
		
	}

	@Override
	public void startRecording(Mission mission) {
		
	}

	@Override
	public void missionResumed(Mission mission, Track track) {
		
	}

	@Override
	public void stopRecording(Mission mission) {
		
	}

	@Override
	public void missionComplete(Mission mission) {
		
	}

	@Override
	public void commit(Mission mission) {
		
	}

	@Override
	public void loadTrack() {
		

		
	}

	@Override
	public void missionCanceled(Mission mission) {
		
	}

	@Override
	public boolean onReportSpeedChanged(boolean reportSpeed) {
		return false;
	}

	@Override
	public boolean onRecordingDistanceIntervalChanged(int recordingDistanceInterval) {
		return false;
	}

	@Override
	public boolean onRecordingGpsAccuracy(int recordingGpsAccuracy) {
		return false;
	}

	@Override
	public void edit(Mission mission) {
		// Affects only waypoint details opened after this call.
		editMode = true;
	}

	@Override
	public void unedit(Mission mission) {
		editMode = false;
	}

	@Override
	public void onSegmentSplit(Location location) {
		
	}

	@Override
	public void onTrackUpdated(Track track) {
        currentTrack = track;
	}

	@Override
	public void onSampledOutTrackPoint(Location location) {
		
	}

	@Override
	public void onSampledInTrackPoint(Location location) {
		
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public void setMission(Mission mission) {
		this.mission = mission;
	}

	public void setMissionTrackDataHub(TrackDataHub missionTrackDataHub) {
        this.missionTrackDataHub = missionTrackDataHub;
		
	}

	public void setMissionTrackOverlay(MissionTrackOverlay missionTrackOverlay) {
		this.missionTrackOverlay = missionTrackOverlay;
	}

	public void setUserTrackOverlay(UserTrackOverlay userTrackOverlay) {
		this.userTrackOverlay = userTrackOverlay;
		
	}

	  /**
     * Pause/unregister the track data hub.
     */
    private synchronized void pauseMissionTrackDataHub() {
        // A null hub is skipped, so pausing before setMissionTrackDataHub does nothing.
        if (missionTrackDataHub != null) {
        	missionTrackDataHub.unregisterTrackDataListener(this);
        }
    }
    
    /**
     * Resume/register the track data hub.
     */
    private synchronized void resumeTrackDataHub() {
    	// setMissionTrackDataHub must be called before onResume; a null hub throws
    	// NullPointerException here. Track points are subscribed for the start and end addresses.
    	missionTrackDataHub.registerTrackDataListener(this,
    			 EnumSet.of(DataTable.WAYPOINTS_TABLE, DataTable.SAMPLED_IN_TRACK_POINTS_TABLE, DataTable.PREFERENCE));     
    }
}
