/*
 * Modal settings dialog for test parameters. The constructor first stores default values for ten
 * test settings that are missing or empty, then builds a grid-bag layout holding two check boxes,
 * sets their state from the stored settings, and binds Escape to closing. The dialog is its own
 * action listener and window listener, so button clicks, check box clicks and close requests all
 * arrive in actionPerformed or windowClosing. Only Apply writes anything back, and it writes only
 * the two frequency flags. Cancel, Escape and the window close button all hide and dispose the
 * dialog without saving. main shows the dialog against a frame that is never displayed and exits
 * once the modal call returns.
 */
package ui.test;

import app.db.Database;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Listens to its own buttons, check boxes and window events, so no separate listener objects are
 * created.
 */
public class FrTestSettings1  extends JDialog implements ActionListener, WindowListener {

    private JButton cancelButton;
    private JCheckBox frequency1000Check;
    private JCheckBox frequency2000Check;
    private Box.Filler filler;
    private JPanel extraPanel;
    private JPanel innerPanel;
    private JButton applyButton;
    private JPanel paramsPanel;

    public FrTestSettings1(Frame parent) {
        super(parent, true);
        // A key is seeded only when getSetting returns null or an empty string, so values already
        // stored are kept. The two frequency keys seeded below are the ones compared with "1" at
        // the end of the constructor, and only the 1000 flag starts switched on.
        if (Database.getSetting("TEST_WAIT_RUNOFF") == null
                || Database.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
            Database.saveSetting("TEST_WAIT_RUNOFF", Integer.toString(10));
        }
        if (Database.getSetting("TEST_TEXT_TRUE") == null
                || Database.getSetting("TEST_TEXT_TRUE").isEmpty()) {
            Database.saveSetting("TEST_TEXT_TRUE", "Тест пройден");
        }
        if (Database.getSetting("TEST_TEXT_FALSE") == null
                || Database.getSetting("TEST_TEXT_FALSE").isEmpty()) {
            Database.saveSetting("TEST_TEXT_FALSE", "Тест не пройден");
        }
        if (Database.getSetting("TEST_BREAK_OUTLET") == null
                || Database.getSetting("TEST_BREAK_OUTLET").isEmpty()) {
            Database.saveSetting("TEST_BREAK_OUTLET", "0");
        }
        if (Database.getSetting("TEST_CHECK_OUTLET_BY_TIME") == null
                || Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").isEmpty()) {
            Database.saveSetting("TEST_CHECK_OUTLET_BY_TIME", "0");
        }
        if (Database.getSetting("TEST_BREAK_OUTLET_TEXT") == null
                || Database.getSetting("TEST_BREAK_OUTLET_TEXT").isEmpty()) {
            Database.saveSetting("TEST_BREAK_OUTLET_TEXT", "Тестирование остановлено");
        }
        if (Database.getSetting("TEST_CONFIRM_INJECTOR_NO") == null
                || Database.getSetting("TEST_CONFIRM_INJECTOR_NO").isEmpty()) {
            Database.saveSetting("TEST_CONFIRM_INJECTOR_NO", "0");
        }
        if (Database.getSetting("TEST_SET_FREQUENCY_2000") == null
                || Database.getSetting("TEST_SET_FREQUENCY_2000").isEmpty()) {
            Database.saveSetting("TEST_SET_FREQUENCY_2000", "0");
        }
        if (Database.getSetting("TEST_SET_FREQUENCY_1000") == null
                || Database.getSetting("TEST_SET_FREQUENCY_1000").isEmpty()) {
            Database.saveSetting("TEST_SET_FREQUENCY_1000", "1");
        }
        if (Database.getSetting("TEST_FAST_TEST") == null
                || Database.getSetting("TEST_FAST_TEST").isEmpty()) {
            Database.saveSetting("TEST_FAST_TEST", "0");
        }

        ButtonGroup frequencyGroup = new ButtonGroup();
        ButtonGroup stageGroup = new ButtonGroup();

        paramsPanel = new JPanel();
        innerPanel = new JPanel();
        frequency2000Check = new JCheckBox();
        frequency1000Check = new JCheckBox();
        applyButton = new JButton();
        cancelButton = new JButton();
        filler = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        extraPanel = new JPanel();

        // APPLICATION_EXCLUDE keeps this dialog from being blocked by other application-modal
        // dialogs. TOOLKIT_MODAL makes it block the other windows of the same toolkit, so the
        // caller's setVisible(true) does not return until closeDialog hides the dialog.
        this.setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
        this.setModalityType(ModalityType.TOOLKIT_MODAL);
        this.addWindowListener(this);
        // In the content pane grid, the parameter panel spans five columns at row 5 and takes all
        // spare space. The buttons share row 9, with Apply in column 3 and Cancel in column 4.
        this.getContentPane().setLayout(new GridBagLayout());
        paramsPanel.setBorder(BorderFactory.createTitledBorder("Параметры тестирования:"));
        paramsPanel.setLayout(new GridBagLayout());

        innerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc_innerPanel;
        gbc_innerPanel = new GridBagConstraints();
        gbc_innerPanel.gridx = 0;
        gbc_innerPanel.gridy = 1;
        gbc_innerPanel.fill = GridBagConstraints.HORIZONTAL;
        gbc_innerPanel.anchor = GridBagConstraints.FIRST_LINE_END;
        paramsPanel.add(innerPanel, gbc_innerPanel);

        // HTML text allows the bold parts and the line break. TOP vertical text position keeps the
        // box level with the first of the two text lines.
        frequency2000Check.setText("<html><b>Принудительно установить частоту впрысков 2000</b>,<br>если налив менее <b>20</b> см.куб.</html>");
        frequency2000Check.setVerticalTextPosition(SwingConstants.TOP);
        frequency2000Check.addActionListener(this);
        GridBagConstraints gbc_frequency2000Check;
        gbc_frequency2000Check = new GridBagConstraints();
        gbc_frequency2000Check.gridx = 0;
        gbc_frequency2000Check.gridy = 0;
        gbc_frequency2000Check.fill = GridBagConstraints.HORIZONTAL;
        gbc_frequency2000Check.anchor = GridBagConstraints.LINE_START;
        // weightx 1.0 together with HORIZONTAL fill lets each check box widen along with the
        // dialog.
        gbc_frequency2000Check.weightx = 1.0;
        gbc_frequency2000Check.insets = new Insets(3, 3, 3, 3);
        paramsPanel.add(frequency2000Check, gbc_frequency2000Check);

        frequency1000Check.setText("<html><b>Принудительно установить частоту впрысков  1000</b><br>для всех тестов</html>");
        frequency1000Check.setVerticalTextPosition(SwingConstants.TOP);
        frequency1000Check.addActionListener(this);
        GridBagConstraints gbc_frequency1000Check;
        gbc_frequency1000Check = new GridBagConstraints();
        gbc_frequency1000Check.gridx = 0;
        gbc_frequency1000Check.gridy = 1;
        gbc_frequency1000Check.fill = GridBagConstraints.HORIZONTAL;
        gbc_frequency1000Check.anchor = GridBagConstraints.LINE_START;
        gbc_frequency1000Check.weightx = 1.0;
        gbc_frequency1000Check.insets = new Insets(3, 3, 3, 3);
        paramsPanel.add(frequency1000Check, gbc_frequency1000Check);

        GridBagConstraints gbc_paramsPanel;
        gbc_paramsPanel = new GridBagConstraints();
        gbc_paramsPanel.gridx = 0;
        gbc_paramsPanel.gridy = 5;
        gbc_paramsPanel.gridwidth = 5;
        gbc_paramsPanel.fill = GridBagConstraints.BOTH;
        gbc_paramsPanel.weightx = 1.0;
        gbc_paramsPanel.weighty = 1.0;
        this.getContentPane().add(paramsPanel, gbc_paramsPanel);

        // getResource returns null when the image is not on the class path, and ImageIcon cannot
        // be built from a null URL, so both icon files must be packaged with the classes.
        applyButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png")));
        applyButton.setText("Применить");
        applyButton.addActionListener(this);
        GridBagConstraints gbc_applyButton;
        gbc_applyButton = new GridBagConstraints();
        gbc_applyButton.gridx = 3;
        gbc_applyButton.gridy = 9;
        gbc_applyButton.insets = new Insets(6, 6, 6, 6);
        this.getContentPane().add(applyButton, gbc_applyButton);
        // Because Apply is the root pane's default button, pressing Enter in the dialog can
        // trigger Apply and so save the flags.
        getRootPane().setDefaultButton(applyButton);

        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png")));
        cancelButton.setText("Отменить");
        cancelButton.addActionListener(this);
        GridBagConstraints gbc_cancelButton;
        gbc_cancelButton = new GridBagConstraints();
        gbc_cancelButton.gridx = 4;
        gbc_cancelButton.gridy = 9;
        gbc_cancelButton.insets = new Insets(6, 6, 6, 6);
        this.getContentPane().add(cancelButton, gbc_cancelButton);
        // The filler has zero minimum and preferred width but may grow to 32767. With weightx 1.0
        // across columns 0 to 2, it takes the spare width of row 9 and pushes both buttons to the
        // right edge.
        GridBagConstraints gbc_filler;
        gbc_filler = new GridBagConstraints();
        gbc_filler.gridx = 0;
        gbc_filler.gridy = 9;
        gbc_filler.gridwidth = 3;
        gbc_filler.fill = GridBagConstraints.HORIZONTAL;
        gbc_filler.anchor = GridBagConstraints.LINE_START;
        gbc_filler.weightx = 1.0;
        gbc_filler.insets = new Insets(6, 6, 6, 6);
        this.getContentPane().add(filler, gbc_filler);
        extraPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc_extraPanel;
        gbc_extraPanel = new GridBagConstraints();
        gbc_extraPanel.gridx = 0;
        gbc_extraPanel.gridy = 1;
        gbc_extraPanel.gridwidth = 5;
        gbc_extraPanel.fill = GridBagConstraints.HORIZONTAL;
        this.getContentPane().add(extraPanel, gbc_extraPanel);

        // pack() at the end replaces this size with the layout's preferred size. The fixed 366 by
        // 193 therefore only holds until then.
        setSize(new Dimension(366, 193));
        setLocationRelativeTo(null);
        setTitle("Параметры:");
        // A box is checked only when the stored text is exactly "1"; any other value leaves it
        // unchecked.
        frequency2000Check.setSelected(Database.getSetting("TEST_SET_FREQUENCY_2000").equals("1"));
        frequency1000Check.setSelected(Database.getSetting("TEST_SET_FREQUENCY_1000").equals("1"));

        // Обработка кнопки выхода
        String cancelName = "cancel";
        // The binding uses WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the root pane, so Escape closes
        // the dialog whichever child has focus, with the same effect as Cancel.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });

        pack();
        // Centring depends on the final size, so the location is set again after pack, this time
        // relative to the parent.
        setLocationRelativeTo(parent);
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Toggling a check box only changes what is on screen; nothing is stored until Apply is
        // pressed.
        if (evt.getSource() == frequency2000Check || evt.getSource() == frequency1000Check) {

        } else if (evt.getSource() == applyButton) {
            // Each flag is written as "1" or "0", the same form the constructor compares against,
            // so reopening the dialog shows the applied state.
            Database.saveSetting("TEST_SET_FREQUENCY_2000", frequency2000Check.isSelected() ? "1" : "0");
            Database.saveSetting("TEST_SET_FREQUENCY_1000", frequency1000Check.isSelected() ? "1" : "0");
            closeDialog();
        } else if (evt.getSource() == cancelButton) {
            closeDialog();
        }
    }

    @Override
    public void windowActivated(WindowEvent evt) {
    }

    @Override
    public void windowClosed(WindowEvent evt) {
    }

    @Override
    public void windowClosing(WindowEvent evt) {
        // The window close button takes the same path as Cancel, so no settings are saved.
        if (evt.getSource() == this) {
            closeDialog();
        }
    }

    @Override
    public void windowDeactivated(WindowEvent evt) {
    }

    @Override
    public void windowDeiconified(WindowEvent evt) {
    }

    @Override
    public void windowIconified(WindowEvent evt) {
    }

    @Override
    public void windowOpened(WindowEvent evt) {
    }

    /**
     * Hiding the dialog lets the blocked modal setVisible(true) call in the caller return, and
     * dispose then releases the native window resources.
     */
    private void closeDialog() {
        this.setVisible(false);
        this.dispose();
    }

    /**
     * Standalone launch. System.exit runs only after the modal setVisible call returns, which
     * happens when the dialog closes.
     */
    public static void main(String args[]) {
        FrTestSettings1 dialog = new FrTestSettings1(new javax.swing.JFrame());
        dialog.setVisible(true);
        System.exit(0);
    }
}
