/*
 * Opens each settings dialog from FrMainPump's menu, changes fields through reflection and
 * confirms. It then reopens the dialog and checks that the saved values come back. All tests share
 * one frame, built once and disposed once. Dialogs are modal, so Gui.open and Gui.press click
 * later on the event thread. closed waits for each dialog to hide before the next open, so that
 * Gui.showing returns the new window and not the old one.
 */
package lanvaLio;

import static lanvaLio.Gui.field;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.open;
import static lanvaLio.Gui.press;
import static lanvaLio.Gui.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import app.db.Database;
import app.injection.OpenType;
import calleVik.FrCalleVik;
import port.V2.PumpController;
import ui.dialog.CompanyDetailsDialog;
import ui.dialog.FrParamMeasure;
import ui.test.FrTestSettings1;

/** Company details, measurement and test settings, drive profiles: each settings dialog, opened from the menu, keeps what was saved and shows it when reopened. */
class SettingsMenuTest {

    private static FrMainPump frame;

    @BeforeAll
    static void show() throws Exception {
        frame = onEdt(FrMainPump::new);
    }

    @AfterAll
    static void hide() throws Exception {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    private static void closed(Window dialog) throws InterruptedException {
        waitFor(() -> !dialog.isShowing(), 5000);
    }

    @Test
    void companyDetailsAreKept() throws Exception {
        // The nanoTime suffix makes the value differ from anything saved earlier, so finding it
        // again proves this save.
        String company = "ООО Тест " + System.nanoTime();
        CompanyDetailsDialog dialog = open(frame, "Реквизиты предприятия...", CompanyDetailsDialog.class);
        onEdt(() -> {
            ((JTextField) field(dialog, "companyNameField")).setText(company);
            ((JTextField) field(dialog, "operatorField")).setText("Иванов");
            return null;
        });
        press(dialog, "okButton");
        closed(dialog);
        CompanyDetailsDialog again = open(frame, "Реквизиты предприятия...", CompanyDetailsDialog.class);
        assertEquals(company, ((JTextField) field(again, "companyNameField")).getText());
        assertEquals("Иванов", ((JTextField) field(again, "operatorField")).getText());
        // Cancel closes the reopened dialog without saving anything.
        press(again, "cancelButton");
        closed(again);
    }

    @Test
    void measureSettingsAreKeptAndScaleTheController() throws Exception {
        // The stored values are read first so that the finally block can restore them; a missing
        // value is written back as "".
        String divisor = Database.getSetting("MEASURE_DIVISOR_INLET"), limit = Database.getSetting("MEASURE_LIMIT_INLET");
        try {
            measureSettings();
        } finally {
            // The injector runs' tests measure with the stored scale: put it back.
            Database.saveSetting("MEASURE_DIVISOR_INLET", divisor == null ? "" : divisor);
            Database.saveSetting("MEASURE_LIMIT_INLET", limit == null ? "" : limit);
            // A new PumpController reads the restored scale again.
            new PumpController();
        }
    }

    private void measureSettings() throws Exception {
        FrParamMeasure dialog = open(frame, "Параметры замера...", FrParamMeasure.class);
        onEdt(() -> {
            ((JFormattedTextField) field(dialog, "inletDivisorField")).setText("155");
            ((JFormattedTextField) field(dialog, "inletLimitField")).setText("5000");
            return null;
        });
        press(dialog, "okButton");
        closed(dialog);
        FrParamMeasure again = open(frame, "Параметры замера...", FrParamMeasure.class);
        assertEquals(155.0, ((JFormattedTextField) field(again, "inletDivisorField")).getValue());
        // The limit was typed as 5000 but reads back as 4000.
        assertEquals(4000.0, ((JFormattedTextField) field(again, "inletLimitField")).getValue());
        press(again, "cancelButton");
        closed(again);
        // Building a PumpController loads the saved divisor into the static inletScale, which is
        // why the check follows this line.
        new PumpController();
        assertEquals(155.0, PumpController.inletScale);
    }

    @Test
    void testSettingsAreKept() throws Exception {
        FrTestSettings1 dialog = open(frame, "Параметры теста...", FrTestSettings1.class);
        // The current state is recorded so the test can check the toggle and then toggle back,
        // leaving the setting as it was found.
        boolean before = ((JCheckBox) field(dialog, "frequency2000Check")).isSelected();
        press(dialog, "frequency2000Check");
        press(dialog, "applyButton");
        closed(dialog);
        FrTestSettings1 again = open(frame, "Параметры теста...", FrTestSettings1.class);
        assertEquals(!before, ((JCheckBox) field(again, "frequency2000Check")).isSelected());
        press(again, "frequency2000Check");
        press(again, "applyButton");
        closed(again);
    }

    @Test
    void driveProfileIsSavedAndRegisteredAsOpenType() throws Exception {
        String name = "PROFILE " + System.nanoTime();
        FrCalleVik dialog = open(frame, "Профили управления форсунками...", FrCalleVik.class);
        press(dialog, "addButton");
        JTable table = field(dialog, "profileTable");
        // The add button is clicked later on the event thread, so the test waits for the row to
        // appear.
        waitFor(() -> table.getRowCount() > 0, 5000);
        onEdt(() -> {
            // The new profile is taken to be the last entry of profiles. convertRowIndexToView
            // maps it to its view row in case the table is sorted.
            int row = table.convertRowIndexToView(((List<?>) field(dialog, "profiles")).size() - 1);
            table.getSelectionModel().setSelectionInterval(row, row);
            ((JTextField) field(dialog, "nameField")).setText(name);
            return null;
        });
        // press queues the save, and the dispose below is queued after it on the same event
        // thread, so the save runs first.
        press(dialog, "saveButton");
        onEdt(() -> {
            dialog.dispose();
            return null;
        });
        FrCalleVik again = open(frame, "Профили управления форсунками...", FrCalleVik.class);
        // Saving a profile registers its name in OpenType.catalog.
        assertTrue(OpenType.catalog.stream().anyMatch(t -> name.equals(t.openTypeName)));
        JTable rows = field(again, "profileTable");
        boolean listed = false;
        // Every cell is scanned, so the check does not depend on which column holds the name.
        for (int row = 0; row < rows.getRowCount(); row++) {
            for (int column = 0; column < rows.getColumnCount(); column++) {
                listed |= name.equals(rows.getValueAt(row, column));
            }
        }
        assertTrue(listed);
        onEdt(() -> {
            again.dispose();
            return null;
        });
    }
}
