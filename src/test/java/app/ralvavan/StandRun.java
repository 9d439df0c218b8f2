/*
 * Builds an injector panel joined to a PumpController that talks to a local stand server on a free
 * port, and offers helpers to choose an injector, make plan steps and deal with the option panes a
 * run shows. The constructor saves the settings the controller reads before it starts, so the
 * order of those steps matters. finish waits on the panel's worker and answers its closing message
 * through answer and pane, which search every showing window depth first with find. close stops
 * the controller before the server.
 */
package app.ralvavan;

import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import app.db.Database;
import app.injection.Injector;
import app.injection.TestPlan;
import port.V2.PumpController;
import stubs.StandController;

/** The injector screen on a stand stand-in of its own (free port), as the program joins them, and its dialogs. */
final class StandRun implements AutoCloseable {

    final ServerSocket stand;
    final PumpController device;
    final PnInjector panel;

    StandRun() throws Exception {
        Files.createDirectories(Paths.get("testData"));
        // A zero run-off wait keeps runs short in tests.
        Database.saveSetting("TEST_WAIT_RUNOFF", "0");
        stand = StandController.start(0);
        // Saved before the controller starts, since the controller finds the stand through
        // LAST_PORT.
        Database.saveSetting("LAST_PORT", "127.0.0.1:" + stand.getLocalPort());
        device = new PumpController();
        device.init();
        panel = onEdt(() -> new PnInjector(device));
    }

    /** Saves the injector with its steps and chooses it in the screen, with channel 1. */
    Injector choose(Injector injector, TestPlan... steps) throws Exception {
        // A nanoTime suffix keeps the name unique, so selecting by name below finds only this
        // injector.
        injector.setName(injector.getName() + "-" + System.nanoTime());
        if (!injector.save()) fail("injector not saved");
        for (TestPlan step : steps) {
            // Steps are made with a placeholder ID and get the injector's ID only after it is
            // saved.
            step.setInjector(injector.getID());
            if (!step.save()) fail("step not saved");
        }
        onEdt(() -> {
            panel.reloadInjectors();
            for (int i = 0; i < Injector.data.size(); i++) {
                if (injector.getName().equals(Injector.data.get(i).getName())) panel.injectorList.setSelectedIndex(i);
            }
            // Toggles the first channel box on; a test that then clicks it again turns channel 1
            // off.
            panel.channelBoxes[0].doClick();
            return null;
        });
        // Returns the injector the panel loaded on selection, not the argument.
        return panel.injector;
    }

    static TestPlan step(String name, int pressure, int duration, int frequency, double filling) {
        TestPlan step = new TestPlan(-1L);
        step.setName(name);
        step.setItem(1);
        step.setPressure(pressure);
        step.setDuration(duration);
        step.setFrequency(frequency);
        step.setFilling(filling);
        // Variation is a tenth of the filling: 45.0 gives 4.5.
        step.setVariation(filling / 10);
        step.setValve(0);
        step.setCyclesIdle(0);
        return step;
    }

    /** Fills the text fields of the option pane now showing, in order, and presses its OK. */
    void fill(String... texts) throws Exception {
        JOptionPane pane = pane();
        onEdt(() -> {
            for (int i = 0; i < texts.length; i++) {
                find(pane, JTextField.class, i).setText(texts[i]);
            }
            // Button 0 is the first button depth first in the pane.
            find(pane, JButton.class, 0).doClick();
            return null;
        });
    }

    /** Waits for the run to end and closes its closing message, whose text it returns. */
    String finish(long ms) throws Exception {
        // A null worker means no run has started yet, so only a started and finished run ends the
        // wait.
        waitFor(() -> panel.worker != null && panel.worker.isDone(), ms);
        return answer(JOptionPane.OK_OPTION);
    }

    /** Answers the option pane now showing; returns its message. */
    String answer(Object value) throws Exception {
        JOptionPane pane = pane();
        return onEdt(() -> {
            String message = String.valueOf(pane.getMessage());
            pane.setValue(value);
            return message;
        });
    }

    static JOptionPane pane() throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        // Polls every 20 ms for up to 10 seconds across all windows; only showing windows are
        // searched.
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows()) {
                JOptionPane pane = window.isShowing() ? find(window, JOptionPane.class, 0) : null;
                if (pane != null) return pane;
            }
            Thread.sleep(20);
        }
        // fail always throws; the return lets it stand in a method with a return type.
        return fail("no option pane shown");
    }

    /** The index-th component of the type under root, depth first. */
    static <T> T find(Component root, Class<T> type, int index) {
        // The count lives in an array so every recursive call shares it and counts down one match
        // at a time.
        int[] left = {index};
        return find(root, type, left);
    }

    private static <T> T find(Component root, Class<T> type, int[] left) {
        // The root counts before its children, so index 0 on a matching root returns the root;
        // with three matches below and index 1, the second one found is returned.
        if (type.isInstance(root) && left[0]-- == 0) return type.cast(root);
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, left);
                if (found != null) return found;
            }
        }
        // Null when fewer than index + 1 components of the type lie under the root.
        return null;
    }

    @Override
    public void close() throws Exception {
        // The controller is closed before the server it is connected to.
        device.close();
        stand.close();
    }
}
