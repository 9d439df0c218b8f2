/*
 * Renders a table cell as a bold, right-aligned number with one decimal place, reusing one
 * JFormattedTextField for every cell the table paints. The constructor sets the field's look and
 * formatter once. Each render call sets only the value and colours, then returns that same field.
 * Unselected rows whose model index holds a working entry in PumpTest.data or TestPlan.data are
 * painted green.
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

public class DecimalCellRenderer extends DefaultTableCellRenderer {

    /**
     * All cells share this one field, so each render call must reset the value, foreground and
     * background, or the last cell's colours would carry over.
     */
    private JFormattedTextField editor = new JFormattedTextField();


    public DecimalCellRenderer() {

        editor.setOpaque(true);
        editor.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Создаем шрифт, производный от шрифта ячейки, с увеличенным на 2 пункта размером и полужирным жирностью
        Font font = editor.getFont().deriveFont(Font.BOLD, editor.getFont().getSize() + 2.0F);
        // Устанавливаем созданный шрифт для JFormattedTextField
        editor.setFont(font);


        // Shows one decimal digit: 12.345 becomes "12.3" and 5 becomes "5.0". The "0" before the
        // point keeps 0.4 as "0.4", not ".4".
        NumberFormatter formatter = new NumberFormatter(new DecimalFormat("#0.0"));
        editor.setFormatterFactory(new DefaultFormatterFactory(formatter));

        editor.setHorizontalAlignment(SwingConstants.TRAILING);
    }


    @Override
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row,
                                                   int column) {


        editor.setValue(value);
        if (isSelected) {
            editor.setForeground(table.getSelectionForeground());
            editor.setBackground(table.getSelectionBackground());

        } else {
            // The colour comes from this renderer's own state, not from the row, because the
            // superclass render method is never called here.
            Color bc = this.getBackground();
            editor.setForeground(this.getForeground());
            if (bc != null) {
                // Building the colour from its red, green and blue channels gives an opaque
                // colour.
                editor.setBackground(new Color(bc.getRed(), bc.getGreen(), bc.getBlue()));
            } else {
                editor.setBackground(null);
            }

            // An exception from the index conversion or the list access is printed, and the cell
            // keeps the plain background set above.
            try {
                if ((table.convertRowIndexToModel(row) < PumpTest.data.size() && PumpTest.data.get(table.convertRowIndexToModel(row)).isWorking()) ||
                        (table.convertRowIndexToModel(row) < TestPlan.data.size() && TestPlan.data.get(table.convertRowIndexToModel(row)).isWorking())) {
                    editor.setBackground(new Color(70, 243, 116));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        return editor;
    }
}
