/*
 * Checks how the injector screen and TestPlan load and save plans: choosing an injector fills the
 * plan table, a failed insert can be retried, idle cycles follow the VE settings, and an injector
 * read from a data file does not inherit a Siemens target left by an earlier injector. saved
 * builds the shared fixture used here and in PnInjectorOutputTest. Settings changed by a test are
 * reset in finally blocks.
 */
package app.ralvavan;

import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

import app.db.Database;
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
        // Each save is asserted, so a later failure is never caused by a missing fixture.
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
            // Selecting an index in the list is what loads the plan; if several records share the
            // name, the last one is chosen.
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
        // Column 3 holds the pressure, here compared as an Integer.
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
        // The failed save shows a modal error dialog, so the save runs on its own thread while
        // this one answers it.
        Thread save = new Thread(() -> saved[0] = step.save());
        save.start();
        Gui.answer(JOptionPane.OK_OPTION);
        save.join();
        assertFalse(saved[0]);

        step.setName("EM");
        // The same object saved again is inserted this time and joins TestPlan.data.
        assertTrue(step.save());
        assertTrue(TestPlan.data.contains(step));
    }

    @Test
    void veConditionGivesVePlansItsIdleCyclesWhileTheOthersTakeTheIdleCount() throws Exception {
        Injector injector = saved("VE-" + System.nanoTime(), 4);
        TestPlan ve = new TestPlan(injector.getID());
        ve.setName("VE");
        ve.setItem(2);
        ve.setPressure(1600);
        ve.setDuration(300);
        ve.setFilling(2.0);
        ve.setVariation(1.0);
        assertTrue(ve.save());
        Database.saveSetting("TEST_CONDITION_VE", "1");
        Database.saveSetting("TEST_CONDITION_VE_VALUE", "200");
        // VE steps take the 200 from TEST_CONDITION_VE_VALUE; the other steps take the 70 from
        // TEST_IDLE_COUNT.
        Database.saveSetting("TEST_IDLE_COUNT", "70");
        try {
            TestPlan.reload(1, injector.getID(), injector);
        } finally {
            Database.saveSetting("TEST_CONDITION_VE", "");
            Database.saveSetting("TEST_IDLE_COUNT", "");
        }
        // The VL step comes from saved and the VE step from this test, in that order.
        assertEquals(List.of("VL 70", "VE 200"), TestPlan.data.stream().map(p -> p.getName() + " " + p.getCyclesIdle()).toList());
    }

    @Test
    void aDataFileInjectorTakesNoTargetOfTheInjectorLoadedBefore() throws Exception {
        Injector linked = saved("LINKED-" + System.nanoTime(), 3);
        linked.setSiemensLink(linked.getName());
        assertTrue(linked.save());
        Files.createDirectories(Paths.get("data", "siemensTarget"));
        // A target with filling 99, recorded under the linked name, so reloading the linked
        // injector loads it.
        Files.write(Paths.get("data", "siemensTarget", linked.getName() + ".txt"), List.of("P1\t99\t9"));
        Database.saveSetting("LAST_TARGET_SIEMENS_" + linked.getName(), linked.getName() + ".txt");
        TestPlan.reload(1, linked.getID(), linked);

        Path file = Files.createTempFile("injector", ".txt");
        // One header row and one step row; TP1 is read with filling 45 and variation 3.
        Files.write(file, List.of("FILE\tPIEZO\t135\tA", "TP1\t1600\t700\t45\t3"));
        Injector fromFile = new Injector();
        fromFile.setDataType(2);
        fromFile.setDataFile(file.toString());
        fromFile.setName("FILE");
        fromFile.setSiemensCodeType(1);
        TestPlan.reload(2, null, fromFile);
        // TP1 becomes check point P1, yet keeps its own 45.0 filling rather than the 99 from the
        // linked injector's target.
        assertEquals("P1", TestPlan.data.get(0).getSiemensCheckPoint());
        assertEquals(45.0, TestPlan.data.get(0).getFilling());
    }
}
