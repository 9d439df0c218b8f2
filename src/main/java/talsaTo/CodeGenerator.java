package talsaTo;

import coding.TestDataCalc;

import jaldeRex.InjectorC2I;

import java.util.TreeMap;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;

/**
 * A new Delphi C2I code from a target file and the measured curves, on the coder in JaldeRex mode
 * through DelphiCodeC2i's link: the counterpart of TargetCreator. curve0 to curve3 map pulse (us)
 * to delivery at the family's four pressures.
 */
class CodeGenerator {

    private static final Logger logger = LoggerFactory.getLogger(CodeGenerator.class);

    static InjectorC2I injector;
    /** The new code once createCode has it; otherwise left as it was. */
    static String code;
    static TreeMap<Double, Double> curve0, curve1, curve2, curve3;

    /**
     * Reads the target (lines "pressure\tpulse\tresult\tresponseTime", as DelphiCodeC2i.saveTestData
     * writes them) and sends the family's pressures and the family (SET_TARGET), then row by row,
     * numbered on across the pressures, the target as SET_FILING and the measured delivery at the
     * same pressure and pulse as SET_RESULT. CALC_CODE answers the code, 16 characters. A refused
     * step shows a dialog and ends.
     */
    static void createCode(String targetFilePath, Injector uiInjector) {
        injector.setTargetCalc(null);
        injector.loadTargetCalc(targetFilePath);
        final TreeMap<Integer, TestDataCalc[]> target = injector.getTargetCalc();
        final int[] pressures = injector.getP_FAM_PRESSURE();
        if (target == null || target.isEmpty()
                || !DelphiCodeC2i.sendAndWait(String.format("SET_PRESSURE: %s, %s, %s, %s,", pressures[0], pressures[1], pressures[2], pressures[3]), 200).equals("Ok\r\n")
                || !DelphiCodeC2i.sendAndWait("SET_TARGET: " + injector.getP_FAM_REF(), 200).equals("Ok\r\n")) {
            refused("Неудалось загрузить таргет!");
            return;
        }
        final TreeMap<?, ?>[] curves = {curve0, curve1, curve2, curve3};
        int count = 0;
        for (int i = 0; i < pressures.length; i++) {
            final double[] x = CurveMath.toDoubleArray(curves[i].keySet().toArray());
            final double[] y = CurveMath.toDoubleArray(curves[i].values().toArray());
            for (TestDataCalc row : target.getOrDefault(pressures[i], new TestDataCalc[0])) {
                count++;
                final double measured = x.length == 0 ? 0 : Math.max(0, CurveMath.interpolate(row.getPulse(), x, y));
                if (!DelphiCodeC2i.sendAndWait(String.format("SET_FILING: %3s %s.000", count, (int) (row.getResult() * 1000)), 10).equals("Ok\r\n")
                        || !DelphiCodeC2i.sendAndWait(String.format("SET_RESULT: %3s %s.000", count, (int) (measured * 1000)), 10).equals("Ok\r\n")) {
                    refused("Неудалось загрузить результаты тестирования!");
                    return;
                }
            }
        }
        String response = DelphiCodeC2i.sendAndWait("CALC_CODE", 200);
        final long timeout = System.currentTimeMillis() + 60000;
        while (!response.endsWith("\r\n") && timeout > System.currentTimeMillis()) {
            response = DelphiCodeC2i.getReceiveBuffer().toString();
        }
        if (!response.endsWith("\r\n") || response.trim().length() != 16) {
            refused("Не удалось рассчитать код!");
            return;
        }
        code = response.trim();
        logger.info("C2I {}: old code {}, new code {}", uiInjector == null ? "" : uiInjector.getName(),
                uiInjector == null ? "" : uiInjector.getOldC2iCode(), code);
    }

    private static void refused(String text) {
        JOptionPane.showMessageDialog(null, text, "Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
    }
}
