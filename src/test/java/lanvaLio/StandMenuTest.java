/*
 * Tests FrMainPump's controller menus against a StandController server on a free port. connect
 * starts the server, stores its address as LAST_PORT, replaces and connects FrMainPump.connection
 * and builds the frame, and disconnect undoes these steps in reverse order. Dialogs that hold
 * connection.busy while open are checked before and after they close. An empty onEdt call after a
 * dialog hides lets the rest of its closing event run before busy is read. Values written to the
 * stand are checked by reopening the dialog, which reads them back.
 */
package lanvaLio;

import static lanvaLio.Gui.answer;
import static lanvaLio.Gui.field;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.open;
import static lanvaLio.Gui.press;
import static lanvaLio.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.net.ServerSocket;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import app.db.Database;
import port.V2.PumpController;
import stubs.StandController;
import ui.dialog.FilterChangeDialog;
import ui.dialog.FrParamController;
import ui.firmware.FrdDownloader;

/** Controller parameters, filter change, firmware update and the port setting: the menus of FrMainPump with the one controller, against the stand stand-in. */
class StandMenuTest {

    private ServerSocket stand;
    private FrMainPump frame;

    @BeforeEach
    void connect() throws Exception {
        // Port 0 lets the system pick a free port, which getLocalPort then reports.
        stand = StandController.start(0);
        Database.saveSetting("LAST_PORT", "127.0.0.1:" + stand.getLocalPort());
        FrMainPump.connection = new PumpController();
        FrMainPump.connection.init();
        frame = onEdt(FrMainPump::new);
    }

    @AfterEach
    void disconnect() throws Exception {
        FrMainPump.connection.close();
        onEdt(() -> {
            frame.dispose();
            return null;
        });
        stand.close();
    }

    @Test
    void portsAreSetAndTheStandConnectedAgain() throws Exception {
        // The connection is closed and the stored port cleared, so the new controller has no
        // address until the dialog supplies one.
        FrMainPump.connection.close();
        Database.saveSetting("LAST_PORT", "");
        FrMainPump.connection = new PumpController();
        // editPorts shows a modal dialog, so it runs later on the event thread while this thread
        // fills it in.
        SwingUtilities.invokeLater(frame::editPorts);
        JDialog dialog = Gui.showing(JDialog.class, 10_000);
        onEdt(() -> {
            JOptionPane pane = Gui.find(dialog, JOptionPane.class);
            // The first text field found in the pane is the stand's address.
            JTextField stand = Gui.find(pane, JTextField.class);
            stand.setText("127.0.0.1:" + this.stand.getLocalPort());
            return null;
        });
        answer(JOptionPane.OK_OPTION);
        // After OK, the address is stored and the controller connects to it.
        waitFor(() -> FrMainPump.connection.isConnected(), 5000);
        assertEquals("127.0.0.1:" + stand.getLocalPort(), Database.getSetting("LAST_PORT"));
        // code holds the identification read from the stand after connecting.
        assertEquals("V204B", FrMainPump.connection.code);
        assertEquals("0", Database.getSetting("USE_EXTERNAL_PORT"));
    }

    @Test
    void controllerParametersAreReadFromTheStandAndWrittenToIt() throws Exception {
        FrParamController dialog = open(frame, "Параметры контроллера...", FrParamController.class);
        // busy is already set while the dialog is open.
        assertTrue(FrMainPump.connection.busy);
        // These are the values the stand reports before anything is written: 30, 60, BOSCH and
        // 1800.
        assertEquals(30, this.<JSpinner>of(dialog, "minSpinner").getValue());
        assertEquals(60, this.<JSpinner>of(dialog, "maxSpinner").getValue());
        assertEquals("BOSCH", this.<JComboBox<String>>of(dialog, "sensorProducerCombo").getSelectedItem());
        assertEquals(1800, this.<JSpinner>of(dialog, "pressureSpinner").getValue());
        onEdt(() -> {
            this.<JSpinner>of(dialog, "minSpinner").setValue(35);
            this.<JSpinner>of(dialog, "maxSpinner").setValue(72);
            this.<JComboBox<String>>of(dialog, "sensorProducerCombo").setSelectedItem("DENSO");
            this.<JSpinner>of(dialog, "pressureSpinner").setValue(2200);
            return null;
        });
        press(dialog, "okButton");
        // OK asks for confirmation, and "Да" ("Yes") lets the write go ahead.
        answer("Да");
        waitFor(() -> !dialog.isShowing(), 10_000);
        // The dialog hides before it clears busy, in the same event.
        onEdt(() -> null);
        assertFalse(FrMainPump.connection.busy);

        // The reopened dialog reads the stand again, so matching values prove that the write
        // reached it.
        FrParamController again = open(frame, "Параметры контроллера...", FrParamController.class);
        assertEquals(35, this.<JSpinner>of(again, "minSpinner").getValue());
        assertEquals(72, this.<JSpinner>of(again, "maxSpinner").getValue());
        assertEquals("DENSO", this.<JComboBox<String>>of(again, "sensorProducerCombo").getSelectedItem());
        assertEquals(2200, this.<JSpinner>of(again, "pressureSpinner").getValue());
        press(again, "cancelButton");
        waitFor(() -> !again.isShowing(), 5000);
        // The connection also keeps the maximum written, 72.
        assertEquals(72, FrMainPump.connection.maxTemperature);
    }

    @Test
    void statusLineAndTankTemperatureFollowTheStand() throws Exception {
        // With the connection closed, the status line must show no link and a red indicator.
        FrMainPump.connection.close();
        onEdt(() -> {
            frame.showStandState();
            return null;
        });
        assertTrue(frame.standState.sizingLabel.getText().endsWith(": нет связи"));
        assertEquals(Color.RED, frame.standState.indicatorLabel.getBackground());

        FrMainPump.connection.init();
        // The wait lasts until the status line shows pressure and a tank temperature has been
        // read.
        waitFor(() -> frame.standState.sizingLabel.getText().contains("давление") && FrMainPump.connection.tankTemperature > 0, 5000);
        assertEquals(Color.GREEN, frame.standState.indicatorLabel.getBackground());
        // Heater off at 10 °C, fan on at 15: the tank is above its maximum.
        assertTrue(FrMainPump.connection.sendCommand(FrMainPump.connection.buildCommand("151", "=10;15"), 2000));
        // Reading the limits back loads 10 and 15 into the connection, which the tank panel
        // compares the temperature against.
        assertTrue(FrMainPump.connection.readTemperatureLimits());
        JLabel value = field(frame.tankPanel, "valueLabel");
        Object fire = field(frame.tankPanel, "fireIcon");
        // The icon is compared by identity with the panel's fire icon, which marks a tank above
        // its maximum.
        waitFor(() -> value.getIcon() == fire, 5000);
        assertTrue(value.getText().endsWith(" \u00b0\u0421"));
    }

    @Test
    void filterChangeRunsTheFeedPumpForTheGivenSeconds() throws Exception {
        // A non-zero filter time is stored so the test can see the run reset it to "0".
        Database.saveSetting("FILTER_WORK", "3600000");
        FilterChangeDialog dialog = open(frame, "Замена топливного фильтра...", FilterChangeDialog.class);
        onEdt(() -> {
            this.<JFormattedTextField>of(dialog, "pumpTimeField").setValue(1);
            return null;
        });
        // A second controller reads the status on its own, apart from the frame's connection,
        // which the dialog keeps busy.
        PumpController observer = new PumpController();
        press(dialog, "startButton");
        long on = 0;
        long off = 0;
        long end = System.currentTimeMillis() + 10_000;
        // The status is polled every 50 ms for up to 10 s. The test records the first time the
        // feed-pump bit is set and the first time it clears after that.
        while (off == 0 && System.currentTimeMillis() < end) {
            assertTrue(observer.readStatus());
            boolean running = (observer.status & StandController.FEED_PUMP) != 0;
            if (running && on == 0) {
                on = System.currentTimeMillis();
            } else if (!running && on != 0) {
                off = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        assertTrue(on > 0 && off > 0, "the feed pump did not run and stop");
        // A 1-second run is accepted from 800 ms up to 2500 ms, allowing for the 50 ms polling and
        // the time each status read takes.
        assertTrue(off - on >= 800 && off - on < 2500, "ran " + (off - on) + " ms");
        waitFor(() -> this.<JButton>of(dialog, "startButton").isEnabled(), 5000);
        assertEquals("0", Database.getSetting("FILTER_WORK"));
        assertFalse(FrMainPump.connection.busy);
        press(dialog, "cancelButton");
        observer.close();
    }

    @Test
    void firmwareDialogFindsTheStandInStandardMode() throws Exception {
        FrdDownloader dialog = open(frame, "Обновление прошивки...", FrdDownloader.class);
        assertTrue(FrMainPump.connection.busy);
        // The label is compared with the locale bundle's text, so the check holds whatever
        // language the bundle provides.
        assertEquals(ResourceBundle.getBundle("locale").getString("CONTROL_IN_STANDART_MODE"),
                this.<JLabel>of(dialog, "controllerStateLabel").getText());
        press(dialog, "closeButton");
        waitFor(() -> !dialog.isShowing(), 5000);
        // The dialog hides before it clears busy, in the same event.
        onEdt(() -> null);
        assertFalse(FrMainPump.connection.busy);
    }

    /**
     * Wraps reflection failures in an AssertionError, so it can be used inside BooleanSupplier
     * lambdas such as the one given to waitFor, which cannot throw checked exceptions.
     */
    private <T> T of(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
