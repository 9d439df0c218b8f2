package app.comm;

import delphiC3i.InjectorC3I;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeMap;

import javax.swing.JOptionPane;

/**
 * A new Delphi C3I code from a target file and the measured curves: the C3I counterpart of
 * talsaTo.CodeGenerator, on SharedState's protocol, through PortSession's link (in DelphiC3i mode).
 */
public class DataProcessor {

    public static InjectorC3I injector;
    /** The new code once process has it; otherwise left as it was. */
    public static String codeName;
    public static TreeMap<Double, Double> curve1, curve2, curve3;

    /**
     * Reads the target (lines "pressure\tpulse\tresult\tresponseTime", as PortSession.saveResults
     * writes them) and sends, row by row, the target as SET_FILING and the measured delivery at the
     * same pressure and pulse as SET_RESULT, after the pressures and the family (SET_TARGET).
     * CALC_CODE answers the code. A refused step shows a dialog and ends.
     */
    public static void process(String path) throws IOException {
        if (!PortSession.sendAndWait("SET_PRESSURE: 400, 800, 1600,", 200).equals("Ok\r\n")
                || !PortSession.sendAndWait("SET_TARGET: " + injector.getP_FAM_NAME(), 200).equals("Ok\r\n")) {
            refused("Неудалось загрузить таргет!");
            return;
        }
        int count = 0;
        for (String line : Files.readAllLines(Paths.get(path))) {
            String[] s = line.split("\t");
            if (s.length > 2) {
                count++;
                int pressure = Integer.parseInt(s[0]);
                double measured = SharedState.value(pressure == 400 ? curve1 : pressure == 800 ? curve2 : curve3, Double.parseDouble(s[1]));
                if (!PortSession.send(String.format("SET_FILING: %3s %s.000", count, (int) (Double.parseDouble(s[2]) * 1000))).equals("Ok\r\n")
                        || !PortSession.send(String.format("SET_RESULT: %3s %s.000", count, (int) (measured * 1000))).equals("Ok\r\n")) {
                    refused("Неудалось загрузить результаты тестирования!");
                    return;
                }
            }
        }
        String response = SharedState.waitFor("\r\n", PortSession.sendAndWait("CALC_CODE", 200), 60000);
        if (!response.endsWith("\r\n")) {
            refused("Не удалось рассчитать код!");
            return;
        }
        codeName = response.trim();
    }

    private static void refused(String text) {
        JOptionPane.showMessageDialog(null, text, "Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
    }
}
