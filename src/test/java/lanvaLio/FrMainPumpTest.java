/*
 * Checks that selecting a saved pump on FrMainPump loads its test plan into the table model that
 * matches its type. savedPump stores a pump and one plan line in the database. select builds the
 * frame on the event thread, selects the pump and calls the selection timer's listener directly,
 * so the plan loads at once and not after the timer fires.
 */
package lanvaLio;

import static lanvaLio.Gui.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.injection.Pump;
import app.injection.PumpTest;

/** The pump list shows saved pumps; the selected pump's plan fills the table of its type. */
class FrMainPumpTest {

    private static Pump savedPump(int producer, int type, String testName) {
        // The nanoTime suffix keeps each pump's name different in the shared database.
        Pump pump = new Pump(null, true, producer, type, 12, 1, "PUMP-" + System.nanoTime(), null);
        assertTrue(pump.save());
        PumpTest test = new PumpTest(pump.getID());
        test.setItem(1);
        test.setName(testName);
        test.setQuantRail(50.0);
        test.setQuantRailVar(5.0);
        test.setEav(1);
        assertTrue(test.save());
        return pump;
    }

    private static FrMainPump select(Pump pump) throws Exception {
        return onEdt(() -> {
            FrMainPump frame = new FrMainPump();
            frame.pumpList.setSelectedValue(pump, false);
            // The listener is called with a null event; the timer itself is never started.
            frame.selectionTimer.getActionListeners()[0].actionPerformed(null);
            return frame;
        });
    }

    @Test
    void selectedPumpShowsItsPlan() throws Exception {
        Pump pump = savedPump(1, 1, "VL1");
        FrMainPump frame = select(pump);
        // A pump of type 1 gets the standard model and mode index 0, while type 2 gets the CP
        // model and mode 2.
        assertSame(frame.standardTableModel, frame.pumpTable.getModel());
        assertEquals(0, frame.modeSelector.getSelectedIndex());
        assertEquals(1, frame.pumpTable.getRowCount());
        // Column 2 holds the test name and column 8 the rail quantity set in savedPump.
        assertEquals("VL1", frame.pumpTable.getValueAt(0, 2));
        assertEquals(50.0, frame.pumpTable.getValueAt(0, 8));
        // the stored eav comes back, so the next save keeps it
        assertEquals(1, PumpTest.data.get(0).getEav());
        assertTrue(frame.tablePanel.isVisible());
    }

    @Test
    void cp2PumpGetsTheCpModelAndMode2() throws Exception {
        FrMainPump frame = select(savedPump(1, 2, "CP"));
        assertSame(frame.cpTableModel, frame.pumpTable.getModel());
        assertEquals(2, frame.modeSelector.getSelectedIndex());
    }
}
