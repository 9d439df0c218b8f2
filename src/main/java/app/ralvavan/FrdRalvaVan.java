/*
 * Modal dialog that collects a list of power levels and an auto-start flag. The constructor builds
 * the widgets through initComponents, then fills the automatic tab from the injector's getIsa
 * string, which is split on '+' into three ';'-separated lists. If that string is absent or
 * malformed, the constructor disables the automatic tab. The inner handler reacts to buttons,
 * check boxes and window events: OK turns either the automatic power list or the manual
 * min/max/step range into a descending int array, and every close path goes through closeDialog,
 * which stores 0 or 1 in result. The blowing and warming boxes write through to the injector and
 * to the caller's check boxes as soon as they are toggled.
 */
package app.ralvavan;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;

import app.injection.Injector;
import app.injection.Measurements;

/**
 * The outcome fields selectedPowers, autoStart and result are package-private; the first two are
 * written only on the OK path, and result is written on every close.
 */
public class FrdRalvaVan extends javax.swing.JDialog {

	/**
	 * May be null, as main passes null; every use below checks for null first.
	 */
	private final Injector injector;
	/**
	 * Powers chosen on OK, largest first. The array stays empty on cancel, and can also be empty
	 * after OK when the manual minimum exceeds the maximum or no automatic value parses as an int.
	 */
	int[] selectedPowers = new int[0];
    /**
     * Second '+' part of the getIsa string, split on ';'. It is assigned before the 16-entry
     * check, and the OK handler parses it only when tab 0 is selected.
     */
    private String[] powerValues = new String[0];

    /**
     * Copied from autoStartBox only when OK is pressed.
     */
    boolean autoStart = false;

    /**
     * The caller's check boxes; the handler mirrors every toggle of blowingBox and warmingBox back
     * into them.
     */
    private JCheckBox blowingSetting;
    private JCheckBox warmingSetting;

    /**
     * Filled in the constructor with 70 to 180 inclusive, 111 entries, before either power model
     * is attached to a combo.
     */
    private List<Integer> powerLevels = new ArrayList<Integer>();
    /**
     * getElementAt and getSize are overridden to read straight from powerLevels, while the
     * selected item still lives in each model instance. That is why min and max need two separate
     * models over the same list: one shared model would force both combos to the same selection.
     */
    private final DefaultComboBoxModel minPowerModel = new DefaultComboBoxModel() {

        @Override
        public final Object getElementAt(int index) {
            return powerLevels.get(index);
        }

        @Override
        public final int getSize() {
            return powerLevels.size();
        }

    };

    /**
     * Same view of powerLevels as minPowerModel, with its own selected item so the maximum can
     * differ from the minimum.
     */
    private final DefaultComboBoxModel maxPowerModel = new DefaultComboBoxModel() {


        @Override
        public final Object getElementAt(int index) {
            return powerLevels.get(index);
        }

        @Override
        public final int getSize() {
            return powerLevels.size();
        }

    };

    private javax.swing.JButton cancelButton;
    private javax.swing.JCheckBox autoStartBox;
    private javax.swing.JCheckBox blowingBox;
    private javax.swing.JComboBox maxPowerCombo;
    private javax.swing.JComboBox minPowerCombo;
    private javax.swing.JComboBox stepPowerCombo;
    private javax.swing.JCheckBox warmingBox;
    private javax.swing.JLabel minPowerLabel;
    private javax.swing.JLabel maxPowerLabel;
    private javax.swing.JLabel stepLabel;
    private javax.swing.JLabel maxUnitLabel;
    private javax.swing.JLabel stepUnitLabel;
    private javax.swing.JLabel minUnitLabel;
    private javax.swing.JLabel spacerLabel;
    private javax.swing.JTabbedPane modeTabs;
    private javax.swing.JButton okButton;
    private JPanel autoPanel;
    private JPanel manualPanel;

    /**
     * 1 after OK; 0 after Cancel, Escape or the window close box.
     */
    int result = 0;

    /**
     * Order matters here: powerLevels must be filled and initComponents must create the widgets
     * before any line below touches a combo or check box field.
     */
    public FrdRalvaVan(java.awt.Frame parent, Injector inj, JCheckBox warmingSetting, JCheckBox blowingSetting) {
        super(parent, true);
        this.warmingSetting = warmingSetting;
        this.blowingSetting = blowingSetting;
        for (int i=70;i<=180;i++)
            powerLevels.add(i);
        this.injector = inj;
        initComponents(new ButtonAndWindowHandler());




        // Replaces the selected state that initComponents set to true with the caller's current
        // settings. setSelected fires no ActionEvent, so the handler does not push these values to
        // the injector here.
        blowingBox.setSelected(blowingSetting.isSelected());
        warmingBox.setSelected(warmingSetting.isSelected());
        
        // Replaces the placeholder string model. setSelectedItem(90) succeeds because JComboBox
        // searches the model through getElementAt and finds the equal Integer at index 20; 135
        // sits at index 65.
        minPowerCombo.setModel(minPowerModel);
        minPowerCombo.setSelectedItem(90);
        maxPowerCombo.setModel(maxPowerModel);
        maxPowerCombo.setSelectedItem(135);
        // Step choices run from 5 down to 1, with 3 as the default. With the defaults, the manual
        // range gives 90, 93, … 135, which is 16 values.
        stepPowerCombo.setModel(new DefaultComboBoxModel<Integer>(new Integer[] { 5, 4, 3, 2, 1 }));
        stepPowerCombo.setSelectedItem(3);
        // Called only after each combo has its final model.
        Measurements.decorateBrandCombo(stepPowerCombo);
        Measurements.decorateBrandCombo(maxPowerCombo);
        Measurements.decorateBrandCombo(minPowerCombo);

        // Интерфейс автоматического режима
        boolean isaSupported = false;
        // The string must be non-empty. It is split on '+' and needs at least three parts, and
        // parts beyond the third are ignored. Each of the first three parts, split on ';', must
        // have exactly 16 entries, or isaSupported stays false. String.split drops trailing empty
        // entries, so those do not count toward the 16.
        if (injector != null && injector.getIsa() != null && !injector.getIsa().isEmpty()) {
            String[] tokens = injector.getIsa().split("\\+");
            if (tokens.length >= 3) {
                String[] classes = tokens[0].split("\\;");
                // Assigned before the length check, so it keeps these entries even when the check
                // below fails.
                powerValues = tokens[1].split("\\;");
                String[] codes = tokens[2].split("\\;");
                if (classes.length==16 && powerValues.length==16 && codes.length==16) {
                    isaSupported = true;
                    // Row 0: the first pass also adds a header label in column 0, and classes[i]
                    // goes to column i+1. The 16 entries therefore fill columns 1 to 16, one cell
                    // per entry.
                    for (int i=0;i<16;i++) {
                        if (i==0) {
                            JLabel lb = new JLabel();
                            lb.setText(ResourceBundle.getBundle("locale").getString("LABEL_CLASS"));
                            lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                            lb.setHorizontalAlignment(SwingConstants.TRAILING);
                            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                            gridBagConstraints.gridx = i;
                            gridBagConstraints.gridy = 0;
                            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                            gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                            gridBagConstraints.weightx = 1.0;
                            gridBagConstraints.weighty = 0.0;
                            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                            autoPanel.add(lb, gridBagConstraints);
                        }
                        JLabel lb = new JLabel();
                        lb.setText(classes[i]);
                        lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                        lb.setHorizontalAlignment(SwingConstants.CENTER);
                        lb.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
                        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                        gridBagConstraints.gridx = i+1;
                        gridBagConstraints.gridy = 0;
                        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                        gridBagConstraints.weightx = 1.0;
                        gridBagConstraints.weighty = 0.0;
                        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        autoPanel.add(lb, gridBagConstraints);
                    }
                    // Row 1 follows the same column scheme with the power texts; these are the
                    // exact strings the OK handler later parses.
                    for (int i=0;i<16;i++) {
                        if (i==0) {
                            JLabel lb = new JLabel();
                            lb.setText(ResourceBundle.getBundle("locale").getString("LABEL_POWER"));
                            lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                            lb.setHorizontalAlignment(SwingConstants.TRAILING);
                            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                            gridBagConstraints.gridx = i;
                            gridBagConstraints.gridy = 1;
                            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                            gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                            gridBagConstraints.weightx = 1.0;
                            gridBagConstraints.weighty = 0.0;
                            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                            autoPanel.add(lb, gridBagConstraints);
                        }
                        JLabel lb = new JLabel();
                        lb.setText(powerValues[i]);
                        lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                        lb.setHorizontalAlignment(SwingConstants.CENTER);
                        lb.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
                        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                        gridBagConstraints.gridx = i+1;
                        gridBagConstraints.gridy = 1;
                        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                        gridBagConstraints.ipadx = 8;
                        gridBagConstraints.weightx = 1.0;
                        gridBagConstraints.weighty = 0.0;
                        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        autoPanel.add(lb, gridBagConstraints);
                    }
                    // Row 2 follows the same column scheme with the code texts.
                    for (int i=0;i<16;i++) {
                        if (i==0) {
                            JLabel lb = new JLabel();
                            lb.setText(ResourceBundle.getBundle("locale").getString("LABEL_CODE"));
                            lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                            lb.setHorizontalAlignment(SwingConstants.TRAILING);
                            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                            gridBagConstraints.gridx = i;
                            gridBagConstraints.gridy = 2;
                            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                            gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                            gridBagConstraints.ipadx = 8;
                            gridBagConstraints.weightx = 1.0;
                            gridBagConstraints.weighty = 0.0;
                            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                            autoPanel.add(lb, gridBagConstraints);
                        }
                        JLabel lb = new JLabel();
                        lb.setText(codes[i]);
                        lb.setFont(lb.getFont().deriveFont(lb.getFont().getStyle() | Font.BOLD,lb.getFont().getSize()+2));
                        lb.setHorizontalAlignment(SwingConstants.CENTER);
                        lb.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
                        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
                        gridBagConstraints.gridx = i+1;
                        gridBagConstraints.gridy = 2;
                        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
                        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
                        gridBagConstraints.ipadx = 8;
                        gridBagConstraints.weightx = 1.0;
                        gridBagConstraints.weighty = 0.0;
                        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
                        autoPanel.add(lb, gridBagConstraints);
                    }
                }

            }

        }
        // Tab 0 is the automatic panel and tab 1 the manual one, because initComponents adds them
        // in that order. When the table could not be built, tab 0 is disabled and tab 1 is shown,
        // so the OK handler's automatic branch runs only after a successful parse.
        modeTabs.setEnabledAt(0, isaSupported);
        modeTabs.setSelectedIndex(isaSupported ? 0 : 1);

        // Binds Escape at the root pane for whichever descendant has focus; it closes like Cancel
        // with result 0.
        String cancelName = "cancel";
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {

            public final void actionPerformed(ActionEvent e) {
                closeDialog(0);
            }

        });

        // pack replaces the fixed size set in initComponents, and the dialog is then centred over
        // the parent rather than the screen.
        pack();
        setLocationRelativeTo(parent);

        // Auto-start is checked by default each time a dialog is built.
        autoStartBox.setSelected(true);
    }

    /**
     * result is stored before hiding because, for a modal dialog, setVisible(false) lets the
     * blocked show call return. dispose then releases the window. Called with 1 from OK, and with
     * 0 from Cancel, Escape and the window close box.
     */
    private void closeDialog(int choice) {
        this.result = choice;
    	setVisible(false);
        dispose();
    }

    /**
     * Runs the dialog on its own with a null injector, so only the manual tab is usable. Nimbus is
     * chosen when installed; any failure to set it is logged and the default look is kept.
     */
    public static void main(String[] args) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FrdRalvaVan.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FrdRalvaVan.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FrdRalvaVan.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FrdRalvaVan.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        // The dialog is created and shown on the event dispatch thread.
        java.awt.EventQueue.invokeLater(new Runnable() {

            public final void run() {
                FrdRalvaVan dialog = new FrdRalvaVan(new javax.swing.JFrame(), null, new JCheckBox(), new JCheckBox());
                dialog.addWindowListener(new ExitWindowListener());
                dialog.setVisible(true);
            }

        });
    }

    /**
     * Creates every widget and lays out the content pane grid. The tabs span three columns in row
     * 0, auto-start occupies column 0 over rows 1 and 2, the blowing and warming boxes sit in row
     * 1 and Cancel and OK in row 2, each pair in columns 1 and 2. One handler instance receives
     * both action and window events.
     */
    private void initComponents(ButtonAndWindowHandler handler) {
    	
    	this.modeTabs = new JTabbedPane();
        this.autoPanel = new JPanel();
        this.manualPanel = new JPanel();
        this.minPowerCombo = new javax.swing.JComboBox();
        this.maxPowerCombo = new javax.swing.JComboBox();
        this.stepPowerCombo = new javax.swing.JComboBox();
        this.maxPowerLabel = new javax.swing.JLabel();
        this.minPowerLabel = new javax.swing.JLabel();
        this.stepLabel = new javax.swing.JLabel();
        this.maxUnitLabel = new javax.swing.JLabel();
        this.stepUnitLabel = new javax.swing.JLabel();
        this.minUnitLabel = new javax.swing.JLabel();
        this.spacerLabel = new JLabel();
        this.okButton = new javax.swing.JButton();
        this.cancelButton = new javax.swing.JButton();
        this.blowingBox = new javax.swing.JCheckBox();
        this.warmingBox = new javax.swing.JCheckBox();

    	
        autoStartBox = new javax.swing.JCheckBox();

        // A click on the close box also reaches the handler's windowClosing, which records result
        // 0.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        setResizable(false);
        addWindowListener(handler);

        getContentPane().setLayout(new java.awt.GridBagLayout());
        ResourceBundle res = ResourceBundle.getBundle("locale");

        autoPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(res.getString("FrdRalvaVan.pnISAAuto.border.title")));
        autoPanel.setLayout(new java.awt.GridBagLayout());
        // Added first, so this tab has index 0; the constructor and the OK handler both rely on
        // that index.
        modeTabs.addTab(res.getString("AUTO_MODE"), autoPanel);
        
        manualPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(res.getString("FrdRalvaVan.pnISAManual.border.title")));
        manualPanel.setLayout(new java.awt.GridBagLayout());

        // Placeholder strings only. The constructor swaps in Integer models, and the OK handler
        // casts the selected items to Integer, so this model must not survive construction.
        minPowerCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(minPowerCombo, gridBagConstraints);

        maxPowerCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(maxPowerCombo, gridBagConstraints);

        stepPowerCombo.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(stepPowerCombo, gridBagConstraints);

        maxPowerLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        maxPowerLabel.setText(res.getString("LABEL_MAX_POWER"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(maxPowerLabel, gridBagConstraints);

        minPowerLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        minPowerLabel.setText(res.getString("LABEL_MIN_POWER"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(minPowerLabel, gridBagConstraints);

        stepLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        stepLabel.setText(res.getString("LABEL_STEP"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(stepLabel, gridBagConstraints);

        maxUnitLabel.setFont(maxUnitLabel.getFont().deriveFont(maxUnitLabel.getFont().getStyle() | java.awt.Font.BOLD));
        maxUnitLabel.setText(res.getString("FrdRalvaVan.jLabel4.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(maxUnitLabel, gridBagConstraints);

        stepUnitLabel.setFont(stepUnitLabel.getFont().deriveFont(stepUnitLabel.getFont().getStyle() | java.awt.Font.BOLD));
        stepUnitLabel.setText(res.getString("FrdRalvaVan.jLabel5.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(stepUnitLabel, gridBagConstraints);

        minUnitLabel.setFont(minUnitLabel.getFont().deriveFont(minUnitLabel.getFont().getStyle() | java.awt.Font.BOLD));
        minUnitLabel.setText(res.getString("FrdRalvaVan.jLabel6.text"));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        manualPanel.add(minUnitLabel, gridBagConstraints);

        // The spacer takes all spare weight in row 3, pushing the three input rows to the top of
        // the panel.
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        manualPanel.add(spacerLabel, gridBagConstraints);
        
        modeTabs.addTab(res.getString("MANUAL_MODE"), manualPanel);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(modeTabs, gridBagConstraints);

        okButton.setBackground(new java.awt.Color(102, 255, 102));
        okButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/sc26051.png"))); // NOI18N
        okButton.setText(res.getString("COMMON_OK"));
        okButton.addActionListener(handler);
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(okButton, gridBagConstraints1);
        // As the default button, OK also fires on Enter.
        getRootPane().setDefaultButton(okButton);

        cancelButton.setBackground(new java.awt.Color(255, 153, 153));
        cancelButton.setIcon(new javax.swing.ImageIcon(getClass().getResource("/resources/dialog-cancel.png"))); // NOI18N
        cancelButton.setText(res.getString("COMMON_CANCEL"));
        cancelButton.addActionListener(handler);
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(cancelButton, gridBagConstraints2);

        blowingBox.setBackground(new java.awt.Color(153, 255, 255));
        // Overwritten in the constructor by the caller's blowingSetting state.
        blowingBox.setSelected(true);
        blowingBox.setText(res.getString("ПРОДУВКА"));
        blowingBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        blowingBox.setOpaque(true);
        blowingBox.addActionListener(handler);
        java.awt.GridBagConstraints gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 1;
        gridBagConstraints3.gridy = 1;
        gridBagConstraints3.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints3.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(blowingBox, gridBagConstraints3);

        warmingBox.setBackground(new java.awt.Color(255, 204, 102));
        // Overwritten in the constructor by the caller's warmingSetting state.
        warmingBox.setSelected(true);
        warmingBox.setText(res.getString("ПРОГРЕВ"));
        warmingBox.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        warmingBox.setOpaque(true);
        warmingBox.addActionListener(handler);
        java.awt.GridBagConstraints gridBagConstraints4 = new java.awt.GridBagConstraints();
        gridBagConstraints4.gridx = 2;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints4.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(warmingBox, gridBagConstraints4);

        autoStartBox.setText(res.getString("FrdRalvaVan.cbAutoStart.text"));
        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.gridheight = 2;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints5.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(autoStartBox, gridBagConstraints5);

        // Temporary size: the constructor's pack call replaces it and recentres the dialog on the
        // parent.
        setSize(new java.awt.Dimension(491, 243));
        setLocationRelativeTo(null);
    }

    /**
     * Tells events apart by comparing their source with the dialog's own widgets; dialog always
     * refers to the enclosing instance.
     */
    final class ButtonAndWindowHandler implements java.awt.event.ActionListener,
            java.awt.event.WindowListener {

        private FrdRalvaVan dialog;

        ButtonAndWindowHandler() {
            this.dialog = FrdRalvaVan.this;
        }

        /**
         * Handles OK, Cancel and the two setting boxes; any other source is ignored.
         */
        public final void actionPerformed(java.awt.event.ActionEvent e) {
            if (e.getSource() == dialog.okButton) {
                ArrayList<Integer> powers = new ArrayList<Integer>();
                // Automatic mode parses each power text. Entries that are not integers are
                // skipped, so the list can hold fewer than 16 values or none at all.
                if (dialog.modeTabs.getSelectedIndex()==0) {
                    for (int i=0;i<dialog.powerValues.length;i++) {
                        try {
                            powers.add(Integer.parseInt(dialog.powerValues[i]));
                        } catch (Exception e1) {
                            // игнорируем значения некорректной мощности
                        }
                    }
                } else {
                    // Manual mode checks min, then max, then step. Only the first combo without a
                    // selection is reported, it gets the focus, and the dialog stays open. With
                    // the constructor defaults all three have a selection.
                    if (dialog.minPowerCombo.getSelectedIndex() < 0) {
                        JOptionPane.showMessageDialog(null,
                                ResourceBundle.getBundle("locale").getString("ERROR_MIN_POWER_VALUE"),
                                ResourceBundle.getBundle("locale").getString("TITLE_START_TEST"), JOptionPane.ERROR_MESSAGE);
                        dialog.minPowerCombo.requestFocusInWindow();
                        return;
                    } else if (dialog.maxPowerCombo.getSelectedIndex() < 0) {
                        JOptionPane.showMessageDialog(null,
                                ResourceBundle.getBundle("locale").getString("ERROR_MAX_POWER_VALUE"),
                                ResourceBundle.getBundle("locale").getString("TITLE_START_TEST"), JOptionPane.ERROR_MESSAGE);
                        dialog.maxPowerCombo.requestFocusInWindow();
                        return;
                    } else if (dialog.stepPowerCombo.getSelectedIndex() < 0) {
                        JOptionPane.showMessageDialog(null,
                                ResourceBundle.getBundle("locale").getString("ERROR_STEP_POWER_VALUE"),
                                ResourceBundle.getBundle("locale").getString("TITLE_START_TEST"), JOptionPane.ERROR_MESSAGE);
                        dialog.stepPowerCombo.requestFocusInWindow();
                        return;
                    }
                    // Inclusive range: min 90, max 135, step 3 gives 16 values. A maximum off the
                    // step grid is not reached, so 90 to 100 with step 3 gives 90, 93, 96, 99. If
                    // min exceeds max, nothing is added. The combo values are unboxed again on
                    // every pass.
                    for (int p = (Integer) dialog.minPowerCombo.getSelectedItem(); p <= (Integer) dialog.maxPowerCombo.getSelectedItem(); p += (Integer) dialog.stepPowerCombo.getSelectedItem()) {
                        powers.add(p);
                    }
                }
                // Both modes end up largest first, whatever order the table or range produced;
                // duplicate values from the table are kept.
                Collections.sort(powers, Collections.reverseOrder());

                // A new array replaces the previous one, so the outcome reflects only this OK
                // press.
                dialog.selectedPowers = new int[powers.size()];
                for (int i=0;i<dialog.selectedPowers.length;i++) {
                    dialog.selectedPowers[i] = powers.get(i);
                }
                dialog.autoStart = dialog.autoStartBox.isSelected();
                dialog.closeDialog(1);
            } else if (e.getSource() == dialog.cancelButton) {
                dialog.closeDialog(0);
            } else if (e.getSource() == dialog.blowingBox) {
                if (dialog.injector != null) {
                    dialog.injector.setBlowing(dialog.blowingBox.isSelected());
                }
                dialog.blowingSetting.setSelected(dialog.blowingBox.isSelected());
            } else if (e.getSource() == dialog.warmingBox) {
                if (dialog.injector != null) {
                    dialog.injector.setWarming(dialog.warmingBox.isSelected());
                }
                dialog.warmingSetting.setSelected(dialog.warmingBox.isSelected());
            }
        }

        /**
         * Empty bodies satisfy the WindowListener interface; only windowClosing does any work.
         */
        public final void windowActivated(java.awt.event.WindowEvent e) {
        }

        public final void windowClosed(java.awt.event.WindowEvent e) {
        }

        /**
         * Treats the close box as Cancel by storing result 0.
         */
        public final void windowClosing(java.awt.event.WindowEvent e) {
            if (e.getSource() == dialog) {
                dialog.closeDialog(0);
            }
        }

        public final void windowDeactivated(java.awt.event.WindowEvent e) {
        }

        public final void windowDeiconified(java.awt.event.WindowEvent e) {
        }

        public final void windowIconified(java.awt.event.WindowEvent e) {
        }

        public final void windowOpened(java.awt.event.WindowEvent e) {
        }

    }

}
