/*
 * Runs the injector panel's jobs end to end through StandRun: a plan step on two channels with its
 * label and results files, Stop during a shot, ISA voltage detection and the MDP search. Each test
 * picks an injector and plan with run.choose, starts a job from a button or a panel method, and
 * waits with run.finish. The first two tests compare the message finish returns after its HTML
 * tags are removed. The helpers build a plain injector and convert a delivery into the units the
 * program reports.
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

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.JComboBox;
import javax.swing.JButton;

import org.junit.jupiter.api.Test;

import app.injection.Injector;
import app.injection.TestPlan;
import lanvaLio.Gui;
import port.V2.PumpController;

/** The injector runs of the injector screen on the stand stand-in: the plan test, ISA detection, MDP and the Stop path. */
class InjectorRunsTest {

    /**
     * Only name, type, piezo flag and power are set; tests add any further fields they need, as
     * DensoCodingTest does.
     */
    static Injector injector(String name, int type, int piezo, int power) {
        Injector injector = new Injector();
        injector.setName(name);
        injector.setInjectorType(type);
        injector.setPiezo(piezo);
        injector.setPower(power);
        return injector;
    }

    /** The stand-in's injector gives 30 mm3 a shot at 1000 bar and 1000 us; the program reads it through the meter scale. */
    static double delivered(double mm3) {
        // Results are compared with this scaled value, 148 over the pump's inletScale times the
        // mm3, not with the raw mm3.
        return mm3 * 148 / PumpController.inletScale;
    }

    @Test
    void planStepOnTwoChannelsGivesTheirResultsAndSerialsTheLabelAndTheResultsFile() throws Exception {
        try (StandRun run = new StandRun()) {
            Injector injector = run.choose(injector("PLAN", 1, 0, 12), step("VL", 1000, 1000, 12000, 30.0));
            Files.deleteIfExists(Paths.get("testData/labelPrinter.txt"));
            onEdt(() -> {
                // Ticking channel box 1 adds a second channel, so results are expected on channels
                // 1 and 2 and none on 3.
                run.panel.channelBoxes[1].doClick();
                run.panel.serialFields[0].setText("SN-1");
                run.panel.serialFields[1].setText("SN-2");
                run.panel.startButton.doClick();
                return null;
            });
            assertEquals("ТЕСТИРОВАНИЕ ЗАВЕРШЕНО УСПЕШНО, ПРОВЕРТЕ РЕЗУЛЬТАТЫ!", run.finish(60_000).replaceAll("<[^>]*>", ""));

            TestPlan vl = TestPlan.data.get(0);
            assertEquals(delivered(30), vl.getResult(1), 1.0);
            assertEquals(delivered(30), vl.getResultInlet(1), 1.0);
            assertEquals(7.5, vl.getResultOutlet(1), 0.5);
            assertEquals(delivered(30), vl.getResult(2), 1.0);
            assertNull(vl.getResult(3));
            String label = new String(Files.readAllBytes(Paths.get("testData/labelPrinter.txt")), Charset.forName("CP1251"));
            // The label is read as CP1251; it carries the step line "VL 30.0 ± 3.0 = 30.0" and one
            // S/N line for each serial.
            assertTrue(label.contains(injector.getName()) && label.contains(" VL  30.0 ±  3.0 =  30.0\n"), label);
            assertTrue(label.contains(":S/N: SN-1\n") && label.contains(":S/N: SN-2\n"), label);
            try (Stream<Path> out = Files.walk(Paths.get("testData/out"))) {
                // The results file for the first serial is found anywhere under testData/out by a
                // name ending in the injector name then SN-1.
                Path results = out.filter(p -> p.getFileName().toString().endsWith("_" + injector.getName() + "_SN-1.txt")).findFirst().get();
                assertTrue(new String(Files.readAllBytes(results), "UTF-8").startsWith("VL\t1000\t1000\t30.0\t3.0\t"));
            }
        }
    }

    @Test
    void stopEndsTheRunningTestWithoutItsResult() throws Exception {
        try (StandRun run = new StandRun()) {
            run.choose(injector("STOP", 1, 0, 12), step("VL", 1000, 1000, 600, 5.0));
            onEdt(() -> {
                run.panel.startButton.doClick();
                return null;
            });
            // Stop is pressed only once status bit 0 is set and the first step is working, so it
            // comes during the shot and not before it.
            waitFor(() -> (run.device.status & 1) == 1 && TestPlan.data.get(0).isWorking(), 20_000);
            long stopped = System.currentTimeMillis();
            onEdt(() -> {
                run.panel.stopButton.doClick();
                return null;
            });
            assertEquals("ТЕСТИРОВАНИЕ ОСТАНОВЛЕНО!", run.finish(10_000).replaceAll("<[^>]*>", ""));
            // After Stop, readStatus refreshes the status so bit 0 is seen cleared; the panel is
            // ready again only when Start is enabled and the device is no longer busy.
            assertTrue(System.currentTimeMillis() - stopped < 5000);
            assertNull(TestPlan.data.get(0).getResult(1));
            run.device.readStatus();
            assertEquals(0, run.device.status & 1);
            waitFor(() -> run.panel.startButton.isEnabled() && !run.device.busy, 5000);
        }
    }

    @Test
    void isaDetectionKeepsTheLastVoltageThatStillInjects() throws Exception {
        try (StandRun run = new StandRun()) {
            // Channel 1 of the stand-in injects in full from 100 V, a third at 90 V and nothing at 85 V.
            Injector injector = run.choose(injector("ISA", 3, 1, 135), step("ISA", 1000, 1000, 20000, 30.0));
            // detectIsa is posted to the EDT so this thread can find FrdRalvaVan with showing and
            // fill its combos.
            javax.swing.SwingUtilities.invokeLater(run.panel::detectIsa);
            FrdRalvaVan dialog = showing(FrdRalvaVan.class, 10_000);
            onEdt(() -> {
                // A sweep from 85 to 90 V in steps of 5 tries 90 and 85. 85 V gives nothing, so 90
                // is kept, and its result is a third of 30 mm3, about 10.
                Gui.<JComboBox<Object>>field(dialog, "minPowerCombo").setSelectedItem(85);
                Gui.<JComboBox<Object>>field(dialog, "maxPowerCombo").setSelectedItem(90);
                Gui.<JComboBox<Object>>field(dialog, "stepPowerCombo").setSelectedItem(5);
                Gui.<JButton>field(dialog, "okButton").doClick();
                return null;
            });
            run.finish(60_000);
            assertEquals(Integer.valueOf(90), injector.getISAPower(1));
            assertEquals(10.0, TestPlan.data.get(0).getResult(1), 1.0);
        }
    }

    @Test
    void mdpIsTheDurationThatGivesTheFillingBetweenTheTwoPulses() throws Exception {
        try (StandRun run = new StandRun()) {
            Injector injector = run.choose(injector("MDP", 1, 0, 12), step("VL", 1600, 1000, 2000, 66.0));
            javax.swing.SwingUtilities.invokeLater(run.panel::findMdp);
            // At 1600 bar a shot gives 38 mm3 a millisecond: 57 at 1500 us, 95 at 2500 us, 66 at 1739 us.
            run.fill("66", "1600", "1500", "2500");
            run.finish(60_000);
            assertEquals("MDP", TestPlan.data.get(0).getName());
            // Expected MDP is 66 over the per-millisecond delivery at 1600 bar in program units:
            // 30 times the square root of 1.6 is about 37.9 mm3. That gives about 1739 us, within
            // 20.
            assertEquals(66 / delivered(30 * Math.sqrt(1.6)) * 1000, injector.getMDP(1), 20);
        }
    }
}
