/*
 * A modal dialog that edits five measurement settings held in Database: inlet and outlet divisors,
 * a second actuator divisor, and inlet and outlet limits. The constructor builds a nested grid
 * layout and routes Cancel, Escape and the window close button to close(), which saves nothing. It
 * then writes defaults for any missing settings and loads the stored values into the fields. The
 * OK handler reads each field's raw text, clamps the number it parses, saves it and closes. main
 * shows the dialog on its own with the Nimbus look and exits the process when it closes.
 */
package ui.dialog;

import app.db.Database;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.slf4j.LoggerFactory;

// Dialog for the measurement parameters
public class FrParamMeasure extends JDialog {
	private JButton cancelButton;
	/**
	 * The five formatted fields are the only inputs the OK handler reads; the labels and panels
	 * only position them.
	 */
	private JFormattedTextField actuator2DivisorField;
	private JFormattedTextField inletDivisorField;
	private JFormattedTextField inletLimitField;
	private JFormattedTextField outletDivisorField;
	private JFormattedTextField outletLimitField;
	private JLabel headerLabel;
	private JLabel inletLabel;
	private JLabel spacerLabel;
	private JLabel outletLabel;
	private JLabel limitHeaderLabel;
	private JLabel actuatorLabel;
	private JPanel settingsPanel;
	private JPanel buttonPanel;
	private JPanel actuatorPanel;
	private JButton okButton;

	private static final org.slf4j.Logger LOG = LoggerFactory
			.getLogger(FrParamMeasure.class);

	/**
	 * Passing true to the superclass makes the dialog modal, so setVisible(true) blocks its caller
	 * until close() hides it.
	 */
	public FrParamMeasure(Frame parent) {
		super(parent, true);
		// Every visible string comes from the "locale" bundle, so a key missing from it throws
		// MissingResourceException while the dialog is being built.
		ResourceBundle bundle = ResourceBundle.getBundle("locale");

		settingsPanel = new JPanel();
		headerLabel = new JLabel();
		inletLabel = new JLabel();
		outletLabel = new JLabel();
		limitHeaderLabel = new JLabel();
		inletDivisorField = new JFormattedTextField();
		inletLimitField = new JFormattedTextField();
		outletDivisorField = new JFormattedTextField();
		outletLimitField = new JFormattedTextField();
		actuatorPanel = new JPanel();
		actuatorLabel = new JLabel();
		actuator2DivisorField = new JFormattedTextField();
		buttonPanel = new JPanel();
		cancelButton = new JButton();
		okButton = new JButton();
		spacerLabel = new JLabel();

		// Set title
		setTitle(bundle.getString("FrParamMeasure.title"));
		// The window close button goes through close(), so it acts like Cancel and nothing is
		// saved.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// Set layout
		GridBagLayout gridBagLayout = new GridBagLayout();
		// The content pane grid has the settings panel in row 0, a 5-pixel gap in row 1 and the
		// button panel in row 2.
		gridBagLayout.columnWidths = new int[] { 0 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0 };
		getContentPane().setLayout(gridBagLayout);

		// Settings panel
		settingsPanel.setBorder(BorderFactory.createTitledBorder(bundle
				.getString("FrParamMeasure.jPanel1.border.title")));
		settingsPanel.setLayout(new GridBagLayout());

		// Each label and field here gets the same treatment: its current style plus bold, and 2
		// points larger.
		headerLabel.setFont(headerLabel.getFont().deriveFont(
				headerLabel.getFont().getStyle() | Font.BOLD,
				headerLabel.getFont().getSize() + 2));
		headerLabel.setText(bundle.getString("FrParamMeasure.jLabel1.text"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// The settings panel grid puts row labels in column 0, divisors in column 1 and limits in
		// column 2. Row 0 holds the headings, rows 1 and 2 the inlet and outlet, and row 3 the
		// actuator panel.
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		settingsPanel.add(headerLabel, gridBagConstraints);

		inletLabel.setFont(inletLabel.getFont().deriveFont(
				inletLabel.getFont().getStyle() | Font.BOLD,
				inletLabel.getFont().getSize() + 2));
		inletLabel
				.setText(bundle.getString("FrParamMeasure.jLabel2.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(inletLabel, gridBagConstraints);

		outletLabel.setFont(outletLabel.getFont().deriveFont(
				outletLabel.getFont().getStyle() | Font.BOLD,
				outletLabel.getFont().getSize() + 2));
		outletLabel.setText(bundle
				.getString("FrParamMeasure.jLabel4.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(outletLabel, gridBagConstraints);

		limitHeaderLabel.setFont(limitHeaderLabel.getFont().deriveFont(
				limitHeaderLabel.getFont().getStyle() | Font.BOLD,
				limitHeaderLabel.getFont().getSize() + 2));
		limitHeaderLabel.setText(bundle
				.getString("FrParamMeasure.jLabel5.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		settingsPanel.add(limitHeaderLabel, gridBagConstraints);

		// The pattern "#0.######" shows up to six fraction digits for the divisors, while the
		// limits and the actuator divisor use the whole-number "#0". The OK handler reads getText,
		// not getValue, so the formatter only shapes what is shown and the saved number comes from
		// the text as typed.
		inletDivisorField.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#0.######"))));
		// This bundle text is only a placeholder: the setValue calls at the end of the constructor
		// replace it whenever the stored setting parses as a number.
		inletDivisorField.setText(bundle
				.getString("FrParamMeasure.edInletDiv.text"));
		inletDivisorField.setToolTipText(bundle
				.getString("FrParamMeasure.edInletDiv.toolTipText"));
		inletDivisorField.setFont(inletDivisorField.getFont().deriveFont(
				inletDivisorField.getFont().getStyle() | Font.BOLD,
				inletDivisorField.getFont().getSize() + 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// ipadx widens the field by 32 pixels, and weightx 1.0 on both number columns splits any
		// extra width evenly between the divisor and limit columns.
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(inletDivisorField, gridBagConstraints);

		inletLimitField.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#0"))));
		inletLimitField.setText(bundle
				.getString("FrParamMeasure.edInletMax.text"));
		inletLimitField.setToolTipText(bundle
				.getString("FrParamMeasure.edInletMax.toolTipText"));
		inletLimitField.setFont(inletLimitField.getFont().deriveFont(
				inletLimitField.getFont().getStyle() | Font.BOLD,
				inletLimitField.getFont().getSize() + 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(inletLimitField, gridBagConstraints);

		outletDivisorField.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#0.######"))));
		outletDivisorField
				.setHorizontalAlignment(SwingConstants.TRAILING);
		outletDivisorField.setText(bundle
				.getString("FrParamMeasure.edInlet.text"));
		outletDivisorField.setToolTipText(bundle
				.getString("FrParamMeasure.edOutletDiv.toolTipText"));
		outletDivisorField.setFont(outletDivisorField.getFont().deriveFont(
				outletDivisorField.getFont().getStyle() | Font.BOLD,
				outletDivisorField.getFont().getSize() + 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(outletDivisorField, gridBagConstraints);

		outletLimitField.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#0"))));
		outletLimitField
				.setHorizontalAlignment(SwingConstants.TRAILING);
		outletLimitField.setText(bundle
				.getString("FrParamMeasure.edInletMax.text"));
		outletLimitField
				.setToolTipText(bundle
						.getString("FrParamMeasure.edOutletMax.toolTipText"));
		outletLimitField.setFont(outletLimitField.getFont().deriveFont(
				outletLimitField.getFont().getStyle() | Font.BOLD,
				outletLimitField.getFont().getSize() + 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 32;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		settingsPanel.add(outletLimitField, gridBagConstraints);

		actuatorPanel.setLayout(new GridBagLayout());

		actuatorLabel.setFont(actuatorLabel.getFont().deriveFont(
				actuatorLabel.getFont().getStyle() | Font.BOLD,
				actuatorLabel.getFont().getSize() + 2));
		actuatorLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		actuatorLabel.setText(bundle
				.getString("FrParamMeasure.jLabel6.text"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		actuatorPanel.add(actuatorLabel, gridBagConstraints);

		// The actuator divisor is shown with no decimals even though OK saves it as a double
		// string such as "850.0".
		actuator2DivisorField.setFormatterFactory(new DefaultFormatterFactory(
				new NumberFormatter(new DecimalFormat("#0"))));
		actuator2DivisorField
				.setHorizontalAlignment(SwingConstants.CENTER);
		actuator2DivisorField.setText(bundle
				.getString("FrParamMeasure.edDivActuator2.text"));
		actuator2DivisorField.setFont(actuator2DivisorField.getFont()
				.deriveFont(
						actuator2DivisorField.getFont().getStyle()
								| Font.BOLD,
						actuator2DivisorField.getFont().getSize() + 2));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		// This field has no fill or weight, so its width comes only from its preferred size plus
		// the 64-pixel ipadx.
		gridBagConstraints.ipadx = 64;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		actuatorPanel.add(actuator2DivisorField, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		// Spanning all three columns with no fill centres the actuator row under the two number
		// columns.
		settingsPanel.add(actuatorPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		getContentPane().add(settingsPanel, gridBagConstraints);

		// Button panel
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// The button grid puts the spacer in column 0, OK in column 2 and Cancel in column 4, with
		// 5-pixel gap columns between them. The spacer's weightx of 1.0 pushes both buttons to the
		// right.
		gridBagLayout1.columnWidths = new int[] { 0, 5, 0, 5, 0 };
		gridBagLayout1.rowHeights = new int[] { 0 };
		buttonPanel.setLayout(gridBagLayout1);

		cancelButton.setIcon(new ImageIcon(getClass().getResource(
				"/resources/dialog-cancel.png")));
		cancelButton.setText(bundle
				.getString("FrParamMeasure.cancelButton.text"));
		// Cancel closes without reading or saving any field.
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 4;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		buttonPanel.add(cancelButton, gridBagConstraints);

		okButton.setIcon(new ImageIcon(getClass().getResource(
				"/resources/dialog-ok.png")));
		okButton.setText(bundle.getString("FrParamMeasure.okButton.text"));
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Save changed parameters
				double dParameter = 148.0;
				try {
					// Read inlet divisor
					dParameter = Double.valueOf(inletDivisorField.getText()
							.replaceAll(",", ".").replaceAll(" ", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Save divisor
				Database.saveSetting("MEASURE_DIVISOR_INLET",
						String.valueOf(Math.max(dParameter, 1.0)));

				// Read second actuator divisor
				dParameter = 850.0;
				try {
					dParameter = Double.valueOf(actuator2DivisorField.getText()
							.replaceAll(",", ".").replaceAll(" ", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Save second actuator divisor
				Database.saveSetting("MEASURE_DIVISOR_ACTUATOR2",
						String.valueOf(Math.max(dParameter, 1.0)));

				// Read outlet divisor
				dParameter = 130.0;
				try {
					dParameter = Double.valueOf(outletDivisorField.getText()
							.replaceAll(",", ".").replaceAll(" ", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Save outlet divisor
				Database.saveSetting("MEASURE_DIVISOR_OUTLET",
						String.valueOf(Math.max(dParameter, 1.0)));

				// Read inlet actuator limit
				dParameter = 3500.0;
				try {
					dParameter = Double.valueOf(inletLimitField.getText()
							.replaceAll(",", ".").replaceAll(" ", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Save inlet actuator limit
				Database.saveSetting("MEASURE_LIMIT_INLET",
						String.valueOf(Math.min(Math.max(dParameter, 1000.0),
								4000.0)));

				// Read outlet actuator limit
				dParameter = 3000.0;
				try {
					dParameter = Double.valueOf(outletLimitField.getText()
							.replaceAll(",", ".").replaceAll(" ", ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// Save outlet actuator limit
				Database.saveSetting("MEASURE_LIMIT_OUTLET",
						String.valueOf(Math.min(Math.max(dParameter, 1000.0),
								4000.0)));

				// Closing only after all five saves means a press of OK stores every field, not
				// just the ones that changed.
				close();
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.ipadx = 22;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		buttonPanel.add(okButton, gridBagConstraints);
		// Making OK the root pane's default button lets Enter trigger the save path from any
		// field.
		getRootPane().setDefaultButton(okButton);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		buttonPanel.add(spacerLabel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		// The button panel fills the width of row 2, so its spacer can take up the free space and
		// keep the buttons at the right edge.
		gridBagConstraints.anchor = GridBagConstraints.LAST_LINE_END;
		gridBagConstraints.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(buttonPanel, gridBagConstraints);

		// pack() runs before setLocationRelativeTo(null) so the final size is known when the
		// dialog is centred on the screen.
		pack();
		setLocationRelativeTo(null);

		// Closing with the ESC key
		String CANCEL_ACTION_KEY = ResourceBundle.getBundle("locale")
				.getString("CANCEL");
		KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.getRootPane()
				.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
				.put(escapeKey, CANCEL_ACTION_KEY);
		this.getRootPane().getActionMap()
				.put(CANCEL_ACTION_KEY, new AbstractAction() {
					public void actionPerformed(ActionEvent e) {
						close();
					}
				});

		// Store defaults for missing settings, then load them into the fields
		if (Database.getSetting("MEASURE_DIVISOR_INLET") == null
				|| Database.getSetting("MEASURE_DIVISOR_INLET").isEmpty()) {
			Database.saveSetting("MEASURE_DIVISOR_INLET", "148");
		}

		if (Database.getSetting("MEASURE_DIVISOR_OUTLET") == null
				|| Database.getSetting("MEASURE_DIVISOR_OUTLET").isEmpty()) {
			Database.saveSetting("MEASURE_DIVISOR_OUTLET", "130");
		}

		if (Database.getSetting("MEASURE_DIVISOR_ACTUATOR2") == null
				|| Database.getSetting("MEASURE_DIVISOR_ACTUATOR2").isEmpty()) {
			Database.saveSetting("MEASURE_DIVISOR_ACTUATOR2", "850");
		}

		if (Database.getSetting("MEASURE_LIMIT_INLET") == null
				|| Database.getSetting("MEASURE_LIMIT_INLET").isEmpty()) {
			Database.saveSetting("MEASURE_LIMIT_INLET", "3500");
		}

		if (Database.getSetting("MEASURE_LIMIT_OUTLET") == null
				|| Database.getSetting("MEASURE_LIMIT_OUTLET").isEmpty()) {
			Database.saveSetting("MEASURE_LIMIT_OUTLET", "3000");
		}

		// Double.valueOf throws if the stored text is not a number or is null. In that case the
		// exception is caught and the field keeps its bundle text, so one bad setting does not
		// stop the others from loading.
		try {
			inletDivisorField.setValue(Double.valueOf(Database
					.getSetting("MEASURE_DIVISOR_INLET")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			outletDivisorField.setValue(Double.valueOf(Database
					.getSetting("MEASURE_DIVISOR_OUTLET")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			actuator2DivisorField.setValue(Double.valueOf(Database
					.getSetting("MEASURE_DIVISOR_ACTUATOR2")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			inletLimitField.setValue(Double.valueOf(Database
					.getSetting("MEASURE_LIMIT_INLET")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			outletLimitField.setValue(Double.valueOf(Database
					.getSetting("MEASURE_LIMIT_OUTLET")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hiding before dispose ends the modal block in the caller. dispose then frees the window's
	 * native resources and fires windowClosed, which main relies on to exit.
	 */
	private void close() {
		setVisible(false);
		dispose();
	}

	/**
	 * If Nimbus cannot be installed, each failure is logged and the dialog still opens with the
	 * current look and feel. If Nimbus is not installed at all, nothing is logged.
	 */
	public static void main(String[] args) {
		try {
			for (UIManager.LookAndFeelInfo info : UIManager
					.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(FrParamMeasure.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (InstantiationException ex) {
			Logger.getLogger(FrParamMeasure.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (IllegalAccessException ex) {
			Logger.getLogger(FrParamMeasure.class.getName()).log(Level.SEVERE,
					null, ex);
		} catch (UnsupportedLookAndFeelException ex) {
			Logger.getLogger(FrParamMeasure.class.getName()).log(Level.SEVERE,
					null, ex);
		}
		// The dialog is built and shown on the event dispatch thread. A new JFrame acts as its
		// hidden parent. The windowClosed listener ends the process, since that frame would
		// otherwise keep the application running.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				FrParamMeasure dialog = new FrParamMeasure(new JFrame());
				dialog.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						System.exit(0);
					}
				});
				dialog.setVisible(true);
			}
		});
	}
}
