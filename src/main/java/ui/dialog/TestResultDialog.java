/*
 * Collects the operator's phone and name and a serial number per injector channel, then turns the
 * current test plans into a JasperReports document that is saved under reports/ and opened in the
 * desktop viewer. The constructor reads channel count and outlet handling from Database settings
 * and then builds the widgets. It then fills the fields and ticks each channel that has a
 * non-negative result in any TestPlan.data entry. Every way of closing the dialog goes through
 * closeAndExport. Only the OK path passes 1 and builds report rows: one map per selected channel
 * and per included plan. The rows then go to the fill and export step, which writes PDF by default
 * or DOCX in docxMode.
 */
package ui.dialog;

import app.db.Database;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.export.SimpleDocxReportConfiguration;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;

/**
 * Acts as its own listener for both buttons and for window events, so actionPerformed and
 * windowClosing tell the source apart by identity checks.
 */
public class TestResultDialog extends JDialog implements ActionListener, WindowListener {
    private final Injector injector;
    /**
     * Starts at four and drops to one in the constructor. This must happen before initComponents,
     * which hides the rows for channels 2 to 4 based on this value.
     */
    private int channelCount = 4;
    private final boolean docxMode;
    /**
     * A value of 0 means no test time was given, so each place that needs a date takes the current
     * time instead.
     */
    private final long reportTime;
    /**
     * When true, an outlet plan whose result is above filling plus variation gets outletText as
     * its note instead of the usual pass or fail text.
     */
    private boolean breakOutlet = false;
    /**
     * Default pass and fail notes from the locale bundle. closeAndExport may replace them with the
     * TEST_TEXT_TRUE and TEST_TEXT_FALSE settings before it builds rows.
     */
    private String trueText = ResourceBundle.getBundle("locale").getString("TEST_TRUE");
    private String falseText = ResourceBundle.getBundle("locale").getString("TEST_FALSE");
    /**
     * Built-in outlet note. closeAndExport always reassigns it, either to falseText or to the
     * TEST_BREAK_OUTLET_TEXT setting, so this literal is never written to a report.
     */
    private String outletText = "Превышено ожидаемое значение замера обратки";

    private static final Logger logger = LoggerFactory.getLogger(TestResultDialog.class);

    /**
     * The dialog is modal to its owner. The serial-field and checkbox fields are still null until
     * initComponents runs, so the settings that initComponents reads must be set first.
     */
    public TestResultDialog(Frame owner, Injector injector, long testTime, boolean docxMode)  {
        super(owner, true);

        reportTime = testTime;

        // A missing or empty setting, or any value containing the character 1, gives one channel.
        // For example "1" gives one channel and "4" leaves the default of four.
        if (Database.getSetting("CHANEL_COUNT") == null || Database.getSetting("CHANEL_COUNT").isEmpty() || Database.getSetting("CHANEL_COUNT").contains("1")) {
            channelCount = 1;
        }
        // Only the exact value "1" turns outlet breaking on. Any other non-empty value, or no
        // value at all, leaves it off.
        if (Database.getSetting("TEST_BREAK_OUTLET") != null && !Database.getSetting("TEST_BREAK_OUTLET").isEmpty()) {
            breakOutlet = Database.getSetting("TEST_BREAK_OUTLET").equals("1");
        } else breakOutlet = false;

        this.docxMode = docxMode;
        this.injector = injector;

        // Runs after channelCount and the other fields are set, because it uses channelCount for
        // widget visibility and the code below writes into the widgets it creates.
        initComponents();

        // Local action bound to Escape, so pressing Escape closes the dialog without exporting,
        // like Cancel or the window close button.
        class CancelAction extends AbstractAction {
            @Override
            public final void actionPerformed(ActionEvent e) {
                closeAndExport(0);
            }
        }
        String cancelName = ResourceBundle.getBundle("locale").getString("COMMON_CANCEL");
        // The localized cancel caption is used as the action-map key that links the Escape
        // keystroke to CancelAction.
        this.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), cancelName);
        this.getRootPane().getActionMap().put(cancelName, new CancelAction());

        // Measurements.brands is indexed directly by the injector type, so the type is expected to
        // be a valid index into that array.
        injectorLabel.setText(Measurements.brands[injector.getInjectorType()] + " " +injector.getName());

        if (Database.getSetting("COMPANY_PHONE") != null && !Database.getSetting("COMPANY_PHONE").isEmpty()) {
            phoneField.setText(Database.getSetting("COMPANY_PHONE"));
        }

        if (Database.getSetting("OPER_NAME") != null && !Database.getSetting("OPER_NAME").isEmpty()) {
            operatorField.setText(Database.getSetting("OPER_NAME"));
        }

        // Serial numbers are filled for all four channels, even those whose rows initComponents
        // hid.
        serialField1.setText(injector.getSerialNumb(1));
        serialField2.setText(injector.getSerialNumb(2));
        serialField3.setText(injector.getSerialNumb(3));
        serialField4.setText(injector.getSerialNumb(4));

        // Clears the default ticks made in initComponents, so a channel is ticked only if the loop
        // below finds a result for it.
        checkBox1.setSelected(false);
        checkBox2.setSelected(false);
        checkBox3.setSelected(false);
        checkBox4.setSelected(false);

        // A channel is ticked when its serial field is visible and at least one plan has a
        // non-null, non-negative result for it. serialField1 is never hidden, so channel 1 can be
        // ticked even in single-channel mode, where its checkbox is hidden. Hidden channels 2 to 4
        // stay unticked and are left out of the report.
        for (TestPlan plan : TestPlan.data) {
            if (serialField1.isVisible() && plan.getResult1() != null && plan.getResult1() >= 0)
                checkBox1.setSelected(true);
            if (serialField2.isVisible() && plan.getResult2() != null && plan.getResult2() >= 0)
                checkBox2.setSelected(true);
            if (serialField3.isVisible() && plan.getResult3() != null && plan.getResult3() >= 0)
                checkBox3.setSelected(true);
            if (serialField4.isVisible() && plan.getResult4() != null && plan.getResult4() >= 0)
                checkBox4.setSelected(true);
        }

        // pack replaces the fixed size set in initComponents with the preferred size, after the
        // hidden rows have been removed from the layout.
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * OK saves the phone and operator text as settings before exporting, so the constructor fills
     * them in the next time the dialog opens. Cancel exports nothing.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            Database.saveSetting("COMPANY_PHONE", phoneField.getText());
            Database.saveSetting("OPER_NAME", operatorField.getText());
            closeAndExport(1);
        } else if (e.getSource() == cancelButton) {
            closeAndExport(0);
        }
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    /**
     * The close button takes the same no-export path as Cancel and Escape.
     */
    public void windowClosing(WindowEvent e) {
        if (e.getSource() == this) {
            closeAndExport(0);
        }
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowOpened(WindowEvent e) {
    }

    /**
     * With code 1, builds and exports the report; any other code only closes the dialog. The
     * dialog is disposed first, but its widget values can still be read, and the rows below use
     * them.
     */
    private void closeAndExport(int code) {
        this.setVisible(false);
        this.dispose();

        // Custom pass and fail texts are read at export time, so a settings change made while the
        // dialog is open still applies.
        if (code == 1) {
            if (Database.getSetting("TEST_TEXT_TRUE") != null && !Database.getSetting("TEST_TEXT_TRUE").isEmpty())
                trueText = Database.getSetting("TEST_TEXT_TRUE");
            if (Database.getSetting("TEST_TEXT_FALSE") != null && !Database.getSetting("TEST_TEXT_FALSE").isEmpty())
                falseText = Database.getSetting("TEST_TEXT_FALSE");
            // outletText falls back to the fail text unless outlet breaking is on and a non-empty
            // custom text exists.
            if (!breakOutlet || Database.getSetting("TEST_BREAK_OUTLET_TEXT") == null || Database.getSetting("TEST_BREAK_OUTLET_TEXT").isEmpty()) {
                outletText = falseText;
            } else outletText = Database.getSetting("TEST_BREAK_OUTLET_TEXT");

            try {

                List<Map<String, ?>> dataSource = new ArrayList<>();

                // Channels are visited in order 1 to 4, so the rows for channel 1 come first. An
                // unticked channel adds no rows.
                for (int injectorNum = 1; injectorNum <= 4; injectorNum++) {
                    if (!checkBox1.isSelected() && injectorNum == 1) continue;
                    if (!checkBox2.isSelected() && injectorNum == 2) continue;
                    if (!checkBox3.isSelected() && injectorNum == 3) continue;
                    if (!checkBox4.isSelected() && injectorNum == 4) continue;

                    // With reportTime 0 a new Date is taken for each channel, so the timestamp
                    // fields can differ slightly between channels.
                    Date date = reportTime == 0 ? new Date() : new Date(reportTime);

                    for (TestPlan plan : TestPlan.data) {
                        // PDF mode includes only the plans marked as selected; DOCX mode includes
                        // every plan in TestPlan.data.
                        if (plan.isSelected() || docxMode) {
                            Map<String, Object> hash = new HashMap<>();

                            hash.put("NAME", plan.getName());
                            // A duration that is null or exactly 0.0 is shown as "---".
                            hash.put("DURATION", plan.getDuration() == null || Double.valueOf(0.0).equals(plan.getDuration()) ? "---" : plan.getDuration().toString());
                            hash.put("PRESSURE", plan.getPressure() == null ? "---" : plan.getPressure().toString());
                            hash.put("FILLING", plan.getFilling() == null ? "---" : plan.getFilling().toString());
                            hash.put("VARIATION", plan.getVariation() == null ? "---" : plan.getVariation().toString());
                            // The plain result is the default. An outlet plan takes its outlet
                            // result and any other plan takes its inlet result, but only when that
                            // value is non-null.
                            Double res = plan.getResult(injectorNum);
                            if (plan.isOutlet() && plan.getResultOutlet(injectorNum) != null)
                                res = plan.getResultOutlet(injectorNum);
                            if (!plan.isOutlet() && plan.getResultInlet(injectorNum) != null)
                                res = plan.getResultInlet(injectorNum);
                            Double filling = plan.getFilling();
                            Double variation = plan.getVariation();
                            // The rounded value is only for display. STATE and NOTE below compare
                            // the unrounded result.
                            hash.put("RESULT", res == null ? "---" : String.valueOf(Measurements.roundTo(res, 1)));
                            // STATE is -1 below the band, 1 above it and 0 inside it or when a
                            // value is missing. For example, with filling 50 and variation 5, a
                            // result of 43 gives -1, 57 gives 1 and 52 gives 0.
                            hash.put("STATE", filling == null || variation == null || res == null ? 0 : res < filling - variation ? -1 : res > filling + variation ? 1 : 0);

                            String imaStr = "";

                            // Builds a prefix that compares the IMA result with the IMA error. It
                            // stays empty unless both values are present.
                            if (plan.getImaResult() != null && plan.getImaError() != null) {
                                if (plan.getImaResult() > plan.getImaError())
                                    imaStr = "IMA > ";
                                else if (plan.getImaResult() < plan.getImaError())
                                    imaStr = "IMA < ";
                                else imaStr = "IMA = ";
                            }

                            // With outlet breaking on, an outlet result above the band (57 in the
                            // example above) gets only outletText, with no IMA prefix. Otherwise
                            // NOTE is the IMA prefix followed by the fail text outside the band or
                            // the pass text inside it, or by nothing when a value is missing.
                            if (breakOutlet && res != null && filling != null && variation != null && plan.isOutlet() && res > filling + variation) {
                                hash.put("NOTE", outletText);
                            } else
                                hash.put("NOTE", imaStr + (filling == null || variation == null || res == null ? "" : res < filling - variation ? falseText : res > filling + variation ? falseText : trueText));

                            // The branches below overwrite the generic fields for special plans.
                            // The ISA test matches any name containing ISA, while the others must
                            // match exactly.
                            if (plan.getName().contains("ISA")) {
                                // Shows the injector's general power with a V suffix when no ISA
                                // power was recorded for this channel. Otherwise it shows the ISA
                                // power followed by the class that lookupIsaClass returns for it,
                                // in parentheses.
                                hash.put("RESULT", injector.getISAPower(injectorNum) == null ? injector.getPower() + "V" : injector.getISAPower(injectorNum) + "(" + Measurements.lookupIsaClass(injector, String.valueOf(injector.getISAPower(injectorNum))) + ")");
                                hash.put("STATE", 0);
                                hash.put("NOTE", "");
                            } else if (plan.getName().equals("QR")) {
                                hash.put("DURATION", "---");
                                hash.put("PRESSURE", "---");
                                hash.put("FILLING", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "");
                                hash.put("STATE", 0);

                                // long codes are split into two lines
                                StringBuilder qrStr = new StringBuilder();
                                // Codes longer than 18 characters are split at half their length.
                                // A 24-character code becomes two lines of 12, and a 19-character
                                // code becomes 9 and then 10, because qrLen rounds down.
                                if (injector.getDensoCode(injectorNum) != null && injector.getDensoCode(injectorNum).length() > 18) {
                                    int qrLen = injector.getDensoCode(injectorNum).length() / 2;

                                    for (int j = 0; j < injector.getDensoCode(injectorNum).length(); j++) {
                                        if (j == qrLen) qrStr.append("\n");
                                        qrStr.append(injector.getDensoCode(injectorNum).toCharArray()[j]);
                                    }
                                } else {
                                    qrStr.append(injector.getDensoCode(injectorNum));
                                }

                                // A null code gives an empty note, which also discards the "null"
                                // text appended to qrStr above.
                                hash.put("NOTE", injector.getDensoCode(injectorNum) == null ? "" : qrStr.toString());
                            } else if (plan.getName().equals("MDP")) {
                                hash.put("DURATION", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "");
                                hash.put("STATE", 0);

                                hash.put("NOTE", injector.getMDP(injectorNum) == null ? "" : injector.getMDP(injectorNum).toString());
                            } else if (plan.getName().equals("IIC")) {
                                hash.put("DURATION", "---");
                                hash.put("PRESSURE", "---");
                                hash.put("FILLING", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "");
                                hash.put("STATE", 0);

                                hash.put("NOTE", injector.getSiemensCode(injectorNum) == null ? "" : injector.getSiemensCode(injectorNum));
                            } else if (plan.getName().equals("C2I")) {
                                hash.put("DURATION", "---");
                                hash.put("PRESSURE", "---");
                                hash.put("FILLING", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "");
                                hash.put("STATE", 0);

                                hash.put("NOTE", injector.getC2iCode(injectorNum) == null ? "" : injector.getC2iCode(injectorNum));
                            } else if (plan.getName().equals("C3I")) {
                                hash.put("DURATION", "---");
                                hash.put("PRESSURE", "---");
                                hash.put("FILLING", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "");
                                hash.put("STATE", 0);

                                hash.put("NOTE", injector.getC3iCode(injectorNum) == null ? "" : injector.getC3iCode(injectorNum));
                            } else if (plan.getName().equals("IMA")) {
                                hash.put("DURATION", "---");
                                hash.put("PRESSURE", "---");
                                hash.put("FILLING", "---");
                                hash.put("VARIATION", "---");

                                hash.put("RESULT", "---");
                                hash.put("STATE", 0);

                                hash.put("NOTE", injector.getIMACode(injectorNum) == null ? "" : injector.getIMACode(injectorNum));
                            }

                            // The page-header values are repeated in every row map, so each row
                            // carries the same injector, company, operator and date data.
                            hash.put("VERSTAMP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSSS").format(date));
                            hash.put("P_INJECTOR", String.format("# %s %s", Measurements.brands[injector.getInjectorType()], injector.getName()));
                            hash.put("P_COMPANY_NAME", Database.getSetting("COMPANY_NAME"));
                            hash.put("P_METER_NAME", "Стенд: " + (Database.getSetting("METER_NAME") == null ? "" : Database.getSetting("METER_NAME")));
                            hash.put("P_PHONE", "Телефон: " + phoneField.getText());
                            hash.put("P_OPER_NAME", "Оператор:  " + operatorField.getText());
                            hash.put("P_DATA", "Дата: " + new SimpleDateFormat("dd.MM.yyyy").format(date));
                            hash.put("P_INJECTOR_INDEX", injectorNum);

                            // With the EN locale the header prefixes set just above are
                            // overwritten with English labels. Any other locale value keeps the
                            // default labels.
                            if (Database.getSetting("DEFAULT_LOCALE") != null && Database.getSetting("DEFAULT_LOCALE").equals("EN")) {
                                hash.put("P_METER_NAME", "Stend: " + (Database.getSetting("METER_NAME") == null ? "" : Database.getSetting("METER_NAME")));
                                hash.put("P_PHONE", "Phone: " + phoneField.getText());
                                hash.put("P_OPER_NAME", "Employee:  " + operatorField.getText());
                                hash.put("P_DATA", "Date: " + new SimpleDateFormat("dd.MM.yyyy").format(date));
                            }

                            // queryCriClass is called for all four channels on every row. Each
                            // result must be non-null, because isEmpty is called on it below.
                            String c1 = Measurements.queryCriClass(1);
                            String c2 = Measurements.queryCriClass(2);
                            String c3 = Measurements.queryCriClass(3);
                            String c4 = Measurements.queryCriClass(4);

                            // Picks the serial field for this channel and adds " (Class: x)" when
                            // its class is non-empty. For multi-channel stands the text is
                            // prefixed with "# n    :"; for example, channel 3 with class B gives
                            // "# 3    :" followed by the serial and " (Class: B)".
                            hash.put("P_SERIAL_NUM", (channelCount > 1 ? "# " + injectorNum + "    :" : "") + (injectorNum == 4 ? serialField4.getText() + (!c4.isEmpty() ? " (Class: " + c4 + ")" : "") : injectorNum == 3 ? serialField3.getText() + (!c3.isEmpty() ? " (Class: " + c3 + ")" : "") : injectorNum == 2 ? serialField2.getText() + (!c2.isEmpty() ? " (Class: " + c2 + ")" : "") : serialField1.getText() + (!c1.isEmpty() ? " (Class: " + c1 + ")" : "")));

                            dataSource.add(hash);
                        }
                    }
                }

                // No ticked channel, or no included plan, means no rows. The method then returns
                // without filling a report or creating a file.
                if (dataSource.isEmpty()) return;

                JRMapCollectionDataSource beanColDataSource = new JRMapCollectionDataSource(dataSource);

                JasperPrint jasperPrint;
                // The file name uses minute precision, so two exports for the same injector in the
                // same minute get the same path, and the second file replaces the first.
                Date date = reportTime == 0 ? new Date() : new Date(reportTime);
                // Backslashes and forward slashes in the injector name become underscores so the
                // name stays a single file in reports/. For example, "A/B" becomes "reports/A_B-"
                // followed by the timestamp.
                String fileName = "reports/" + injector.getName().replaceAll("\\\\", "_").replaceAll("/", "_") + "-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(date);
                // The EN locale selects the English compiled template. Both templates are loaded
                // from the classpath, and an empty parameter map is passed because all values
                // travel in the row maps.
                if (Database.getSetting("DEFAULT_LOCALE") != null && Database.getSetting("DEFAULT_LOCALE").equals("EN")) {
                    jasperPrint = JasperFillManager.fillReport(this.getClass().getResourceAsStream("/resources/TestPlan4_en.jasper"), new HashMap(), beanColDataSource);
                } else {
                    jasperPrint = JasperFillManager.fillReport(this.getClass().getResourceAsStream("/resources/TestPlan4.jasper"), new HashMap(), beanColDataSource);
                }

                try {
                    // Only the parent directory is created, so the exporters below can write into
                    // ./reports; tmp.txt itself is never written.
                    new File("./reports/tmp.txt").getParentFile().mkdirs();

                    // The same JasperPrint goes to DOCX or PDF. Each branch opens the exact file
                    // it wrote.
                    if (docxMode) {
                        JRDocxExporter docxWriter = new JRDocxExporter();
                        docxWriter.setExporterInput(new SimpleExporterInput(jasperPrint));
                        docxWriter.setExporterOutput(new SimpleOutputStreamExporterOutput(new File(fileName+".docx")));
                        docxWriter.setConfiguration(new SimpleDocxReportConfiguration());
                        docxWriter.exportReport();

                        // Desktop.open hands the file to the system's default application and
                        // throws IOException if that fails. The catch below logs that error, so
                        // the dialog stays closed and nothing is shown to the user.
                        Desktop.getDesktop().open(new File(fileName+".docx"));
                    } else {
                        JasperExportManager.exportReportToPdfFile(jasperPrint, fileName+".pdf");

                        Desktop.getDesktop().open(new File(fileName+".pdf"));
                    }
                } catch (IOException e) {
                    // IOException from opening the file is logged and otherwise ignored; the
                    // written file stays on disk.
                    logger.error("", e);
                }
            } catch (JRException e) {
                // Errors from filling the template or exporting to PDF or DOCX are logged here. In
                // that case no file is opened.
                logger.error("", e);
            }
        }
    }


    /**
     * Widgets are created in initComponents. The constructor and closeAndExport read them after it
     * has run.
     */
    private JButton cancelButton;
    private JTextField phoneField;
    private JTextField operatorField;
    private JTextField serialField1;
    private JTextField serialField2;
    private JTextField serialField3;
    private JTextField serialField4;
    private Box.Filler spacer;
    private JCheckBox checkBox1;
    private JCheckBox checkBox2;
    private JCheckBox checkBox3;
    private JCheckBox checkBox4;
    private JLabel label1;
    private JLabel label2;
    private JPanel panel1;
    private JPanel panel2;
    private JLabel serialLabel1;
    private JLabel serialLabel2;
    private JLabel serialLabel3;
    private JLabel serialLabel4;
    private JLabel injectorLabel;
    private JButton okButton;

    /**
     * Builds the layout: the phone and operator panel on row 0, the injector label on row 2, the
     * serial panel on row 4 and the buttons on row 6. The 5-pixel entries in columnWidths and
     * rowHeights act as gaps between the used cells.
     */
    private void initComponents() {
        okButton = new JButton();
        cancelButton = new JButton();
        spacer = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        panel1 = new JPanel();
        label2 = new JLabel();
        phoneField = new JTextField();
        operatorField = new JTextField();
        label1 = new JLabel();
        panel2 = new JPanel();
        serialLabel2 = new JLabel();
        serialLabel4 = new JLabel();
        serialLabel3 = new JLabel();
        serialLabel1 = new JLabel();
        serialField1 = new JTextField();
        checkBox1 = new JCheckBox();
        serialField2 = new JTextField();
        checkBox2 = new JCheckBox();
        serialField3 = new JTextField();
        checkBox3 = new JCheckBox();
        serialField4 = new JTextField();
        checkBox4 = new JCheckBox();
        injectorLabel = new JLabel();

        // The dialog is toolkit-modal, while APPLICATION_EXCLUDE keeps the dialog itself from
        // being blocked by other application-modal dialogs.
        setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        setModalityType(Dialog.ModalityType.TOOLKIT_MODAL);
        addWindowListener(this);

        GridBagLayout dialogLayout = new GridBagLayout();
        dialogLayout.columnWidths = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        dialogLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0};

        getContentPane().setLayout(dialogLayout);

        okButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png")));
        ResourceBundle bundle = ResourceBundle.getBundle("locale");
        okButton.setText(bundle.getString("COMMON_OK"));
        okButton.addActionListener(this);
        GridBagConstraints okButtonConstraints = new GridBagConstraints();
        okButtonConstraints.gridx = 6;
        okButtonConstraints.gridy = 6;
        okButtonConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(okButton, okButtonConstraints);

        // Makes Enter trigger OK, which saves the settings and exports.
        getRootPane().setDefaultButton(okButton);

        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png")));
        cancelButton.setText(bundle.getString("COMMON_CANCEL"));
        cancelButton.addActionListener(this);
        GridBagConstraints cancelButtonConstraints = new GridBagConstraints();
        cancelButtonConstraints.gridx = 8;
        cancelButtonConstraints.gridy = 6;
        cancelButtonConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(cancelButton, cancelButtonConstraints);

        // The spacer fills columns 0 to 4 with weightx 1, which pushes the OK and Cancel buttons
        // to the right edge.
        GridBagConstraints spacerConstraints = new GridBagConstraints();
        spacerConstraints.gridx = 0;
        spacerConstraints.gridy = 6;
        spacerConstraints.gridwidth = 5;
        spacerConstraints.fill = GridBagConstraints.HORIZONTAL;
        spacerConstraints.anchor = GridBagConstraints.LINE_START;
        spacerConstraints.weightx = 1.0;
        spacerConstraints.insets = new Insets(6, 6, 6, 6);
        getContentPane().add(spacer, spacerConstraints);

        // The top panel holds the phone row (label1, row 0) and the name row (label2, row 1). The
        // fields span five columns and take the extra width.
        panel1.setBorder(BorderFactory.createTitledBorder(bundle.getString("CAPTION_USER_AND_PHONE")));

        panel1.setLayout(new GridBagLayout());

        // label2 is added before label1, but the gridy values place it below the phone row.
        label2.setFont(new Font("sansserif", Font.BOLD, 12));
        label2.setHorizontalAlignment(SwingConstants.TRAILING);
        label2.setText(bundle.getString("LABEL_NAME"));
        GridBagConstraints label2Constraints = new GridBagConstraints();
        label2Constraints.gridx = 0;
        label2Constraints.gridy = 1;
        label2Constraints.fill = GridBagConstraints.HORIZONTAL;
        label2Constraints.anchor = GridBagConstraints.LINE_END;
        label2Constraints.insets = new Insets(3, 3, 3, 3);
        panel1.add(label2, label2Constraints);

        GridBagConstraints phoneFieldConstraints = new GridBagConstraints();
        phoneFieldConstraints.gridx = 1;
        phoneFieldConstraints.gridy = 0;
        phoneFieldConstraints.gridwidth = 5;
        phoneFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        phoneFieldConstraints.weightx = 1.0;
        phoneFieldConstraints.insets = new Insets(3, 3, 3, 3);
        panel1.add(phoneField, phoneFieldConstraints);

        GridBagConstraints operatorFieldConstraints = new GridBagConstraints();
        operatorFieldConstraints.gridx = 1;
        operatorFieldConstraints.gridy = 1;
        operatorFieldConstraints.gridwidth = 5;
        operatorFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        operatorFieldConstraints.weightx = 1.0;
        operatorFieldConstraints.insets = new Insets(3, 3, 3, 3);
        panel1.add(operatorField, operatorFieldConstraints);

        // label1 sits on row 0 beside phoneField.
        label1.setFont(new Font("sansserif", Font.BOLD, 12));
        label1.setHorizontalAlignment(SwingConstants.TRAILING);
        label1.setText(bundle.getString("LABEL_PHONE"));
        GridBagConstraints label1Constraints = new GridBagConstraints();
        label1Constraints.gridx = 0;
        label1Constraints.gridy = 0;
        label1Constraints.fill = GridBagConstraints.HORIZONTAL;
        label1Constraints.anchor = GridBagConstraints.LINE_END;
        label1Constraints.insets = new Insets(3, 3, 3, 3);
        panel1.add(label1, label1Constraints);

        // Spans all 11 columns of the dialog grid so the panel is as wide as the button row.
        GridBagConstraints panel1Constraints = new GridBagConstraints();
        panel1Constraints.gridx = 0;
        panel1Constraints.gridy = 0;
        panel1Constraints.gridwidth = 11;
        panel1Constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(panel1, panel1Constraints);

        panel2.setBorder(BorderFactory.createTitledBorder(bundle.getString("CAPTION_INJECTOR_SERIAL_NUMBER")));

        panel2.setLayout(new GridBagLayout());

        serialLabel2.setFont(new Font("sansserif", Font.BOLD, 12));
        serialLabel2.setText("#2");
        GridBagConstraints serialLabel2Constraints = new GridBagConstraints();
        serialLabel2Constraints.gridx = 0;
        serialLabel2Constraints.gridy = 1;
        serialLabel2Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialLabel2Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialLabel2, serialLabel2Constraints);

        serialLabel4.setFont(new Font("sansserif", Font.BOLD, 12));
        serialLabel4.setText("#4");
        GridBagConstraints serialLabel4Constraints = new GridBagConstraints();
        serialLabel4Constraints.gridx = 0;
        serialLabel4Constraints.gridy = 3;
        serialLabel4Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialLabel4Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialLabel4, serialLabel4Constraints);

        serialLabel3.setFont(new Font("sansserif", Font.BOLD, 12));
        serialLabel3.setText("#3");
        GridBagConstraints serialLabel3Constraints = new GridBagConstraints();
        serialLabel3Constraints.gridx = 0;
        serialLabel3Constraints.gridy = 2;
        serialLabel3Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialLabel3Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialLabel3, serialLabel3Constraints);

        serialLabel1.setFont(new Font("sansserif", Font.BOLD, 12));
        serialLabel1.setText("#1");
        GridBagConstraints serialLabel1Constraints = new GridBagConstraints();
        serialLabel1Constraints.gridx = 0;
        serialLabel1Constraints.gridy = 0;
        serialLabel1Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialLabel1Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialLabel1, serialLabel1Constraints);

        GridBagConstraints serialField1Constraints = new GridBagConstraints();
        serialField1Constraints.gridx = 1;
        serialField1Constraints.gridy = 0;
        serialField1Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialField1Constraints.weightx = 1.0;
        serialField1Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialField1, serialField1Constraints);

        GridBagConstraints checkBox1Constraints = new GridBagConstraints();
        checkBox1Constraints.gridx = 2;
        checkBox1Constraints.gridy = 0;
        panel2.add(checkBox1, checkBox1Constraints);

        GridBagConstraints serialField2Constraints = new GridBagConstraints();
        serialField2Constraints.gridx = 1;
        serialField2Constraints.gridy = 1;
        serialField2Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialField2Constraints.weightx = 1.0;
        serialField2Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialField2, serialField2Constraints);

        GridBagConstraints checkBox2Constraints = new GridBagConstraints();
        checkBox2Constraints.gridx = 2;
        checkBox2Constraints.gridy = 1;
        panel2.add(checkBox2, checkBox2Constraints);

        GridBagConstraints serialField3Constraints = new GridBagConstraints();
        serialField3Constraints.gridx = 1;
        serialField3Constraints.gridy = 2;
        serialField3Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialField3Constraints.weightx = 1.0;
        serialField3Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialField3, serialField3Constraints);

        GridBagConstraints checkBox3Constraints = new GridBagConstraints();
        checkBox3Constraints.gridx = 2;
        checkBox3Constraints.gridy = 2;
        panel2.add(checkBox3, checkBox3Constraints);

        GridBagConstraints serialField4Constraints = new GridBagConstraints();
        serialField4Constraints.gridx = 1;
        serialField4Constraints.gridy = 3;
        serialField4Constraints.fill = GridBagConstraints.HORIZONTAL;
        serialField4Constraints.weightx = 1.0;
        serialField4Constraints.insets = new Insets(3, 3, 3, 3);
        panel2.add(serialField4, serialField4Constraints);

        GridBagConstraints checkBox4Constraints = new GridBagConstraints();
        checkBox4Constraints.gridx = 2;
        checkBox4Constraints.gridy = 3;
        panel2.add(checkBox4, checkBox4Constraints);

        GridBagConstraints panel2Constraints = new GridBagConstraints();
        panel2Constraints.gridx = 0;
        panel2Constraints.gridy = 4;
        panel2Constraints.gridwidth = 11;
        panel2Constraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(panel2, panel2Constraints);

        // Keeps the current font style and adds bold. The "<>" text is only a placeholder that the
        // constructor replaces with the brand and name.
        injectorLabel.setFont(injectorLabel.getFont().deriveFont(injectorLabel.getFont().getStyle() | Font.BOLD));
        injectorLabel.setHorizontalAlignment(SwingConstants.CENTER);
        injectorLabel.setText("<>");
        GridBagConstraints injectorLabelConstraints = new GridBagConstraints();
        injectorLabelConstraints.gridx = 0;
        injectorLabelConstraints.gridy = 2;
        injectorLabelConstraints.gridwidth = 11;
        injectorLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        getContentPane().add(injectorLabel, injectorLabelConstraints);
        // This fixed size is overridden by pack in the constructor.
        setSize(405, 377);
        setLocationRelativeTo(null);
        setTitle(ResourceBundle.getBundle("locale").getString("PREPARE_PRINT_RESULT"));

        // Each channel row is shown only when the channel count reaches its number. With one
        // channel, rows 2 to 4 and the channel 1 checkbox and label are hidden, leaving only
        // serialField1 visible.
        checkBox4.setVisible(channelCount > 3);
        checkBox4.setSelected(channelCount > 3);
        serialField4.setVisible(channelCount > 3);
        serialLabel4.setVisible(channelCount > 3);
        checkBox3.setVisible(channelCount > 2);
        checkBox3.setSelected(channelCount > 2);
        serialField3.setVisible(channelCount > 2);
        serialLabel3.setVisible(channelCount > 2);
        checkBox2.setVisible(channelCount > 1);
        checkBox2.setSelected(channelCount > 1);
        serialField2.setVisible(channelCount > 1);
        serialLabel2.setVisible(channelCount > 1);
        // Channel 1's checkbox and label are hidden in single-channel mode, because the only
        // channel needs no choice or number.
        checkBox1.setVisible(channelCount > 1);
        serialLabel1.setVisible(channelCount > 1);

        // Default tick for channel 1. The constructor clears it and then ticks channels again
        // based on the plan results.
        checkBox1.setSelected(true);
    }
}
