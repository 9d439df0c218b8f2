/*
 * Shows one labelled reading as a two-cell row: a bold localized title on the left and a large
 * bevelled value cell on the right. setValue stores the number, formats it into the value cell and
 * fires a "VALUE" property change so listeners can follow it. stateChanged re-runs setValue with
 * the stored number, which only refreshes the text.
 */
package ui.gaure;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DutyDRV extends javax.swing.JPanel implements ChangeListener {

    public DutyDRV() {

        // Zero rows and two columns let GridLayout add as many rows as needed. The title lands in
        // the left cell and the value in the right, with 3-pixel gaps.
        setLayout(new java.awt.GridLayout(0, 2, 3, 3));

        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | java.awt.Font.BOLD, titleLabel.getFont().getSize() - 1));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        // Looked up on each construction; a missing "locale" bundle or key throws
        // MissingResourceException here.
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        titleLabel.setText(bundle.getString("LABEL_DUTY_DRV"));
        add(titleLabel);

        valueLabel.setBackground(new java.awt.Color(255, 255, 255));
        valueLabel.setFont(valueLabel.getFont().deriveFont(valueLabel.getFont().getStyle() | java.awt.Font.BOLD, valueLabel.getFont().getSize() + 6));
        valueLabel.setForeground(new java.awt.Color(0, 153, 0));
        valueLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        valueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-proc-24.png"))); // NOI18N
        valueLabel.setText("---");
        valueLabel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        valueLabel.setOpaque(true);
        add(valueLabel);
    }

    private double value = 0.0;

    public final void setValue(double value) {
        // Kept so the property change can report both the old and the new value.
        final double former = this.value;
        this.value = value;
        // Zero and negatives show a placeholder. Positives get one decimal with the default
        // locale's grouping separators, so 1234.56 becomes "1,234.6 " in an English locale,
        // trailing space included.
        if (this.value > 0.0) {
            valueLabel.setText(String.format("%1$,.1f ", this.value));
        } else {
            valueLabel.setText("- - -");
        }
        // Component fires only when old and new differ, so the stateChanged refresh sends no
        // event.
        this.firePropertyChange("VALUE", former, value);
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        setValue(value);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        JPanel jPanel = new DutyDRV();
        javax.swing.JFrame jFrame = new javax.swing.JFrame();
        jFrame.setContentPane(jPanel);
        jFrame.setVisible(true);
        jFrame.pack();
    }

    private javax.swing.JLabel titleLabel = new javax.swing.JLabel();
    private javax.swing.JLabel valueLabel = new javax.swing.JLabel();
}
