/*
 * Lays out a one-row status strip: a small '.' indicator on the left and, filling the rest of the
 * width, a panel holding a label with the ten digits. Foreground and background set on the strip
 * are passed on to both labels and the inner panel, so the children take the strip's colours.
 */
package lanvaLio;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public final class StatusPanel extends JPanel {
    JLabel indicatorLabel = new JLabel();
    private JPanel digitPanel = new JPanel();
    JLabel sizingLabel = new JLabel();

    public StatusPanel() {
        super();
        this.setLayout(new GridBagLayout());
        this.indicatorLabel.setText(".");
        this.indicatorLabel.setBorder(BorderFactory.createEtchedBorder());
        this.indicatorLabel.setOpaque(true);
        GridBagConstraints indicatorConstraints;
        (indicatorConstraints = new GridBagConstraints()).gridx = 0;
        indicatorConstraints.gridy = 0;
        indicatorConstraints.fill = GridBagConstraints.VERTICAL;
        // ipadx 8 adds 8 px to its width; with vertical fill only, it grows just in height.
        indicatorConstraints.ipadx = 8;
        indicatorConstraints.anchor = GridBagConstraints.WEST;
        this.add(this.indicatorLabel, indicatorConstraints);
        // One row with any number of columns, so labels added here share the width equally.
        this.digitPanel.setLayout(new GridLayout(1, 0));
        this.sizingLabel.setText("0123456789");
        // The indicator uses the default lowered etch.
        this.sizingLabel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
        this.sizingLabel.setOpaque(true);
        this.digitPanel.add(this.sizingLabel);
        GridBagConstraints panelConstraints;
        (panelConstraints = new GridBagConstraints()).gridx = 1;
        panelConstraints.gridy = 0;
        panelConstraints.fill = GridBagConstraints.BOTH;
        panelConstraints.anchor = GridBagConstraints.LINE_START;
        // Weight 1 gives this cell all extra width, leaving the indicator at its natural size.
        panelConstraints.weightx = 1.0D;
        this.add(this.digitPanel, panelConstraints);
    }

    public final void setForeground(Color foregroundColour) {
        // May be called from the superclass constructor before the fields are set
        if (this.indicatorLabel != null) {
            this.indicatorLabel.setForeground(foregroundColour);
        }

        // Checking digitPanel also covers sizingLabel: both are set by field initialisers that run
        // together after super(), so a call made during the superclass constructor sees both null.
        if (this.digitPanel != null) {
            this.digitPanel.setForeground(foregroundColour);
            this.sizingLabel.setForeground(foregroundColour);
        }

        super.setForeground(foregroundColour);
    }

    public final void setBackground(Color col) {
        if (this.indicatorLabel != null) {
            this.indicatorLabel.setBackground(col);
        }

        if (this.digitPanel != null) {
            this.digitPanel.setBackground(col);
            this.sizingLabel.setBackground(col);
        }

        super.setBackground(col);
    }
}
