/*
 * Renders a table cell as a bold, right-aligned whole number, reusing one JFormattedTextField for
 * every cell. The constructor sets the look and the integer formatter once. Each render call sets
 * only the value and colours before returning the same field. Unselected rows whose model index
 * holds a working entry in PumpTest.data or TestPlan.data get a green background.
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

public final class IntCellRenderer extends DefaultTableCellRenderer {


    /**
     * This one field is the painting stamp for every cell, so each render call must set the value
     * and both colours again.
     */
    private JFormattedTextField editor = new JFormattedTextField();

    public IntCellRenderer() {
        editor.setOpaque(true);
        editor.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Создаем шрифт, производный от шрифта ячейки, с увеличенным на 2 пункта размером и полужирным жирностью
        Font font = editor.getFont().deriveFont(Font.BOLD, editor.getFont().getSize() + 2.0F);
        // Устанавливаем созданный шрифт для JFormattedTextField
        editor.setFont(font);
        // No decimal digits are shown: 7.6 displays as "8" and 0.4 as "0". The "0" in the pattern
        // keeps a single leading digit.
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#0"));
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
        // When the row is selected, the table's selection colours win and the working highlight is
        // not applied.
        if (isSelected) {
            editor.setForeground(table.getSelectionForeground());
            editor.setBackground(table.getSelectionBackground());
        } else {
            // The colour is read from the renderer itself, because the superclass render method is
            // never called.
            Color bc = this.getBackground();
            editor.setForeground(this.getForeground());
            if (bc != null) {
                editor.setBackground(new Color(bc.getRed(), bc.getGreen(), bc.getBlue()));
            } else {
                editor.setBackground(null);
            }
            try {
                // The view row is mapped to the model row once, so sorting or filtering the table
                // does not shift which entry is checked. Each list is read only where its size
                // covers that index.
                int modelRow = table.convertRowIndexToModel(row);
                if ((PumpTest.data.size() > modelRow && PumpTest.data.get(modelRow).isWorking()) || (TestPlan.data.size() > modelRow && TestPlan.data.get(modelRow).isWorking())) {
                    editor.setBackground(new Color(70, 243, 116));
                }
            } catch (Exception ex) {
                // On failure the stack trace is printed and the cell keeps the plain background.
                ex.printStackTrace();
            }
        }
        return editor;
    }
}
