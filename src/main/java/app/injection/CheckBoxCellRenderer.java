package app.injection;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * JTable renderer for check boxes.
 */
public final class CheckBoxCellRenderer extends DefaultTableCellRenderer {

    private final JCheckBox checkBox;

    public CheckBoxCellRenderer() {
        checkBox = new JCheckBox();
        checkBox.setOpaque(true);
        checkBox.setBorderPainted(true);
        checkBox.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    }

    @Override
    public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
        // This runs first so that getBackground and getForeground below hold the table's colors
        // for this cell.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        // Null and non-Boolean values fall back to the default label rendering.
        if (value != null && value instanceof Boolean) {
            Boolean checked = (Boolean) value;
            checkBox.setSelected(checked);
            if (isSelected) {
                checkBox.setForeground(table.getSelectionForeground());
                checkBox.setBackground(table.getSelectionBackground());
            } else {
                Color color = getBackground();
                checkBox.setForeground(getForeground());
                checkBox.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));
                // highlight rows whose test is currently working
                if ((table.convertRowIndexToModel(row) < PumpTest.data.size() && PumpTest.data.get(table.convertRowIndexToModel(row)).isWorking())
                        || (table.convertRowIndexToModel(row) < TestPlan.data.size() && TestPlan.data.get(table.convertRowIndexToModel(row)).isWorking())) {
                    // The view row is converted to a model index because sorting can reorder rows.
                    // The index is used in PumpTest.data, and in TestPlan.data when needed, each
                    // list only where it holds that row.
                    checkBox.setBackground(new Color(70, 243, 116));
                }

            }
            checkBox.setHorizontalAlignment(JLabel.CENTER);
            return checkBox;
        } else {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
        }
    }

}
