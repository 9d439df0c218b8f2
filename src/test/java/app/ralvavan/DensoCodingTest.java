/*
 * Drives Denso coding through the injector panel with a StandRun and a coder server from
 * CodingDevice.start, whose local address is stored as LAST_EXTERNAL_PORT. One test runs a check
 * point and its correction pass through densoTarget, then reads the target file the run writes
 * under data/densoTarget. Two give plan steps fixed results and generate a code through
 * TargetSelectDialog. The last enters a code of the wrong length and checks that the dialog stays
 * open and no worker starts.
 */
package app.ralvavan;

import static app.ralvavan.StandRun.step;
import static lanvaLio.Gui.field;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.showing;
import static lanvaLio.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.db.Database;
import app.dialog.CodeInputDialog;
import app.dialog.TargetSelectDialog;
import app.injection.Injector;
import app.injection.TestPlan;
import lanvaLio.Gui;
import stubs.CodingDevice;

/** Denso QR coding from the КОДИРОВАНИЕ menu of the injector screen, on the stand and coder stand-ins. */
class DensoCodingTest {

    /** A Denso solenoid injector (open type 41) with a 16-character code (six points) and calibration ID 1A. */
    static Injector denso(String name) {
        // The link gets nanoTime so the LAST_TARGET_DENSO_ setting keyed by it belongs to this
        // test run alone.
        Injector injector = InjectorRunsTest.injector(name, 4, 0, 12);
        injector.setOpenTypeID(41);
        injector.setDensoLink(name + "-" + System.nanoTime());
        injector.setDensoCodeType(2);
        injector.setDensoCalibrationID(0x1A);
        return injector;
    }

    static TestPlan point(String point, int pressure, int duration, int pulse, double filling) {
        // The duration may differ from the check point's pulse, as in the 1030 and 530 us steps
        // that follow the 1000 and 500 us ones.
        TestPlan step = step("VL", pressure, duration, 12000, filling);
        step.setDensoCheckPoint(point);
        step.setDensoPulseTime(pulse);
        return step;
    }

    /** P01 at 1000 and 1030 us for 30 mm3, P02 at 500 and 530 us for 15 mm3, as items 1 to 4. */
    static TestPlan[] twoPoints() {
        TestPlan[] steps = {point("P01", 1000, 1000, 1000, 30.0), point("P01", 1000, 1030, 1000, 30.0),
                point("P02", 1000, 500, 500, 15.0), point("P02", 1000, 530, 500, 15.0)};
        // setItem gives each step its 1-based position in the array.
        for (int i = 0; i < steps.length; i++) steps[i].setItem(i + 1);
        return steps;
    }

    /** Gives the first plan steps these results on channel 1 and asks for the code generated from them. */
    private static void codeFromResults(StandRun run, double... results) throws Exception {
        // Result i goes to plan step i on channel 1, so passing fewer results than steps leaves
        // the last steps without one, as the refusal test needs.
        for (int i = 0; i < results.length; i++) TestPlan.data.get(i).setResult(1, results[i]);
        // densoCode is posted to the EDT, not called here, so this thread stays free to find
        // TargetSelectDialog with showing and click it.
        SwingUtilities.invokeLater(run.panel::densoCode);
        TargetSelectDialog dialog = showing(TargetSelectDialog.class, 10_000);
        onEdt(() -> {
            // Ticking generateCheckBox before OK asks for the code to be generated from the
            // results rather than entered.
            Gui.<AbstractButton>field(dialog, "generateCheckBox").doClick();
            Gui.<AbstractButton>field(dialog, "okButton").doClick();
            return null;
        });
    }

    @Test
    void checkPointRunAndItsCorrectionPassMakeTheTargetOfTheLink() throws Exception {
        try (StandRun run = new StandRun(); ServerSocket coder = CodingDevice.start(0)) {
            Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + coder.getLocalPort());
            // The third shot finds the beaker nearly full: it is drained and runs off for 4 s.
            Database.saveSetting("TEST_WAIT_RUNOFF", "4");
            // Channel 1's injector opens 10 us late: 29.7 mm3 at 1000 us and 1000 bar, the 30 of the plan at 1010 us.
            Injector injector = run.choose(denso("QR"), point("P01", 1000, 1000, 1000, 30.0));
            // OK is clicked without editing the code field; the target file name checked below has
            // sixteen zeros after the link.
            SwingUtilities.invokeLater(run.panel::densoTarget);
            CodeInputDialog dialog = showing(CodeInputDialog.class, 10_000);
            onEdt(() -> {
                Gui.<AbstractButton>field(dialog, "okButton").doClick();
                return null;
            });
            // finish waits up to 120 s, enough for the check point shot, the runoff and the
            // correction shots.
            run.finish(120_000);

            // The correction pass added 1030 us (the least step of 30) and 1023 us.
            assertEquals(List.of(1000, 1030, 1023), TestPlan.data.stream().filter(p -> "P01".equals(p.getDensoCheckPoint())).map(TestPlan::getDuration).toList());
            String file = Database.getSetting("LAST_TARGET_DENSO_" + injector.getDensoLink());
            assertTrue(file.startsWith(injector.getDensoLink() + "_0000000000000000_" + injector.getName() + "-"), file);
            // The first line of the target file is tab-separated as check point, pressure, pulse;
            // 1010 within 3 follows from the 10 us late opening.
            String[] p01 = Files.readAllLines(Paths.get("data/densoTarget", file)).get(0).split("\t");
            assertEquals(List.of("P01", "1000"), List.of(p01[0], p01[1]));
            assertEquals(1010, Integer.parseInt(p01[2]), 3);
            // The second test waits for this same name on the first step as its sign that the work
            // has ended.
            assertEquals("QR", TestPlan.data.get(0).getName());
        }
    }

    @Test
    void codeFromTheResultsClampsACorrectionToItsMaximumAndMarksTheCode() throws Exception {
        try (StandRun run = new StandRun(); ServerSocket coder = CodingDevice.start(0)) {
            Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + coder.getLocalPort());
            TestPlan[] steps = twoPoints();
            for (int i = 0; i < steps.length; i++) {
                // P01 steps may be corrected by at most 20 and P02 steps by 120, so only P01's
                // change of 100 passes its limit.
                steps[i].setDensoMaxCorrection(i < 2 ? 20.0 : 120.0);
            }
            Injector injector = run.choose(denso("J7R"), steps);
            // P01 reaches its 30 mm3 only at 1100 us (100 past its pulse, at most 20); P02 its 15 at 512.5 us.
            codeFromResults(run, 27.0, 27.9, 14.5, 15.7);
            waitFor(() -> "QR".equals(TestPlan.data.get(0).getName()), 60_000);

            // After the 1A calibration ID come 14 and 0C, hex for 20 and 12: the P01 correction
            // held at its maximum and 12 for P02's 12.5 us. The other places are zero up to two
            // final hex digits, and channel 2 gets no code.
            assertTrue(injector.getDensoCode(1).matches("#1A140C00000000[0-9A-F]{2}#"), injector.getDensoCode(1));
            assertNull(injector.getDensoCode(2));
        }
    }

    @Test
    void codeFromResultsWithAPointLeftUnmeasuredIsRefused() throws Exception {
        try (StandRun run = new StandRun(); ServerSocket coder = CodingDevice.start(0)) {
            Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + coder.getLocalPort());
            Injector injector = run.choose(denso("J7U"), twoPoints());
            // P02 at 530 us has no result.
            codeFromResults(run, 27.0, 27.9, 14.5);
            // run.answer(0) returns the message that was shown; the refusal leaves channel 1
            // without a code.
            assertEquals("Недостаточно данных для кодирования!", run.answer(0));
            assertNull(injector.getDensoCode(1));
        }
    }

    @Test
    void codeOfAnotherLengthThanTheCodeTypeIsRefusedAndNothingRuns() throws Exception {
        try (StandRun run = new StandRun()) {
            // No coder server is started in this test; the address only points at port 1.
            Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:1");
            run.choose(denso("J7L"), point("P01", 1000, 1000, 1000, 30.0));
            SwingUtilities.invokeLater(run.panel::densoTarget);
            CodeInputDialog dialog = showing(CodeInputDialog.class, 10_000);
            onEdt(() -> {
                // This code is longer than the 16 characters the code type takes.
                Gui.<JTextField>field(dialog, "codeField").setText("00000000000000000000000000000");
                // The click goes through a later invokeLater so this EDT task returns before the
                // message box opens, where run.answer can read it.
                SwingUtilities.invokeLater(Gui.<AbstractButton>field(dialog, "okButton")::doClick);
                return null;
            });
            assertEquals(java.util.ResourceBundle.getBundle("locale").getString("SHOW_MESSAGE_BAD_CODE"), run.answer(0));
            // After the refusal the code dialog is still open; closing it by a window event leaves
            // result 0 and the panel's worker null.
            assertTrue(dialog.isShowing());
            onEdt(() -> {
                dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING));
                return null;
            });
            waitFor(() -> !dialog.isShowing(), 5000);
            assertEquals(0, dialog.result);
            assertNull(run.panel.worker);
        }
    }
}
