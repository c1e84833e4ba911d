/*
 * ORMLite maps this class to the trip_statistics table. TrackRecordingService updates it for each
 * fix of a recording, unpaused track. It sets the start time once and adds the step from the
 * previous fix to the distance. It adds the step's interval to moving time only when the step is
 * above 0, raises the max speed, recomputes total time, and feeds latitude and longitude times 1E6
 * to the trackers.
 */
package mobi.melvivex.calorix.model.bo.stats;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Statistics of one track: times in ms, distances in m, speeds in m/s. Latitude and longitude
 * extremities are in millionths of a degree; the extremities are kept in MinMaxTracker objects
 * and stored flat in the min/max columns.
 */
@DatabaseTable(tableName = "trip_statistics")
public class TripStatistics {

	@DatabaseField(generatedId = true)
	int id;

	@DatabaseField(index = true)
	int trackId;

	@DatabaseField
	long startTime;

	@DatabaseField
	long totalTime;

	@DatabaseField
	long movingTime;

	@DatabaseField
	double totalDistance;

	@DatabaseField
	double maxSpeed;

	@DatabaseField
	double totalElevationGain;

	@DatabaseField
	double minGrade;

	@DatabaseField
	double maxGrade;

	@DatabaseField
	double calorie;

	@DatabaseField
	double minElev;

	@DatabaseField
	double maxElev;

	@DatabaseField
	double minLat;

	@DatabaseField
	double maxLat;

	@DatabaseField
	double minLong;

	@DatabaseField
	double maxLong;

	/**
	 * No DatabaseField, so a loaded object gets fresh trackers. The box and elevation getters read
	 * these trackers, while getMinLat, getMaxElev and the like read the columns, and nothing in
	 * this class copies one into the other.
	 */
	private final MinMaxTracker elevationExtremities = new MinMaxTracker();
	private final MinMaxTracker latitudeExtremities = new MinMaxTracker();
	private final MinMaxTracker longitudeExtremities = new MinMaxTracker();

	/**
	 * Distance over moving time in seconds, or 0 when there is no moving time yet: 1500 m over
	 * 300000 ms gives 1500 / 300 = 5 m/s.
	 */
	public double getAverageMovingSpeed() {
		return movingTime == 0L ? 0.0 : totalDistance / (movingTime / 1000.0);
	}

	/**
	 * Same as the moving average but over total time, stops included: 1500 m over 600000 ms gives
	 * 2.5 m/s.
	 */
	public double getAverageSpeed() {
		return totalTime == 0L ? 0.0 : totalDistance / (totalTime / 1000.0);
	}

	/**
	 * The cast cuts the fraction toward zero: a minimum of 52520008.4 gives 52520008, while
	 * getBottomDegrees gives 52.5200084.
	 */
	public int getBottom() {
		return (int) latitudeExtremities.getMin();
	}

	public double getBottomDegrees() {
		return latitudeExtremities.getMin() / 1E6;
	}

	public double getCalorie() {
		return calorie;
	}

	public MinMaxTracker getElevationExtremities() {
		return elevationExtremities;
	}

	public int getId() {
		return id;
	}

	public MinMaxTracker getLatitudeExtremities() {
		return latitudeExtremities;
	}

	public int getLeft() {
		return (int) longitudeExtremities.getMin();
	}

	public double getLeftDegrees() {
		return longitudeExtremities.getMin() / 1E6;
	}

	public MinMaxTracker getLongitudeExtremities() {
		return longitudeExtremities;
	}

	public double getMaxElev() {
		return maxElev;
	}

	/**
	 * Reads the tracker, not the maxElev column that getMaxElev returns.
	 */
	public double getMaxElevation() {
		return elevationExtremities.getMax();
	}

	public double getMaxGrade() {
		return maxGrade;
	}

	public double getMaxLat() {
		return maxLat;
	}

	public double getMaxLong() {
		return maxLong;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public double getMinElev() {
		return minElev;
	}

	public double getMinElevation() {
		return elevationExtremities.getMin();
	}

	public double getMinGrade() {
		return minGrade;
	}

	public double getMinLat() {
		return minLat;
	}

	public double getMinLong() {
		return minLong;
	}

	/**
	 * In ms; the service adds an interval only when that step's distance was above 0.
	 */
	public long getMovingTime() {
		return movingTime;
	}

	public int getRight() {
		return (int) longitudeExtremities.getMax();
	}

	public double getRightDegrees() {
		return longitudeExtremities.getMax() / 1E6;
	}

	public long getStartTime() {
		return startTime;
	}

	public int getTop() {
		return (int) latitudeExtremities.getMax();
	}

	public double getTopDegrees() {
		return latitudeExtremities.getMax() / 1E6;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public double getTotalElevationGain() {
		return totalElevationGain;
	}

	/**
	 * The latest fix time minus the start time, as the service sets it, both in ms.
	 */
	public long getTotalTime() {
		return totalTime;
	}

	public void setMaxElev(final double maxElev) {
		this.maxElev = maxElev;
	}

	public void setMaxLat(final double maxLat) {
		this.maxLat = maxLat;
	}

	public void setMaxLong(final double maxLong) {
		this.maxLong = maxLong;
	}

	public void setMinElev(final double minElev) {
		this.minElev = minElev;
	}

	public void setMinLat(final double minLat) {
		this.minLat = minLat;
	}

	public void setMinLong(final double minLong) {
		this.minLong = minLong;
	}

	public void setStartTime(final long startTime) {
		this.startTime = startTime;
	}

	public void setTotalTime(final long totalTime) {
		this.totalTime = totalTime;
	}

	public void setMovingTime(final long movingTime) {
		this.movingTime = movingTime;
	}

	public void setTotalDistance(final double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setMaxSpeed(final double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setTrackId(final int trackId) {
		this.trackId = trackId;
	}
}
