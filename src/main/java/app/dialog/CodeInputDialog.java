/*
 * Modal dialog that asks for a code whose required length depends on the injector's code type, and
 * reports the outcome through public fields. The constructor builds the form, fills the field with
 * zeros of the required length and disables the existing-results option when no results exist. OK
 * normalizes the text and closes only if the length matches; Close, Escape and the window's close
 * box all close with result 0. Because the dialog is modal, a caller's setVisible(true) returns
 * after closeWithResult runs, and the caller then reads result, code and fromExistingResults.
 */
package app.dialog;

import java.awt.Color;
import java.awt.Dimension;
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
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.TestPlan;

public class CodeInputDialog extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(CodeInputDialog.class);

    // 1 when confirmed with a valid code, 0 when cancelled or closed
    public int result = 0;
    /**
     * Held per instance. The constructor sets it and it stays set for the dialog's lifetime.
     */
    private Injector injector = null;
    /**
     * Set only on a valid OK, to the normalized text; it stays empty otherwise.
     */
    public String code = "";
    /**
     * Mirrors the checkbox and is updated only by the checkbox's action listener, so it stays
     * false unless the user toggles the box.
     */
    public boolean fromExistingResults = false;

    public CodeInputDialog(Frame parent, Injector injector) {
        // The true argument makes the dialog modal.
        super(parent, true);
        this.injector = injector;
        initComponents();
    }

    private void thisWindowClosing(WindowEvent e) {
        closeWithResult(0);
    }

    /**
     * Stores result before hiding, so a caller blocked in setVisible(true) already sees it when
     * control returns. dispose then frees the window's resources.
     */
    private void closeWithResult(int result) {
        this.result = result;
        setVisible(false);
        dispose();
    }

    private void initComponents() {
        formPanel = new JPanel();
        codeLabel = new JLabel();
        codeField = new JTextField();
        existingResultsCheckBox = new JCheckBox();
        buttonPanel = new JPanel();
        okButton = new JButton();
        closeButton = new JButton();

        // The window listener below still fires on the close box, so result is set to 0 before
        // disposal.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        setTitle(bundle.getString("IIC_CODING_TITLE"));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        GridBagLayout layout = new GridBagLayout();
        // Column 1 and row 1 are 5-pixel spacers; the form panel sits in row 0 and the button
        // panel in row 2.
        layout.columnWidths = new int[]{0, 5, 0};
        layout.rowHeights = new int[]{0, 5, 0};
        getContentPane().setLayout(layout);

        //======== formPanel ========
        formPanel.setBorder(BorderFactory.createTitledBorder(""));
        formPanel.setLayout(new GridBagLayout());

        //---- codeLabel ----
        codeLabel.setFont(codeLabel.getFont().deriveFont(codeLabel.getFont().getStyle() | Font.BOLD));
        codeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        codeLabel.setText(bundle.getString("LABEL_CODE"));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        formPanel.add(codeLabel, constraints);

        //---- codeField ----
        codeField.setFont(codeField.getFont().deriveFont(codeField.getFont().getStyle() | Font.BOLD, codeField.getFont().getSize() + 2));

        codeField.setHorizontalAlignment(SwingConstants.CENTER);
        // This text is replaced by the zero-filled placeholder near the end of initComponents.
        codeField.setText("F0DA00D5E8E9D927Z");

        constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        constraints.weightx = 1;
        constraints.weighty = 1;
        formPanel.add(codeField, constraints);

        //---- existingResultsCheckBox ----
        existingResultsCheckBox.setText("<html>Сформировать таргет<br>по существующим результатам");
        existingResultsCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fromExistingResults = existingResultsCheckBox.isSelected();
            }
        });
        constraints = new GridBagConstraints();
        // Row 3 leaves row 2 of the form panel empty, so the checkbox appears below the field in
        // row 1.
        constraints.gridx = 0; constraints.gridy = 3;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.FIRST_LINE_START;
        formPanel.add(existingResultsCheckBox, constraints);

        constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.gridwidth = 3;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(3, 3, 3, 3);
        getContentPane().add(formPanel, constraints);




        //======== buttonPanel ========
        buttonPanel.setLayout(new GridBagLayout());

        //---- okButton ----
        okButton.setBackground(new Color(102, 255, 0));
        okButton.setFont(okButton.getFont().deriveFont(okButton.getFont().getStyle() | Font.BOLD));
        okButton.setText(bundle.getString("COMMON_OK"));
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The handler normalizes the text before checking it and writes the result back,
                // so the user sees what was validated: " f0 da 12 " becomes "F0DA12". After every
                // space is removed, trim still strips other leading or trailing whitespace such as
                // tabs.
                int codeStringLength;
                // длна код строки в зависимости от выбранной опции
                codeField.setText(codeField.getText().replaceAll(" ", "").toUpperCase().trim());
                // Required lengths by type are 1 -> 30, 2 -> 16, 3 -> 24 and 4 -> 22. Any other
                // type yields -1, which no text length can equal, so for such types OK always
                // shows the error.
                if(injector.getDensoCodeType() == 1) codeStringLength = 30;
                else if(injector.getDensoCodeType() == 2) codeStringLength = 16;
                else if(injector.getDensoCodeType() == 3) codeStringLength = 24;
                else if(injector.getDensoCodeType() == 4) codeStringLength = 22;
                else codeStringLength = -1;

                // On a length mismatch the dialog stays open, shows the error and returns focus to
                // the field for correction.
                if(codeField.getText().length() != codeStringLength) {
                    JOptionPane.showMessageDialog(null,
                            ResourceBundle.getBundle("locale").getString("SHOW_MESSAGE_BAD_CODE"),
                            ResourceBundle.getBundle("locale").getString("SHOW_MESSAGE_ERROR_RUN_TEST"),
                            JOptionPane.ERROR_MESSAGE);
                    codeField.requestFocusInWindow();
                    return;
                }

                code = (codeField.getText().toUpperCase());
                closeWithResult(1);
            }
        });

        constraints = new GridBagConstraints();
        constraints.gridx = 0; constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.EAST;
        buttonPanel.add(okButton, constraints);
        // Pressing Enter while focus is in the dialog presses OK.
        getRootPane().setDefaultButton(okButton);

        //---- closeButton ----
        closeButton.setBackground(new Color(255, 204, 204));
        closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | Font.BOLD));
        closeButton.setText(bundle.getString("COMMON_CLOSE"));
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                closeWithResult(0);
            }
        });
        constraints = new GridBagConstraints();
        constraints.gridx = 1; constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.EAST;
        constraints.insets = new Insets(3, 3, 3, 3);
        buttonPanel.add(closeButton, constraints);
        constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 2;
        constraints.gridwidth = 3;
        constraints.anchor = GridBagConstraints.LAST_LINE_END;
        getContentPane().add(buttonPanel, constraints);
        setSize(new Dimension(305, 198));
        setLocationRelativeTo(null);
        // When no results exist, the option is unchecked and disabled. Because fromExistingResults
        // changes only through the checkbox listener, it then stays false.
        if(!TestPlan.isExistsResult()){
            existingResultsCheckBox.setSelected(false);
            existingResultsCheckBox.setEnabled(false);
        }
        // Uses the same length table as the OK handler; both must change together, or the
        // placeholder and the check will disagree.
        int codeStringLength;
        // длна код строки в зависимости от выбранной опции
        if(injector.getDensoCodeType() == 1) codeStringLength = 30;
        else if(injector.getDensoCodeType() == 2) codeStringLength = 16;
        else if(injector.getDensoCodeType() == 3) codeStringLength = 24;
        else if(injector.getDensoCodeType() == 4) codeStringLength = 22;
        else codeStringLength = -1;
        // Builds a placeholder of zeros at the required length, for example 16 zeros for type 2.
        // For the -1 case the loop does not run and the field is left empty.
        StringBuilder codeBuilder = new StringBuilder();
        for(int i = 0; i<codeStringLength; i++){
            codeBuilder.append("0");
        }
        codeField.setText(codeBuilder.toString());
        pack();

        // Escape is bound through the root pane's input map to an action keyed by the localized
        // cancel text. Both maps use that same string as the key, and that shared key is all that
        // links them.
        final String cancelName = ResourceBundle.getBundle("locale").getString("COMMON_CANCEL");
        InputMap inputMap = this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        inputMap.put(stroke, cancelName);
        ActionMap actionMap = this.getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction(){
            public void actionPerformed(ActionEvent e){
                closeWithResult(0);
            }
        });
    }

    private JPanel formPanel;
    private JLabel codeLabel;
    private JTextField codeField;
    private JCheckBox existingResultsCheckBox;
    private JPanel buttonPanel;
    private JButton okButton;
    private JButton closeButton;
}
