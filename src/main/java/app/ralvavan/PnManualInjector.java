/*
 * Builds a Swing settings panel for one manual injector test and keeps its choices both in fields
 * and in a shared Injector object. The selections cascade through action listeners: choosing an
 * injector type selects a piezo index, the piezo index rebuilds the power list and selects a
 * power, and the power reloads the open type list and selects an entry, each step writing type,
 * piezo and power back into the Injector. Spinner listeners round and clamp duration and pressure,
 * and a pressure change also updates testPlan and flags a running measure task. device,
 * controlButton and measureTask are read here but never assigned in this class, and the cascade
 * and the measure button stay inert while device is null. stopMeasureTask asks a running task to
 * stop and waits for it.
 */
package app.ralvavan;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Measurements;
import app.injection.Injector;
import app.injection.OpenType;
import app.injection.TestPlan;

/**
 * The panel is both the view and the holder of the current settings: Swing controls show them, the
 * Integer fields below mirror them after each listener run, and the cascade handlers copy type,
 * piezo and power into injector.
 */
public class PnManualInjector extends JPanel {

	/**
	 * Used only by stopMeasureTask, to record an interruption or failure while waiting for the
	 * task.
	 */
	private static final Logger logger = LoggerFactory
			.getLogger(PnManualInjector.class);

	/**
	 * Read only by updateEnabledState, which copies its enabled flag to the inputs; it is never
	 * assigned in this class, so it stays null and that method does nothing until other code in
	 * the package sets it.
	 */
	JButton controlButton = null;
	/**
	 * Created at the end of the constructor. The cascade handlers read its stored open type id,
	 * piezo and power to choose defaults, and write the injector type index, piezo and power back
	 * into it.
	 */
	Injector injector = null;
	/**
	 * Created with id -1 in the constructor; the pressure listener passes each normalized pressure
	 * to it, but only while measureTask is running.
	 */
	TestPlan testPlan = null;
	/**
	 * Text of the selected injector type item, or null; onPowerChanged returns without changes
	 * while it is null.
	 */
	String injectorType = null;
	/**
	 * Selected index of piezoCombo, not an item value; null after updatePowerOptions finds no
	 * selection, no device or no injector.
	 */
	Integer piezo = null;
	/**
	 * Power value taken from powerCombo; when set by updatePowerOptions or onPowerChanged it is
	 * always one of the powerOptions entries.
	 */
	Integer power = null;
	/**
	 * Id of the selected OpenType, set only through onOpenTypeChanged and cleared at the start of
	 * onPowerChanged.
	 */
	Integer openTypeId = null;
	/**
	 * Starting values: duration and pressure seed the spinners, pulse and shutterPulse choose the
	 * initial combo indexes, and the combo listeners overwrite frequency, pulse and shutterPulse
	 * whenever they fire.
	 */
	Integer frequency = 1000;
	Integer duration = 500;
	Integer pressure = 200;
	Integer pulse = 1000;
	Integer shutterPulse = 50;
	Integer retryCount = 2;

	/**
	 * Backing list of powerModel; updatePowerOptions clears and refills it in place.
	 */
	private List<Integer> powerOptions = new ArrayList<Integer>();
	/**
	 * getElementAt and getSize read powerOptions directly, so JComboBox lookups such as
	 * setSelectedItem and getSelectedIndex search whatever the list holds at that moment, while
	 * the selected item itself is still stored by DefaultComboBoxModel, which does not check that
	 * it is in the list.
	 */
	private final javax.swing.DefaultComboBoxModel powerModel = new javax.swing.DefaultComboBoxModel() {
		public final Object getElementAt(final int i) {
			return PnManualInjector.this.powerOptions.get(i);
		}

		public final int getSize() {
			return PnManualInjector.this.powerOptions.size();
		}
	};

	/**
	 * Backing list of openTypeModel, refilled by onPowerChanged with the result of
	 * OpenType.findByInjector.
	 */
	private List<OpenType> openTypeOptions = new ArrayList<OpenType>();
	/**
	 * Same live view as powerModel, over openTypeOptions.
	 */
	private final javax.swing.DefaultComboBoxModel openTypeModel = new DefaultComboBoxModel() {
		public final Object getElementAt(final int i) {
			return PnManualInjector.this.openTypeOptions.get(i);
		}

		public final int getSize() {
			return PnManualInjector.this.openTypeOptions.size();
		}
	};

	private JComboBox frequencyCombo;
	private JComboBox injectorTypeCombo;
	/**
	 * Package-visible like valveCombo and measureButton; the inlet/outlet and valve choices are
	 * not copied into any field, so they exist only as the combos' selections.
	 */
	JComboBox inletCombo;
	private JComboBox openTypeCombo;
	private JComboBox piezoCombo;
	private JComboBox powerCombo;
	private JComboBox pulseCombo;
	private JComboBox shutterPulseCombo;
	JComboBox valveCombo;
	private JSpinner durationSpinner;
	private JSpinner pressureSpinner;
	private JButton decreaseButton;
	private JButton increaseButton;
	JButton measureButton;
	private JSeparator injectorSeparator;
	private JSeparator pulseSeparator;
	private JSeparator frequencySeparator;
	private JSeparator measureSeparator;
	private JSeparator bottomSeparator;
	private JSeparator pressureSeparator;
	private JSeparator actionSeparator;
	private JLabel currentFrequencyLabel;
	private JLabel durationLabel;
	private JLabel frequencyLabel;
	private JLabel injectorTypeLabel;
	private JLabel measureLabel;
	private JLabel openTypeLabel;
	private JLabel piezoLabel;
	private JLabel powerLabel;
	private JLabel pressureLabel;
	private JLabel pulseLabel;
	private JLabel shutterPulseLabel;
	private JPanel pressurePanel;

	/**
	 * Counted as running only while non-null, not done and not cancelled; the pressure listener
	 * and stopMeasureTask use this same test, and the field is never assigned in this class.
	 */
	FillingTestWorker measureTask = null;

	/**
	 * Shows the panel alone in a frame, built on the event dispatch thread; device stays null
	 * there, so the selection cascade and the measure button do nothing.
	 */
	public static void main(final String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				final JFrame frame = new JFrame("JSpinnerTest");
				frame.add(new PnManualInjector());
				frame.setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
				frame.pack();
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Never assigned in this class. updatePowerOptions, onInjectorTypeChanged, onPowerChanged and
	 * the measure button all return without effect while it is null; onOpenTypeChanged does not
	 * check it.
	 */
	PumpController device;
			
	/**
	 * Creates and lays out every control first, and only at the end creates injector and testPlan,
	 * installs the real models and renderers and makes the initial selections, so listeners fired
	 * earlier find injector still null.
	 */
	public PnManualInjector() {

		new ButtonGroup();

		this.injectorTypeLabel = new JLabel();
		this.injectorTypeCombo = new JComboBox<>();
		this.piezoLabel = new JLabel();
		this.piezoCombo = new JComboBox<>();
		this.openTypeLabel = new JLabel();
		this.powerLabel = new JLabel();
		this.powerCombo = new JComboBox<>();
		this.openTypeCombo = new JComboBox<>();
		this.pressureLabel = new JLabel();
		this.durationSpinner = new JSpinner();
		this.durationLabel = new JLabel();
		this.pulseLabel = new JLabel();
		this.currentFrequencyLabel = new JLabel();
		this.valveCombo = new JComboBox<>();
		this.pressureSeparator = new JSeparator();
		this.shutterPulseLabel = new JLabel();
		this.shutterPulseCombo = new JComboBox<>();
		this.frequencyLabel = new JLabel();
		this.frequencyCombo = new JComboBox<>();
		this.pulseCombo = new JComboBox<>();
		this.pulseSeparator = new JSeparator();
		this.frequencySeparator = new JSeparator();
		this.injectorSeparator = new JSeparator();
		this.bottomSeparator = new JSeparator();
		this.measureLabel = new JLabel();
		this.inletCombo = new JComboBox<>();
		this.measureSeparator = new JSeparator();
		this.pressurePanel = new JPanel();
		this.pressureSpinner = new JSpinner();
		this.decreaseButton = new JButton();
		this.increaseButton = new JButton();
		this.actionSeparator = new JSeparator();
		this.measureButton = new JButton();

		this.setBorder(BorderFactory.createTitledBorder(""));
		// Labels sit in column 0 and inputs in column 1 with weightx 1.0, so the inputs take the
		// extra width. Rows are added out of order and unused row numbers take no height; the
		// weighty 1.0 of bottomSeparator in row 24 takes all extra height and keeps the rest at
		// the top.
		this.setLayout(new java.awt.GridBagLayout());

		// Every label gets this treatment: its current font turned bold and two points larger, and
		// setOpaque(true) so its background is painted.
		this.injectorTypeLabel.setFont(this.injectorTypeLabel.getFont()
				.deriveFont(this.injectorTypeLabel.getFont().getStyle() | java.awt.Font.BOLD,
						this.injectorTypeLabel.getFont().getSize() + 2));
		// getBundle throws MissingResourceException when no bundle named locale is found, and
		// getString throws the same for an absent key, so the constructor fails on either.
		final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("locale");
		this.injectorTypeLabel.setText(bundle.getString("PnManualInjector.lbInjectorType.text"));
		this.injectorTypeLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints;
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.injectorTypeLabel, gridBagConstraints);

		this.injectorTypeCombo.setFont(this.injectorTypeCombo.getFont().deriveFont(
				this.injectorTypeCombo.getFont().getStyle() | java.awt.Font.BOLD));
		// Placeholder items; the brand list installed near the end of the constructor replaces
		// them.
		this.injectorTypeCombo.setModel(new DefaultComboBoxModel<>(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// Fires on every selection, programmatic ones included.
		this.injectorTypeCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PnManualInjector.this.onInjectorTypeChanged();
			}
		});
		java.awt.GridBagConstraints gridBagConstraints1;
		gridBagConstraints1 = new java.awt.GridBagConstraints();
		gridBagConstraints1.gridx = 1;
		gridBagConstraints1.gridy = 3;
		gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints1.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.injectorTypeCombo, gridBagConstraints1);

		this.piezoLabel.setFont(this.piezoLabel.getFont().deriveFont(
				this.piezoLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.piezoLabel.getFont().getSize() + 2));
		this.piezoLabel.setText(bundle.getString("PnManualInjector.lbPiezo.text"));
		this.piezoLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints2;
		gridBagConstraints2 = new java.awt.GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 4;
		gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints2.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.piezoLabel, gridBagConstraints2);

		this.piezoCombo.setFont(this.piezoCombo.getFont().deriveFont(
				this.piezoCombo.getFont().getStyle() | java.awt.Font.BOLD));
		this.piezoCombo.setForeground(new java.awt.Color(204, 0, 0));
		// Each piezo selection, including those made by onInjectorTypeChanged, rebuilds the power
		// list.
		this.piezoCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PnManualInjector.this.updatePowerOptions();
			}
		});
		java.awt.GridBagConstraints gridBagConstraints3;
		gridBagConstraints3 = new java.awt.GridBagConstraints();
		gridBagConstraints3.gridx = 1;
		gridBagConstraints3.gridy = 4;
		gridBagConstraints3.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.piezoCombo, gridBagConstraints3);

		this.openTypeLabel.setFont(this.openTypeLabel.getFont().deriveFont(
				this.openTypeLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.openTypeLabel.getFont().getSize() + 2));
		this.openTypeLabel.setText(bundle.getString("PnManualInjector.lbOpenType.text"));
		this.openTypeLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints4;
		gridBagConstraints4 = new java.awt.GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 6;
		gridBagConstraints4.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints4.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints4.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.openTypeLabel, gridBagConstraints4);

		this.powerLabel.setFont(this.powerLabel.getFont().deriveFont(
				this.powerLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.powerLabel.getFont().getSize() + 2));
		this.powerLabel.setText(bundle.getString("PnManualInjector.lbPower.text"));
		this.powerLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints5;
		gridBagConstraints5 = new java.awt.GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 5;
		gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints5.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints5.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.powerLabel, gridBagConstraints5);

		this.powerCombo.setFont(this.powerCombo.getFont().deriveFont(
				this.powerCombo.getFont().getStyle() | java.awt.Font.BOLD));
		// Also fires from updatePowerOptions when it selects a power, so onPowerChanged runs
		// nested inside that call.
		this.powerCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PnManualInjector.this.onPowerChanged();
			}
		});
		java.awt.GridBagConstraints gridBagConstraints6;
		gridBagConstraints6 = new java.awt.GridBagConstraints();
		gridBagConstraints6.gridx = 1;
		gridBagConstraints6.gridy = 5;
		gridBagConstraints6.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.powerCombo, gridBagConstraints6);

		this.openTypeCombo.setFont(this.openTypeCombo.getFont().deriveFont(
				this.openTypeCombo.getFont().getStyle() | java.awt.Font.BOLD));
		// Runs on every open type selection, including the clearing and choosing done inside
		// onPowerChanged.
		this.openTypeCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PnManualInjector.this.onOpenTypeChanged();
			}
		});
		java.awt.GridBagConstraints gridBagConstraints7;
		gridBagConstraints7 = new java.awt.GridBagConstraints();
		gridBagConstraints7.gridx = 1;
		gridBagConstraints7.gridy = 6;
		gridBagConstraints7.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints7.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.openTypeCombo, gridBagConstraints7);

		this.pressureLabel.setFont(this.pressureLabel.getFont().deriveFont(
				this.pressureLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.pressureLabel.getFont().getSize() + 2));
		this.pressureLabel.setText(bundle.getString("PnManualInjector.lbPressure.text"));
		this.pressureLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints8;
		gridBagConstraints8 = new java.awt.GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 22;
		gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints8.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints8.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.pressureLabel, gridBagConstraints8);

		this.durationSpinner.setFont(this.durationSpinner.getFont().deriveFont(
				this.durationSpinner.getFont().getStyle() | java.awt.Font.BOLD));
		// Initial 0, bounds 0 to 3000, step 5: the arrows and the formatted editor keep to these
		// bounds, while the listener below applies its own rules.
		this.durationSpinner.setModel(new javax.swing.SpinnerNumberModel(
				Integer.valueOf(0), Integer.valueOf(0),
				Integer.valueOf(3000), Integer.valueOf(5)));
		// The # pattern shows whole numbers without grouping separators.
		this.durationSpinner.setEditor(new JSpinner.NumberEditor(
				this.durationSpinner, "#"));
		// Set before the listener is attached, so 500 is stored without passing through the
		// normalization.
		this.durationSpinner.setValue(this.duration);
		this.durationSpinner
				.addChangeListener(new javax.swing.event.ChangeListener() {
					public void stateChanged(
							final javax.swing.event.ChangeEvent evt) {
						// Examples: 42 becomes 100, 503 becomes 505, 0 stays 0. Writing the result
						// back fires this listener again only if the value changed, and that
						// second pass finds it already normalized, so the recursion ends after one
						// extra call.
						int value = ((Integer) PnManualInjector.this.durationSpinner
								.getModel().getValue()).intValue();

						// at least 100 unless zero, rounded up to a multiple of 5
						if (value < 0 || ((value > 0) && (value < 100))) {
							value = 100;
						}
						while ((value % 5) != 0) {
							value++;
						}
						PnManualInjector.this.duration = Integer.valueOf(value);
						PnManualInjector.this.durationSpinner.getModel()
								.setValue(PnManualInjector.this.duration);
					}
				});
		java.awt.GridBagConstraints gridBagConstraints9;
		gridBagConstraints9 = new java.awt.GridBagConstraints();
		gridBagConstraints9.gridx = 1;
		gridBagConstraints9.gridy = 16;
		gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints9.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints9.weightx = 1.0;
		gridBagConstraints9.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.durationSpinner, gridBagConstraints9);

		this.durationLabel.setFont(this.durationLabel.getFont()
				.deriveFont(this.durationLabel.getFont().getStyle() | java.awt.Font.BOLD,
						this.durationLabel.getFont().getSize() + 2));
		this.durationLabel.setText(bundle.getString("PnManualInjector.lbDuration.text"));
		this.durationLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints10;
		gridBagConstraints10 = new java.awt.GridBagConstraints();
		gridBagConstraints10.gridx = 0;
		gridBagConstraints10.gridy = 16;
		gridBagConstraints10.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints10.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints10.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.durationLabel, gridBagConstraints10);

		this.pulseLabel.setFont(this.pulseLabel.getFont().deriveFont(
				this.pulseLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.pulseLabel.getFont().getSize() + 2));
		this.pulseLabel.setText(bundle.getString("PnManualInjector.lbPulse.text"));
		this.pulseLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints11;
		gridBagConstraints11 = new java.awt.GridBagConstraints();
		gridBagConstraints11.gridx = 0;
		gridBagConstraints11.gridy = 8;
		gridBagConstraints11.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints11.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints11.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.pulseLabel, gridBagConstraints11);

		this.currentFrequencyLabel.setFont(this.currentFrequencyLabel
				.getFont().deriveFont(
						this.currentFrequencyLabel.getFont().getStyle()
								| java.awt.Font.BOLD, this.currentFrequencyLabel
								.getFont().getSize() + 2));
		this.currentFrequencyLabel.setText(bundle.getString("PnManualInjector.lbCurrentTestFrequency2.text"));
		this.currentFrequencyLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints12;
		gridBagConstraints12 = new java.awt.GridBagConstraints();
		gridBagConstraints12.gridx = 0;
		gridBagConstraints12.gridy = 11;
		gridBagConstraints12.fill = java.awt.GridBagConstraints.HORIZONTAL;
		// This row uses 16 pixels of internal width padding and no side insets, unlike the other
		// rows.
		gridBagConstraints12.ipadx = 16;
		gridBagConstraints12.anchor = java.awt.GridBagConstraints.NORTHWEST;
		this.add(this.currentFrequencyLabel, gridBagConstraints12);

		this.valveCombo.setFont(this.valveCombo.getFont().deriveFont(
				this.valveCombo.getFont().getStyle() | java.awt.Font.BOLD,
				this.valveCombo.getFont().getSize() + 2));
		this.valveCombo.setModel(new DefaultComboBoxModel<>(new String[] {
				bundle.getString("LABEL_VALVE_EMPTY"),
				bundle.getString("LABEL_VALVE_VETURI"),
				bundle.getString("LABEL_VALVE_LOCKUP") }));
		// Empty; selecting a valve changes no field.
		this.valveCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
			}
		});
		java.awt.GridBagConstraints gridBagConstraints13;
		gridBagConstraints13 = new java.awt.GridBagConstraints();
		gridBagConstraints13.gridx = 1;
		gridBagConstraints13.gridy = 11;
		gridBagConstraints13.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints13.ipadx = 16;
		gridBagConstraints13.anchor = java.awt.GridBagConstraints.NORTHWEST;
		this.add(this.valveCombo, gridBagConstraints13);

		java.awt.GridBagConstraints gridBagConstraints14;
		gridBagConstraints14 = new java.awt.GridBagConstraints();
		gridBagConstraints14.gridx = 0;
		gridBagConstraints14.gridy = 10;
		gridBagConstraints14.gridwidth = 2;
		gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints14.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints14.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.pressureSeparator, gridBagConstraints14);

		this.shutterPulseLabel.setFont(this.shutterPulseLabel.getFont()
				.deriveFont(
						this.shutterPulseLabel.getFont().getStyle()
								| java.awt.Font.BOLD, this.shutterPulseLabel
								.getFont().getSize() + 2));
		this.shutterPulseLabel.setText(bundle.getString("PnManualInjector.lbPulseShuter.text"));
		this.shutterPulseLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints15;
		gridBagConstraints15 = new java.awt.GridBagConstraints();
		gridBagConstraints15.gridx = 0;
		gridBagConstraints15.gridy = 9;
		gridBagConstraints15.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints15.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints15.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.shutterPulseLabel, gridBagConstraints15);

		this.shutterPulseCombo.setFont(this.shutterPulseCombo.getFont()
				.deriveFont(
						this.shutterPulseCombo.getFont().getStyle()
								| java.awt.Font.BOLD));
		this.shutterPulseCombo.setModel(new DefaultComboBoxModel<>(
				new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
		// Index 0 counts as no value: shutterPulse stays null and the combo is put back on index
		// 0, which also turns a cleared selection (-1) into index 0. From index 1 up the item text
		// is parsed, e.g. an item reading 50 gives 50. The nested setSelectedIndex does not
		// re-enter this listener, since JComboBox ignores action events raised while it is already
		// firing one.
		this.shutterPulseCombo
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(final java.awt.event.ActionEvent evt) {
						PnManualInjector.this.shutterPulse = null;
						if (PnManualInjector.this.shutterPulseCombo
								.getSelectedIndex() > 0) {
							PnManualInjector.this.shutterPulse = Integer
									.parseInt(PnManualInjector.this.shutterPulseCombo
											.getSelectedItem().toString());
						} else {
							PnManualInjector.this.shutterPulseCombo
									.setSelectedIndex(0);
						}
					}
				});
		java.awt.GridBagConstraints gridBagConstraints16;
		gridBagConstraints16 = new java.awt.GridBagConstraints();
		gridBagConstraints16.gridx = 1;
		gridBagConstraints16.gridy = 9;
		gridBagConstraints16.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints16.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints16.weightx = 1.0;
		gridBagConstraints16.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.shutterPulseCombo, gridBagConstraints16);

		this.frequencyLabel.setFont(this.frequencyLabel.getFont()
				.deriveFont(this.frequencyLabel.getFont().getStyle() | java.awt.Font.BOLD,
						this.frequencyLabel.getFont().getSize() + 2));
		this.frequencyLabel.setText(bundle.getString("PnManualInjector.lbFrequency.text"));
		this.frequencyLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints17;
		gridBagConstraints17 = new java.awt.GridBagConstraints();
		gridBagConstraints17.gridx = 0;
		gridBagConstraints17.gridy = 15;
		gridBagConstraints17.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints17.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints17.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.frequencyLabel, gridBagConstraints17);

		this.frequencyCombo.setFont(this.frequencyCombo.getFont().deriveFont(
				this.frequencyCombo.getFont().getStyle()
						| java.awt.Font.BOLD));
		this.frequencyCombo.setModel(new DefaultComboBoxModel<>(new String[] {
				"Item 1", "Item 2", "Item 3", "Item 4" }));
		this.frequencyCombo
				.addActionListener(new java.awt.event.ActionListener() {
					// Integer.parseInt runs on the item text, so every frequency item must read as
					// a decimal integer.
					public void actionPerformed(final java.awt.event.ActionEvent evt) {
						PnManualInjector.this.frequency = Integer
								.parseInt(PnManualInjector.this.frequencyCombo
										.getSelectedItem().toString());
					}
				});
		java.awt.GridBagConstraints gridBagConstraints18;
		gridBagConstraints18 = new java.awt.GridBagConstraints();
		gridBagConstraints18.gridx = 1;
		gridBagConstraints18.gridy = 15;
		gridBagConstraints18.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints18.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints18.weightx = 1.0;
		gridBagConstraints18.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.frequencyCombo, gridBagConstraints18);

		this.pulseCombo.setFont(this.pulseCombo.getFont().deriveFont(
				this.pulseCombo.getFont().getStyle() | java.awt.Font.BOLD));
		this.pulseCombo.setModel(new DefaultComboBoxModel<>(new String[] {
				"Item 1", "Item 2", "Item 3", "Item 4" }));
		// Unlike the shutter pulse, index 0 is a real value here; only a cleared selection (-1)
		// leaves pulse null.
		this.pulseCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				PnManualInjector.this.pulse = null;
				if (PnManualInjector.this.pulseCombo.getSelectedIndex() >= 0) {
					PnManualInjector.this.pulse = Integer
							.parseInt(PnManualInjector.this.pulseCombo
									.getSelectedItem().toString());
				}
			}
		});
		java.awt.GridBagConstraints gridBagConstraints19;
		gridBagConstraints19 = new java.awt.GridBagConstraints();
		gridBagConstraints19.gridx = 1;
		gridBagConstraints19.gridy = 8;
		gridBagConstraints19.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints19.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints19.weightx = 1.0;
		gridBagConstraints19.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.pulseCombo, gridBagConstraints19);

		java.awt.GridBagConstraints gridBagConstraints20;
		gridBagConstraints20 = new java.awt.GridBagConstraints();
		gridBagConstraints20.gridx = 0;
		gridBagConstraints20.gridy = 7;
		gridBagConstraints20.gridwidth = 2;
		gridBagConstraints20.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints20.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints20.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.pulseSeparator, gridBagConstraints20);

		java.awt.GridBagConstraints gridBagConstraints21;
		gridBagConstraints21 = new java.awt.GridBagConstraints();
		gridBagConstraints21.gridx = 0;
		gridBagConstraints21.gridy = 12;
		gridBagConstraints21.gridwidth = 2;
		gridBagConstraints21.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints21.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints21.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.frequencySeparator, gridBagConstraints21);

		java.awt.GridBagConstraints gridBagConstraints22;
		gridBagConstraints22 = new java.awt.GridBagConstraints();
		gridBagConstraints22.gridx = 0;
		gridBagConstraints22.gridy = 2;
		gridBagConstraints22.gridwidth = 2;
		gridBagConstraints22.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints22.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints22.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.injectorSeparator, gridBagConstraints22);

		java.awt.GridBagConstraints gridBagConstraints23;
		gridBagConstraints23 = new java.awt.GridBagConstraints();
		gridBagConstraints23.gridx = 0;
		gridBagConstraints23.gridy = 24;
		gridBagConstraints23.gridwidth = 2;
		gridBagConstraints23.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints23.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints23.weighty = 1.0;
		gridBagConstraints23.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.bottomSeparator, gridBagConstraints23);

		this.measureLabel.setFont(this.measureLabel.getFont().deriveFont(
				this.measureLabel.getFont().getStyle() | java.awt.Font.BOLD,
				this.measureLabel.getFont().getSize() + 2));
		this.measureLabel.setText(bundle.getString("PnManualInjector.lbMeasure.text"));
		this.measureLabel.setOpaque(true);
		java.awt.GridBagConstraints gridBagConstraints24;
		gridBagConstraints24 = new java.awt.GridBagConstraints();
		gridBagConstraints24.gridx = 0;
		gridBagConstraints24.gridy = 13;
		gridBagConstraints24.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints24.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints24.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.measureLabel, gridBagConstraints24);

		this.inletCombo.setFont(this.inletCombo.getFont().deriveFont(
				this.inletCombo.getFont().getStyle() | java.awt.Font.BOLD));
		this.inletCombo.setModel(new DefaultComboBoxModel<>(new String[] {
				bundle.getString("LABEL_INLET"),
				bundle.getString("LABEL_OUTLET") }));
		this.inletCombo.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
			}
		});
		java.awt.GridBagConstraints gridBagConstraints25;
		gridBagConstraints25 = new java.awt.GridBagConstraints();
		gridBagConstraints25.gridx = 1;
		gridBagConstraints25.gridy = 13;
		gridBagConstraints25.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints25.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints25.weightx = 1.0;
		gridBagConstraints25.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.inletCombo, gridBagConstraints25);

		java.awt.GridBagConstraints gridBagConstraints26;
		gridBagConstraints26 = new java.awt.GridBagConstraints();
		gridBagConstraints26.gridx = 0;
		gridBagConstraints26.gridy = 14;
		gridBagConstraints26.gridwidth = 2;
		gridBagConstraints26.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints26.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints26.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.measureSeparator, gridBagConstraints26);

		// Minus button, spinner and plus button sit in columns 0, 1 and 2 of this inner panel,
		// which occupies one cell in column 1 of row 22.
		this.pressurePanel.setLayout(new java.awt.GridBagLayout());

		this.pressureSpinner.setFont(this.pressureSpinner.getFont().deriveFont(
				this.pressureSpinner.getFont().getStyle() | java.awt.Font.BOLD));
		// Initial 10, bounds 10 to 1800, step 10. The arrows stop at 10, but
		// SpinnerNumberModel.setValue does not enforce the bounds and the listener clamps at 0, so
		// the minus button can store 0.
		this.pressureSpinner.setModel(new javax.swing.SpinnerNumberModel(
				Integer.valueOf(10), Integer.valueOf(10),
				Integer.valueOf(1800), Integer.valueOf(10)));
		this.pressureSpinner
				.setEditor(new JSpinner.NumberEditor(this.pressureSpinner, "#"));
		this.pressureSpinner.setValue(this.pressure);
		this.pressureSpinner
				.addChangeListener(new javax.swing.event.ChangeListener() {
					public void stateChanged(
							final javax.swing.event.ChangeEvent evt) {
						// Examples: 195 becomes 200, and 1805 rounds to 1810 and is clamped to
						// 1800. A negative value rounds toward zero, e.g. -55 to -50, before the
						// clamp turns it into 0. The minus button is disabled only at 0 and the
						// plus button only at 1800.
						final Integer value = (Integer) PnManualInjector.this.pressureSpinner
								.getModel().getValue();
						// rounded up to a multiple of 10 and kept within 0..1800
						int pressure = value.intValue();
						while ((pressure % 10) != 0) {
							pressure++;
						}
						pressure = Math.min(Math.max(pressure, 0), 1800);

						PnManualInjector.this.decreaseButton.setEnabled(pressure != 0);
						PnManualInjector.this.increaseButton.setEnabled(pressure != 1800);

						// Writing back fires this listener once more only when rounding or
						// clamping changed the value; the nested pass stores the same result.
						PnManualInjector.this.pressureSpinner.getModel().setValue(
								pressure);
						PnManualInjector.this.pressure = pressure;

						// With a running task, the new pressure also goes into testPlan and the
						// task's pendingPressure flag is set; otherwise only the field and the
						// spinner change.
						if ((PnManualInjector.this.measureTask != null)
								&& (!PnManualInjector.this.measureTask.isDone())
								&& (!PnManualInjector.this.measureTask
										.isCancelled())) {
							PnManualInjector.this.testPlan
									.setPressure(PnManualInjector.this.pressure);
							PnManualInjector.this.measureTask.pendingPressure = true;
						}
					}
				});
		java.awt.GridBagConstraints gridBagConstraints27;
		gridBagConstraints27 = new java.awt.GridBagConstraints();
		gridBagConstraints27.gridx = 1;
		gridBagConstraints27.gridy = 0;
		gridBagConstraints27.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints27.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints27.weightx = 1.0;
		this.pressurePanel.add(this.pressureSpinner, gridBagConstraints27);

		// getResource returns null for a missing image and the ImageIcon constructor then throws,
		// so both button images must be on the class path.
		this.decreaseButton.setIcon(new ImageIcon(getClass().getResource(
				"/resources/buttonminus.png")));
		this.decreaseButton.setToolTipText("-100");
		this.decreaseButton.setMaximumSize(new java.awt.Dimension(28, 28));
		this.decreaseButton.setMinimumSize(new java.awt.Dimension(28, 28));
		this.decreaseButton.setPreferredSize(new java.awt.Dimension(28, 28));
		this.decreaseButton
				.addActionListener(new java.awt.event.ActionListener() {
					// Subtracts 100 and leaves rounding and clamping to the change listener: 150
					// gives 50, and 60 gives -40, stored as 0. The range test skips the step when
					// the model holds a value outside 0 to 1800.
					public void actionPerformed(final java.awt.event.ActionEvent evt) {
						final Integer value = (Integer) PnManualInjector.this.pressureSpinner
								.getModel().getValue();
						final int pressure = value.intValue();
						if (pressure >= 0 && pressure <= 1800) {
							PnManualInjector.this.pressureSpinner
									.setValue(Integer.valueOf(pressure - 100));
						}
					}
				});
		java.awt.GridBagConstraints gridBagConstraints28;
		gridBagConstraints28 = new java.awt.GridBagConstraints();
		gridBagConstraints28.gridx = 0;
		gridBagConstraints28.gridy = 0;
		gridBagConstraints28.anchor = java.awt.GridBagConstraints.NORTHWEST;
		this.pressurePanel.add(this.decreaseButton, gridBagConstraints28);

		this.increaseButton.setIcon(new ImageIcon(getClass().getResource(
				"/resources/buttonplus.png")));
		this.increaseButton.setToolTipText("+100");
		this.increaseButton.setMaximumSize(new java.awt.Dimension(28, 28));
		this.increaseButton.setMinimumSize(new java.awt.Dimension(28, 28));
		this.increaseButton.setPreferredSize(new java.awt.Dimension(28, 28));
		this.increaseButton
				.addActionListener(new java.awt.event.ActionListener() {
					// Adds 100 the same way: 1750 gives 1850, which the listener clamps to 1800.
					public void actionPerformed(final java.awt.event.ActionEvent evt) {
						final Integer value = (Integer) PnManualInjector.this.pressureSpinner
								.getModel().getValue();
						final int pressure = value.intValue();
						if (pressure >= 0 && pressure <= 1800) {
							PnManualInjector.this.pressureSpinner
									.setValue(Integer.valueOf(pressure + 100));
						}
					}
				});
		java.awt.GridBagConstraints gridBagConstraints29;
		gridBagConstraints29 = new java.awt.GridBagConstraints();
		gridBagConstraints29.gridx = 2;
		gridBagConstraints29.gridy = 0;
		gridBagConstraints29.anchor = java.awt.GridBagConstraints.NORTHWEST;
		this.pressurePanel.add(this.increaseButton, gridBagConstraints29);

		java.awt.GridBagConstraints gridBagConstraints30;
		gridBagConstraints30 = new java.awt.GridBagConstraints();
		gridBagConstraints30.gridx = 1;
		gridBagConstraints30.gridy = 22;
		gridBagConstraints30.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints30.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints30.weightx = 1.0;
		gridBagConstraints30.insets = new java.awt.Insets(0, 3, 0, 3);
		this.add(this.pressurePanel, gridBagConstraints30);

		java.awt.GridBagConstraints gridBagConstraints31;
		gridBagConstraints31 = new java.awt.GridBagConstraints();
		gridBagConstraints31.gridx = 0;
		gridBagConstraints31.gridy = 21;
		gridBagConstraints31.gridwidth = 2;
		gridBagConstraints31.fill = java.awt.GridBagConstraints.HORIZONTAL;
		gridBagConstraints31.anchor = java.awt.GridBagConstraints.NORTHWEST;
		gridBagConstraints31.insets = new java.awt.Insets(6, 6, 6, 6);
		this.add(this.actionSeparator, gridBagConstraints31);

		this.measureButton.setBackground(new java.awt.Color(51, 51, 255));
		this.measureButton.setFont(this.measureButton.getFont().deriveFont(
				this.measureButton.getFont().getStyle() | java.awt.Font.BOLD,
				this.measureButton.getFont().getSize() + 6));
		this.measureButton.setForeground(new java.awt.Color(255, 255, 255));
		this.measureButton.setText(bundle.getString("PnManualInjector.jButton3.text"));
		this.measureButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				
				// device is never assigned inside this class, so the owner of the panel must set
				// it; without it the button does nothing. The busy flag brackets the whole sequence.
				if (device == null) return;
				device.setBusy(true);
				try {
				device.resetState();
				// release is called only when either reading is above 1000.0; exactly 1000.0 does
				// not trigger it.
				if(device.pressureA>1000.0 || device.pressureB>1000.0) device.release();
				device.setDelay(10);
				device.refresh();
				// fillQueue runs only when pendingItems is empty after the first refresh; a
				// non-empty queue is left alone, and refresh runs again in both cases.
				if(device.pendingItems.isEmpty()) device.fillQueue();
				device.refresh();				
				} finally {
				device.setBusy(false);
				}
			}
		});
		java.awt.GridBagConstraints gridBagConstraints32;
		gridBagConstraints32 = new java.awt.GridBagConstraints();
		gridBagConstraints32.gridx = 0;
		gridBagConstraints32.gridy = 23;
		gridBagConstraints32.gridwidth = 2;
		gridBagConstraints32.insets = new java.awt.Insets(9, 9, 9, 9);
		this.add(this.measureButton, gridBagConstraints32);

		// Created only here, so the cascade handlers, which also need a non-null injector, ignore
		// any event fired earlier in the constructor.
		this.injector = new Injector();
		this.testPlan = new TestPlan(Long.valueOf(-1L));

		((JFormattedTextField) this.durationSpinner.getEditor().getComponent(0))
				.setFont(this.durationSpinner.getFont().deriveFont(java.awt.Font.BOLD));
		((JFormattedTextField) this.durationSpinner.getEditor().getComponent(0))
				.setDisabledTextColor(Color.BLACK);

		((JFormattedTextField) this.pressureSpinner.getEditor().getComponent(0))
				.setFont(this.pressureSpinner.getFont().deriveFont(java.awt.Font.BOLD));
		((JFormattedTextField) this.pressureSpinner.getEditor().getComponent(0))
				.setDisabledTextColor(Color.BLACK);

		// The spinner editors just above and the combo editors here get black disabled text, so
		// their values stay black when updateEnabledState disables them; getEditor returns an
		// editor even for these non-editable combos.
		this.injectorTypeCombo.setEditable(false);
		((JTextField) this.injectorTypeCombo.getEditor().getEditorComponent())
				.setDisabledTextColor(Color.BLACK);

		// Until updatePowerOptions first runs, powerOptions is empty and the power combo shows no
		// choices.
		this.powerCombo.setModel(this.powerModel);
		this.powerCombo.setEditable(false);
		((JTextField) this.powerCombo.getEditor().getEditorComponent())
				.setDisabledTextColor(Color.BLACK);
		// Null items render as an empty string instead of "null". Keys missing from the active look
		// and feel fall back to the standard list colours. The colours are
		// copied into plain Color objects so they are not treated as UIResource defaults.
		// setForeground is overridden to always apply black, so the foregrounds set above also end
		// up black.
		this.powerCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});
		// Piezo choices are used by index, not by item: updatePowerOptions treats index 1 as one
		// power range and every other index as the other.
		this.piezoCombo
				.setModel(new DefaultComboBoxModel<>(
						Measurements.actuatorTypes));
		// Same rendering rules as the power combo renderer; the injector type, frequency, pulse
		// and shutter pulse combos below get identical copies.
		this.piezoCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		// copyOfRange(brands, 1, 5) takes entries 1 to 4, four items, leaving out entry 0; the
		// handlers pass the chosen text to Measurements.indexOf over the full brands array, so the
		// type stored in injector is looked up there and not taken from this combo's position.
		this.injectorTypeCombo
				.setModel(new DefaultComboBoxModel<>(Arrays.copyOfRange(
						Measurements.brands, 1, 5)));
		this.injectorTypeCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		this.openTypeCombo.setModel(this.openTypeModel);

		// Shows each OpenType by its openTypeName; any non-null item must be an OpenType, or the
		// cast throws ClassCastException.
		this.openTypeCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: ((OpenType) value).openTypeName, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : ((OpenType) value).openTypeName);
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		Measurements.setupCurrentCombo(this.frequencyCombo, true);
		this.frequencyCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		Measurements.setupPressureCombo(this.pulseCombo);
		this.pulseCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		Measurements.setupStepCombo(this.shutterPulseCombo);
		this.shutterPulseCombo.setRenderer(new DefaultListCellRenderer() {
			public final Component getListCellRendererComponent(
					final JList<?> list, final Object value, final int index,
					final boolean isSelected, final boolean cellHasFocus) {
				final JLabel label = (JLabel) super
						.getListCellRendererComponent(list, value == null ? ""
								: value, index, isSelected, cellHasFocus);
				label.setText(value == null ? "" : value.toString());
				label.setOpaque(true);
				if (isSelected) {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background", "List.selectionBackground"));
					label.setForeground(uiColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "List.selectionForeground"));
				} else {
					label.setBackground(uiColor("ComboBox:\"ComboBox.listRenderer\".background", "List.background"));
					label.setForeground(new Color(UIManager
							.getColor("ComboBox.foreground").getRGB()));
				}
				return label;
			}

			public final void setBackground(final Color color) {
				super.setBackground(color);
			}

			public final void setForeground(final Color color) {
				super.setForeground(Color.black);
			}
		});

		// If the combo is not editable, JComboBox selects only an item equal to Integer 1000 and
		// otherwise returns without a change or an action event; for instance, items holding the
		// text "1000" would not match, and frequency would keep its starting 1000.
		this.frequencyCombo.setSelectedItem(Integer.valueOf(1000));
		// setSelectedIndex accepts -1 to clear and throws IllegalArgumentException below -1 or
		// past the last item; the action event it raises runs the pulse listener, which resets
		// pulse from the chosen item, or to null for -1.
		this.pulseCombo.setSelectedIndex(Measurements.indexOf(
				Measurements.pressureValues, this.pulse));
		// Same for the shutter pulse, except that landing on index 0 or -1 leaves shutterPulse
		// null and the listener moves the combo to index 0.
		this.shutterPulseCombo.setSelectedIndex(Measurements.indexOf(
				Measurements.stepValues, this.shutterPulse));

	}

	/**
	 * key is used when it has an entry and fallbackKey only otherwise; if both are absent, getRGB
	 * on null throws NullPointerException. new Color(int) keeps only the RGB bits, so the result
	 * is fully opaque even if the look-and-feel colour had alpha.
	 */
	private static Color uiColor(final String key, final String fallbackKey) {
		final Color color = UIManager.getColor(key);
		return new Color((color != null ? color : UIManager.getColor(fallbackKey)).getRGB());
	}

	/**
	 * Rebuilds the power choices for the selected piezo index and picks one: index 1 gives 70 to
	 * 180 with 125 as default, any other index gives only 12 and 24 with 12 as default. When
	 * injector has an open type id above 0, its stored power wins if listed, then
	 * OpenType.getAdjustedPower for that id if listed, else the default stays. Example: index 1,
	 * stored power 150, id 3 gives 150; index 0 with stored power 150 falls through to the
	 * adjusted power, or to 12.
	 */
	void updatePowerOptions() {
		// Cleared first, so a cleared piezo selection (-1), a null device or a null injector
		// leaves it null and skips the rest.
		piezo = null;
		if (device != null && injector != null
				&& piezoCombo.getSelectedIndex() >= 0) {
			piezo = piezoCombo.getSelectedIndex();
			powerCombo.setEditable(false);
			powerOptions.clear();

			Integer currentPower;

			if (piezo == 1) {
				// i < 181 makes 180 the last entry, 111 values in all.
				for (int i = 70; i < 181; i++) {
					powerOptions.add(Integer.valueOf(i));
				}
				currentPower = 125;
			} else {
				powerOptions.add(12);
				powerOptions.add(24);
				currentPower = 12;
			}

			// The null test must come first, because comparing a null Integer with > 0 unboxes it
			// and throws NullPointerException.
			if (injector.getOpenTypeID() != null
					&& injector.getOpenTypeID() > 0) {
				if (powerOptions.contains(injector.getPower())) {
					currentPower = injector.getPower();
				} else {
					if (powerOptions.contains(OpenType
							.getAdjustedPower(injector.getOpenTypeID()))) {
						currentPower = OpenType.getAdjustedPower(injector
								.getOpenTypeID());
					}
				}
			}

			// currentPower is always one of powerOptions at this point, so the non-editable combo
			// finds it through powerModel. The action event runs onPowerChanged before this method
			// continues, so the open type list is already rebuilt for the new power when the next
			// lines run.
			powerCombo.setSelectedItem(currentPower);

			// Repeats the value onPowerChanged already took from the combo.
			power = currentPower;

			// Writes type, piezo and power back, so injector matches the combos after every
			// rebuild.
			injector.setInjectorType(Measurements.indexOf(Measurements.brands,
					injectorType));
			injector.setPiezo(piezo);
			injector.setPower(power);

		}
	}

	/**
	 * Records the selected type text, then drives piezoCombo, whose listener rebuilds powers and,
	 * through powerCombo, open types. injectorType is assigned before any piezo selection because
	 * updatePowerOptions and onPowerChanged read it, and onPowerChanged does nothing while it is
	 * null.
	 */
	void onInjectorTypeChanged() {
		injectorType = null;
		if (device != null && injector != null
				&& injectorTypeCombo.getSelectedIndex() >= 0) {
			injectorType = injectorTypeCombo.getSelectedItem().toString();
			// This -1 selection runs updatePowerOptions, which only sets piezo to null because no
			// index is selected.
			piezoCombo.setSelectedIndex(-1);
			// SIEMENS is matched exactly and case-sensitively. It forces piezo index 1, hence the
			// 70 to 180 power range, and disables the combo; updateEnabledState later sets
			// piezoCombo's enabled state from controlButton regardless.
			if (injectorType.equals("SIEMENS")) {
				piezoCombo.setSelectedIndex(1);
				piezoCombo.setEnabled(false);
			} else {
				if (injector != null) {
					// Other types restore the injector's stored piezo index, or index 0 when it
					// has none; the selection then runs updatePowerOptions, which resets piezo
					// from the combo.
					piezo = injector.getPiezo();
				}
				piezoCombo.setSelectedIndex(piezo == null ? 0 : piezo);
				piezoCombo.setEnabled(true);
			}
			// Runs after the cascade, so piezo and power hold the values the nested handlers just
			// chose.
			injector.setInjectorType(Measurements.indexOf(Measurements.brands,
					injectorType));
			injector.setPiezo(piezo);
			injector.setPower(power);
		}
	}

	/**
	 * Reads the selected power, loads the open types for the current injector type and that power,
	 * and selects the entry whose id equals the injector's stored open type id, or else the first
	 * entry. An empty result leaves no selection and openTypeId null.
	 */
	void onPowerChanged() {
		power = null;
		openTypeId = null;
		if (device != null && injector != null
				&& powerCombo.getSelectedIndex() >= 0 && injectorType != null) {
			// Clearing the selection before the list is replaced runs onOpenTypeChanged with
			// nothing selected, so openTypeId stays null until a new entry is chosen.
			openTypeCombo.setSelectedIndex(-1);
			power = (Integer) powerCombo.getSelectedItem();

			openTypeOptions.clear();
			openTypeOptions.addAll(OpenType.findByInjector(
					Measurements.brands[Measurements.indexOf(
							Measurements.brands, injectorType)], power));

			for (OpenType o : openTypeOptions) {
				// equals is called on each option's id, so a null stored open type id matches
				// nothing and the first entry is chosen below.
				if (o.openTypeId.equals(injector.getOpenTypeID())) {
					openTypeCombo.setSelectedItem(o);
					break;
				}
			}

			// getSelectedIndex searches openTypeOptions through openTypeModel, so -1 here means
			// the loop found no matching id.
			if (openTypeCombo.getSelectedIndex() < 0
					&& openTypeOptions.size() > 0) {

				openTypeCombo.setSelectedItem(openTypeOptions.get(0));
			}

			injector.setInjectorType(Measurements.indexOf(Measurements.brands,
					injectorType));
			injector.setPiezo(piezo);
			injector.setPower(power);
		}
	}

	/**
	 * Does not require device; it only records the chosen entry's id and does not write it into
	 * injector.
	 */
	void onOpenTypeChanged() {
		openTypeId = null;
		if (injector != null && openTypeCombo.getSelectedIndex() >= 0) {
			openTypeId = ((OpenType) openTypeCombo.getSelectedItem()).openTypeId;
		}
	}

	/**
	 * Copies controlButton's enabled flag onto the selection combos and the duration spinner; with
	 * controlButton null nothing changes. pressurePanel is always enabled, and since
	 * JPanel.setEnabled does not reach its children, the pressure spinner and its buttons keep
	 * their own states; measureButton is not touched.
	 */
	public final void updateEnabledState() {
		if (controlButton != null) {
			injectorTypeCombo.setEnabled(controlButton.isEnabled());
			piezoCombo.setEnabled(controlButton.isEnabled());
			powerCombo.setEnabled(controlButton.isEnabled());
			openTypeCombo.setEnabled(controlButton.isEnabled());
			inletCombo.setEnabled(controlButton.isEnabled());
			valveCombo.setEnabled(controlButton.isEnabled());
			pulseCombo.setEnabled(controlButton.isEnabled());
			shutterPulseCombo.setEnabled(controlButton.isEnabled());
			inletCombo.setEnabled(controlButton.isEnabled());
			frequencyCombo.setEnabled(controlButton.isEnabled());
			durationSpinner.setEnabled(controlButton.isEnabled());
			pressurePanel.setEnabled(true);
		}
	}

	/**
	 * Returns true when no task is running and false after stopping one. Stopping is cooperative:
	 * the task's cancelled field is set, a message is added to errors if none is recorded yet, and
	 * get() then waits until the task finishes; an interruption or a failure inside the task is
	 * logged and the result is still false.
	 */
	public final boolean stopMeasureTask() {
		boolean stopped = true;
		if ((this.measureTask != null) && (!this.measureTask.isDone())
				&& (!this.measureTask.isCancelled())) {
			this.measureTask.cancelled = true;

			// The stop message is added only when errors is empty, so text the task already
			// recorded is kept without it.
			if (this.measureTask.errors.length() == 0) {
				// Looked up in the locale bundle under this key; getString throws
				// MissingResourceException if the key is absent.
				this.measureTask.errors.append(ResourceBundle.getBundle(
						"locale").getString(
						"ТЕСТИРОВАНИЕ ОСТАНОВЛЕНО!"));
			}

			try {
				// get() blocks the calling thread until the task completes; on the event dispatch
				// thread, painting and input wait as well.
				this.measureTask.get();
			} catch (final java.lang.InterruptedException e) {
				logger.error("", e);
			} catch (final ExecutionException e) {
				logger.error("", e);
			}
			stopped = false;
		}
		return stopped;
	}
}
