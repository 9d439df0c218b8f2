/*
 * Drives three stand-side actions of the injector screen through StandRun and checks how each one
 * ends: the ISA sweep over a list of frequencies, the stand's own test and the manual measure.
 * Each test opens a StandRun in try-with-resources and picks an injector and plan step with
 * run.choose. It then selects the plan row on the event thread and starts the panel action with
 * invokeLater. This leaves the test thread free to enter the action's inputs through run.fill,
 * wait in run.finish and compare the result text with its markup stripped.
 */
package app.ralvavan;

import static app.ralvavan.StandRun.step;
import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.db.Database;
import app.injection.Injector;

/** The ISA sweep, the stand's own test and the manual measure from the injector screen. */
class StandSideRunsTest {

    /** Starts the ISA sweep of a piezo injector's ISA step over the frequencies, a second each. */
    private static void sweep(StandRun run, String frequencies) throws Exception {
        // This must come before the row selection below, because it fills the plan table that row
        // 0 is taken from.
        run.choose(InjectorRunsTest.injector("SWEEP", 3, 1, 135), step("ISA", 1600, 700, 2000, 30.0));
        onEdt(() -> {
            run.panel.planTable.setRowSelectionInterval(0, 0);
            return null;
        });
        // The sweep is started later on the event thread, not through onEdt, so that run.fill can
        // enter the frequencies and the one-second duration from this thread while the sweep waits
        // for them.
        SwingUtilities.invokeLater(run.panel::sweepIsa);
        run.fill(frequencies, "1");
    }

    @Test
    void isaSweepGoesFromTheLastFrequencyToTheFirstAtTheRailPressure() throws Exception {
        try (StandRun run = new StandRun()) {
            sweep(run, "1000 1500");
            // The tag pattern removes all markup before the comparison, so "<html><b>X</b></html>"
            // is compared as "X".
            assertEquals("Тестирование завершено!", run.finish(30_000).replaceAll("<[^>]*>", ""));
            // The combo holds one entry per frequency given, two here; ending on index 0 means the
            // sweep stopped at the first frequency.
            assertEquals(2, run.panel.isaCombo.getItemCount());
            assertEquals(0, run.panel.isaCombo.getSelectedIndex());
            // pressureA is refreshed from the device first. The bound of 1520 is 95 % of the
            // step's 1600.
            run.device.readPressure();
            assertTrue(run.device.pressureA >= 1520, "rail at " + run.device.pressureA);
        }
    }

    @Test
    void isaSweepStopsAtTheFrequencyWhereTheStandReportsAnError() throws Exception {
        try (StandRun run = new StandRun()) {
            // Channel 1 is taken off the stand, which then refuses to inject there (error 3).
            run.device.clearChannel(1);
            // The cleared channel is committed before the sweep starts, so the run meets the
            // refusal.
            run.device.commitChannels();
            sweep(run, "1000 1500");
            assertEquals("ОШИБКА: 3", run.finish(30_000).replaceAll("<[^>]*>", ""));
            // Index 1 is the last frequency, 1500. Stopping there shows that the error ended the
            // sweep on the frequency it started with, before 1000 was reached.
            assertEquals(1, run.panel.isaCombo.getSelectedIndex());
        }
    }

    @Test
    void isaSweepThatFailsOnAFrequencyIsNotReportedAsDone() throws Exception {
        try (StandRun run = new StandRun()) {
            // "10o0" holds a letter, so the first frequency cannot be read as a number. The run
            // must end with the interface error and not the completion message.
            sweep(run, "10o0 1500");
            assertEquals("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!", run.finish(30_000).replaceAll("<[^>]*>", ""));
        }
    }

    @Test
    void standTestRunsToItsEndAndIsLogged() throws Exception {
        try (StandRun run = new StandRun()) {
            Injector injector = run.choose(InjectorRunsTest.injector("STAND", 1, 0, 12), step("VL", 1000, 1000, 2000, 30.0));
            onEdt(() -> {
                run.panel.planTable.setRowSelectionInterval(0, 0);
                return null;
            });
            // A copy-on-write list is used because the listener adds values on the event thread
            // while the test thread reads the list after finish.
            List<Integer> shown = new CopyOnWriteArrayList<>();
            run.panel.standProgress.addChangeListener(e -> shown.add(run.panel.standProgress.getValue()));
            SwingUtilities.invokeLater(run.panel::runStandTest);
            // With 3 entered, the progress moves in thirds: 1/3 shows as 33, 2/3 as 67 and 3/3 as
            // 100, and it is reset to 0 at the end.
            run.fill("3");
            assertEquals("Тестирование завершено!", run.finish(30_000).replaceAll("<[^>]*>", ""));
            // The stand-in's test takes a step a second: the share done, then 0 when it ends.
            assertEquals(List.of(33, 67, 100, 0), shown);
            // Ordering by state puts the two job rows of this test on this injector in a fixed
            // order, so the check below can read them one after the other.
            try (ResultSet jobs = Database.getConnection().createStatement().executeQuery(
                    "SELECT state FROM tb_job WHERE description = 'Test VL' AND dev_name = '" + injector.getName() + "' ORDER BY state")) {
                // The chained && requires exactly the order 0 then 1, and fails if either row is
                // missing.
                assertTrue(jobs.next() && jobs.getInt(1) == 0 && jobs.next() && jobs.getInt(1) == 1);
            }
        }
    }

    @Test
    void manualMeasureRunsOneFillingTestOnTheSelectedChannel() throws Exception {
        try (StandRun run = new StandRun()) {
            // All the setup runs in one event-thread call, so channel 1 (box 0) and the pressure,
            // duration, frequency and pulse values are set before the measure click reads them.
            PnManualInjector manual = run.panel.manualPanel;
            onEdt(() -> {
                run.panel.channelBoxes[0].doClick();
                manual.pressure = 1000;
                manual.duration = 1000;
                manual.frequency = 2000;
                manual.pulse = 100;
                manual.measureButton.doClick();
                return null;
            });
            run.finish(30_000);
            // 100 shots of up to 30 mm3 (the rail is still rising to 1000 bar) are up to 3 ml.
            double inlet = manual.testPlan.getResultInlet(1);
            // delivered(3) is the upper bound, with a margin of 0.1. A value above 1.0 shows that
            // real filling happened.
            assertTrue(inlet > 1.0 && inlet <= InjectorRunsTest.delivered(3) + 0.1, "inlet " + inlet);
            // For a filling test, the channel's main result is the inlet reading itself.
            assertEquals(Double.valueOf(inlet), manual.testPlan.getResult(1));
            assertTrue(manual.testPlan.getResultOutlet(1) > 0);
            // Only channel 1 was ticked, so channel 2 gets no result.
            assertNull(manual.testPlan.getResultInlet(2));
            assertTrue(manual.measureTask.isDone());
        }
    }
}
