/*
 * Builds a flow target for an injector whose 16-character code is held in code. interpolateCurve
 * turns each of the four static curves into a table that rises with its key, samples it on the
 * ArrayMath grid and stores the result per pressure in calcsByPressure. createTarget then sends
 * the code, a CRC check, the pressures, every sampled value, the reference and CREATE_TARGET
 * through DelphiCodeC2i. It reads the device's reply back into the same four curves and samples
 * them again without smoothing. Each step stops after a dialog at the first unexpected reply, so
 * code, injector and the curves must be set before the call.
 */
package talsaTo;

import coding.TestDataCalc;

import jaldeRex.ArrayMath;
import jaldeRex.InjectorC2I;

import java.util.Arrays;
import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.apache.commons.math3.analysis.interpolation.AkimaSplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TargetCreator {

    private static final Logger logger = LoggerFactory.getLogger(TargetCreator.class);

    public static String tag;
    public static String code;

    /**
     * Reference string taken from injector in createTarget and sent later with SET_TARGET.
     */
    public static String target = null;

    /**
     * One curve per entry of injector.getP_FAM_PRESSURE(), in index order; createTarget reads them
     * as input and then overwrites them with fields 3 and 4 of the device's reply, each divided by
     * 1000.
     */
    public static TreeMap<Double, Double> curve0 = new TreeMap<Double, Double>();
    public static TreeMap<Double, Double> curve1 = new TreeMap<Double, Double>();
    public static TreeMap<Double, Double> curve2 = new TreeMap<Double, Double>();
    public static TreeMap<Double, Double> curve3 = new TreeMap<Double, Double>();

    public static InjectorC2I injector;

    /**
     * Sampled results per pressure, one TestDataCalc per grid point, written by interpolateCurve
     * and read by the upload loop in createTarget.
     */
    public static final TreeMap<Integer, TestDataCalc[]> calcsByPressure = new TreeMap<Integer, TestDataCalc[]>();


    public static void createTarget() {
        // проверка наличия кода форсунки
        if (code == null || code.length() != 16) {
            return;
        }

        // загружаем таргет
        target = injector.getP_FAM_REF();
        // интерполируем основные точки
        interpolateCurve(curve0, injector.getP_FAM_PRESSURE()[0], true);
        interpolateCurve(curve1, injector.getP_FAM_PRESSURE()[1], true);
        interpolateCurve(curve2, injector.getP_FAM_PRESSURE()[2], true);
        interpolateCurve(curve3, injector.getP_FAM_PRESSURE()[3], true);
        // загружаем код форсунки
        if (DelphiCodeC2i.sendAndWait("SET_CODE: " + code, 200).equals(code + "\r\n")) {
            // проверяем контрольную сумму
            if (!DelphiCodeC2i.sendAndWait("CHECK_CRC", 200).equals("Ok\r\n")) {
                JOptionPane.showMessageDialog(null, "Контрольная сумма не совпала, проверьте код форсунки!",
                        "Ошибка создания таргета:", JOptionPane.OK_OPTION);
                return;
            }
        } else {
            JOptionPane.showMessageDialog(null, "Неудалось загрузить код!", "Ошибка создания таргета:",
                    JOptionPane.OK_OPTION);
            return;
        }

        // отправляем уставки давления
        String response;
        // The four pressures go out comma-separated with a trailing comma, in the same index order
        // as curve0 to curve3.
        if (!(response = DelphiCodeC2i.sendAndWait(String.format("SET_PRESSURE: %s, %s, %s, %s,", injector.getP_FAM_PRESSURE()[0], injector.getP_FAM_PRESSURE()[1],
                injector.getP_FAM_PRESSURE()[2], injector.getP_FAM_PRESSURE()[3]), 200)).equals("Ok\r\n")) {
            JOptionPane.showMessageDialog(null, "Неудалось загрузить давление!", "Ошибка создания таргета:",
                    JOptionPane.OK_OPTION);
            return;
        }

        // загружаем в данные в таблицу
        int count = 0;
        for (int pmp : injector.getP_FAM_PRESSURE()) {
            TestDataCalc[] calcs = calcsByPressure.get(new Integer(pmp));
            if (calcs == null) {
                JOptionPane.showMessageDialog(null, "Неудалось загрузить результаты тестирования!", "Ошибка создания таргета:",
                        JOptionPane.OK_OPTION);
                return;
            }
            for (TestDataCalc calc : calcs) {
                count++;
                // The result is scaled by 1000 and truncated, so 12.3456 becomes 12345. With count
                // 1 the command is "SET_RESULT:   1 12345.000", because %3s pads the index to
                // three characters.
                int resultValue = (int) (calc.getResult() * 1000);
                String command = String.format("SET_RESULT: %3s %s.000", count, resultValue).replaceAll(",",
                        ".");
                // отправляем команду по завадке значения в таблицу 5 раз если есть ошибки
                for ( int i = 0; i < 5; i++) {
                    response = DelphiCodeC2i.send(command);
                    if (response.equals("Ok\r\n")) {
                        break;
                    }
                }
                if (!response.equals("Ok\r\n")) {
                    JOptionPane.showMessageDialog(null, "Неудалось загрузить результаты тестирования!", "Ошибка создания таргета:",
                            JOptionPane.OK_OPTION);
                    return;
                }
            }
        }

        // снова загружаем код форсунки
        if (!DelphiCodeC2i.sendAndWait("SET_CODE: " + code, 200).equals(code + "\r\n")) {
            JOptionPane.showMessageDialog(null, "Неудалось загрузить код!", "Ошибка создания таргета:",
                    JOptionPane.OK_OPTION);
            return;
        }
        // загружаем таргет
        if (!DelphiCodeC2i.sendAndWait("SET_TARGET: " + target, 200).equals("Ok\r\n")) {
            JOptionPane.showMessageDialog(null, "Неудалось загрузить таргет!", "Ошибка создания таргета:",
                    JOptionPane.OK_OPTION);
            return;
        }
        // запускаем создание таргета
        response = DelphiCodeC2i.sendAndWait("CREATE_TARGET", 200);
        // ожидаем окончание операции
        long testWaitTimeout = System.currentTimeMillis() + 5000;
        while (!response.endsWith("Ok\r\n") && testWaitTimeout > System.currentTimeMillis()) {
            response = DelphiCodeC2i.getReceiveBuffer().toString();
        }
        // принимаем данные тестирования
        response = DelphiCodeC2i.send("GET_DATA");
        // The data reply may take up to 60000 ms. The whole buffer text becomes the response
        // parsed below.
        testWaitTimeout = System.currentTimeMillis() + 60000;
        while (!response.endsWith("Ok\r\n") && testWaitTimeout > System.currentTimeMillis()) {
            response = DelphiCodeC2i.getReceiveBuffer().toString();
        }
        if (!response.endsWith("Ok\r\n")) {
            JOptionPane.showMessageDialog(null, "Неудалось принять данные таргета!", "Ошибка создания таргета:",
                    JOptionPane.OK_OPTION);
            return;
        }
        // разбираем ответ
        curve0.clear();
        curve1.clear();
        curve2.clear();
        curve3.clear();
        // Each data line is split on tabs: field 0 is the pressure, and fields 3 and 4, divided by
        // 1000, become key and value. Lines with four or fewer fields, such as the closing Ok, are
        // skipped.
        for (String line : response.split("\r\n")) {
            String[] s = line.split("\t");
            if (s.length > 4) {
                try {
                    double value = Double.parseDouble(s[3]) / 1000;
                    double flow = Double.parseDouble(s[4]) / 1000;
                    // A line whose pressure matches none of the four is dropped. A line matching
                    // several equal pressures is put into each of those curves.
                    if (Integer.parseInt(s[0]) == injector.getP_FAM_PRESSURE()[0]) {
                        curve0.put(value, flow);
                    }
                    if (Integer.parseInt(s[0]) == injector.getP_FAM_PRESSURE()[1]) {
                        curve1.put(value, flow);
                    }
                    if (Integer.parseInt(s[0]) == injector.getP_FAM_PRESSURE()[2]) {
                        curve2.put(value, flow);
                    }
                    if (Integer.parseInt(s[0]) == injector.getP_FAM_PRESSURE()[3]) {
                        curve3.put(value, flow);
                    }
                } catch (Exception e) {
                    // A field that does not parse logs the line and skips it, and the remaining
                    // lines are still read.
                    logger.error("", e);
                    logger.error("{}", line);
                }
            }
        }

        // Second pass, without smoothing, replaces the calcsByPressure entries with samples of the
        // device's curves.
        try {
            // отображаем проинтерполированные таргеты, без сглаживания
            interpolateCurve(curve0, injector.getP_FAM_PRESSURE()[0], false);
            interpolateCurve(curve1, injector.getP_FAM_PRESSURE()[1], false);
            interpolateCurve(curve2, injector.getP_FAM_PRESSURE()[2], false);
            interpolateCurve(curve3, injector.getP_FAM_PRESSURE()[3], false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a rising table from the curve, pads the closed-needle zone with zeros and fixes the
     * end points. It then samples an Akima spline at every grid point from ArrayMath.getPoints().
     * Any exception is logged and removes the entry for this pressure from calcsByPressure.
     */
    private static void interpolateCurve(TreeMap<Double, Double> curve, int pmp, boolean isSmooth) {
        try {
            // Sampling grid; its first point becomes the zero boundary below.
            double[] x = ArrayMath.getPoints();

            TreeMap<Double, Double> table = new TreeMap<Double, Double>();
            // копия всех значений кривой
            double[] xT = new double[curve.size()];
            double[] yT = new double[curve.size()];
            TreeMap<Double, Double> allValvs = (TreeMap<Double, Double>) curve.clone();
            double minValue = Double.MAX_VALUE;
            // Walks from the highest key down with a running minimum and keeps a point only when
            // it sets a new strict minimum, so the table rises with the key. Example: {200:5,
            // 400:20, 600:45, 800:40, 1000:50} keeps 1000, 800, 400 and 200, and drops 600 because
            // 45 is not below 40. xT and yT hold the kept points highest key first.
            for (Double value : curve.descendingKeySet()) {
                if (curve.get(value) < minValue) {
                    minValue = curve.get(value);
                    xT[table.size()] = value;
                    yT[table.size()] = minValue;
                    table.put(value, minValue);
                }
            }

            // Trims the arrays to the kept count. Fewer than two kept points, including an empty
            // curve, makes the indexing below throw into the outer catch.
            xT = Arrays.copyOf(xT, table.size());
            yT = Arrays.copyOf(yT, table.size());
            // заполняем недостающие значения нулем в зоне закрытия игл
            for (int i = 0; i < x.length; i++) {
                double value = x[i];
                if (CurveMath.round(CurveMath.interpolate(value, new double[]{xT[xT.length - 2], xT[xT.length - 1]},
                        new double[]{yT[yT.length - 2], yT[yT.length - 1]})) <= 0) {
                    table.put(value, 0d);
                } else {
                    break;
                }
            }
            // ставим границу 0 давление
            table.put(x[0], 0d);

            // ставим границу максимальное давление
            table.put(1800d,
                    CurveMath.round(CurveMath.interpolate(1800d, new double[]{xT[1], xT[0]}, new double[]{yT[1], yT[0]})));

            // TreeMap keys are unique and ascending, so xReal is strictly increasing as the spline
            // requires.
            double[] xReal = CurveMath.toDoubleArray(table.keySet().toArray());
            double[] yReal = CurveMath.toDoubleArray(table.values().toArray());
            for (int i = 0; i < xReal.length; i++) {
                if (allValvs.containsKey(xReal[i])) {

                }
            }
            if (isSmooth) {
                table = CurveMath.smooth(table);// сглаживание по кривой
                xReal = CurveMath.toDoubleArray(table.keySet().toArray());
                yReal = CurveMath.toDoubleArray(table.values().toArray());
            }

            // The Commons Math Akima interpolator throws when given fewer than five points, and
            // that exception lands in the outer catch.
            PolynomialSplineFunction spline = new AkimaSplineInterpolator().interpolate(xReal, yReal);
            TestDataCalc[] calcResults = new TestDataCalc[x.length];

            for (int i = 0; i < x.length; i++) {
                System.out.print(x[i]);
                // Negative spline values are clamped to 0 before rounding. A grid point outside
                // the knot range makes value() throw, and the catch computes that point instead.
                try {
                    System.out.print("\t"
                            + CurveMath.round(Math.max(spline.value(x[i]), 0)));
                    calcResults[i] = new TestDataCalc(x[i], CurveMath.round(Math
                            .max(spline.value(x[i]), 0)), 0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.print("\t"
                            + CurveMath.round(CurveMath.interpolate(x[i], xReal, yReal)));
                    // вне диапазона сплайна берём линейную интерполяцию
                    calcResults[i] = new TestDataCalc(x[i], CurveMath.round(
                            CurveMath.interpolate(x[i], xReal, yReal)), 0);
                }
            }

            // Replaces any earlier entry for this pressure, so the unsmoothed second pass
            // overwrites the first.
            calcsByPressure.put(pmp, calcResults);
        } catch (Exception exc) {
            logger.error("CreateTargetC2i : pressure {}\r\n{}", pmp, exc.getLocalizedMessage());
            // During the first pass, a missing entry makes the upload loop in createTarget stop
            // with a dialog.
            calcsByPressure.remove(pmp);
            exc.printStackTrace();
        }
    }

}
