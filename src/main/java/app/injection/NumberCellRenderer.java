/*
 * Renders numeric table cells through one shared formatted text field that shows one decimal. In
 * view columns 11 and 12 it colours the value against a nominal quantity and tolerance read from
 * the PumpTest row with the same model index. Selection colours take precedence. Otherwise the
 * field copies this renderer's own colours and, for those two columns, uses blue below range, red
 * above, green inside and gray when no nominal is set.
 */
package app.injection;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

/**
 * Renderer JTabeli ustawiający format dla komórek liczbowych, na podstawie
 * wartości komórek sprawdza czy powinny mieć kolor niebieski, zielony czy
 * czerwony.
 *
 */
public final class NumberCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

    /**
     * One field is returned for every cell, so each call must set the value and colours again or
     * they carry over from the previous cell.
     */
    private javax.swing.JFormattedTextField formattedField;

    public NumberCellRenderer() {
        formattedField = new javax.swing.JFormattedTextField();

        formattedField.setOpaque(true);
        formattedField.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        java.awt.Font font = formattedField.getFont().deriveFont(java.awt.Font.BOLD, formattedField.getFont().getSize() + 2f);
        formattedField.setFont(font);
        // Pattern "#0.0" shows exactly one fractional digit and at least one integer digit, so
        // 12.345 shows as 12.3 and 0.04 as 0.0.
        formattedField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.0"))));
        formattedField.setHorizontalAlignment(SwingConstants.TRAILING);
    }

    /**
     * Metoda ustawiająca format komórek. Dla kolumn 11 i 12 zawierających
     * liczbę Double porównuje ją z nominałem i tolerancją z bieżącego wiersza
     * testu pompy.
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
            // The background comes from this renderer's own getBackground, copied into a new
            // opaque Color; a null background is passed on as null.
            java.awt.Color color = this.getBackground();

            formattedField.setForeground(this.getForeground());
            if (color != null) {
                formattedField.setBackground(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue()));
            } else {
                formattedField.setBackground(null);
            }

            // The column test uses the view index as passed, while the row is converted to a model
            // index before indexing PumpTest.data.
            if ((column == 11 || column == 12) && value != null && (value instanceof Double)) {
                try {
                    java.lang.Double quant = 0.0;
                    java.lang.Double quantVar = 0.0;
                    // Column 11 is judged against the rail quantity and its variation, column 12
                    // against the pump quantity and its variation.
                    if (column == 11) {
                        quant = PumpTest.data.get(table.convertRowIndexToModel(row)).getQuantRail();
                        quantVar = PumpTest.data.get(table.convertRowIndexToModel(row)).getQuantRailVar();
                    }

                    if (column == 12) {
                        quant = PumpTest.data.get(table.convertRowIndexToModel(row)).getQuantPump();
                        quantVar = PumpTest.data.get(table.convertRowIndexToModel(row)).getQuantPumpVar();
                    }

                    // A null nominal or tolerance becomes 0, which sends the cell to the gray
                    // branch below.
                    double pumpQuantity = quant == null ? 0 : quant;
                    double variation = quantVar == null ? 0 : quantVar;
                    double result = ((Double) value);
                    // Both must be positive. With nominal 50 and tolerance 5, a value of 44 is
                    // blue, 56 is red and 45 to 55 is green; that green is darkened twice on the
                    // working row and once elsewhere.
                    if (pumpQuantity > 0 && variation > 0) {

                        if (!PumpTest.data.isEmpty() && PumpTest.data.get(table.convertRowIndexToModel(row)).isWorking()) {
                            formattedField.setForeground(result < (pumpQuantity - variation) ? java.awt.Color.BLUE.brighter() : (result > (pumpQuantity + variation) ? java.awt.Color.RED : java.awt.Color.GREEN.darker().darker()));

                        } else {
                            formattedField.setForeground(result < (pumpQuantity - variation) ? java.awt.Color.BLUE.brighter() : (result > (pumpQuantity + variation) ? java.awt.Color.RED : java.awt.Color.GREEN.darker()));
                        }
                    } else {
                        formattedField.setForeground(java.awt.Color.GRAY.brighter());
                    }
                } catch (Exception e) {
                    System.out.println("error value: " + value);
                    e.printStackTrace();
                }
            }
        }

        return formattedField;
    }
}
