package lanvaLio;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import app.injection.Measurements;
import app.injection.Pump;
import app.injection.PumpTest;

/**
 * Applies the selected pump's type to the table: model, mode, column widths and panel visibility.
 */
final class FrMainPump$14 implements ActionListener {
    private FrMainPump pump;

    FrMainPump$14(FrMainPump frame) {
        this.pump = frame;
    }

    public final void actionPerformed(ActionEvent event) {
        boolean modelSet = false;
        // One-shot, so the timer runs this once per selection change.
        this.pump.selectionTimer.setRepeats(false);
        Pump selectedPump;
        if ((selectedPump = (Pump)this.pump.pumpList.getSelectedValue()) != null && selectedPump.getProducer() > 0 && selectedPump.getType() > 0) {
            String typeName;
            // Producer and type are 1-based indices into Pump.pumpType. "HP0" is tested before
            // "CP2", so a name containing both gets the HP model. Both select mode 2; every other
            // type selects mode 0.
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

        if (modelSet) {
            int column;
            // Equal min, max and preferred widths pin columns 0 and 1 at 32 px.
            int[] narrowColumns = new int[]{0, 1};

            for(byte index = 0; index < 2; ++index) {
                column = narrowColumns[index];
                this.pump.pumpTable.getColumnModel().getColumn(column).setMaxWidth(32);
                this.pump.pumpTable.getColumnModel().getColumn(column).setMinWidth(32);
                this.pump.pumpTable.getColumnModel().getColumn(column).setPreferredWidth(32);
            }

            this.pump.pumpTable.getTableHeader().setPreferredSize(new Dimension(10000, 64));
            // 4 is AUTO_RESIZE_ALL_COLUMNS while the widths are fitted; further down it is
            // switched to 2, AUTO_RESIZE_SUBSEQUENT_COLUMNS.
            this.pump.pumpTable.setAutoResizeMode(4);
            Measurements.fitColumnWidths(this.pump.pumpTable);
            // An empty pump list triggers a reload.
            if (this.pump.pumpList.getModel().getSize() <= 0) {
                PumpTest.reload(true, -1L);
            }

            FrMainPump$14 listener = this;
            listener.pump.hpPanel.setVisible(false);
            if (listener.pump.pumpList.getSelectedValue() != null) {
                Pump selected = (Pump)listener.pump.pumpList.getSelectedValue();
                // pumpTypeID uses the same 1-based producer/type indexing as pumpType.
                if (Pump.pumpTypeID[selected.getProducer() - 1][selected.getType() - 1] == 51) {
                    listener.pump.hpPanel.setVisible(true);
                }
            }

            listener.pump.detailPanel.setVisible(true);
            listener.pump.controlPanel.setVisible(true);
            listener.pump.buttonPanel.setVisible(true);
            listener.pump.pumpTable.setAutoResizeMode(2);
            listener.pump.tablePanel.setVisible(true);
            listener.pump.pumpTable.setShowGrid(true);
            listener.pump.pumpTable.setShowHorizontalLines(true);
            listener.pump.pumpTable.setShowVerticalLines(true);
        }

    }
}
