package app.ralvavan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The look of MeasurePanel's inlet and outlet sliders, which only show values. The scale runs from
 * 0 to twice the nominal volume (at least nominal + 2 variations, at least 10); the tolerance band
 * nominal ± variation is painted on the track, and the measured volume fills the track up to its
 * value: green inside the band, red outside it, blue while no band is set.
 */
public class SliderUi extends BasicSliderUI {

    private double nominal, variation, progress;

    public SliderUi(JSlider slider) {
        super(slider);
    }

    /** The nominal volume and its tolerance; the scale and its labels follow them. */
    public void setRange(double nominal, double variation) {
        this.nominal = nominal;
        this.variation = variation;
        int maximum = (int) Math.ceil(Math.max(10, Math.max(2 * nominal, nominal + 2 * variation)));
        int step = 1;
        while (maximum / step > 10) {
            step *= maximum / step > 50 ? 10 : 2;
        }
        slider.setMinimum(0);
        slider.setMaximum(maximum);
        slider.setMajorTickSpacing(step);
        slider.setMinorTickSpacing(Math.max(1, step / 5));
        slider.setLabelTable(slider.createStandardLabels(step));
        slider.repaint();
    }

    /** The measured volume. */
    public void setProgress(double progress) {
        this.progress = progress;
        slider.repaint();
    }

    @Override
    public void paintTrack(Graphics g) {
        super.paintTrack(g);
        Rectangle track = trackRect;
        int zero = position(0);
        if (variation > 0) {
            g.setColor(new Color(200, 255, 200));
            fill(g, track, position(nominal - variation), position(nominal + variation));
        }
        boolean inside = Math.abs(progress - nominal) <= variation;
        g.setColor(variation <= 0 ? Color.BLUE : inside ? new Color(0, 160, 0) : Color.RED);
        if (progress > 0) {
            Rectangle inner = slider.getOrientation() == JSlider.VERTICAL
                    ? new Rectangle(track.x + track.width / 4, track.y, track.width / 2, track.height)
                    : new Rectangle(track.x, track.y + track.height / 4, track.width, track.height / 2);
            fill(g, inner, zero, position(progress));
        }
    }

    /** The thumb is not drawn: the filled track shows the value. */
    @Override
    public void paintThumb(Graphics g) {
    }

    /** Fills the part of the track between two positions along the slider. */
    private void fill(Graphics g, Rectangle track, int from, int to) {
        if (slider.getOrientation() == JSlider.VERTICAL) {
            g.fillRect(track.x, Math.min(from, to), track.width, Math.abs(to - from) + 1);
        } else {
            g.fillRect(Math.min(from, to), track.y, Math.abs(to - from) + 1, track.height);
        }
    }

    private int position(double value) {
        double share = Math.max(0, Math.min(1, (value - slider.getMinimum()) / Math.max(1.0, slider.getMaximum() - slider.getMinimum())));
        if (slider.getOrientation() == JSlider.VERTICAL) {
            return trackRect.y + trackRect.height - (int) Math.round(share * trackRect.height);
        }
        return trackRect.x + (int) Math.round(share * trackRect.width);
    }
}
