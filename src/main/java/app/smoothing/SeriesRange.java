package app.smoothing;

/**
 * A range of series indexes written "from:to", where "n" stands for the series size (so
 * "0:n-1" is the whole series).
 */
public class SeriesRange {

    final int from;
    final int to;

    public SeriesRange(String range, int n) {
        String[] ends = range.split(":");
        this.from = index(ends[0], n);
        this.to = index(ends[1], n);
    }

    private static int index(String end, int n) {
        end = end.trim().replace("n", Integer.toString(n));
        int minus = end.indexOf('-', 1);
        return minus < 0 ? Integer.parseInt(end)
                : Integer.parseInt(end.substring(0, minus)) - Integer.parseInt(end.substring(minus + 1));
    }

    public boolean contains(int index) {
        return index >= from && index <= to;
    }
}
