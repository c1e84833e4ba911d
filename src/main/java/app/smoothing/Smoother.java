package app.smoothing;

import java.util.ArrayList;
import java.util.List;

/**
 * A centred moving average over a window of points. The factor blends it with the point itself:
 * 1 gives the average, 0 the point unchanged. The ends average the points that the window holds.
 */
public class Smoother {

    private final int window;
    private double factor = 1d;
    private final List<double[]> points = new ArrayList<double[]>();

    public Smoother(int window) {
        this.window = window;
    }

    public void setFactor(double factor) {
        this.factor = factor;
    }

    void add(double[] point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public double[] get(int index) {
        int half = window / 2;
        int from = Math.max(0, index - half);
        int to = Math.min(points.size() - 1, index + half);
        double[] result = new double[points.get(index).length];
        for (int i = from; i <= to; i++) {
            for (int k = 0; k < result.length; k++) {
                result[k] += points.get(i)[k] / (to - from + 1);
            }
        }
        for (int k = 0; k < result.length; k++) {
            result[k] = factor * result[k] + (1 - factor) * points.get(index)[k];
        }
        return result;
    }
}
