package talsaTo;

import java.util.Map;
import java.util.TreeMap;

/**
 * The arithmetic of the C2I curves (pulse in us to delivery): rounding, linear interpolation and
 * smoothing.
 */
final class CurveMath {

    private CurveMath() {
    }

    /** To three decimals, the thousandths the coder takes. */
    static double round(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    /**
     * The value at x on the broken line through the points (xs[i], ys[i]), given in rising or
     * falling x: linear between the two points that enclose x, and along the end segment on x's
     * side beyond them. For example, (200, 1) and (400, 3) give 2 at 300 and 0 at 100.
     */
    static double interpolate(double x, double[] xs, double[] ys) {
        if (xs.length == 1) {
            return ys[0];
        }
        final boolean rising = xs[xs.length - 1] > xs[0];
        int i = 0;
        while (i < xs.length - 2 && (rising ? x > xs[i + 1] : x < xs[i + 1])) {
            i++;
        }
        return ys[i] + (ys[i + 1] - ys[i]) * (x - xs[i]) / (xs[i + 1] - xs[i]);
    }

    /** The numbers of a keySet() or values() array. */
    static double[] toDoubleArray(Object[] values) {
        final double[] numbers = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            numbers[i] = ((Number) values[i]).doubleValue();
        }
        return numbers;
    }

    /**
     * The same keys; each inner value moves halfway to the line between its neighbours, the end
     * values stay. A rising curve stays rising.
     */
    static TreeMap<Double, Double> smooth(TreeMap<Double, Double> curve) {
        final TreeMap<Double, Double> smoothed = new TreeMap<Double, Double>(curve);
        Map.Entry<Double, Double> previous = null;
        for (Map.Entry<Double, Double> point : curve.entrySet()) {
            final Map.Entry<Double, Double> next = curve.higherEntry(point.getKey());
            if (previous != null && next != null) {
                final double chord = interpolate(point.getKey(), new double[]{previous.getKey(), next.getKey()},
                        new double[]{previous.getValue(), next.getValue()});
                smoothed.put(point.getKey(), (point.getValue() + chord) / 2);
            }
            previous = point;
        }
        return smoothed;
    }
}
