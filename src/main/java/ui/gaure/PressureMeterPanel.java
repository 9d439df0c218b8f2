/*
 * Builds a fixed 500-pixel panel holding a radial pressure gauge with a caption label beneath the
 * dial. The gauge is held in a static field that each constructor replaces. The static methods
 * setGaugeValue, turnOnUserLed and turnOffUserLed therefore act on the most recently built panel,
 * and need one to be built first or they meet a null gauge. The constructor configures the dial,
 * nests the two labels inside the gauge with its own GridBagLayout, then sets the needle to zero.
 */
package ui.gaure;

import eu.hansolo.steelseries.gauges.Radial;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.Timer;

public final class PressureMeterPanel extends JPanel implements ComponentListener {

    /**
     * Used as both width and height for the minimum, preferred and maximum sizes of the panel and
     * the gauge, so layouts can neither stretch nor shrink them.
     */
    private int size = 500;

    // Variables declaration
    private javax.swing.JLabel modelLabel;
    private javax.swing.JLabel titleLabel;
    /**
     * Shared by all instances. A second panel takes it over; the first panel keeps displaying its
     * own gauge component, but static calls no longer reach it.
     */
    public static Radial gauge;

    public PressureMeterPanel() {
        super();
        // blink timer for the model label; created but never started
        new Timer(500, new java.awt.event.ActionListener() {
            // Flips on every tick, so the caption alternates between red and black, 500 ms per
            // phase.
            private boolean blinkOn = false;

            @Override
            public final void actionPerformed(ActionEvent e) {
                if (blinkOn) {
                    modelLabel.setForeground(Color.BLACK);
                } else {
                    modelLabel.setForeground(Color.RED);
                }
                blinkOn = !blinkOn;
            }
        });
        gauge = new Radial();
        titleLabel = new javax.swing.JLabel();
        modelLabel = new javax.swing.JLabel();

        setMaximumSize(new java.awt.Dimension(size, size));
        setMinimumSize(new java.awt.Dimension(size, size));
        setPreferredSize(new java.awt.Dimension(size, size));
        addComponentListener(this);

        setLayout(new java.awt.GridBagLayout());

        //<editor-fold defaultstate="collapsed" desc="gauge setup">
        gauge.setBackgroundColor(eu.hansolo.steelseries.tools.BackgroundColor.WHITE);
        gauge.setFrameVisible(false);
        gauge.setInitialized(true);
        gauge.setLabelNumberFormat(eu.hansolo.steelseries.tools.NumberFormat.STANDARD);
        gauge.setLcdUnitString("bar");
        gauge.setLedColor(eu.hansolo.steelseries.tools.LedColor.GREEN_LED);
        gauge.setLedVisible(false);
        gauge.setMajorTickmarkType(eu.hansolo.steelseries.tools.TickmarkType.TRIANGLE);
        // The scale runs from 0 to 3000 bar. The track is green from the start, yellow from 800
        // and red at 3000.
        gauge.setMaxValue(3000.0);
        gauge.setPointerType(eu.hansolo.steelseries.tools.PointerType.TYPE7);
        gauge.setPostsVisible(false);
        gauge.setTicklabelOrientation(eu.hansolo.steelseries.tools.TicklabelOrientation.HORIZONTAL);
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        gauge.setTitle(bundle.getString("LABEL_PRESSURE_METER"));
        gauge.setTitleAndUnitFont(gauge.getTitleAndUnitFont().deriveFont(gauge.getTitleAndUnitFont().getStyle() | java.awt.Font.BOLD, gauge.getTitleAndUnitFont().getSize() + 4)
        );
        gauge.setTitleAndUnitFontEnabled(true);
        gauge.setTrackSection(800.0);
        gauge.setTrackSectionColor(new java.awt.Color(255, 255, 0));
        gauge.setTrackStartColor(new java.awt.Color(0, 204, 51));
        gauge.setTrackStop(3000.0);
        gauge.setTrackStopColor(new java.awt.Color(255, 0, 0));
        gauge.setTrackVisible(true);
        gauge.setTransparentAreasEnabled(true);
        gauge.setTransparentSectionsEnabled(true);
        gauge.setUnitString("bar");
        // Overwritten by the setGaugeValue(0.0) call at the end of the constructor.
        gauge.setValue(500.0);
        gauge.setLayout(new java.awt.GridBagLayout());

        // titleLabel and modelLabel are added to the gauge, not to this panel, so they sit over
        // the dial. titleLabel takes all spare space through its 1.0 weights. modelLabel sits
        // below it in row 1, and ipady makes it 16 pixels taller than its text.
        titleLabel.setText(bundle.getString("PressureMeter.jLabel2.text"));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gauge.add(titleLabel, gridBagConstraints);

        modelLabel.setFont(modelLabel.getFont().deriveFont(modelLabel.getFont().getStyle() | java.awt.Font.BOLD, modelLabel.getFont().getSize() - 1));
        modelLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        modelLabel.setText("DELPHI 3000");
        modelLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        modelLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        modelLabel.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipady = 16;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gauge.add(modelLabel, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.PAGE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        // The 3-pixel insets keep the dial off the panel edges.
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(gauge, gridBagConstraints);
        //</editor-fold>

        gauge.setLedVisible(false);
        gauge.setLedBlinking(false);
        gauge.setLedColor(eu.hansolo.steelseries.tools.LedColor.GREEN_LED);
        // The user LED starts hidden. turnOnUserLed changes its color and on state and makes it
        // visible.
        gauge.setUserLedVisible(false);
        gauge.setUserLedBlinking(false);
        gauge.setUserLedColor(eu.hansolo.steelseries.tools.LedColor.GREEN_LED);
        gauge.getUserLedColor();
        gauge.setPreferredSize(new java.awt.Dimension(size, size));
        gauge.setMinimumSize(new java.awt.Dimension(size, size));
        gauge.setMaximumSize(new java.awt.Dimension(size, size));

        setPreferredSize(new java.awt.Dimension(size, size));
        setMinimumSize(new java.awt.Dimension(size, size));
        setMaximumSize(new java.awt.Dimension(size, size));

        // A Rectangle built from only a width and height places the panel at 0,0 with a 500 by 500
        // size, until a parent layout moves it.
        setBounds(new java.awt.Rectangle(size, size));

        setGaugeValue(0.0);
    }

    public static void setGaugeValue(double value) {
        // Negative readings clamp to zero, so -12.5 shows 0.0. Every other value, including values
        // above 3000, is passed to the gauge as is.
        if (value < 0.0) {
            gauge.setValue(0.0);
        } else {
            gauge.setValue(value);
        }
    }

    /**
     * Only hides the LED; its color and on state stay as turnOnUserLed left them.
     */
    public static void turnOffUserLed() {
        gauge.setUserLedVisible(false);
    }

    public static void turnOnUserLed() {
        // Color and on state are set before the LED is made visible, so it appears yellow and lit
        // at once.
        gauge.setUserLedColor(eu.hansolo.steelseries.tools.LedColor.YELLOW_LED);
        gauge.setUserLedOn(true);
        gauge.setUserLedVisible(true);
    }

    /**
     * Replaces the caption under the dial that the constructor set. It works per instance, unlike
     * the static gauge methods.
     */
    public final void setCaptionText(String text) {
        modelLabel.setText(text);
    }

    @Override
    public final void componentResized(ComponentEvent e) {
        // Reads the source and discards it, so resizing changes neither layout nor size.
        e.getSource();
    }

    @Override
    public final void componentMoved(ComponentEvent e) {
    }

    @Override
    public final void componentShown(ComponentEvent e) {
    }

    @Override
    public final void componentHidden(ComponentEvent e) {
    }
}
