/*
 * Drives the injector tab's menus and edit dialogs to make, change and delete an injector and its
 * plan steps, checking the panel and the database after each step. Menu items are clicked through
 * invokeLater, so a modal dialog they open leaves the test thread free to find it with showing and
 * fill its fields on the event thread. press then closes the dialog and waits for the menu action
 * to finish. The helpers are also used by PnInjectorOutputTest.
 */
package app.ralvavan;

import static lanvaLio.Gui.field;
import static lanvaLio.Gui.onEdt;
import static lanvaLio.Gui.showing;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import app.injection.Injector;
import app.injection.TestPlan;
import ui.dialog.EditInjectorTestPlanDialog;
import ui.dialog.InjectorEditDialog;

/** The injector tab makes, edits and deletes an injector and its plan steps through the dialogs. */
class PnInjectorEditTest {

    /** Clicks a menu item later on the event thread: a modal dialog it opens blocks only that event. */
    static void click(PnInjector panel, String menu, String item) {
        SwingUtilities.invokeLater(() -> {
            // Scans every menu; the loop condition skips the items of menus whose text differs
            // from menu, and null entries, which separators give, are skipped.
            for (int m = 0; m < panel.actionBar.getMenuCount(); m++) {
                JMenu candidate = panel.actionBar.getMenu(m);
                for (int i = 0; candidate.getText().equals(menu) && i < candidate.getItemCount(); i++) {
                    JMenuItem entry = candidate.getItem(i);
                    if (entry != null && entry.getText().equals(item)) entry.doClick();
                }
            }
        });
    }

    /** Presses a dialog's button and waits until the action that opened the dialog has finished. */
    static void press(Window dialog, String button) throws Exception {
        onEdt(() -> {
            ((JButton) field(dialog, button)).doClick();
            return null;
        });
        // An empty task returns only after the events queued ahead of it, so by then the action
        // resumed by closing the modal dialog has run.
        onEdt(() -> null);
    }

    /** Selects the record that the panel's list holds for a saved injector. */
    static void select(PnInjector panel, Injector injector) throws Exception {
        onEdt(() -> {
            // A record matches only when it has data type 1 and the same ID; if several match, the
            // last index selected stays.
            for (int i = 0; i < Injector.data.size(); i++) {
                if (Injector.data.get(i).getDataType() == 1 && Injector.data.get(i).getID().equals(injector.getID())) {
                    panel.injectorList.setSelectedIndex(i);
                }
            }
            return null;
        });
    }

    /**
     * Reloads the injector's steps from the database into the shared TestPlan.data and counts
     * them, so the count reflects what was stored, not the panel's edits in memory.
     */
    static int rowsInDatabase(Injector injector) throws Exception {
        return onEdt(() -> {
            TestPlan.reload(injector.getDataType(), injector.getID(), injector);
            return TestPlan.data.size();
        });
    }

    @Test
    void injectorIsMadeEditedAndDeleted() throws Exception {
        String name = "EDIT-" + System.nanoTime();
        PnInjector panel = onEdt(() -> new PnInjector(null));

        click(panel, "ФОРСУНКА", "Новая...");
        InjectorEditDialog dialog = showing(InjectorEditDialog.class, 10_000);
        onEdt(() -> {
            ((JTextField) field(dialog, "injectorNameField")).setText(name);
            return null;
        });
        press(dialog, "saveButton");
        assertEquals(name, panel.injectorList.getSelectedValue().getName());
        // After the save the panel holds the new injector as a data type 1 record.
        assertEquals(1, panel.injector.getDataType());

        click(panel, "ФОРСУНКА", "Изменить...");
        InjectorEditDialog edit = showing(InjectorEditDialog.class, 10_000);
        onEdt(() -> {
            ((JTextField) field(edit, "injectorNameField")).setText(name + "-e");
            return null;
        });
        press(edit, "saveButton");
        Long id = panel.injector.getID();
        // Reloads the list from the database, so the rename is checked as stored, not only in
        // memory.
        onEdt(() -> {
            Injector.reload();
            return null;
        });
        assertTrue(Injector.data.stream().anyMatch(i -> i.getDataType() == 1 && i.getID().equals(id) && i.getName().equals(name + "-e")));
        assertEquals(name + "-e", panel.injectorList.getSelectedValue().getName());

        click(panel, "ФОРСУНКА", "Удалить");
        // Delete opens no dialog here, so one empty task queued behind the click is enough for the
        // deletion to have run.
        onEdt(() -> null);
        assertEquals(null, panel.injectorList.getSelectedValue());
        assertFalse(Injector.data.stream().anyMatch(i -> i.getDataType() == 1 && i.getID().equals(id)));
    }

    @Test
    void verifiersRefuseAWrongIsaValue() throws Exception {
        InjectorEditDialog dialog = onEdt(() -> new InjectorEditDialog(null, new Injector()));
        JTextField range = field(dialog, "rangeFieldA1");
        JTextField letter = field(dialog, "letterField1");
        onEdt(() -> {
            // 1a0 holds a letter in a numeric range, and 1 is a digit where a letter is expected;
            // both verifiers refuse them.
            range.setText("1a0");
            letter.setText("1");
            return null;
        });
        assertFalse(range.getInputVerifier().verify(range));
        assertFalse(letter.getInputVerifier().verify(letter));
        onEdt(() -> {
            range.setText("120");
            letter.setText("q");
            return null;
        });
        assertTrue(range.getInputVerifier().verify(range));
        assertTrue(letter.getInputVerifier().verify(letter));
        // The letter verifier accepts a lower-case letter and stores it upper-cased.
        assertEquals("Q", letter.getText());
    }

    @Test
    void planStepsAreMadeEditedAndDeleted() throws Exception {
        Injector injector = new Injector();
        injector.setName("STEPS-" + System.nanoTime());
        injector.setInjectorType(2);
        injector.setDataType(1);
        // Data type 1 with a database ID is what select matches on.
        assertTrue(injector.save());
        PnInjector panel = onEdt(() -> new PnInjector(null));
        select(panel, injector);

        for (String name : new String[]{"VL", "LL"}) {
            click(panel, "ТЕСТ", "Новый...");
            EditInjectorTestPlanDialog dialog = showing(EditInjectorTestPlanDialog.class, 10_000);
            onEdt(() -> {
                ((JTextField) field(dialog, "nameField")).setText(name);
                ((JSpinner) field(dialog, "pressureSpinner")).setValue(1600);
                ((JSpinner) field(dialog, "durationSpinner")).setValue(700);
                ((JFormattedTextField) field(dialog, "fillingField")).setValue(45.0);
                ((JFormattedTextField) field(dialog, "variationField")).setValue(3.0);
                return null;
            });
            press(dialog, "okButton");
        }
        assertEquals(2, panel.planTable.getRowCount());
        // Column 2 of the plan table holds the step name; LL, entered second, is row 1.
        assertEquals("LL", panel.planTable.getValueAt(1, 2));

        onEdt(() -> {
            panel.planTable.setRowSelectionInterval(0, 0);
            return null;
        });
        click(panel, "ТЕСТ", "Изменить...");
        EditInjectorTestPlanDialog edit = showing(EditInjectorTestPlanDialog.class, 10_000);
        JFormattedTextField filling = field(edit, "fillingField");
        onEdt(() -> {
            // The valid value 50.5 is committed first; the text x7 that follows can not be parsed,
            // so OK keeps 50.5.
            filling.setValue(50.5);
            filling.setText("x7");
            return null;
        });
        assertFalse(filling.isEditValid());
        press(edit, "okButton");
        // Column 6 of the plan table holds the filling.
        assertEquals(50.5, panel.planTable.getValueAt(0, 6));

        assertEquals(2, rowsInDatabase(panel.injector));
        assertEquals("VL", TestPlan.data.get(0).getName());
        assertEquals(1600, TestPlan.data.get(0).getPressure());
        assertEquals(700, TestPlan.data.get(0).getDuration());
        assertEquals(50.5, TestPlan.data.get(0).getFilling());
        assertEquals(3.0, TestPlan.data.get(1).getVariation());

        onEdt(() -> {
            // Reselecting the injector reloads its plan after rowsInDatabase replaced
            // TestPlan.data.
            panel.selectInjector(panel.injector);
            panel.planTable.setRowSelectionInterval(1, 1);
            return null;
        });
        click(panel, "ТЕСТ", "Удалить");
        onEdt(() -> null);
        assertEquals(1, panel.planTable.getRowCount());
        assertEquals(1, rowsInDatabase(panel.injector));
    }
}
