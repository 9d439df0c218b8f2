package app.ralvavan;

import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.injection.Injector;
import app.injection.TestPlan;
import lanvaLio.Gui;

/** An injector chosen in the injector screen shows its saved test plan. */
class PnInjectorTest {

    /** A saved injector with one saved plan step: VL, 1600 bar, 700 us, 45 ± 3 mm3. */
    static Injector saved(String name, int injectorType) {
        Injector injector = new Injector();
        injector.setName(name);
        injector.setInjectorType(injectorType);
        assertTrue(injector.save());
        TestPlan step = new TestPlan(injector.getID());
        step.setName("VL");
        step.setItem(1);
        step.setPressure(1600);
        step.setDuration(700);
        step.setFilling(45.0);
        step.setVariation(3.0);
        assertTrue(step.save());
        return injector;
    }

    @Test
    void choosingAnInjectorLoadsItsPlan() throws Exception {
        String name = "CHOSEN-" + System.nanoTime();
        saved(name, 4);

        PnInjector[] panel = new PnInjector[1];
        onEdt(() -> {
            panel[0] = new PnInjector(null);
            for (int i = 0; i < Injector.data.size(); i++) {
                if (name.equals(Injector.data.get(i).getName())) {
                    panel[0].injectorList.setSelectedIndex(i);
                }
            }
            return null;
        });
        assertEquals(name, panel[0].injector.getName());
        assertEquals(1, panel[0].planTable.getRowCount());
        assertEquals("VL", panel[0].planTable.getValueAt(0, 2));
        assertEquals(1600, panel[0].planTable.getValueAt(0, 3));
        assertEquals(45.0, panel[0].planTable.getValueAt(0, 6));
    }

    @Test
    void aStepWhoseInsertFailedIsInsertedByTheNextSave() throws Exception {
        TestPlan step = new TestPlan(saved("RETRY-" + System.nanoTime(), 4).getID());
        step.setItem(2);
        // A blank name is stored as NULL, which test_name refuses.
        step.setName(" ");
        boolean[] saved = {true};
        Thread save = new Thread(() -> saved[0] = step.save());
        save.start();
        Gui.answer(JOptionPane.OK_OPTION);
        save.join();
        assertFalse(saved[0]);

        step.setName("EM");
        assertTrue(step.save());
        assertTrue(TestPlan.data.contains(step));
    }
}
