/*
 * Maps a recorded track to the ORMLite table "track" and carries the content-provider MIME types
 * and URI under which tracks are addressed. Start time, modified stamp, track type and mission id
 * are indexed for queries. startId and tripStatistics have no @DatabaseField, so they live only in
 * memory and are not saved with the row.
 */
package mobi.melvivex.calorix.model.bo;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

@DatabaseTable(tableName = "track")
public class Track {

	public static final String CONTENT_ITEMTYPE = "vnd.android.cursor.item/vnd.calorix.track";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.calorix.track";
	/**
	 * Parsed once when the class loads and shared by every caller.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://mobi.melvivex.calorix/tracks");

	/**
	 * Values meant for trackType; setTrackType does not check them.
	 */
	public static final int MISSION_TRACK_TYPE = 0;
	public static final int USER_ATTEMP_TRACK_TYPE = 1;
	public static final int MISSION_FAILED_TRACK_TYPE = 2;
	public static final int MISSION_COMPLETE_TRACK_TYPE = 3;

	@DatabaseField(index = true)
	private long startTime;

	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	private String category;

	private long startId;
	@DatabaseField
	private long stopId;

	private TripStatistics tripStatistics;

	@DatabaseField(index = true)
	private long modified;

	@DatabaseField
	private int numPoints;
	@DatabaseField(index = true)
	private int trackType;

	@DatabaseField(index = true)
	private int missionId;

	/**
	 * A new Track holds -1 in startId, stopId and modified and 0 points until the setters run;
	 * since ORMLite builds loaded rows through this constructor, a loaded Track keeps startId at
	 * -1 unless it is set again.
	 */
	public Track() {
		startId = -1;
		stopId = -1;
		modified = -1;
		numPoints = 0;
	}

	public String getCategory() {
		return category;
	}

	public int getId() {
		return id;
	}

	public int getMissionId() {
		return missionId;
	}

	public long getModified() {
		return modified;
	}

	public int getNumPoints() {
		return numPoints;
	}

	public long getStartId() {
		return startId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopId() {
		return stopId;
	}

	public int getTrackType() {
		return trackType;
	}

	public TripStatistics getTripStatistics() {
		return tripStatistics;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setMissionId(int missionId) {
		this.missionId = missionId;
	}

	public void setModified(long modified) {
		this.modified = modified;
	}

	public void setNumPoints(int numPoints) {
		this.numPoints = numPoints;
	}

	public void setStartId(long startId) {
		this.startId = startId;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setStopId(long stopId) {
		this.stopId = stopId;
	}

	public void setTrackType(int trackType) {
		this.trackType = trackType;
	}

	public void setTripStatistics(TripStatistics tripStatistics) {
		this.tripStatistics = tripStatistics;
	}

}
