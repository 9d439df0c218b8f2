/*
 * Rebuilds the pump table when the listener fires with a pump selected. The selected pump's type
 * name picks the table model and mode. The first two columns are then pinned, the other widths are
 * fitted, and the detail, control, button and table panels are shown. Whether the HP panel ends up
 * visible is decided by the numeric type id, not by the name test.
 */
package lanvaLio;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;

import app.injection.Measurements;
import app.injection.Pump;
import app.injection.PumpTest;

final class FrMainPump$14 implements ActionListener {
    /**
     * The frame whose components this listener rewires.
     */
    private FrMainPump pump;

    FrMainPump$14(FrMainPump frame) {
        this.pump = frame;
    }

    public final void actionPerformed(ActionEvent event) {
        boolean modelSet = false;
        // Turns off repeating so selectionTimer fires at most once per start.
        this.pump.selectionTimer.setRepeats(false);
        Pump selectedPump;
        // Producer and type are 1-based indices into the pump tables, so both must be positive;
        // producer 2, type 3 reads pumpType[1][2]. With no selection the view is left unchanged.
        if ((selectedPump = (Pump)this.pump.pumpList.getSelectedValue()) != null && selectedPump.getProducer() > 0 && selectedPump.getType() > 0) {
            String typeName;
            // HP0 is tested before CP2, so a name containing both takes the HP0 branch.
            if ((typeName = Pump.pumpType[selectedPump.getProducer() - 1][selectedPump.getType() - 1]).contains("HP0")) {
                this.pump.hpPanel.setVisible(true);
                this.pump.modeSelector.setSelectedIndex(2);
                this.pump.pumpTable.setModel(this.pump.hpTableModel);
                modelSet = true;
            } else if (typeName.contains("CP2")) {
                this.pump.hpPanel.setVisible(false);
                this.pump.modeSelector.setSelectedIndex(2);
                this.pump.pumpTable.setModel(this.pump.cpTableModel);
                modelSet = true;
            } else {
                this.pump.hpPanel.setVisible(false);
                this.pump.modeSelector.setSelectedIndex(0);
                this.pump.pumpTable.setModel(this.pump.standardTableModel);
                modelSet = true;
            }
        }

        // Every branch above sets modelSet, so this runs exactly when the guard passed.
        if (modelSet) {
            int column;
            int[] narrowColumns = new int[]{0, 1};

            // Equal min, max and preferred widths fix columns 0 and 1 at 32 px.
            for(byte index = 0; index < 2; ++index) {
                column = narrowColumns[index];
                this.pump.pumpTable.getColumnModel().getColumn(column).setMaxWidth(32);
                this.pump.pumpTable.getColumnModel().getColumn(column).setMinWidth(32);
                this.pump.pumpTable.getColumnModel().getColumn(column).setPreferredWidth(32);
            }

            this.pump.pumpTable.getTableHeader().setPreferredSize(new Dimension(10000, 64));
            // All columns resize while the widths are fitted; further down only the subsequent ones.
            this.pump.pumpTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            Measurements.fitColumnWidths(this.pump.pumpTable);
            if (this.pump.pumpList.getModel().getSize() <= 0) {
                PumpTest.reload(true, -1L);
            }

            // Whatever the name branch chose is reset here; only a type id of 51 shows the panel.
            this.pump.hpPanel.setVisible(false);
            if (this.pump.pumpList.getSelectedValue() != null) {
                Pump selected = (Pump)this.pump.pumpList.getSelectedValue();
                if (Pump.pumpTypeID[selected.getProducer() - 1][selected.getType() - 1] == 51) {
                    this.pump.hpPanel.setVisible(true);
                }
            }

            this.pump.detailPanel.setVisible(true);
            this.pump.controlPanel.setVisible(true);
            this.pump.buttonPanel.setVisible(true);
            this.pump.pumpTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
            this.pump.tablePanel.setVisible(true);
            this.pump.pumpTable.setShowGrid(true);
            this.pump.pumpTable.setShowHorizontalLines(true);
            this.pump.pumpTable.setShowVerticalLines(true);
        }

    }
}
