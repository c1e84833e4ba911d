package app.smoothing;

import java.util.ArrayList;
import java.util.List;

/**
 * A series of samples (size) and the selection a filter made from it (count, get).
 */
public class PointSeries {

    /** A selected sample, fed to a smoother. */
    public static class Point {
        private final Sample sample;

        Point(Sample sample) {
            this.sample = sample;
        }

        public void apply(Smoother smoother) {
            smoother.add(sample.getLocation());
        }
    }

    private final List<Sample> samples = new ArrayList<Sample>();
    private final List<Point> selected = new ArrayList<Point>();

    public void add(Sample sample) {
        samples.add(sample);
    }

    /** Removes the sample at the index of the series. */
    public void removeAt(int index) {
        if (index >= 0 && index < samples.size()) {
            samples.remove(index);
        }
    }

    /** Removes the selected point at the index of the selection. */
    public void removeFirst(int index) {
        selected.remove(index);
    }

    public int size() {
        return samples.size();
    }

    public int count() {
        return selected.size();
    }

    Sample sample(int index) {
        return samples.get(index);
    }

    public Point get(int index) {
        return selected.get(index);
    }

    /** Selects the samples the filter accepts. */
    public void apply(SeriesFilter filter) {
        selected.clear();
        for (int i = 0; i < samples.size(); i++) {
            if (filter.accepts(i)) {
                selected.add(new Point(samples.get(i)));
            }
        }
    }
}
