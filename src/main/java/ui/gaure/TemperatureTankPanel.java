/*
 * Shows a tank temperature as a title/value row and lets callers switch the value cell between
 * three looks. setState picks an icon and text color from a numeric code. setTemperature formats
 * the reading and fires a "VALUE" property change. The two methods are independent, so state and
 * number can be set in any order.
 */
package ui.gaure;

import java.awt.Color;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class TemperatureTankPanel extends javax.swing.JPanel implements ChangeListener {

    public TemperatureTankPanel() {
        titleLabel = new javax.swing.JLabel();
        valueLabel = new javax.swing.JLabel();

        setLayout(new java.awt.GridLayout(0, 2, 3, 3));

        titleLabel.setFont(titleLabel.getFont().deriveFont(titleLabel.getFont().getStyle() | java.awt.Font.BOLD, titleLabel.getFont().getSize() - 1));
        titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        titleLabel.setText(bundle.getString("LABEL_TEMPERATURE_TANK"));
        add(titleLabel);

        valueLabel.setBackground(new java.awt.Color(255, 255, 255));
        valueLabel.setFont(valueLabel.getFont().deriveFont(valueLabel.getFont().getStyle() | java.awt.Font.BOLD, valueLabel.getFont().getSize() + 6));
        valueLabel.setForeground(new java.awt.Color(0, 102, 51));
        valueLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        valueLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-term-24.png"))); // NOI18N
        valueLabel.setText("---");
        valueLabel.setBorder(BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        valueLabel.setOpaque(true);
        add(valueLabel);
    }

    /**
     * Field initializers run before the constructor body, so all three icons are loaded once per
     * panel and reused by setState.
     */
    private final ImageIcon fireIcon = new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-fire-24.png"));
    private final ImageIcon snowIcon = new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-snow-24.png"));
    private final ImageIcon termIcon = new javax.swing.ImageIcon(getClass().getResource("/resources/icons8-term-24.png"));

    public final void setState(int state) {
        // 1 selects the fire icon in dark red and 2 the snow icon in dark blue. Any other code,
        // including 0 and negatives, returns to the thermometer icon in dark green, as shown at
        // start.
        switch (state) {
            case 1:
                valueLabel.setIcon(fireIcon);
                valueLabel.setForeground(Color.RED.darker());
                break;
            case 2:
                valueLabel.setIcon(snowIcon);
                valueLabel.setForeground(Color.BLUE.darker());
                break;
            default:
                valueLabel.setIcon(termIcon);
                valueLabel.setForeground(Color.GREEN.darker());
                break;
        }
    }

    private double value = 0.0;

    public final void setTemperature(double value) {
        final double former = this.value;
        this.value = value;
        // Only positive readings change the text: 21.46 shows as "21.5" followed by the unit
        // suffix. Zero or a negative keeps the previous text, initially "---", but the number is
        // still stored and the change still fires.
        if (this.value > 0) {
            valueLabel.setText(String.format("%1$,.1f \u00b0\u0421", this.value));
        }
        this.firePropertyChange("VALUE", former, value);
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        // Re-applies the stored temperature; the value does not change, so no property change is
        // delivered.
        setTemperature(value);
    }

    // Variables declaration
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel valueLabel;
    // End of variables declaration
}
