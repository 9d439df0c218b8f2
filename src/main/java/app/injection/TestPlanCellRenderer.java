/*
 * Paints the per-injector result cells of the test plan table (model columns 8 to 11) as a panel
 * of up to three labels for the inlet, outlet and actuator readings of one TestPlan row. The
 * static injector and actuatorShown, set through setInjector, are shared by every instance and
 * decide what is drawn and whether the third label is part of the layout. For each cell the method
 * first picks colours. It then either shows a single code or value for rows named MDP, ISA, IMA,
 * QR, IIC, C2I and C3I, or lays out the result labels and colours them green, red or blue against
 * the row's filling and variation. One panel is reused for every cell, so anything a render call
 * does not set stays as the previous cell left it.
 */
package app.injection;

import javax.swing.BorderFactory;
import javax.swing.SwingConstants;

import app.db.Database;

public class TestPlanCellRenderer extends javax.swing.JPanel implements javax.swing.table.TableCellRenderer {

    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(TestPlanCellRenderer.class);

    /**
     * Informacje, na temat aktualnie używanego wtryskiwacza
     */
    private static Injector injector = null;
    /**
     * True only while the current injector has an open type ID for which OpenType.getExtra returns
     * non-null; it decides whether the actuator label is added to the panel.
     */
    private static boolean actuatorShown = false;

    /**
     * The constructor reads actuatorShown only once, and a render call reads it again only in its
     * generic branch, so this should be called before rendering depends on the new injector.
     * Passing null clears the injector, which stops all label content updates in the render
     * method.
     */
    public static void setInjector(Injector aInjEntry) {
        if (aInjEntry != null && aInjEntry.getOpenTypeID() != null && OpenType.getExtra(aInjEntry.getOpenTypeID()) != null) {
            actuatorShown = true;
        } else {
            actuatorShown = false;
        }
        injector = aInjEntry;
    }

    /**
     * Counters shared by all instances, incremented once per construction and once per render
     * call.
     */
    private static int instanceCount = 0;
    private static int renderCount = 0;

    public TestPlanCellRenderer() {
        this.instanceCount++;
        this.inletLabel = new javax.swing.JLabel();
        this.outletLabel = new javax.swing.JLabel();
        this.actuatorLabel = new javax.swing.JLabel();

        // Initial blue and yellow colours; a render call replaces them only when the cell is
        // selected or the renderer of column 0 is a Component.
        setBackground(new java.awt.Color(0, 0, 255));
        setForeground(new java.awt.Color(255, 255, 0));
        setFocusable(false);
        setFont(this.getFont().deriveFont(this.getFont().getStyle() | java.awt.Font.BOLD, this.getFont().getSize() + 2));
        setMinimumSize(new java.awt.Dimension(64, 64));
        setPreferredSize(new java.awt.Dimension(64, 64));
        // Three equal columns for the inlet, outlet and actuator labels in the order they are
        // added; the actuator label is removed again below when it is not shown.
        setLayout(new java.awt.GridLayout(1, 3));

        inletLabel.setBackground(null);
        inletLabel.setFont(this.inletLabel.getFont().deriveFont(this.inletLabel.getFont().getStyle() | java.awt.Font.BOLD, this.inletLabel.getFont().getSize() + 2));
        inletLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        inletLabel.setText("jLabel1");
        inletLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        inletLabel.setOpaque(true);
        add(inletLabel);

        this.outletLabel.setBackground(null);
        this.outletLabel.setFont(this.outletLabel.getFont().deriveFont(this.outletLabel.getFont().getStyle() | java.awt.Font.BOLD, this.outletLabel.getFont().getSize() + 2));
        this.outletLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        this.outletLabel.setText("jLabel2");
        this.outletLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        this.outletLabel.setOpaque(true);
        add(this.outletLabel);

        this.actuatorLabel.setBackground(null);
        this.actuatorLabel.setFont(this.actuatorLabel.getFont().deriveFont(this.actuatorLabel.getFont().getStyle() | java.awt.Font.BOLD, this.actuatorLabel.getFont().getSize() + 2));
        this.actuatorLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        this.actuatorLabel.setText("jLabel3");
        this.actuatorLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0), 2));
        this.actuatorLabel.setOpaque(true);
        add(this.actuatorLabel);

        setOpaque(true);
        inletLabel.setOpaque(true);
        outletLabel.setOpaque(true);
        actuatorLabel.setOpaque(true);

        this.actuatorLabel.setVisible(actuatorShown);
        // The actuator label is removed unconditionally and re-added only when actuatorShown, so
        // the initial grid holds two or three labels.
        this.remove(this.actuatorLabel);
        if (actuatorShown) {
            this.add(this.actuatorLabel);
        }
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(javax.swing.JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        this.renderCount++;
        try {
            // Measure mode defaults to 2 and becomes 1 only when the MEASURE_TYPE setting is
            // exactly "1"; an absent or empty setting keeps 2. The setting is read again on every
            // render.
            int measureMode = 2;
            if (Database.getSetting("MEASURE_TYPE") != null && !Database.getSetting("MEASURE_TYPE").isEmpty() && Database.getSetting("MEASURE_TYPE").equals("1")) {
                measureMode = 1;
            }

            // kolumny 8-11 odpowiadają wtryskiwaczom 1-4
            int n = -1;
            int col;
            // The mapping uses the model column, so moving columns in the view keeps each one tied
            // to its injector. Any other column leaves n at -1 and gets only the colour handling
            // below.
            if ((col = table.convertColumnIndexToModel(column)) == 8) {
                n = 1;
            } else if (col == 9) {
                n = 2;
            } else if (col == 10) {
                n = 3;
            } else if (col == 11) {
                n = 4;
            }

            // Selection colours win. Otherwise, in columns past 7 only, the background is copied
            // from the renderer the table returns for column 0 of the same row, and a row whose
            // TestPlan entry is working turns green in any column.
            if (row >= 0 && isSelected) {
                this.setForeground(table.getSelectionForeground());
                this.setBackground(table.getSelectionBackground());
            } else if (table.getCellRenderer(row, 0) != null && table.getCellRenderer(row, 0) instanceof java.awt.Component) {
                this.setForeground(this.getForeground());
                java.awt.Color color = ((java.awt.Component) table.getCellRenderer(row, 0)).getBackground();

                {
                    if (col > 7) {
                        this.setBackground(new java.awt.Color(color.getRed(), color.getGreen(), color.getBlue()));
                    }
                }

                // TestPlan.data is indexed by model row, so sorting or filtering the view still
                // reads the matching entry.
                if (TestPlan.data.size() > 0 && TestPlan.data.get(table.convertRowIndexToModel(row)).isWorking()) {
                    this.setBackground(new java.awt.Color(70, 243, 116));
                }
            }

            // Label content changes only when an injector is set, the column belongs to an
            // injector and the plan is not empty; otherwise the labels keep the text and borders
            // of the last painted cell. The tool tip is cleared here and set again only in the
            // generic branch.
            if (injector != null && n > 0 && TestPlan.data.size() > 0) {
                TestPlan entry = TestPlan.data.get(table.convertRowIndexToModel(row));
                inletLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                this.setToolTipText(null);

                // An MDP row takes this branch only while it is not the working row and the
                // injector has an MDP value for this position; otherwise it falls through to the
                // generic result display.
                if (entry.getName().equals("MDP") && injector.getMDP(n) != null && !entry.isWorking()) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    // Each special branch replaces the layout with CardLayout, which stacks the
                    // children over one another, so only the centred inlet label is seen and it
                    // fills the cell.
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);
                    inletLabel.setText("MDP: " + injector.getMDP(n).toString());
                    inletLabel.setForeground(java.awt.Color.BLUE.darker());
                } else if (entry.getName().equals("ISA")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    if (injector.getISAPower(n) != null) {
                        // The text is the ISA power followed directly by whatever
                        // Measurements.lookupIsaClass returns for this injector and that power
                        // string.
                        inletLabel.setText(injector.getISAPower(n).toString() + Measurements.lookupIsaClass(injector, injector.getISAPower(n).toString()));
                    } else {
                        inletLabel.setText("");
                    }
                    inletLabel.setForeground(java.awt.Color.BLUE.darker());
                } else if (entry.getName().equals("IMA")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    // IMA, QR, IIC, C2I and C3I rows show one code per injector. A code containing
                    // '#' is painted dark red with a red border and any other code dark green with
                    // a green border. A missing code leaves the label empty with the gray border
                    // and its previous text colour.
                    if (injector.getIMACode(n) != null) {
                        inletLabel.setText(injector.getIMACode(n));
                        if (injector.getIMACode(n).contains("#")) {
                            inletLabel.setForeground(java.awt.Color.RED.darker());
                            inletLabel.setBorder(this.redBorder);
                        } else {
                            inletLabel.setForeground(java.awt.Color.GREEN.darker());
                            inletLabel.setBorder(this.greenBorder);
                        }
                    } else {
                        inletLabel.setText("");
                    }

                } else if (entry.getName().equals("QR")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    if (injector.getDensoCode(n) != null) {
                        inletLabel.setText(injector.getDensoCode(n));
                        if (injector.getDensoCode(n).contains("#")) {
                            inletLabel.setForeground(java.awt.Color.RED.darker());
                            inletLabel.setBorder(this.redBorder);
                        } else {
                            inletLabel.setForeground(java.awt.Color.GREEN.darker());
                            inletLabel.setBorder(this.greenBorder);
                        }
                    } else {
                        inletLabel.setText("");
                    }

                } else if (entry.getName().equals("IIC")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    if (injector.getSiemensCode(n) != null) {
                        inletLabel.setText(injector.getSiemensCode(n));
                        if (injector.getSiemensCode(n).contains("#")) {
                            inletLabel.setForeground(java.awt.Color.RED.darker());
                            inletLabel.setBorder(this.redBorder);
                        } else {
                            inletLabel.setForeground(java.awt.Color.GREEN.darker());
                            inletLabel.setBorder(this.greenBorder);
                        }
                    } else {
                        inletLabel.setText("");
                    }

                } else if (entry.getName().equals("C2I")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    if (injector.getC2iCode(n) != null) {
                        inletLabel.setText(injector.getC2iCode(n));
                        if (injector.getC2iCode(n).contains("#")) {
                            inletLabel.setForeground(java.awt.Color.RED.darker());
                            inletLabel.setBorder(this.redBorder);
                        } else {
                            inletLabel.setForeground(java.awt.Color.GREEN.darker());
                            inletLabel.setBorder(this.greenBorder);
                        }
                    } else {
                        inletLabel.setText("");
                    }

                } else if (entry.getName().equals("C3I")) {
                    inletLabel.setHorizontalAlignment(SwingConstants.CENTER);
                    this.setLayout(new java.awt.CardLayout());

                    inletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setVisible(false);
                    this.outletLabel.setVisible(false);
                    this.inletLabel.setVisible(true);

                    if (injector.getC3iCode(n) != null) {
                        inletLabel.setText(injector.getC3iCode(n));
                        if (injector.getC3iCode(n).contains("#")) {
                            inletLabel.setForeground(java.awt.Color.RED.darker());
                            inletLabel.setBorder(this.redBorder);
                        } else {
                            inletLabel.setForeground(java.awt.Color.GREEN.darker());
                            inletLabel.setBorder(this.greenBorder);
                        }
                    } else {
                        inletLabel.setText("");
                    }

                } else {

                    // Generic branch: all three labels are reset to trailing alignment, black text
                    // and gray borders before the tolerance checks below recolour the ones that
                    // apply.
                    this.inletLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                    this.outletLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                    this.actuatorLabel.setHorizontalAlignment(SwingConstants.TRAILING);

                    this.actuatorLabel.setForeground(java.awt.Color.BLACK);
                    this.outletLabel.setForeground(java.awt.Color.BLACK);
                    this.inletLabel.setForeground(java.awt.Color.BLACK);

                    this.inletLabel.setBorder(this.grayBorder);
                    this.outletLabel.setBorder(this.grayBorder);
                    this.actuatorLabel.setBorder(this.grayBorder);

                    // In mode 2, inlet and outlet are shown together: side by side when
                    // RESULT_VIEW is absent or not "1", stacked when it is "1", with a third cell
                    // for the actuator when actuatorShown. For example, actuator shown with
                    // RESULT_VIEW "1" gives GridLayout(3, 1).
                    if (measureMode == 2) {

                        if (Database.getSetting("RESULT_VIEW") == null
                                || !Database.getSetting("RESULT_VIEW").equals("1")) {

                            if (actuatorShown) {
                                // Adding a label that is already a child moves it to the end, so
                                // the order stays inlet, outlet, actuator.
                                this.add(this.actuatorLabel);
                                this.setLayout(new java.awt.GridLayout(1, 3));
                            } else {
                                this.remove(this.actuatorLabel);
                                this.setLayout(new java.awt.GridLayout(1, 2));
                            }

                        } else {

                            if (actuatorShown) {
                                this.add(this.actuatorLabel);
                                this.setLayout(new java.awt.GridLayout(3, 1));
                            } else {
                                this.remove(this.actuatorLabel);
                                this.setLayout(new java.awt.GridLayout(2, 1));
                            }
                        }
                        this.outletLabel.setVisible(true);
                        this.inletLabel.setVisible(true);
                        this.actuatorLabel.setVisible(actuatorShown);

                    } else {
                        // Mode 1 shows one reading per row: inlet rows show only the inlet label,
                        // and other rows show the outlet label, plus the actuator label when
                        // actuatorShown, all stacked by CardLayout.
                        this.setLayout(new java.awt.CardLayout());

                        if (entry.isInlet()) {
                            this.inletLabel.setVisible(true);
                            this.outletLabel.setVisible(false);
                            this.actuatorLabel.setVisible(false);
                        } else {
                            this.inletLabel.setVisible(false);
                            this.outletLabel.setVisible(true);
                            this.actuatorLabel.setVisible(actuatorShown);
                        }
                    }

                    Double val;
                    // A missing filling or variation counts as 0, and the tolerance check runs
                    // only when at least one of them is positive.
                    Double filling = (val = entry.getFilling()) == null ? 0 : val;
                    Double variation = (val = entry.getVariation()) == null ? 0 : val;

                    if (filling > 0 || variation > 0) {

                        javax.swing.JLabel jLabel;
                        Double result;

                        // Outlet rows judge the outlet label and other rows the inlet label. The
                        // opposite label gets the gray border either way, since defaultBorder is
                        // the same object as grayBorder.
                        if (entry.isOutlet()) {

                            jLabel = this.outletLabel;

                            if (entry.getResultInlet(n) == null) {
                                this.inletLabel.setBorder(this.grayBorder);
                            } else {
                                this.inletLabel.setBorder(this.defaultBorder);
                            }

                            result = entry.getResultOutlet(n);

                        } else {

                            jLabel = this.inletLabel;

                            if (entry.getResultOutlet(n) == null) {
                                this.outletLabel.setBorder(this.grayBorder);
                            } else {
                                this.outletLabel.setBorder(this.defaultBorder);
                            }

                            result = entry.getResultInlet(n);
                        }

                        // When the side-specific result is missing, the general result for this
                        // injector is judged instead; the text shown still comes from the
                        // side-specific results further down.
                        if (result == null) {
                            result = entry.getResult(n);
                        }

                        if (result == null || filling == null || variation == null) {
                            jLabel.setForeground(java.awt.Color.BLACK);
                            jLabel.setBorder(this.grayBorder);
                        } else if (filling + variation >= result && result >= filling - variation) {
                            jLabel.setForeground(java.awt.Color.GREEN.darker());
                            jLabel.setBorder(this.greenBorder);
                        } else if (result > filling + variation) {
                            jLabel.setForeground(java.awt.Color.RED.darker());
                            jLabel.setBorder(this.redBorder);
                        } else if (result < filling + variation) {
                            jLabel.setForeground(java.awt.Color.BLUE);
                            jLabel.setBorder(this.blueBorder);
                        }
                    }

                    javax.swing.JLabel aLabel;

                    // The actuator reading is judged the same way against its own filling and
                    // variation, both defaulting to 0. resultActuator stays null when neither is
                    // positive, which also disables the fallback text below.
                    Double actuatorFilling = (val = entry.getActuatorFilling()) == null ? 0 : val;
                    Double actuatorVariation = (val = entry.getActuatorVariation()) == null ? 0 : val;

                    Double resultActuator = null;
                    if (actuatorFilling > 0 || actuatorVariation > 0) {
                        aLabel = this.actuatorLabel;

                        if (entry.getResultActuator(n) == null) {
                            aLabel.setBorder(this.grayBorder);

                        } else {
                            aLabel.setBorder(this.defaultBorder);
                        }

                        if ((val = entry.getResultActuator(n)) != null) {
                            resultActuator = val;
                        }

                        if (resultActuator == null || actuatorFilling == null || actuatorVariation == null) {
                            aLabel.setForeground(java.awt.Color.BLACK);
                            aLabel.setBorder(this.grayBorder);

                        } else if (actuatorFilling + actuatorVariation >= resultActuator && resultActuator >= actuatorFilling - actuatorVariation) {
                            aLabel.setForeground(java.awt.Color.GREEN.darker());
                            aLabel.setBorder(this.greenBorder);

                        } else if (resultActuator > actuatorFilling + actuatorVariation) {
                            aLabel.setForeground(java.awt.Color.RED.darker());
                            aLabel.setBorder(this.redBorder);

                        } else if (resultActuator < actuatorFilling + actuatorVariation) {
                            aLabel.setForeground(java.awt.Color.BLUE);
                            aLabel.setBorder(this.blueBorder);
                        }
                    }

                    // Each label's text comes from its own side-specific result and is empty when
                    // that result is missing.
                    if (entry.getResultInlet(n) == null) {
                        this.inletLabel.setText("");
                    } else {
                        this.inletLabel.setText(entry.getResultInlet(n).toString());
                    }

                    if (entry.getResultOutlet(n) == null) {
                        this.outletLabel.setText("");
                    } else {
                        this.outletLabel.setText(entry.getResultOutlet(n).toString());
                    }

                    // This makes the actuator label visible whenever actuatorShown, including on
                    // mode 1 inlet rows where it was hidden above.
                    this.actuatorLabel.setVisible(actuatorShown);
                    if (entry.getResultActuator(n) == null) {
                        this.actuatorLabel.setText("");
                    } else {
                        this.actuatorLabel.setText(entry.getResultActuator(n).toString());
                    }

                    // When both side texts are empty but an actuator result exists, the general
                    // result goes into the outlet label for outlet rows or the inlet label
                    // otherwise, and only that label is made visible.
                    if (this.inletLabel.getText().isEmpty() && this.outletLabel.getText().isEmpty()) {
                        if (resultActuator != null) {
                            if (entry.isOutlet()) {

                                if (entry.getResult(n) != null) {
                                    this.outletLabel.setText(((java.lang.Double) entry.getResult(n)).toString());
                                } else {
                                    this.outletLabel.setText("");
                                }
                                this.outletLabel.setVisible(true);
                                this.inletLabel.setVisible(false);

                            } else {

                                if (entry.getResult(n) != null) {
                                    this.inletLabel.setText(((java.lang.Double) entry.getResult(n)).toString());
                                } else {
                                    this.inletLabel.setText("");
                                }
                                this.outletLabel.setVisible(false);
                                this.inletLabel.setVisible(true);
                            }
                        }
                    }

                    // A tool tip appears only for a complete IMA record with a positive setting
                    // base, and only in the column whose injector has an IMA code. It shows the
                    // localized SUBSTRACT_IMA text, the check point and the IMA result minus its
                    // error to two decimals; for example, 5.30 and 0.25 give 5.05.
                    if (entry.getImaResult() != null && entry.getImaError() != null && entry.getImaSettingBase() != null && entry.getImaSettingBase() > 0) {
                        if (table.convertColumnIndexToModel(column) == 8 && injector.getIMACode1() != null) {
                            this.setToolTipText(String.format("%s %s: %.2f", java.util.ResourceBundle.getBundle("locale").getString("SUBSTRACT_IMA"), entry.getImaCheckPoint(), entry.getImaResult() - entry.getImaError()));
                        } else if (table.convertColumnIndexToModel(column) == 9 && injector.getIMACode2() != null) {
                            this.setToolTipText(String.format("%s %s: %.2f", java.util.ResourceBundle.getBundle("locale").getString("SUBSTRACT_IMA"), entry.getImaCheckPoint(), entry.getImaResult() - entry.getImaError()));
                        } else if (table.convertColumnIndexToModel(column) == 10 && injector.getIMACode3() != null) {
                            this.setToolTipText(String.format("%s %s: %.2f", java.util.ResourceBundle.getBundle("locale").getString("SUBSTRACT_IMA"), entry.getImaCheckPoint(), entry.getImaResult() - entry.getImaError()));
                        } else if (table.convertColumnIndexToModel(column) == 11 && injector.getIMACode4() != null) {
                            this.setToolTipText(String.format("%s %s: %.2f", java.util.ResourceBundle.getBundle("locale").getString("SUBSTRACT_IMA"), entry.getImaCheckPoint(), entry.getImaResult() - entry.getImaError()));
                        } else {
                            this.setToolTipText(null);
                        }
                    } else {
                        this.setToolTipText(null);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return this;
    }

    /**
     * A thin light gray line for neutral labels; the green, red and blue matte borders below are 2
     * pixels on every side and mark tolerance results.
     */
    private final javax.swing.border.Border grayBorder = BorderFactory.createLineBorder(new java.awt.Color(204, 204, 204));

    /**
     * An alias of grayBorder, so every defaultBorder assignment draws the same gray line.
     */
    private final javax.swing.border.Border defaultBorder = this.grayBorder;

    private final javax.swing.border.Border greenBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.GREEN);
    private final javax.swing.border.Border redBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.RED);
    private final javax.swing.border.Border blueBorder = BorderFactory.createMatteBorder(2, 2, 2, 2, java.awt.Color.BLUE);

    /**
     * Created in the constructor. The inlet and outlet labels always stay children of the panel;
     * the actuator label is a child only while actuatorShown has been applied to the layout.
     */
    private javax.swing.JLabel actuatorLabel;
    private javax.swing.JLabel inletLabel;
    private javax.swing.JLabel outletLabel;
}
