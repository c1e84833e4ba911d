package app.smoothing;

/**
 * One point of a series: {time, latitude, longitude}.
 */
public interface Sample {
    double[] getLocation();
}
