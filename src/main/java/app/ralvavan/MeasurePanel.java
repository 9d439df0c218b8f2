/*
 * Builds a display panel for measurement readings: two vertical sliders for inlet and outlet
 * progress, a progress bar, and a grid of captioned value fields for response time, BIP, close
 * power, resistance, induction and two temperatures. Slider progress and range updates go through
 * a SliderUi installed on each slider and are posted to the Swing event thread with invokeLater.
 * The value setters instead change label text at once, on the calling thread. The overridden
 * setEnabled switches a subset of the components together and resets both sliders to zero each
 * time it runs.
 */
package app.ralvavan;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MeasurePanel extends javax.swing.JPanel {

    /**
     * Created at the end of the constructor and installed on the two sliders; every progress and
     * range update in this class goes to these UIs, not to the JSlider models.
     */
    private final SliderUi inletSliderUi;
    private final SliderUi outletSliderUi;
    private static final Logger log = LoggerFactory.getLogger(MeasurePanel.class);
    private JSlider inletSlider;
    private JSlider outletSlider;
    private JLabel titleLabel;
    private JPanel resultPanel;
    private JPanel temperaturePanel;
    private JLabel bipLabel;
    private JLabel closePowerLabel;
    private JLabel outletLabel;
    private JLabel inletLabel;
    private JLabel inductionInjectorLabel;
    private JLabel resistLabel;
    private JLabel responseTimeLabel;
    private JLabel temperatureInletLabel;
    private JLabel temperatureInjectorLabel;
    private JLabel bipValue;
    private JLabel closePowerValue;
    private JLabel inductionValue;
    private JLabel resistValue;
    private JLabel responseTimeValue;
    private JLabel temperatureInletValue;
    private JLabel temperatureInjectorValue;
    /**
     * Public so callers can set the bar's value or text directly; the panel itself only styles it,
     * gives it the "..." string and enables or disables it.
     */
    public JProgressBar progressBar;

    /**
     * The update is wrapped in invokeLater so this can be called from any thread; the SliderUi
     * call runs later on the event thread, after tasks already queued, so calls made in sequence
     * are applied in that order.
     */
    public final void setInletProgress(final double progress) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                inletSliderUi.setProgress(progress);
            }
        });
    }

    /**
     * Same as setInletProgress, for the outlet slider's UI.
     */
    public final void setOutletProgress(final double progress) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                outletSliderUi.setProgress(progress);
            }
        });
    }

    /**
     * Zero and negative values leave the previous text in place rather than showing a placeholder;
     * NaN passes the negated comparison and is formatted. The format gives one decimal with
     * grouping, so 1234.56 shows as 1,234.6 in an English locale.
     */
    public final void setInletTemperature(double temperature) {
        if (!(temperature <= 0.0D)) {
            temperatureInletValue.setText(String.format("%1$,.1f", temperature));
        }
    }

    /**
     * Same rule and format as setInletTemperature, for the injector temperature field.
     */
    public final void setInjectorTemperature(double temperature) {
        if (!(temperature <= 0.0D)) {
            temperatureInjectorValue.setText(String.format("%1$,.1f", temperature));
        }
    }

    /**
     * Null, zero or negative input shows "---"; otherwise %s prints the plain integer, so 1500
     * shows as 1500 with no grouping.
     */
    public final void setResponseTime(Integer responseTime) {
        if(responseTime != null && responseTime > 0) {
            responseTimeValue.setText(String.format("%s", responseTime));
        } else {
            responseTimeValue.setText("---");
        }
    }

    /**
     * Same null and non-positive rule as setResponseTime, for the BIP field.
     */
    public final void setBip(Integer bip) {
        if(bip != null && bip > 0) {
            bipValue.setText(String.format("%s", bip));
        } else {
            bipValue.setText("---");
        }
    }

    /**
     * Same rule as setResponseTime, for the induction field.
     */
    public final void setInductionInjector(Integer induction) {
        if(induction != null && induction > 0) {
            inductionValue.setText(String.format("%s", induction));
        } else {
            inductionValue.setText("---");
        }
    }

    /**
     * %s on a Double uses Double.toString, so 12.0 shows as "12.0" with no rounding; null, zero
     * and negative values show "---".
     */
    public final void setResistance(Double resistance) {
        if(resistance != null && !(resistance <= 0.0D)) {
            resistValue.setText(String.format("%s", resistance));
        } else {
            resistValue.setText("---");
        }
    }

    /**
     * Same rule as setResponseTime, for the close power field.
     */
    public final void setClosePower(Integer closePower) {
        if(closePower != null && closePower > 0) {
            closePowerValue.setText(String.format("%s", closePower));
        } else {
            closePowerValue.setText("---");
        }
    }

    /**
     * Posts a range change for the inlet slider's UI to the event thread; any exception thrown by
     * setRange there is caught and discarded.
     */
    public final void updateInletSlider(final double first, final double second){
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                try {
                    inletSliderUi.setRange(first, second);
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Same as updateInletSlider, for the outlet slider's UI.
     */
    public final void updateOutletSlider(final double first, final double second) {
        SwingUtilities.invokeLater(new Runnable() {
            public final void run() {
                try {
                    outletSliderUi.setRange(first, second);
                } catch (Exception e) {
                    // ignored
                }
            }
        });
    }

    /**
     * Creates every component first, then styles each one and places it in a GridBagLayout: inlet
     * and outlet captions in row 0, the two sliders in row 2, the progress bar across both columns
     * in row 3, and the result grid across both columns from row 4. The slider UIs are installed
     * only after the sliders are configured, and the initial resets and setEnabled(false) run
     * last.
     */
    public MeasurePanel() {
        this.titleLabel       = new JLabel();
        this.inletSlider      = new JSlider();
        this.outletSlider     = new JSlider();
        this.progressBar      = new JProgressBar();
        this.inletLabel       = new JLabel();
        this.outletLabel      = new JLabel();
        this.resultPanel      = new JPanel();
        this.responseTimeValue = new JLabel();
        this.responseTimeLabel = new JLabel();
        this.bipLabel          = new JLabel();
        this.bipValue          = new JLabel();
        this.closePowerLabel   = new JLabel();
        this.closePowerValue   = new JLabel();
        this.resistLabel       = new JLabel();
        this.resistValue       = new JLabel();
        this.inductionValue    = new JLabel();
        inductionInjectorLabel = new JLabel();
        temperaturePanel = new JPanel();
        temperatureInletLabel = new JLabel();
        temperatureInletValue = new JLabel();
        temperatureInjectorLabel = new JLabel();
        temperatureInjectorValue = new JLabel();

        // Loads the "locale" bundle for the default locale; a missing bundle or key throws
        // MissingResourceException and the panel is not built.
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        titleLabel.setText(bundle.getString("PnMeasure.jLabel5.text")); // NOI18N
        // An empty titled border draws the frame with no caption text.
        setBorder(BorderFactory.createTitledBorder(""));
        setLayout(new GridBagLayout());

        // Disabled and unfocusable, so the slider only displays values; major ticks fall every 10
        // and minor ticks every 2 on the slider's own scale, with labels on the major ticks.
        inletSlider.setMajorTickSpacing(10);
        inletSlider.setMinorTickSpacing(2);
        inletSlider.setOrientation(SwingConstants.VERTICAL);
        inletSlider.setPaintLabels(true);
        inletSlider.setPaintTicks(true);
        inletSlider.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        inletSlider.setEnabled(false);
        inletSlider.setFocusable(false);
        // A new constraints object for each component resets every field to its default, so fill,
        // weights or insets from the previous component do not carry over.
        GridBagConstraints gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Both sliders have weight 1 in each direction, so they split spare width equally and, as
        // the only components with a vertical weight, take all spare height.
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.weighty = 1.0D;
        add(inletSlider, gridBagConstraints);

        outletSlider.setMajorTickSpacing(10);
        outletSlider.setMinorTickSpacing(2);
        outletSlider.setOrientation(SwingConstants.VERTICAL);
        outletSlider.setPaintLabels(true);
        outletSlider.setPaintTicks(true);
        outletSlider.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        outletSlider.setEnabled(false);
        outletSlider.setFocusable(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.weighty = 1.0D;
        add(outletSlider, gridBagConstraints);

        // Bold and two points larger than the default bar font; the painted string "..." replaces
        // the percentage text until a caller sets another string.
        progressBar.setFont(progressBar.getFont().deriveFont(progressBar.getFont().getStyle() | Font.BOLD, progressBar.getFont().getSize() + 2));
        progressBar.setString("...");
        progressBar.setStringPainted(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // Spans both slider columns, with weight 2 to match the two columns above it.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 2.0D;
        add(progressBar, gridBagConstraints);

        // Bold and two points smaller than the default label font.
        inletLabel.setFont(inletLabel.getFont().deriveFont(inletLabel.getFont().getStyle() | Font.BOLD, inletLabel.getFont().getSize() - 2));
        inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
        inletLabel.setText(bundle.getString("LABEL_INLET")); // NOI18N
        inletLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        add(inletLabel, gridBagConstraints);

        outletLabel.setFont(outletLabel.getFont().deriveFont(outletLabel.getFont().getStyle() | Font.BOLD, outletLabel.getFont().getSize() - 2));
        outletLabel.setHorizontalAlignment(SwingConstants.CENTER);
        outletLabel.setText(bundle.getString("LABEL_OUTLET")); // NOI18N
        outletLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0D;
        add(outletLabel, gridBagConstraints);

        // Two-column grid: right-aligned captions in column 0 and value fields in column 1 for
        // rows 0 to 4, with the temperature panel across both columns in row 5.
        resultPanel.setLayout(new GridBagLayout());

        // Value fields share one style: white background, bold blue text, right alignment and a
        // lowered bevel. The white background shows only while the label is opaque, and setEnabled
        // ties opacity to the enabled state for four of these fields.
        responseTimeValue.setBackground(new java.awt.Color(255, 255, 255));
        responseTimeValue.setFont(responseTimeValue.getFont().deriveFont(responseTimeValue.getFont().getStyle() | java.awt.Font.BOLD));
        responseTimeValue.setForeground(new java.awt.Color(0, 0, 255));
        responseTimeValue.setHorizontalAlignment(SwingConstants.RIGHT);
        // This placeholder "- - -" differs from the "---" the setters write. Response time and
        // induction are changed to "---" by the constructor, while BIP, close power and resistance
        // keep "- - -" until their setters run.
        responseTimeValue.setText("- - -");
        responseTimeValue.setAlignmentX(1.0F);
        responseTimeValue.setAlignmentY(1.0F);
        responseTimeValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        responseTimeValue.setEnabled(false);
        responseTimeValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // ipadx 32 adds 32 pixels to the label's minimum width, so short or placeholder text still
        // gets a wide field; the insets keep 3 pixels on every side.
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        resultPanel.add(responseTimeValue, gridBagConstraints);

        responseTimeLabel.setFont(new Font("sansserif", Font.BOLD, 12));
        responseTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        responseTimeLabel.setText(bundle.getString("PnMeasure.lbResponseTime.text"));
        responseTimeLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        resultPanel.add(responseTimeLabel, gridBagConstraints);

        // Style 1 is Font.BOLD, the same as the other captions.
        bipLabel.setFont(new java.awt.Font("sansserif", 1, 12));
        bipLabel.setHorizontalAlignment(SwingConstants.CENTER);
        bipLabel.setText(bundle.getString("PnMeasure.lbBIP.text"));
        bipLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        resultPanel.add(bipLabel, gridBagConstraints);

        bipValue.setBackground(new java.awt.Color(255, 255, 255));
        bipValue.setFont(bipValue.getFont().deriveFont(bipValue.getFont().getStyle() | java.awt.Font.BOLD));
        bipValue.setForeground(new java.awt.Color(0, 0, 255));
        bipValue.setHorizontalAlignment(SwingConstants.RIGHT);
        bipValue.setText("- - -");
        bipValue.setAlignmentX(1.0F);
        bipValue.setAlignmentY(1.0F);
        bipValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        bipValue.setEnabled(false);
        bipValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        resultPanel.add(bipValue, gridBagConstraints);

        closePowerLabel.setFont(new java.awt.Font("sansserif", java.awt.Font.BOLD, 12));
        closePowerLabel.setHorizontalAlignment(SwingConstants.CENTER);
        closePowerLabel.setText(bundle.getString("PnMeasure.lbClosePower.text")); // NOI18N
        closePowerLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        resultPanel.add(closePowerLabel, gridBagConstraints);

        closePowerValue.setBackground(new java.awt.Color(255, 255, 255));
        closePowerValue.setFont(closePowerValue.getFont().deriveFont(closePowerValue.getFont().getStyle() | java.awt.Font.BOLD));
        closePowerValue.setForeground(new java.awt.Color(0, 0, 255));
        closePowerValue.setHorizontalAlignment(SwingConstants.RIGHT);
        closePowerValue.setText("- - -");
        closePowerValue.setAlignmentX(1.0F);
        closePowerValue.setAlignmentY(1.0F);
        closePowerValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        closePowerValue.setEnabled(false);
        closePowerValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        resultPanel.add(closePowerValue, gridBagConstraints);

        resistLabel.setFont(new java.awt.Font("sansserif", 1, 12));
        resistLabel.setHorizontalAlignment(SwingConstants.CENTER);
        resistLabel.setText(bundle.getString("PnMeasure.lbResist.text"));
        resistLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        resultPanel.add(resistLabel, gridBagConstraints);

        resistValue.setBackground(new Color(255, 255, 255));
        resistValue.setFont(resistValue.getFont().deriveFont(resistValue.getFont().getStyle() | java.awt.Font.BOLD));
        resistValue.setForeground(new Color(0, 0, 255));
        resistValue.setHorizontalAlignment(SwingConstants.RIGHT);
        resistValue.setText("- - -");
        resistValue.setAlignmentX(1.0F);
        resistValue.setAlignmentY(1.0F);
        resistValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        resistValue.setEnabled(false);
        resistValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        resultPanel.add(resistValue, gridBagConstraints);

        inductionValue.setBackground(new Color(255, 255, 255));
        inductionValue.setFont(inductionValue.getFont().deriveFont(inductionValue.getFont().getStyle() | java.awt.Font.BOLD));
        // Induction is drawn in teal instead of the blue used by the other result values.
        inductionValue.setForeground(new Color(0, 153, 153));
        inductionValue.setHorizontalAlignment(SwingConstants.RIGHT);
        inductionValue.setText("- - -");
        inductionValue.setAlignmentX(1.0F);
        inductionValue.setAlignmentY(1.0F);
        inductionValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        inductionValue.setEnabled(false);
        inductionValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        resultPanel.add(inductionValue, gridBagConstraints);

        inductionInjectorLabel.setFont(new java.awt.Font("sansserif", 1, 12));
        inductionInjectorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        inductionInjectorLabel.setText(bundle.getString("LABEL_INDUCTION_INJECTOR")); // NOI18N
        inductionInjectorLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        resultPanel.add(inductionInjectorLabel, gridBagConstraints);

        // A single row of four columns: inlet caption, inlet value, injector caption, injector
        // value.
        temperaturePanel.setLayout(new GridBagLayout());

        temperatureInletLabel.setFont(new java.awt.Font("sansserif", 1, 12));
        temperatureInletLabel.setHorizontalAlignment(SwingConstants.CENTER);
        temperatureInletLabel.setText(bundle.getString("PnMeasure.lbThemperatureInLet.text"));
        temperatureInletLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;

        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        temperaturePanel.add(temperatureInletLabel, gridBagConstraints);

        temperatureInletValue.setBackground(new Color(255, 255, 255));
        temperatureInletValue.setFont(temperatureInletValue.getFont().deriveFont(temperatureInletValue.getFont().getStyle() | java.awt.Font.BOLD ));
        // Both temperature values are drawn in red.
        temperatureInletValue.setForeground(new java.awt.Color(255, 51, 51));
        temperatureInletValue.setHorizontalAlignment(SwingConstants.RIGHT);
        temperatureInletValue.setText("- - -");
        temperatureInletValue.setAlignmentX(1.0F);
        temperatureInletValue.setAlignmentY(1.0F);
        temperatureInletValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        temperatureInletValue.setEnabled(false);
        temperatureInletValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        temperaturePanel.add(temperatureInletValue, gridBagConstraints);

        temperatureInjectorLabel.setFont(new Font("sansserif", Font.BOLD, 12));
        temperatureInjectorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        temperatureInjectorLabel.setText(bundle.getString("LABEL_TEMPERATURE_INJECTOR"));
        temperatureInjectorLabel.setEnabled(false);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        temperaturePanel.add(temperatureInjectorLabel, gridBagConstraints);

        temperatureInjectorValue.setBackground(new java.awt.Color(255, 255, 255));
        temperatureInjectorValue.setFont(temperatureInjectorValue.getFont().deriveFont(temperatureInjectorValue.getFont().getStyle() | java.awt.Font.BOLD ));
        temperatureInjectorValue.setForeground(new Color(255, 51, 51));
        temperatureInjectorValue.setHorizontalAlignment(SwingConstants.RIGHT);
        temperatureInjectorValue.setText("- - -");
        temperatureInjectorValue.setAlignmentX(1.0F);
        temperatureInjectorValue.setAlignmentY(1.0F);
        temperatureInjectorValue.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        temperatureInjectorValue.setEnabled(false);
        temperatureInjectorValue.setOpaque(true);
        gridBagConstraints  = new GridBagConstraints();;
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.weightx = 1.0D;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        temperaturePanel.add(temperatureInjectorValue, gridBagConstraints);

        // The temperature row sits under the five result rows and spans both columns.
        gridBagConstraints  = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 2.0D;
        resultPanel.add(temperaturePanel, gridBagConstraints);

        // gridheight 3 lets the result grid occupy rows 4 to 6 of the main grid; with weighty left
        // at 0 it takes no spare height.
        gridBagConstraints  = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.gridheight = 3;
        gridBagConstraints.weightx = 2.0D;
        add(resultPanel, gridBagConstraints);

        // The UIs are built on the already configured sliders, and these final fields are set
        // before the queued tasks below run on the event thread.
        this.inletSliderUi = new SliderUi(inletSlider);
        inletSlider.setUI(inletSliderUi);
        this.outletSliderUi = new SliderUi(outletSlider);
        outletSlider.setUI(outletSliderUi);

        // These queue four event-thread tasks that zero progress and range on both slider UIs.
        setInletProgress(0);
        updateInletSlider(0, 0);
        setOutletProgress(0);
        updateOutletSlider(0, 0);
        // With zero input the temperature setters change nothing, so both temperature fields keep
        // "- - -".
        setInletTemperature(0);
        setInjectorTemperature(0);
        // Zero is non-positive, so response time and induction both show "---".
        setResponseTime(0);
        setInductionInjector(0);
        // Runs the overridden setEnabled, which disables the listed components, turns off opacity
        // on four value fields and queues four more zeroing tasks.
        setEnabled(false);

        // deriveFont with a float argument changes only the size, so a 12-point bold value font
        // becomes 14-point bold; the two temperature values end up larger than the other value
        // fields.
        temperatureInjectorValue.setFont(
                temperatureInjectorValue.getFont().deriveFont(temperatureInjectorValue.getFont().getSize() + 2.f));
        temperatureInletValue.setFont(
                temperatureInletValue.getFont().deriveFont(temperatureInletValue.getFont().getSize() + 2.f));
    }

    /**
     * Switches the inlet and outlet captions, the sliders, the progress bar, and the captions and
     * values for response time, induction and both temperatures. The BIP, close power and
     * resistance captions and values are not touched and stay disabled from construction.
     */
    @Override
    public final void setEnabled(boolean enable) {
        inletLabel.setEnabled(enable);
        outletLabel.setEnabled(enable);
        responseTimeLabel.setEnabled(enable);
        inductionInjectorLabel.setEnabled(enable);
        temperatureInletLabel.setEnabled(enable);
        temperatureInjectorLabel.setEnabled(enable);
        responseTimeValue.setEnabled(enable);
        inductionValue.setEnabled(enable);
        temperatureInletValue.setEnabled(enable);
        temperatureInjectorValue.setEnabled(enable);
        // Opacity follows the enabled flag, so disabled value fields stop painting their white
        // background.
        responseTimeValue.setOpaque(enable);
        inductionValue.setOpaque(enable);
        temperatureInletValue.setOpaque(enable);
        temperatureInjectorValue.setOpaque(enable);
        inletSlider.setEnabled(enable);
        outletSlider.setEnabled(enable);
        progressBar.setEnabled(enable);

        // Each enable or disable also queues range and progress resets to zero on both slider UIs,
        // clearing earlier readings either way.
        updateInletSlider(0, 0);
        updateOutletSlider(0, 0);
        setInletProgress(0);
        setOutletProgress(0);
        // The panel's own enabled flag is set last, after its children.
        super.setEnabled(enable);
    }
}
