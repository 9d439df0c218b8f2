package app.comm;

import coding.TestDataCalc;

import delphiC3i.InjectorC3I;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.JOptionPane;

/**
 * The Delphi C3I target that PortSession.saveResults writes: the C3I counterpart of
 * talsaTo.TargetCreator, on the same protocol, through PortSession's link (in DelphiC3i mode).
 * The curves map pulse (µs) to delivery at 400, 800 and 1600 bar; every curve is sampled at the
 * pulses of all three, so each pressure sends the same rows.
 */
public class SharedState {

    public static String injectorName, codeName, linkName;
    public static InjectorC3I injector;
    public static TreeMap<Double, Double> curve1, curve2, curve3;
    /** The target read back from the device, by pressure (400, 800, 1600). */
    public static final Map<Integer, List<TestDataCalc>> results = new TreeMap<Integer, List<TestDataCalc>>();

    /**
     * Sends the code (checked by CHECK_CRC), the pressures and the measured rows, numbered on across
     * the three pressures, then the family as SET_TARGET; CREATE_TARGET and GET_DATA give the target.
     * The device answers each pressure's rows in the order they were set. A refused step shows a
     * dialog and throws, so no target is written.
     */
    public static void load() {
        results.clear();
        List<TreeMap<Double, Double>> curves = List.of(curve1, curve2, curve3);
        TreeSet<Double> pulses = new TreeSet<Double>();
        for (TreeMap<Double, Double> curve : curves) {
            pulses.addAll(curve.keySet());
        }
        if (!PortSession.sendAndWait("SET_CODE: " + codeName, 200).equals(codeName + "\r\n")) {
            throw refused("Неудалось загрузить код!");
        }
        if (!PortSession.sendAndWait("CHECK_CRC", 200).equals("Ok\r\n")) {
            throw refused("Контрольная сумма не совпала, проверьте код форсунки!");
        }
        if (!PortSession.sendAndWait("SET_PRESSURE: 400, 800, 1600,", 200).equals("Ok\r\n")) {
            throw refused("Неудалось загрузить давление!");
        }
        int count = 0;
        for (TreeMap<Double, Double> curve : curves) {
            for (double pulse : pulses) {
                count++;
                if (!PortSession.send(String.format("SET_RESULT: %3s %s.000", count, (int) (value(curve, pulse) * 1000))).equals("Ok\r\n")) {
                    throw refused("Неудалось загрузить результаты тестирования!");
                }
            }
        }
        if (!PortSession.sendAndWait("SET_TARGET: " + injector.getP_FAM_NAME(), 200).equals("Ok\r\n")) {
            throw refused("Неудалось загрузить таргет!");
        }
        waitFor("Ok\r\n", PortSession.sendAndWait("CREATE_TARGET", 200), 5000);
        String response = waitFor("Ok\r\n", PortSession.send("GET_DATA"), 60000);
        if (!response.endsWith("Ok\r\n")) {
            throw refused("Неудалось принять данные таргета!");
        }
        Double[] x = pulses.toArray(new Double[0]);
        for (String line : response.split("\r\n")) {
            String[] s = line.split("\t");
            if (s.length > 4) {
                List<TestDataCalc> target = results.computeIfAbsent(Integer.parseInt(s[0]), p -> new ArrayList<TestDataCalc>());
                target.add(new TestDataCalc(x[target.size()], Double.parseDouble(s[4]) / 1000, 0));
            }
        }
    }

    /** The curve at x: linear between its points, the end segments extended, never below 0. */
    static double value(TreeMap<Double, Double> curve, double x) {
        if (curve.size() < 2 || curve.containsKey(x)) {
            return curve.isEmpty() ? 0 : curve.getOrDefault(x, curve.firstEntry().getValue());
        }
        Map.Entry<Double, Double> a = curve.lowerEntry(x), b = curve.higherEntry(x);
        if (a == null) {
            a = b;
            b = curve.higherEntry(a.getKey());
        } else if (b == null) {
            b = a;
            a = curve.lowerEntry(b.getKey());
        }
        return Math.max(0, a.getValue() + (b.getValue() - a.getValue()) * (x - a.getKey()) / (b.getKey() - a.getKey()));
    }

    /** Reads on while the reply does not end with the given text, for at most ms. */
    static String waitFor(String end, String response, long ms) {
        long timeout = System.currentTimeMillis() + ms;
        while (!response.endsWith(end) && timeout > System.currentTimeMillis()) {
            synchronized (PortSession.getReceived()) {
                response = PortSession.getReceived().toString();
            }
        }
        return response;
    }

    static IllegalStateException refused(String text) {
        JOptionPane.showMessageDialog(null, text, "Ошибка создания таргета:", JOptionPane.ERROR_MESSAGE);
        return new IllegalStateException(text);
    }
}
