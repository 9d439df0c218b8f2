/*
 * A modal dialog for editing five stored text settings: meter name, company name, address, phone
 * and operator name. The constructor builds a two-column grid of labels and fields, then fills
 * each field from Database.getSetting. The dialog object is itself the listener for its buttons,
 * field focus and window events, and tells them apart by event source. OK writes all five fields
 * back with Database.saveSetting and closes. Cancel, Escape and the window close box all close
 * without saving.
 */
package ui.dialog;

import app.db.Database;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import app.injection.Measurements;

/**
 * Implements the three listener interfaces itself, so each handler compares the event source
 * against the fields below to decide what to do.
 */
public final class CompanyDetailsDialog extends JDialog implements ActionListener, FocusListener, WindowListener {
    private JButton cancelButton;
    private JTextField addressField;
    private JTextField companyNameField;
    private JTextField phoneField;
    private JTextField meterNameField;
    private JTextField operatorField;
    /**
     * Horizontal filler in the button row; its weightx of 1.0 takes all spare width so the OK and
     * Cancel buttons sit at the right edge.
     */
    private Box.Filler spacer;
    private JLabel companyNameLabel;
    private JLabel addressLabel;
    private JLabel phoneLabel;
    private JLabel userLabel;
    private JLabel standLabel;
    private JButton okButton;



    /**
     * Creates every component before any layout code runs, because the focus and action listeners
     * registered below compare sources against these fields.
     */
    public CompanyDetailsDialog(final Frame parent) {
        super(parent, true);

        standLabel = new JLabel();
        meterNameField = new JTextField();
        companyNameLabel = new JLabel();
        companyNameField = new JTextField();
        addressLabel = new JLabel();
        addressField = new JTextField();
        phoneLabel = new JLabel();
        phoneField = new JTextField();
        userLabel = new JLabel();
        operatorField = new JTextField();
        okButton = new JButton();
        cancelButton = new JButton();
        spacer = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));



        // The toolkit-modal type replaces the plain modal flag passed to super. The exclusion
        // setting keeps this dialog from being blocked by other application-modal windows.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        addWindowListener(this);

        getContentPane().setLayout(new GridBagLayout());

        // Row layout: each label sits in column 0, right-aligned, and its field spans columns 1 to
        // 5. Rows 0 to 4 follow the order of the settings loaded at the end of the constructor.
        standLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        standLabel.setText(ResourceBundle.getBundle("locale").getString("COMPANY_STAND"));
        GridBagConstraints gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 0;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_END;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(standLabel, gridConstraints);

        meterNameField.addFocusListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 0;
        gridConstraints.gridwidth = 5;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(meterNameField, gridConstraints);

        companyNameLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        companyNameLabel.setText(ResourceBundle.getBundle("locale").getString("COMPANY_NAME"));
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 1;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_END;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(companyNameLabel, gridConstraints);

        companyNameField.addFocusListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 1;
        gridConstraints.gridwidth = 5;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(companyNameField, gridConstraints);

        addressLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        addressLabel.setText(ResourceBundle.getBundle("locale").getString("COMPANY_ADDRESS"));
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 2;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_END;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(addressLabel, gridConstraints);

        addressField.addFocusListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 2;
        gridConstraints.gridwidth = 5;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(addressField, gridConstraints);

        phoneLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        phoneLabel.setText(ResourceBundle.getBundle("locale").getString("COMPANY_PHONE"));
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 3;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_END;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(phoneLabel, gridConstraints);

        phoneField.addFocusListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 3;
        gridConstraints.gridwidth = 5;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(phoneField, gridConstraints);

        userLabel.setHorizontalAlignment(SwingConstants.TRAILING);
        userLabel.setText(ResourceBundle.getBundle("locale").getString("COMPANY_USER"));
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 4;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_END;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(userLabel, gridConstraints);

        operatorField.addFocusListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 1;
        gridConstraints.gridy = 4;
        gridConstraints.gridwidth = 5;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(operatorField, gridConstraints);

        // Button row 5: the spacer fills columns 0 to 2, OK is in column 3 and Cancel in column 4,
        // with wider insets than the field rows.
        okButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png")));
        okButton.setText(ResourceBundle.getBundle("locale").getString("COMMON_OK"));
        okButton.addActionListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 3;
        gridConstraints.gridy = 5;
        gridConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(okButton, gridConstraints);
        // Enter in any field fires OK, which saves all fields and closes the dialog.
        getRootPane().setDefaultButton(okButton);

        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png")));
        cancelButton.setText(ResourceBundle.getBundle("locale").getString("COMMON_CANCEL"));
        cancelButton.addActionListener(this);
        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 4;
        gridConstraints.gridy = 5;
        gridConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(cancelButton, gridConstraints);

        gridConstraints = new GridBagConstraints();
        gridConstraints.gridx = 0;
        gridConstraints.gridy = 5;
        gridConstraints.gridwidth = 3;
        gridConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridConstraints.anchor = GridBagConstraints.LINE_START;
        gridConstraints.weightx = 1.0;
        gridConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(spacer, gridConstraints);


        // This fixed size is used to centre the dialog on the screen. The pack() call at the end
        // then resizes the dialog to the layout's preferred size.
        setSize(new Dimension(392, 250));
        setLocationRelativeTo(null);
        setTitle(ResourceBundle.getBundle("locale").getString("COMPANY_DETAILS_TITLE"));

        // Close the dialog on the Escape key
        final String singleStroke = ResourceBundle.getBundle("locale").getString("COMMON_CANCEL");
        // The input map and the action map must share the same key object for Escape to reach
        // close(). Both use the localized cancel string.
        getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), singleStroke);
        getRootPane().getActionMap().put(singleStroke, new AbstractAction() {
            @Override
            public final void actionPerformed(final ActionEvent e) {
                close();
            }
        });

        // A field is filled only when its stored value is non-null and non-empty; otherwise it
        // keeps its initial empty text. The keys read here must match those written in
        // actionPerformed.
        if (Database.getSetting("METER_NAME") != null && !Database.getSetting("METER_NAME").isEmpty()) meterNameField.setText(Database.getSetting("METER_NAME"));
        if (Database.getSetting("COMPANY_NAME") != null && !Database.getSetting("COMPANY_NAME").isEmpty()) companyNameField.setText(Database.getSetting("COMPANY_NAME"));
        if (Database.getSetting("COMPANY_ADDRESS") != null && !Database.getSetting("COMPANY_ADDRESS").isEmpty()) addressField.setText(Database.getSetting("COMPANY_ADDRESS"));
        if (Database.getSetting("COMPANY_PHONE") != null && !Database.getSetting("COMPANY_PHONE").isEmpty()) phoneField.setText(Database.getSetting("COMPANY_PHONE"));
        if (Database.getSetting("OPER_NAME") != null && !Database.getSetting("OPER_NAME").isEmpty()) operatorField.setText(Database.getSetting("OPER_NAME"));

        // Runs last so the preferred size takes account of the loaded text.
        pack();
    }

    /**
     * All five text fields pass the event to the same helper. Focus events from any other source,
     * such as the buttons, are ignored.
     */
    @Override
    public final void focusGained(final FocusEvent e) {
        if (e.getSource() == meterNameField) Measurements.selectAllOnFocus(e);
        else if (e.getSource() == companyNameField) Measurements.selectAllOnFocus(e);
        else if (e.getSource() == addressField) Measurements.selectAllOnFocus(e);
        else if (e.getSource() == phoneField) Measurements.selectAllOnFocus(e);
        else if (e.getSource() == operatorField) Measurements.selectAllOnFocus(e);
    }

    /**
     * Required by FocusListener; losing focus needs no handling.
     */
    @Override
    public final void focusLost(final FocusEvent e) {
    }

    /**
     * Handles only the two buttons. OK saves every field unconditionally, so a cleared field is
     * stored as an empty string, and on the next open that empty value leaves the field blank.
     * Cancel closes without writing anything.
     */
    @Override
    public final void actionPerformed(final ActionEvent e) {
        // The five saves run one after another before close(). If one of them throws, the later
        // settings are not written and the dialog stays open.
        if (e.getSource() == okButton) {
            Database.saveSetting("METER_NAME", meterNameField.getText());
            Database.saveSetting("COMPANY_NAME", companyNameField.getText());
            Database.saveSetting("COMPANY_ADDRESS", addressField.getText());
            Database.saveSetting("COMPANY_PHONE", phoneField.getText());
            Database.saveSetting("OPER_NAME", operatorField.getText());

            close();
        } else if (e.getSource() == cancelButton) {
            close();
        }
    }

    /**
     * Shared exit path for OK, Cancel, Escape and the close box. Hiding the modal dialog lets a
     * caller blocked in setVisible(true) continue. dispose() then releases the window's native
     * resources.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * The empty WindowListener methods below exist only to satisfy the interface.
     */
    @Override
    public final void windowActivated(final WindowEvent e) {

    }

    @Override
    public final void windowClosed(final WindowEvent e) {
    }

    /**
     * This listener is registered only on the dialog itself, so the source check always passes
     * here. Closing through the title bar takes the same no-save path as Cancel.
     */
    @Override
    public final void windowClosing(final WindowEvent e) {
        if (e.getSource() == this) close();
    }

    @Override
    public final void windowDeactivated(final WindowEvent e) {
    }

    @Override
    public final void windowDeiconified(final WindowEvent e) {
    }

    @Override
    public final void windowIconified(final WindowEvent e) {
    }

    @Override
    public final void windowOpened(final WindowEvent e) {
    }
}
