/*
 * Renders each pump in the list by its name, or as empty text for null, on an opaque label
 * coloured from the look-and-feel list colours. Pumps reporting isLocal get a light green
 * background instead, darkened with a brightened text colour when selected.
 */
package lanvaLio;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

import app.injection.Pump;

final class FrMainPump$4 extends DefaultListCellRenderer {
    public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label;
        (label = (JLabel)super.getListCellRendererComponent(list, value == null ? "" : ((Pump)value).getName(), index, isSelected, cellHasFocus)).setText(value == null ? "" : ((Pump)value).getName());
        label.setOpaque(true);
        if (isSelected) {
            // new Color(getRGB()) makes a plain opaque Color copy, since the int constructor drops
            // the alpha.
            label.setBackground(new Color(UIManager.getColor("List[Selected].textBackground").getRGB()));
            label.setForeground(new Color(UIManager.getColor("List[Selected].textForeground").getRGB()));
        } else {
            label.setBackground(new Color(UIManager.getColor("List.background").getRGB()));
            label.setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
        }

        if (isSelected) {
            label.setBackground(new Color(UIManager.getColor("List[Selected].textBackground").getRGB()));
            label.setForeground(new Color(UIManager.getColor("List[Selected].textForeground").getRGB()));
        } else {
            label.setBackground(new Color(UIManager.getColor("List.background").getRGB()));
            label.setForeground(new Color(UIManager.getColor("List.foreground").getRGB()));
        }

        // Applied last so it overrides the list colours above; a selected local row brightens the
        // selection foreground set earlier.
        if (value != null && ((Pump)value).isLocal()) {
            label.setBackground(new Color(153, 255, 153));
            if (isSelected) {
                label.setBackground(label.getBackground().darker());
                label.setForeground(label.getForeground().brighter());
            }
        }

        return label;
    }
}
