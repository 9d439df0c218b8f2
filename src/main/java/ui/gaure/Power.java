/*
 * Displays a power reading in the same title/value row as the other gauge panels, with an extra
 * text override. setText stores a string that, while non-empty, takes over the value cell.
 * setValue then shows that string instead of a number, resets the stored value to zero and skips
 * the property change. Setting an empty text lets the next setValue show numbers again.
 */
package ui.gaure;

import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Power extends JPanel implements ChangeListener {

    public Power() {

        setLayout(new java.awt.GridLayout(0, 2, 3, 3));

        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | java.awt.Font.BOLD, titleLabel.getFont().getSize() - 1));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        titleLabel.setText(bundle.getString("LABEL_POWER"));
        add(titleLabel);

        valueLabel.setBackground(new java.awt.Color(255, 255, 255));
        valueLabel.setFont(valueLabel.getFont().deriveFont(valueLabel.getFont().getStyle() | java.awt.Font.BOLD, valueLabel.getFont().getSize() + 6));
        valueLabel.setForeground(java.awt.Color.blue);
        valueLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        valueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-acuum-24.png"))); // NOI18N
        valueLabel.setText("---");
        valueLabel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        valueLabel.setOpaque(true);
        add(valueLabel);
    }

    private double value = 0.0;
    /**
     * Empty means no override. It must not be null, since setValue and setText call isEmpty on it.
     */
    private String text = "";

    public final void setValue(double value) {
        // Example: after setText("OFF"), setValue(1500) leaves "OFF" shown and the value at 0.0.
        // After setText(""), the same call shows "1,500" in an English locale, with no decimals.
        if (!text.isEmpty()) {
            setText(text);
            this.value = 0.0;
            return;
        }
        final double former = this.value;
        this.value = value;
        if (this.value > 0.0) {
            valueLabel.setText(String.format("%1$,.0f", this.value));
        } else {
            valueLabel.setText("- - -");
        }
        this.firePropertyChange("VALUE", former, value);
    }

    public final void setText(String text) {
        this.text = text;
        // An empty string falls back to the placeholder but keeps the last stored number, which
        // reappears only on the next setValue.
        if (!this.text.isEmpty()) {
            valueLabel.setText(text);
        } else {
            valueLabel.setText("- - -");
        }
    }

    @Override
    public void stateChanged(ChangeEvent event) {
        // Re-applies the stored value; while an override is set it re-shows the text instead.
        setValue(value);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        JPanel jPanel = new Power();
        javax.swing.JFrame jFrame = new javax.swing.JFrame();
        jFrame.setContentPane(jPanel);
        jFrame.setVisible(true);
        jFrame.pack();
    }

    private javax.swing.JLabel titleLabel = new javax.swing.JLabel();
    private javax.swing.JLabel valueLabel = new javax.swing.JLabel();
}
