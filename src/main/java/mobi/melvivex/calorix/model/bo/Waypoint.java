/*
 * ORMLite maps this class to the waypoint table. The recording service builds one from a
 * WaypointCreationRequest, adds the creation time and a copy of the last fix as its Location, and
 * saves it through the repository. The position columns have the same names and types as
 * TrackPoint's. Neither location nor tripStatistics carries a DatabaseField, so both exist only in
 * memory.
 */
package mobi.melvivex.calorix.model.bo;

import android.location.Location;
import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import mobi.melvivex.calorix.model.bo.stats.TripStatistics;

/**
 * A marker on a track: a plain waypoint with name, description, photo and audio, or a statistics
 * marker that covers the points startId..stopId. The position is stored like a track point; the
 * Location is rebuilt from it on loading.
 */
@DatabaseTable(tableName = "waypoint")
public class Waypoint {

	public static final Uri CONTENT_URI = Uri.parse("content://mobi.melvivex.calorix/waypoints");

	/**
	 * By default ORMLite stores an enum column by the constant's name, so renaming a constant
	 * leaves rows already saved unreadable.
	 */
	public enum WaypointType {
		WAYPOINT, STATISTICS
	}

	/**
	 * Set by ORMLite when saved; getId widens it to long, and insertWaypoint returns that value,
	 * or -1 when it saves nothing.
	 */
	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	int trackId;

	/**
	 * Indexed; a new object is a plain WAYPOINT until setType changes it.
	 */
	@DatabaseField(index = true)
	WaypointType type = WaypointType.WAYPOINT;

	@DatabaseField
	String name;

	/**
	 * These texts declare a width of 1024, while name keeps ORMLite's default width.
	 */
	@DatabaseField(width = 1024)
	String description;

	@DatabaseField(width = 1024)
	String category;

	@DatabaseField(width = 1024)
	String icon;

	@DatabaseField(width = 1024)
	String photoUrl;

	@DatabaseField(width = 1024)
	String audioUrl;

	/**
	 * Set by insertWaypoint from System.currentTimeMillis, independent of the position's time
	 * column.
	 */
	@DatabaseField
	long created;

	/**
	 * insertWaypoint sets none of length, duration, startId and stopId, so they stay 0 on the
	 * waypoints it creates.
	 */
	@DatabaseField
	double length;

	@DatabaseField
	long duration;

	@DatabaseField
	long startId;

	@DatabaseField
	long stopId;

	@DatabaseField
	long time;

	@DatabaseField
	double latitude;

	@DatabaseField
	double longitude;

	@DatabaseField
	Double altitude;

	@DatabaseField
	Float accuracy;

	@DatabaseField
	Float speed;

	@DatabaseField
	Float bearing;

	/**
	 * Not a column; insertWaypoint stores a copy of the last fix here, so later changes to that
	 * Location object don't reach it.
	 */
	private Location location;

	/**
	 * Not a column either; it stays null until setTripStatistics is called.
	 */
	private TripStatistics tripStatistics;

	public Float getAccuracy() {
		return accuracy;
	}

	public Double getAltitude() {
		return altitude;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public Float getBearing() {
		return bearing;
	}

	public String getCategory() {
		return category;
	}

	public long getCreated() {
		return created;
	}

	public String getDescription() {
		return description;
	}

	public long getDuration() {
		return duration;
	}

	public String getIcon() {
		return icon;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLength() {
		return length;
	}

	public Location getLocation() {
		return location;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getName() {
		return name;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public Float getSpeed() {
		return speed;
	}

	public long getStartId() {
		return startId;
	}

	public long getStopId() {
		return stopId;
	}

	public long getTime() {
		return time;
	}

	public int getTrackId() {
		return trackId;
	}

	public TripStatistics getTripStatistics() {
		return tripStatistics;
	}

	public WaypointType getType() {
		return type;
	}

	public void setAccuracy(final Float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(final Double altitude) {
		this.altitude = altitude;
	}

	public void setAudioUrl(final String audioUrl) {
		this.audioUrl = audioUrl;
	}

	public void setBearing(final Float bearing) {
		this.bearing = bearing;
	}

	public void setCategory(final String category) {
		this.category = category;
	}

	public void setCreated(final long created) {
		this.created = created;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setIcon(final String icon) {
		this.icon = icon;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public void setLocation(final Location location) {
		this.location = location;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setPhotoUrl(final String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public void setSpeed(final Float speed) {
		this.speed = speed;
	}

	public void setStartId(final long startId) {
		this.startId = startId;
	}

	public void setStopId(final long stopId) {
		this.stopId = stopId;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public void setTrackId(final int trackId) {
		this.trackId = trackId;
	}

	public void setTripStatistics(final TripStatistics tripStatistics) {
		this.tripStatistics = tripStatistics;
	}

	public void setType(final WaypointType type) {
		this.type = type;
	}
}
