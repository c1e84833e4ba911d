/*
 * ORMLite maps this class to the trackpoint table, one row per stored fix. The recording service
 * asks the repository to save a row for each fix of a recording, unpaused track. It keeps the
 * generated id as the track's start and stop id and, during a mission run, as the run's cursor.
 */
package mobi.melvivex.calorix.model.bo;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One recorded GPS point of a track, in degrees. Altitude, accuracy, speed and bearing are null
 * when the fix had none.
 */
@DatabaseTable(tableName = "trackpoint")
public class TrackPoint {

	/**
	 * Observers of this URI hear of changes through TrackContentProvider, which owns its
	 * authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://mobi.melvivex.calorix/trackpoints");

	/**
	 * Set by ORMLite when the row is created; it stays 0 before that.
	 */
	@DatabaseField(generatedId = true)
	long id;

	/**
	 * Indexed, since points are loaded by track.
	 */
	@DatabaseField(index = true)
	int trackId;

	@DatabaseField
	long time;

	@DatabaseField
	double latitude;

	@DatabaseField
	double longitude;

	/**
	 * Boxed, unlike latitude and longitude, so the column can hold null.
	 */
	@DatabaseField
	Double altitude;

	@DatabaseField
	Float accuracy;

	@DatabaseField
	Float speed;

	@DatabaseField
	Float bearing;

	public Float getAccuracy() {
		return accuracy;
	}

	public Double getAltitude() {
		return altitude;
	}

	public Float getBearing() {
		return bearing;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public Float getSpeed() {
		return speed;
	}

	public long getTime() {
		return time;
	}

	public int getTrackId() {
		return trackId;
	}

	public void setAccuracy(final Float accuracy) {
		this.accuracy = accuracy;
	}

	public void setAltitude(final Double altitude) {
		this.altitude = altitude;
	}

	public void setBearing(final Float bearing) {
		this.bearing = bearing;
	}

	public void setLatitude(final double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(final double longitude) {
		this.longitude = longitude;
	}

	public void setSpeed(final Float speed) {
		this.speed = speed;
	}

	public void setTime(final long time) {
		this.time = time;
	}

	public void setTrackId(final int trackId) {
		this.trackId = trackId;
	}
}
