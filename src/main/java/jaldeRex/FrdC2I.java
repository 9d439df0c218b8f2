/*
 * Shows a modal dialog where the user picks one target text file for the current injector family
 * and enters a code, then reports the choice through a result field and a shared static selection.
 * The constructor builds the form, then loadTargetFiles scans the target directory, creates one
 * InjectorC2I per matching file with the family settings copied in, and installs targetModel,
 * which parses each file name into a display row. Choosing a row fills infoLabel through
 * onTargetSelected. Execute normalises the code, stores it on the Injector and records the
 * selection. Each way of closing runs closeWithResult, which sets result before disposal.
 */
package jaldeRex;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;

public class FrdC2I extends JDialog {

    private static final Logger logger = LoggerFactory.getLogger(FrdC2I.class);

    private final InjectorC2I c2iInjector;
    private final Injector injector;
    /**
     * Set from the checkbox only when Execute succeeds; stays false after any other way of
     * closing.
     */
    public boolean buildFromExisting = false;
    /**
     * Static, so every dialog instance shares it and it outlives the dialog that set it; read
     * through getSelectedInjector.
     */
    private static InjectorC2I selectedInjector = null;
    /**
     * These three are overwritten by every getElementAt call as the combo renders rows, and by
     * onTargetSelected. They hold the parts of whichever row was parsed last, which is not
     * necessarily the selected one.
     */
    private String familyCode = "";
    private String number = "";
    private String date = "";


    private JButton closeButton;
    private JCheckBox fromExistingBox;
    private JComboBox<String> targetCombo;
    private JLabel targetLabel;
    private JLabel infoLabel;
    private JLabel oldCodeLabel;
    private JPanel inputPanel;
    private JPanel buttonPanel;
    private JTextField codeField;
    private JButton executeButton;
    /**
     * 1 after Execute with a selected row, 0 after closing any other way; the caller reads it once
     * the modal dialog returns.
     */
    public int result = 0;


    /**
     * One entry per matching file, filled by loadTargetFiles; combo indexes map straight onto it
     * because targetModel reads from this list.
     */
    private ArrayList<InjectorC2I> injectors = new ArrayList<InjectorC2I>();
    // Model whose items are derived from the target file names
    private final DefaultComboBoxModel targetModel = new DefaultComboBoxModel() {

        // Example with P_FAM_REF "F01" and file "F01_0123456789ABCDEF_42-1234567890123.txt":
        // dropping the four-character extension gives code "0123456789ABCDEF", number "42" and
        // date "1234567890123". The row shows "0123456789ABCDEF (1234567890123) 42".
        @Override
        public final Object getElementAt(final int index) {
            final String targetFile = injectors.get(index).getTargetFile();
            // indexOf runs on the upper-cased path and takes the first hit in the whole path.
            // P_FAM_REF must not appear earlier in the directory part. A miss gives -1 and
            // substring throws.
            String sub = targetFile.substring(targetFile.toUpperCase().indexOf(injectors.get(index).getP_FAM_REF()));
            String sub2 = sub.substring(0, sub.length() - 4);

            familyCode = sub2.substring(sub2.indexOf("_") +1, sub2.lastIndexOf("_"));
            // The date is the last 13 characters, and number runs from after the last underscore
            // to the character just before the date. A name with fewer than two underscores makes
            // the familyCode substring above throw.
            date = sub2.substring(sub2.length()-13);
            number = sub2.substring(sub2.lastIndexOf("_") +1, sub2.length()-date.length()-1);

            return familyCode + " (" + date + ") " + number;
        }

        @Override
        public final int getSize() {
            // Reads the list live but fires no change events, which is why the model is installed
            // only after the list has been filled.
            return injectors.size();
        }
    };


    public FrdC2I(final Frame parent, final InjectorC2I c2iInjector, final Injector injector) {
        // Passing true makes the dialog modal: setVisible(true) blocks the caller until
        // closeWithResult hides it, and the caller then reads result, buildFromExisting and
        // getSelectedInjector.
        super(parent, true);
        this.c2iInjector = c2iInjector;
        this.injector = injector;
        final FrdC2I dialog = this;
        this.inputPanel = new JPanel();
        this.targetLabel = new JLabel();
        this.targetCombo = new JComboBox<String>();
        this.codeField = new JTextField();
        this.infoLabel = new JLabel();
        this.fromExistingBox = new JCheckBox();
        this.oldCodeLabel = new JLabel();
        this.buttonPanel = new JPanel();
        this.executeButton = new JButton();
        this.closeButton = new JButton();
        // The listener below records result 0 before disposal.
        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setTitle("\u041a\u043e\u0434\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 C2I");
        this.addWindowListener(new WindowAdapter() {
            @Override
            public final void windowClosing(final WindowEvent windowEvent) {
                dialog.closeWithResult(0);
            }
        });
        final GridBagLayout layout = new GridBagLayout();
        // Columns 1 and 3 and row 1 get a 5-pixel minimum, leaving gaps between the input panel in
        // row 0 and the button panel in row 2.
        layout.columnWidths = new int[] { 0, 5, 0, 5, 0 };
        layout.rowHeights = new int[] { 0, 5, 0 };
        this.getContentPane().setLayout(layout);
        this.inputPanel.setBorder(BorderFactory.createTitledBorder(""));
        this.inputPanel.setLayout(new GridBagLayout());
        // Or-ing 0x1 adds Font.BOLD to the current style; the other bold labels and buttons use
        // the same step.
        this.targetLabel.setFont(this.targetLabel.getFont().deriveFont(this.targetLabel.getFont().getStyle() | 0x1));
        this.targetLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.targetLabel.setText("\u0422\u0430\u0440\u0433\u0435\u0442");
        final GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        // fill 2 is HORIZONTAL and anchor 18 is NORTHWEST. Panel rows follow gridy, not insertion
        // order: title 0, combo 1, info 2, old-code label 3, code field 4, checkbox 5.
        constraints.fill = 2;
        constraints.anchor = 18;
        constraints.insets = new Insets(0, 3, 0, 6);
        this.inputPanel.add(this.targetLabel, constraints);
        // These items are replaced when loadTargetFiles installs targetModel, before the dialog is
        // shown.
        this.targetCombo.setModel(new DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Fires on a user choice and also on selection changes made in code, so the
        // setSelectedIndex in loadTargetFiles already runs onTargetSelected.
        this.targetCombo.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent actionEvent) {
                dialog.onTargetSelected();
            }
        });
        final GridBagConstraints constraints2 = new GridBagConstraints();
        constraints2.gridx = 0;
        constraints2.gridy = 1;
        constraints2.gridwidth = 2;
        constraints2.fill = 2;
        constraints2.ipadx = 32;
        constraints2.anchor = 18;
        constraints2.weightx = 1.0;
        this.inputPanel.add(this.targetCombo, constraints2);
        // Bold, and two points larger than the field's default font.
        this.codeField.setFont(this.codeField.getFont().deriveFont(this.codeField.getFont().getStyle() | 0x1, this.codeField.getFont().getSize() + 2));
        this.codeField.setHorizontalAlignment(SwingConstants.CENTER);
        // Default text, replaced later in the constructor by the Injector's stored old code when
        // there is one.
        this.codeField.setText("3042042042021010");
        final GridBagConstraints constraints3 = new GridBagConstraints();
        constraints3.gridx = 0;
        constraints3.gridy = 4;
        constraints3.gridwidth = 2;
        constraints3.fill = 2;
        constraints3.anchor = 23;
        constraints3.weightx = 1.0;
        // Only the code field has weighty, so spare vertical space in the panel goes to its row.
        constraints3.weighty = 1.0;
        this.inputPanel.add(this.codeField, constraints3);
        this.infoLabel.setFont(this.infoLabel.getFont().deriveFont(this.infoLabel.getFont().getStyle() | 0x1));
        this.infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.infoLabel.setText("\u041a\u043e\u0434");
        final GridBagConstraints constraints4 = new GridBagConstraints();
        constraints4.gridx = 0;
        constraints4.gridy = 2;
        constraints4.gridwidth = 2;
        constraints4.fill = 2;
        constraints4.anchor = 18;
        constraints4.insets = new Insets(0, 3, 0, 6);
        this.inputPanel.add(this.infoLabel, constraints4);
        this.fromExistingBox.setText("<html>\u0421\u0444\u043e\u0440\u043c\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u043a\u043e\u0434<br>\u043f\u043e \u0441\u0443\u0449\u0435\u0441\u0442\u0432\u0443\u044e\u0449\u0438\u043c \u0440\u0435\u0437\u0443\u043b\u044c\u0442\u0430\u043c");
        final GridBagConstraints constraints5 = new GridBagConstraints();
        constraints5.gridx = 0;
        constraints5.gridy = 5;
        constraints5.gridwidth = 2;
        constraints5.fill = 2;
        this.inputPanel.add(this.fromExistingBox, constraints5);
        this.oldCodeLabel.setFont(this.oldCodeLabel.getFont().deriveFont(this.oldCodeLabel.getFont().getStyle() | 0x1));
        this.oldCodeLabel.setHorizontalAlignment(SwingConstants.CENTER);
        this.oldCodeLabel.setText("\u0421\u0442\u0430\u0440\u044b\u0439 \u043a\u043e\u0434 \u0444\u043e\u0440\u0441\u0443\u043d\u043a\u0438:");
        final GridBagConstraints constraints6 = new GridBagConstraints();
        constraints6.gridx = 0;
        constraints6.gridy = 3;
        constraints6.gridwidth = 2;
        constraints6.anchor = 23;
        this.inputPanel.add(this.oldCodeLabel, constraints6);
        final GridBagConstraints constraints7 = new GridBagConstraints();
        constraints7.gridx = 0;
        constraints7.gridy = 0;
        constraints7.gridwidth = 5;
        // fill 1 is BOTH: the input panel takes all spare space and spans all five columns.
        constraints7.fill = 1;
        constraints7.weightx = 1.0;
        constraints7.weighty = 1.0;
        constraints7.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(this.inputPanel, constraints7);
        this.buttonPanel.setLayout(new GridBagLayout());
        this.executeButton.setBackground(new Color(102, 255, 0));
        this.executeButton.setFont(this.executeButton.getFont().deriveFont(this.executeButton.getFont().getStyle() | 0x1));
        this.executeButton.setText("\u0412\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c");
        this.executeButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent actionEvent) {
                // Example: " 3o42 aa " loses its spaces to "3o42aa", becomes "3O42AA", then letter
                // O turns into zero, giving "3042AA". The text is written back before the
                // selection check, so the field shows the normalised code even when Execute stops
                // early.
                codeField.setText(codeField.getText().replaceAll(" ", "").toUpperCase().replaceAll("O","0").trim());
                // getSelectedIndex looks up an equal display string in the model; rows show the
                // number too, so files that differ only in number stay distinct.
                if (targetCombo.getSelectedIndex() < 0) {
                    // With no row selected, Execute does nothing further and the dialog stays
                    // open.
                    return;
                }
                // The combo index matches the list position because targetModel reads rows from
                // injectors in order.
                selectedInjector = injectors.get(targetCombo.getSelectedIndex());
                targetCombo.getSelectedIndex();
                // Stored on the shared Injector so the next dialog built with it starts from this
                // code.
                injector.setOldC2iCode(codeField.getText());
                buildFromExisting = fromExistingBox.isSelected();
                dialog.closeWithResult(1);
            }
        });
        final GridBagConstraints constraints8 = new GridBagConstraints();
        constraints8.gridx = 0;
        constraints8.gridy = 0;
        constraints8.anchor = 13;
        this.buttonPanel.add(this.executeButton, constraints8);
        // Pressing Enter in the dialog triggers Execute.
        this.getRootPane().setDefaultButton(this.executeButton);
        this.closeButton.setBackground(new Color(255, 204, 204));
        this.closeButton.setFont(this.closeButton.getFont().deriveFont(this.closeButton.getFont().getStyle() | 0x1));
        this.closeButton.setText("\u0417\u0430\u043a\u0440\u044b\u0442\u044c");
        this.closeButton.addActionListener(new ActionListener() {
            @Override
            public final void actionPerformed(final ActionEvent actionEvent) {
                // Only this button clears the shared selection; the window close handler and
                // Escape call closeWithResult(0) and leave it as it was.
                selectedInjector = null;
                dialog.closeWithResult(0);
            }
        });
        final GridBagConstraints constraints9 = new GridBagConstraints();
        constraints9.gridx = 1;
        constraints9.gridy = 0;
        constraints9.anchor = 13;
        constraints9.insets = new Insets(3, 3, 3, 3);
        this.buttonPanel.add(this.closeButton, constraints9);
        final GridBagConstraints constraints10 = new GridBagConstraints();
        constraints10.gridx = 2;
        constraints10.gridy = 2;
        constraints10.gridwidth = 3;
        // anchor 26 is LAST_LINE_END, keeping the buttons at the lower trailing corner of the
        // three columns they span.
        constraints10.anchor = 26;
        this.getContentPane().add(this.buttonPanel, constraints10);
        this.setSize(new Dimension(524, 248));
        this.setLocationRelativeTo(null);

        // Must run after the combo and its listener exist and after c2iInjector is assigned, since
        // the scan reads its family settings.
        loadTargetFiles();

        if (injector != null && injector.getOldC2iCode() != null){
            codeField.setText(injector.getOldC2iCode());
        }

        // pack resizes the dialog to its preferred size, replacing the size set above.
        pack();

        final String cancelName = "cancel";
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work wherever focus is inside the
        // dialog; it closes with result 0, like the window close.
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        ActionMap actionMap = getRootPane().getActionMap();
        actionMap.put(cancelName, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                closeWithResult(0);
            }
        });
    }

    private void onTargetSelected() {

        // An empty list leaves the index at -1.
        if (targetCombo.getSelectedIndex() < 0) {
            return;
        }

        final String targetFile = injectors.get(targetCombo.getSelectedIndex()).getTargetFile();
        // Same file-name parsing as targetModel.getElementAt, so the two must change together.
        String sub = targetFile.substring(targetFile.toUpperCase().indexOf(injectors.get(targetCombo.getSelectedIndex()).getP_FAM_REF()));
        String sub2 = sub.substring(0, sub.length() - 4);

        familyCode = sub2.substring(sub2.indexOf("_") +1, sub2.lastIndexOf("_"));
        date = sub2.substring(sub2.length()-13);
        number = sub2.substring(sub2.lastIndexOf("_") +1, sub2.length()-date.length()-1);

        // Shows the number, code and date on three HTML lines.
        infoLabel.setText(String.format("<html>Номер:%s<br>Код:%s<br>Дата:%s", number, familyCode, date));
        System.out.println("Selected: " + targetCombo.getSelectedItem());
        System.out.println(", Position: " + targetCombo.getSelectedIndex());
    }


    private void closeWithResult(final int result) {
        // result is set first so it is in place when the blocked setVisible(true) call in the
        // caller returns.
        this.result = result;
        this.setVisible(false);
        this.dispose();
    }
    public static void main(final String[] args) {
        // Nimbus is used when it is installed; otherwise, or if setting it fails, the default look
        // and feel stays and the error is logged.
        try {
            for (final UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex2) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(Level.SEVERE, null, ex2);
        }
        catch (IllegalAccessException ex3) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(Level.SEVERE, null, ex3);
        }
        catch (UnsupportedLookAndFeelException ex4) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(Level.SEVERE, null, ex4);
        }
        EventQueue.invokeLater(new Runnable() {
            @Override
            public final void run() {
                // Built with a new frame as owner and no injectors. loadTargetFiles adds no
                // entries, so the list stays empty.
                final FrdC2I dialog = new FrdC2I(new JFrame(), null, null);
                dialog.addWindowListener(new MainWindowListener());
                dialog.setVisible(true);
            }
        });
    }

    private void loadTargetFiles() {

        try {
            // listFiles returns null for a missing directory and gives no fixed order. Any
            // exception is logged and ends the scan, keeping the files already added.
            for (final File file : new File("./data/delphiTarget").listFiles()) {
                final String uName = file.getName().toUpperCase();
                // The upper-cased name is compared with P_FAM_REF as given, so the prefix must be
                // stored in upper case to match.
                if (!uName.startsWith(c2iInjector.getP_FAM_REF()) || !uName.endsWith(".TXT")) {
                    continue;
                }
                final InjectorC2I i = new InjectorC2I();
                // Copies the family settings. P_FAM_T1 and P_FAM_T2 are not copied, so each entry
                // keeps the no-arg defaults of 1200 and 1600.
                i.setP_FAM_METHODCK(c2iInjector.getP_FAM_METHODCK());
                i.setP_FAM_REF(c2iInjector.getP_FAM_REF());
                i.setP_FAM_PRESSURE(c2iInjector.getP_FAM_PRESSURE());
                i.setP_FAM_MDP_MIN(c2iInjector.getP_FAM_MDP_MIN());
                i.setP_FAM_MDP_MAX(c2iInjector.getP_FAM_MDP_MAX());
                i.setP_INJ_REF(c2iInjector.getP_INJ_REF());
                // Characters 4 to 19 of the name: for F01_0123456789ABCDEF_42-1234567890123.TXT
                // this gives 0123456789ABCDEF, assuming a three-character prefix and an
                // underscore. A name under 20 characters throws and stops the scan.
                i.setP_TARGET_CODE(uName.substring(4, 20));
                i.setTargetFile(file.toString());
                this.injectors.add(i);
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        this.targetCombo.setModel(this.targetModel);
        // Selects the last row; with an empty list this sets -1, which clears the selection.
        this.targetCombo.setSelectedIndex(this.targetCombo.getModel().getSize() - 1);
        // Called directly as well, so infoLabel is filled even when the selection did not change
        // and no action event fired.
        this.onTargetSelected();

    }

    /**
     * Holds the row from the latest successful Execute in any instance; read it together with
     * result, since Escape or closing the window leaves an earlier value in place.
     */
    public static InjectorC2I getSelectedInjector() {
        return FrdC2I.selectedInjector;
    }

}
