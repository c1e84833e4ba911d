package app.smoothing;

/**
 * Selects the points of a series inside a range that are not repeats of the point before them
 * (a fix that did not move). Disabled, it selects every point.
 */
public class SeriesFilter {

    private final PointSeries series;
    private final SeriesRange range;
    private boolean enabled;

    public SeriesFilter(PointSeries series, SeriesRange range) {
        this.series = series;
        this.range = range;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean accepts(int index) {
        if (!enabled) {
            return true;
        }
        if (!range.contains(index)) {
            return false;
        }
        if (index == 0) {
            return true;
        }
        double[] point = series.sample(index).getLocation();
        double[] before = series.sample(index - 1).getLocation();
        return point[1] != before[1] || point[2] != before[2];
    }
}
