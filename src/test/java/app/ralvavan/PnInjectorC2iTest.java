/*
 * Runs C2I coding twice from the injector screen, against a local stand server and a local coding
 * device server. The first pass produces a target file from channel 1's results. The second pass
 * codes channel 2 against that file, picked in the FrdC2I dialog. The plan rows are written
 * straight into the shared static TestPlan.data, as if a run had left them, so the coding works
 * only from those results. The injector is chosen through StandRun, which also supplies the
 * option-pane helpers.
 */
package app.ralvavan;

import static app.ralvavan.StandRun.find;
import static lanvaLio.Gui.field;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.showing;
import static lanvaLio.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.db.Database;
import app.injection.Injector;
import app.injection.TestPlan;
import jaldeRex.FrdC2I;
import jaldeRex.InjectorC2I;
import lanvaLio.Gui;
import stubs.CodingDevice;

/**
 * Delphi C2I coding from the injector screen, on the stand and coder stand-ins, from the results a C2I run left in
 * the table: a reference injector's target, then the code of an injector that delivers 3 % less at
 * 400 bar against that target.
 */
class PnInjectorC2iTest {

    @Test
    void theReferencesTargetGivesTheCodeOfAnInjectorThatDeliversLess() throws Exception {
        // Port 0 lets the OS pick a free port, and the coding code finds it through the
        // LAST_EXTERNAL_PORT setting saved next.
        ServerSocket coder = CodingDevice.start(0);
        Database.saveSetting("LAST_EXTERNAL_PORT", "127.0.0.1:" + coder.getLocalPort());
        try (StandRun run = new StandRun()) {
            Injector injector = run.choose(InjectorRunsTest.injector("C2I", 2, 0, 12));
            // Channel 1 is the reference; both deliver in proportion to the pulse, channel 2 3 % less at 400 bar.
            TestPlan.data.clear();
            // 4 pressures times 4 pulses gives 16 in-memory rows, named C2I-0 to C2I-15 by the
            // list size at the time each is made.
            for (int pressure : new int[]{400, 800, 1200, 1600}) {
                for (int pulse : new int[]{150, 250, 1200, 1600}) {
                    TestPlan shot = new TestPlan(-1L, injector.getID(), 0, "C2I-" + TestPlan.data.size(), 1000, 50, 1, false, pressure, pulse, 2.5, 1.5, null, null, null);
                    // For example, 400 bar and 1200 us give 400 / 40000 * 1200 = 12.0 on channel 1
                    // and 12.0 * 0.97 = 11.64 on channel 2.
                    double delivery = pressure / 40000.0 * pulse;
                    shot.setResult(1, delivery);
                    shot.setResult(2, pressure == 400 ? delivery * 0.97 : delivery);
                    TestPlan.data.add(shot);
                }
            }

            // Queued with invokeLater so the modal form blocks only that event, and this thread
            // can find and fill the pane.
            SwingUtilities.invokeLater(run.panel::codeC2i);
            JOptionPane form = StandRun.pane();
            // Indices count matching components depth first from the pane, so 0 and 1 are its
            // first and second check boxes.
            onEdt(() -> {
                find(form, JCheckBox.class, 0).setSelected(true);
                find(form, JTextField.class, 0).setText("GGGGGGGGGGGGGGG0");
                find(form, JCheckBox.class, 1).setSelected(true);
                form.setValue(JOptionPane.OK_OPTION);
                return null;
            });
            // The closing message may hold HTML tags, which the regex strips before the text is
            // compared.
            assertEquals("Тестирование завершено успешно, проверте результаты!", run.finish(60_000).replaceAll("<[^>]*>", ""));
            // The target file is named F01_, the entered code, an underscore, then the injector
            // name in upper case.
            File[] targets = new File("data/delphiTarget").listFiles((dir, name) -> name.startsWith("F01_GGGGGGGGGGGGGGG0_" + injector.getName().toUpperCase()));
            List<String> rows = Files.readAllLines(targets[0].toPath());
            // 4 pressures of 41 rows each; row 24 lies in the first block, at 400 bar, and carries
            // channel 1's 12.0 from the worked example.
            assertEquals(4 * 41, rows.size());
            assertEquals("400\t1200.0\t12.0\t0.0", rows.get(24));
            assertEquals("GGGGGGGGGGGGGGG0", injector.getC2iCode(1));
            // After the run, the first plan row is named C2I rather than the C2I-0 it was given.
            assertEquals("C2I", TestPlan.data.get(0).getName());

            // choose already clicked channel 1 on, so these two clicks turn channel 1 off and
            // channel 2 on.
            onEdt(() -> {
                run.panel.channelBoxes[0].doClick();
                run.panel.channelBoxes[1].doClick();
                return null;
            });
            // The earlier worker is kept so the wait below can tell when a new run has replaced
            // it; finish alone would see the old, finished worker.
            Object targetRun = run.panel.worker;
            SwingUtilities.invokeLater(run.panel::codeC2i);
            run.answer(JOptionPane.OK_OPTION);
            FrdC2I dialog = showing(FrdC2I.class, 10_000);
            onEdt(() -> {
                List<InjectorC2I> listed = field(dialog, "injectors");
                // Selects the combo entry whose target file ends with the name of the file written
                // by the first pass.
                for (int i = 0; i < listed.size(); i++) {
                    if (listed.get(i).getTargetFile().endsWith(targets[0].getName())) Gui.<JComboBox<?>>field(dialog, "targetCombo").setSelectedIndex(i);
                }
                Gui.<JCheckBox>field(dialog, "fromExistingBox").setSelected(true);
                Gui.<JButton>field(dialog, "executeButton").doClick();
                return null;
            });
            waitFor(() -> run.panel.worker != targetRun, 5000);
            run.finish(60_000);
            assertEquals("KGGGGGGGGGGGGGG3", injector.getC2iCode(2));
            assertEquals("C2I", TestPlan.data.get(0).getName());
        } finally {
            // Closed in finally, so the coder port is freed even when an assertion fails.
            coder.close();
        }
    }
}
