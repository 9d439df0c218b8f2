/*
 * Paints every cell of a table through one bold, leading-aligned formatted text field. It uses
 * selection colours when the cell is selected and otherwise this renderer's own colours, and it
 * turns the background green when the model row is the working entry of either PumpTest.data or
 * TestPlan.data.
 */
package app.injection;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

/**
 * Renderer JTabeli podświetlający na zielono wiersz aktualnie wykonywanego
 * testu.
 *
 */
public final class WorkingRowCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

    /**
     * Shared by all cells, so the value and colours are set again on each call.
     */
    private javax.swing.JFormattedTextField formattedField;

    public WorkingRowCellRenderer() {
        formattedField = new javax.swing.JFormattedTextField();

        formattedField.setOpaque(true);
        formattedField.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        java.awt.Font font = formattedField.getFont().deriveFont(java.awt.Font.BOLD, formattedField.getFont().getSize() + 2f);
        formattedField.setFont(font);
        formattedField.setHorizontalAlignment(SwingConstants.LEADING);
    }

    /**
     * Metoda ustawiająca kolory komórki; wiersz aktualnie wykonywanego testu
     * pompy lub planu testów dostaje zielone tło.
     */
    @Override
    public final java.awt.Component getTableCellRendererComponent(javax.swing.JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        formattedField.setValue(value);
        if (isSelected) {
            formattedField.setForeground(table.getSelectionForeground());
            formattedField.setBackground(table.getSelectionBackground());
        } else {
            // Non-selected cells copy this renderer's background as a new opaque Color before the
            // working-row check may replace it.
            java.awt.Color color = this.getBackground();

            formattedField.setForeground(this.getForeground());
            if (color != null) {
                formattedField.setBackground(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue()));
            } else {
                formattedField.setBackground(null);
            }

            try {
                int modelRow = table.convertRowIndexToModel(row);
                // Each list is checked only when the model row is within its size, so a table
                // longer than one list still checks the other; a row that is working in either
                // list turns green.
                if ((modelRow < PumpTest.data.size() && PumpTest.data.get(modelRow).isWorking())
                        || (modelRow < TestPlan.data.size() && TestPlan.data.get(modelRow).isWorking())) {
                    formattedField.setBackground(new java.awt.Color(70, 243, 116));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return formattedField;
    }
}
