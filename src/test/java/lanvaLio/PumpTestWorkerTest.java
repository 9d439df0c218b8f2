/*
 * Runs pump tests from FrMainPump, either against StandController's server or against an address
 * that nobody answers, and checks results, colours and oscillograms. screen stores the divisors
 * and port, replaces the static FrMainPump.connection and saves a CP1 pump. It then builds the
 * frame and swaps PumpTest.data for the given plan. A run is started by clicking startButton on
 * the event thread. endOfRun then waits for the closing message box, answers it and returns its
 * type and text, and close releases the connection and the frame after each test.
 */
package lanvaLio;

import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Window;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.jfree.chart.ChartPanel;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import app.db.Database;
import app.injection.Pump;
import app.injection.PumpTest;
import port.V2.PumpController;
import stubs.StandController;

/** A pump test started on the pump screen, its coloured results and its oscillogram. */
class PumpTestWorkerTest {

    private FrMainPump frame;

    @AfterEach
    void close() throws Exception {
        // The connection is static, so it is closed here before the next test replaces it.
        FrMainPump.connection.close();
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /** The pump screen with a saved CP1 pump selected and the given plan in its table. */
    private void screen(String port, PumpTest... plan) throws Exception {
        Database.saveSetting("MEASURE_DIVISOR_RAIL", "1000");
        Database.saveSetting("MEASURE_DIVISOR_PUMP", "1000");
        Database.saveSetting("LAST_PORT", port);
        FrMainPump.connection = new PumpController();
        Pump pump = new Pump(null, true, 1, 1, 12, 1, "PUMP-TEST-" + System.nanoTime(), null);
        assertTrue(pump.save());
        frame = onEdt(() -> {
            FrMainPump f = new FrMainPump();
            f.pumpList.setSelectedValue(pump, false);
            f.selectionTimer.getActionListeners()[0].actionPerformed(null);
            // The list is cleared and refilled after the selection listener has run, so the pump's
            // loaded plan does not replace the tests given here.
            PumpTest.data.clear();
            PumpTest.data.addAll(Arrays.asList(plan));
            return f;
        });
    }

    private static PumpTest test(Double speed, Double pressure) {
        PumpTest test = new PumpTest(1L);
        test.setName("VL");
        test.setSpeed(speed);
        test.setPressure(pressure);
        return test;
    }

    /** Waits for the message of the run's end, answers it and returns its type and text. */
    private static Object[] endOfRun(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? Gui.find(window, JOptionPane.class) : null;
                if (pane != null) {
                    // Type and text are read before the pane is answered, because answering closes
                    // it.
                    Object[] shown = {pane.getMessageType(), pane.getMessage()};
                    Gui.answer(JOptionPane.OK_OPTION);
                    return shown;
                }
            }
            Thread.sleep(50);
        }
        return fail("the run did not end");
    }

    private static int points(ChartPanel panel) {
        // Dataset 1 of the plot is the pressure series; its first series counts the points drawn.
        XYDataset pressure = panel.getChart().getXYPlot().getDataset(1);
        return pressure.getItemCount(0);
    }

    @Test
    void selectedTestGetsResultsFromTheStandsFlowMeters() throws Exception {
        try (ServerSocket stand = StandController.start(0)) {
            Database.saveSetting("ENGINE_CONTROL", "1");
            PumpTest run = test(1000.0, 300.0);
            PumpTest skipped = test(2000.0, 1000.0);
            // A deselected line is passed over by the run, so its result stays null.
            skipped.setSelected(false);
            screen("127.0.0.1:" + stand.getLocalPort(), run, skipped);
            FrMainPump.connection.init();
            // An error left from earlier is cleared by the reset at the start of the run.
            FrMainPump.connection.errorText = "ОШИБКА: 1";
            onEdt(() -> {
                // Ticking the oscillogram box makes the run keep samples, which the checks on
                // getOSCData and on the chart's 500 points rely on.
                frame.collectOscCheck.setSelected(true);
                frame.startButton.doClick();
                return null;
            });
            Object[] end = endOfRun(60_000);
            assertEquals(JOptionPane.INFORMATION_MESSAGE, end[0], String.valueOf(end[1]));
            // The stand-in's CP1 at 1000 rpm takes in 36 l/h; at 300 bar 5 % of it leaks, so
            // 34.2 l/h reach the rail and 9 l/h return; its meters give 1000 pulses per litre.
            assertEquals(34.2, run.getResult1(), 1.5);
            assertEquals(9.0, run.getResult2(), 1.0);
            assertNull(skipped.getResult1());
            assertFalse(run.getOSCData().isEmpty());
            assertEquals(500, points(Gui.find(frame.chart, ChartPanel.class)));
            // The test waits for start to be enabled again and for busy to clear, so that the
            // close after the test does not meet a run still ending.
            Gui.waitFor(() -> frame.startButton.isEnabled() && !FrMainPump.connection.busy, 5000);
        }
    }

    @Test
    void standThatDoesNotAnswerEndsTheRunWithItsErrors() throws Exception {
        PumpTest run = test(1000.0, 300.0);
        // Port 0 can not be connected to, so nobody answers.
        screen("127.0.0.1:0", run);
        onEdt(() -> {
            frame.startButton.doClick();
            return null;
        });
        Object[] end = endOfRun(20_000);
        // The stand never answers, so the run ends with an error box whose text names the mode
        // that could not be set.
        assertEquals(JOptionPane.ERROR_MESSAGE, end[0]);
        assertTrue(String.valueOf(end[1]).contains("Не удалось установить режим проверки насосов!"), String.valueOf(end[1]));
        assertNull(run.getResult1());
        // Start is enabled again even after a failed run.
        Gui.waitFor(frame.startButton::isEnabled, 5000);
    }

    @Test
    void runWithoutAFlowMeterDivisorIsRefusedBeforeTheStandIsTold() throws Exception {
        PumpTest run = test(1000.0, 300.0);
        screen("127.0.0.1:0", run);
        // The divisor is emptied after screen, so the frame is built as usual and only the started
        // run meets the missing value.
        Database.saveSetting("MEASURE_DIVISOR_PUMP", "");
        Database.saveSetting("ENGINE_CONTROL", "1");
        onEdt(() -> {
            frame.startButton.doClick();
            return null;
        });
        // Only the divisor's error: no engine start or other command reached the stand.
        assertEquals("<html><center><b>Не задан делитель измерений!</b></center></html>", endOfRun(20_000)[1]);
        Gui.waitFor(frame.startButton::isEnabled, 5000);
    }

    @Test
    void resultsAreColouredAgainstTheQuantityAndItsVariation() throws Exception {
        PumpTest test = test(1000.0, 300.0);
        test.setQuantRail(50.0);
        test.setQuantRailVar(5.0);
        test.setQuantPump(10.0);
        screen("127.0.0.1:0", test);
        JTable table = frame.pumpTable;
        // The renderers are asked on the event thread, where Swing components belong. For column
        // 11 the band is 50 ± 5: 44.9 is below it (light blue), 50.0 is inside it (dark green) and
        // 55.1 is above it (red).
        onEdt(() -> {
            assertEquals(Color.BLUE.brighter(), colour(table, 44.9, 11));
            assertEquals(Color.GREEN.darker(), colour(table, 50.0, 11));
            assertEquals(Color.RED, colour(table, 55.1, 11));
            // A quantity without its variation is not judged.
            assertEquals(Color.GRAY.brighter(), colour(table, 10.0, 12));
            // A line marked as working draws an in-band value in a darker green.
            test.setWorking(true);
            assertEquals(Color.GREEN.darker().darker(), colour(table, 50.0, 11));
            return null;
        });
    }

    private static Color colour(JTable table, double value, int column) {
        // Renders row 0 of the column with the given value, unselected and without focus, and
        // returns the foreground colour chosen for it.
        return table.getCellRenderer(0, column).getTableCellRendererComponent(table, value, false, false, 0, column).getForeground();
    }

    @Test
    void oscillogramOfTheSelectedTestOpensInItsOwnFrame() throws Exception {
        PumpTest test = test(1000.0, 300.0);
        int[] samples = new int[500];
        Arrays.fill(samples, 600);
        // Two sample arrays: the first is all zero and the second is 500 samples of 600. The
        // chart's dataset 1 draws the second one, so its last point, index 499, reads 600.
        test.setOSCData(new ArrayList<>(Arrays.asList(new int[500], samples)));
        screen("127.0.0.1:0", test);
        onEdt(() -> {
            // A row is selected first, since the oscillogram shown is that of the selected test.
            frame.pumpTable.setRowSelectionInterval(0, 0);
            frame.showOscillogram();
            return null;
        });
        FrChartPressure chart = Gui.showing(FrChartPressure.class, 10_000);
        ChartPanel panel = Gui.find(chart, ChartPanel.class);
        assertEquals(500, points(panel));
        assertEquals(600.0, panel.getChart().getXYPlot().getDataset(1).getYValue(0, 499), 0.5);
        onEdt(() -> {
            // The chart frame is disposed so that later window scans through Window.getWindows do
            // not find it.
            chart.dispose();
            return null;
        });
    }
}
