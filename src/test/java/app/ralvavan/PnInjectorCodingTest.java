/*
 * Checks the coding actions of the injector panel for Siemens/VDO IIC, Bosch IMA and Delphi C3I.
 * Each test builds plan rows straight into the shared TestPlan.data for an unsaved injector and
 * calls the panel's calculate, save, code or target methods directly. Only channels picked by the
 * boolean array are coded. A local coding device server runs for the whole class. Actions that end
 * in an error dialog run through refused, which answers the dialog from another thread and returns
 * its message.
 */
package app.ralvavan;

import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.db.Database;
import app.injection.Injector;
import app.injection.TestPlan;
import delphiC3i.C3I;
import stubs.CodingDevice;

/**
 * Delphi C3I, Siemens/VDO IIC and Bosch IMA: the КОДИРОВАНИЕ menu's work on the selected injector and the results a run left
 * in its plan, against the coding device stand-in (LAST_EXTERNAL_PORT).
 */
class PnInjectorCodingTest {

    /**
     * Kept open across all tests; the C3I test points the port setting away from it and must
     * restore it.
     */
    private static ServerSocket device;
    private static PnInjector panel;
    /**
     * Channel selection with only channel 1 on, the form every coding call here takes.
     */
    private static final boolean[] FIRST = {true, false, false, false};

    @BeforeAll
    static void start() throws Exception {
        device = CodingDevice.start(0);
        Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + device.getLocalPort());
        // The C3I catalog's stand-in file, read when the catalog is first used.
        Files.copy(Paths.get("../stubs/c3i.txt"), Paths.get("data/c3i.txt"), StandardCopyOption.REPLACE_EXISTING);
        // A null device: these tests call the coding methods directly and need no stand
        // connection.
        panel = onEdt(() -> new PnInjector(null));
    }

    @AfterAll
    static void stop() throws Exception {
        device.close();
    }

    @BeforeEach
    void injector() {
        // A fresh injector with a unique nanoTime name, so target files and LAST_TARGET_ settings
        // from earlier tests or runs are never picked up.
        panel.injector = new Injector();
        panel.injector.setName("CODING-" + System.nanoTime());
        TestPlan.data.clear();
    }

    private static TestPlan step(String name, Integer pressure, Integer duration, Double result1) {
        // Adds the step to TestPlan.data without saving it; the coding methods read that list.
        TestPlan step = new TestPlan(panel.injector.getID());
        step.setName(name);
        step.setPressure(pressure);
        step.setDuration(duration);
        step.setResult1(result1);
        TestPlan.data.add(step);
        return step;
    }

    /** Runs the work, answers the error dialog it shows (whose text is returned) and waits for it to end. */
    private static String refused(Runnable work) throws Exception {
        // The work runs off the test thread because its error dialog is modal and would block the
        // caller until answered.
        Thread thread = new Thread(work);
        thread.start();
        // Polls 400 times at 50 ms, so it waits up to 20 seconds for the dialog before giving up.
        for (int i = 0; i < 400; i++) {
            for (Window window : Window.getWindows()) {
                // Only a showing JDialog whose first content component is a JOptionPane counts,
                // which is how JOptionPane's own dialogs are built.
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
                    JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                    onEdt(() -> {
                        pane.setValue(JOptionPane.OK_OPTION);
                        return null;
                    });
                    // Waits for the work to return after the answer, so its effects can be
                    // asserted as soon as refused returns.
                    thread.join(20_000);
                    return pane.getMessage().toString();
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    void siemensCodeIsCalculatedThenItsTargetIsMadeAndAppliedToThePlan() throws Exception {
        panel.injector.setSiemensLink(panel.injector.getName());
        // Worked: filling 52.4 minus result 50.9 is 1.5, and 1.5 out of a variation of 4.0 is 3/8.
        TestPlan p1 = step("TP1", 1600, 900, 50.9);
        p1.setSiemensCheckPoint("P1");
        p1.setFilling(52.4);
        p1.setVariation(4.0);

        assertTrue(panel.calculateIic(FIRST, ""));
        // P1 is 3/8 of its variation below the filling; P2-P6 are not measured.
        assertEquals("DGGGGGD", panel.injector.getSiemensCode(1));
        assertEquals("IIC", TestPlan.data.get(0).getName());

        // Saving the calculated code writes the target file and moves P1's filling from 52.4 to
        // the measured 50.9.
        assertTrue(panel.saveIic(FIRST, panel.injector.getSiemensCode(1)));
        String file = Database.getSetting("LAST_TARGET_SIEMENS_" + panel.injector.getName());
        // The target moves the filling by what the code says.
        assertEquals("P1\t50.900\t4.000\r\n", Files.readString(Paths.get("data/siemensTarget", file)));
        assertEquals(50.9, p1.getFilling());
        // Saving after calculating leaves a single IIC row in the plan.
        assertEquals(1, TestPlan.data.stream().filter(step -> step.getName().equals("IIC")).count());
    }

    @Test
    void aSiemensCodeWhoseCheckFailsMakesNoTarget() throws Exception {
        panel.injector.setSiemensLink(panel.injector.getName());
        step("TP1", 1600, 900, 50.9).setSiemensCheckPoint("P1");
        boolean[] saved = new boolean[1];
        // DGGGGGA differs from the valid DGGGGGD of the previous test only in its last character,
        // which the check refuses.
        assertEquals("КОНТРОЛЬНАЯ СУММА НЕ СОВПАДАЕТ!", refused(() -> saved[0] = panel.saveIic(FIRST, "DGGGGGA")));
        assertFalse(saved[0]);
        // An empty setting value means no target file name was recorded for this injector.
        assertEquals("", Database.getSetting("LAST_TARGET_SIEMENS_" + panel.injector.getName()));
        assertNull(panel.injector.getSiemensCode(1));
    }

    @Test
    void imaCodeHoldsTheDeviationsFromTheSettingBaseAndTheIsaClass() throws Exception {
        panel.injector.setImaFormula(3);
        panel.injector.setImaStep(0.1);
        panel.injector.setIsa("x+10;20+A;I");
        panel.injector.setISAPower(1, 20);
        TestPlan vl = step("VL", 1600, 800, 47.5);
        vl.setImaCheckPoint("VL");
        // Worked: VL 47.5 against base 50.0 is -2.5, or -25 steps of 0.1; EM 9.2 against base 10.0
        // is -0.8, or -8 steps.
        vl.setImaSettingBase(50.0);
        TestPlan em = step("EM", 800, 400, 9.2);
        em.setImaCheckPoint("EM");
        em.setImaSettingBase(10.0);
        // no setting base: not an IMA point to code
        TestPlan ll = step("LL", 250, 300, 1.8);
        ll.setImaCheckPoint("LL");
        // A setting base of 0.0 keeps LL out of the code, so its IMA result stays null.
        ll.setImaSettingBase(0.0);

        panel.codeIma(FIRST);

        // EM -8 and VL -25 steps of 0.1, two characters each, the ISA class I, the check character.
        assertEquals("FQF7ID", panel.injector.getIMACode(1));
        assertEquals("IMA", TestPlan.data.get(0).getName());
        // The stored result minus its error comes back to VL's -2.5 deviation from its base.
        assertEquals(-2.5, vl.getImaResult() - vl.getImaError(), 1e-9);
        assertNull(ll.getImaResult());
    }

    @Test
    void c3iTargetOfAReferenceGivesTheCodeOfAnInjectorThatDeliversOtherwise() throws Exception {
        // The first catalog family, read from the copied c3i.txt.
        String family = C3I.injectors.get(0).getP_FAM_NAME();
        for (int pressure : new int[]{400, 800, 1600}) {
            for (int pulse : new int[]{300, 700, 1200}) {
                // Worked: 400 bar at 300 us gives 400 / 100 * 300 / 300 = 4.0; 1600 bar at 1200 us
                // gives 16 * 4 = 64.0.
                double delivery = pressure / 100.0 * pulse / 300;
                step("C3I-" + pressure + "-" + pulse, pressure, pulse, delivery)
                        .setResult2(pressure == 400 ? delivery * 1.03 : delivery);
            }
        }
        // The reference's code asks +3 % at 400 bar and -4 % at 1600 bar.
        panel.targetC3i(FIRST, family, "KGCGGGGGGGGGGGGP");
        File target = new File("data/delphiTarget").listFiles((dir, name) -> name.startsWith(family + "_KGCGGGGGGGGGGGGP_" + panel.injector.getName().toUpperCase()))[0];
        List<String> rows = Files.readAllLines(target.toPath());
        // 3 pressures times 3 pulses, one row each.
        assertEquals(9, rows.size());
        assertEquals("400\t300.0\t4.12\t0.0", rows.get(0));
        // 4.0 * 1.03 = 4.12 at 400 bar and 64.0 * 0.96 = 61.44 at 1600 bar, as the code asks.
        assertEquals("1600\t1200.0\t61.44\t0.0", rows.get(8));
        assertEquals("KGCGGGGGGGGGGGGP", panel.injector.getC3iCode(1));

        // Channel 2 delivers 3 % more at 400 bar: no correction there.
        panel.codeC3i(new boolean[]{false, true, false, false}, family, target.getPath());
        assertEquals("GGCGGGGGGGGGGGGL", panel.injector.getC3iCode(2));
        assertEquals("C3I", TestPlan.data.get(0).getName());

        // A coder that can not be reached gives channel 3 no code, not the one channel 2 got.
        Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:0");
        try {
            assertEquals("Неудалось открыть порт устройства кодирования!",
                    refused(() -> panel.codeC3i(new boolean[]{false, false, true, false}, family, target.getPath())));
        } finally {
            Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + device.getLocalPort());
        }
        assertNull(panel.injector.getC3iCode(3));

        assertEquals("Контрольная сумма не совпала, проверьте код форсунки!",
                refused(() -> panel.targetC3i(FIRST, family, "KGCGGGGGGGGGGGGA")));
        // Directory checked for a file carrying the refused code.
        Path refusedTarget = Paths.get("data/delphiTarget");
        try (var files = Files.list(refusedTarget)) {
            assertTrue(files.noneMatch(f -> f.getFileName().toString().contains("KGCGGGGGGGGGGGGA")));
        }
    }
}
