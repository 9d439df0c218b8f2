/*
 * Renders a table cell as a bold, right-aligned number with two decimal places through one shared
 * JFormattedTextField. The constructor fixes the field's font, border, alignment and formatter.
 * Each render call sets the value and colours, then returns the same field. Unselected rows whose
 * model index holds a working entry in PumpTest.data or TestPlan.data are shown green.
 */
package app.injection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

public final class TwoDecimalCellRenderer extends DefaultTableCellRenderer {


    /**
     * This field is reused for every cell, so every render call must overwrite its value and both
     * colours.
     */
    private JFormattedTextField editor = new JFormattedTextField();

    public TwoDecimalCellRenderer() {
        editor.setOpaque(true);
        editor.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Создаем шрифт, производный от шрифта ячейки, с увеличенным на 2 пункта размером и полужирным жирностью
        Font font = editor.getFont().deriveFont(Font.BOLD, editor.getFont().getSize() + 2.0F);
        // Устанавливаем созданный шрифт для JFormattedTextField
        editor.setFont(font);
        // Always two fraction digits: 2.5 shows as "2.50" and 3.14159 as "3.14". The leading "0"
        // keeps 0.5 as "0.50".
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#0.00"));
        editor.setFormatterFactory(new DefaultFormatterFactory(formatter));
        editor.setHorizontalAlignment(SwingConstants.TRAILING);
    }


    @Override
    public final Component getTableCellRendererComponent(JTable table,
                                                         Object value,
                                                         boolean isSelected,
                                                         boolean hasFocus,
                                                         int row,
                                                         int column) {


        editor.setValue(value);
        // A selected row takes the table's selection colours and skips the working highlight.
        if (isSelected) {
            editor.setForeground(table.getSelectionForeground());
            editor.setBackground(table.getSelectionBackground());
        } else {
            // The colour is taken from the renderer's own state, because the superclass render
            // method is not called.
            Color bc = this.getBackground();
            editor.setForeground(this.getForeground());
            if (bc != null) {
                // Rebuilding from the red, green and blue channels yields an opaque colour.
                editor.setBackground(new Color(bc.getRed(), bc.getGreen(), bc.getBlue()));
            } else {
                editor.setBackground(null);
            }
            // Each list is read only where it holds the row. The view row is mapped to the model
            // row before indexing.
            if ((table.convertRowIndexToModel(row) < PumpTest.data.size() && PumpTest.data.get(table.convertRowIndexToModel(row)).isWorking()) ||
                    (table.convertRowIndexToModel(row) < TestPlan.data.size() && TestPlan.data.get(table.convertRowIndexToModel(row)).isWorking())) {
                // Nothing catches here, so an exception from the index conversion or the list
                // access reaches the caller of this method.
                editor.setBackground(new Color(70, 243, 116));
            }

        }


        return editor;
    }
}
