package app.ralvavan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractListModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.comm.PortSession;
import app.db.Database;
import app.dialog.CodeInputDialog;
import app.dialog.DensoCoder;
import app.dialog.TargetSelectDialog;
import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import app.injection.TestPlanCellRenderer;
import delphiC3i.C3I;
import fenreLin.SiemensCodeIIC;
import jaldeRex.ArrayMath;
import jaldeRex.FrdC2I;
import jaldeRex.InjectorC2I;
import obriTra.BoschCoder;
import port.V2.PumpController;
import print.PosPrinterStream;
import print.TextPrintWorker;
import ui.dialog.EditInjectorTestPlanDialog;
import ui.dialog.InjectorEditDialog;
import ui.dialog.TestResultDialog;
import ui.gaure.Power;
import ui.test.IsaTestWorker;
import ui.test.ProgressTestWorker;

/**
 * The injector screen: the injector list and the test plan of the selected injector. Columns 0-7
 * of the plan table are the plan fields, 8-11 the results of channels 1-4.
 */
public class PnInjector extends JPanel {

    private static final Logger logger = LoggerFactory.getLogger(PnInjector.class);
    final JList<Injector> injectorList;
    final JTable planTable;
    final AbstractTableModel planModel;
    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    /** The menus of the injector, its plan steps and the output of its results. */
    final JMenuBar actionBar = new JMenuBar();
    Injector injector;

    public PnInjector(PumpController device) {
        super(new BorderLayout());
        this.device = device;
        Injector.reload();
        injectorList = new JList<>(new InjectorListModel());
        injectorList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        DefaultListCellRenderer nameRenderer = new DefaultListCellRenderer();
        injectorList.setCellRenderer((list, value, index, selected, focus) -> nameRenderer.getListCellRendererComponent(list,
                value == null ? "" : Measurements.brands[value.getInjectorType() < Measurements.brands.length ? value.getInjectorType() : 0] + "  " + value.getName(),
                index, selected, focus));
        injectorList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectInjector(injectorList.getSelectedValue());
            }
        });

        planModel = new PlanTableModel();
        planTable = new JTable(planModel);
        planTable.setRowHeight(40);
        TestPlanCellRenderer resultRenderer = new TestPlanCellRenderer();
        for (int column = 8; column < 12; column++) {
            planTable.getColumnModel().getColumn(column).setCellRenderer(resultRenderer);
        }

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(injectorList), planTabs());
        split.setName("PnInjector.split");
        Measurements.restoreSplitPane(split);
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> Measurements.saveSplitPane(split));
        add(split, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.NORTH);

        JMenu injectorMenu = menu("ФОРСУНКА");
        item(injectorMenu, "Новая...", () -> editInjector(new Injector()));
        item(injectorMenu, "Изменить...", () -> editInjector(injector));
        item(injectorMenu, "Удалить", this::deleteInjector);
        JMenu stepMenu = menu("ТЕСТ");
        item(stepMenu, "Новый...", () -> editStep(injector == null ? null : newStep()));
        item(stepMenu, "Изменить...", () -> editStep(selectedStep()));
        item(stepMenu, "Удалить", this::deleteStep);
        JMenu outputMenu = menu("РЕЗУЛЬТАТЫ");
        item(outputMenu, "Отчёт PDF...", () -> report(false));
        item(outputMenu, "Отчёт DOCX...", () -> report(true));
        item(outputMenu, "Экспорт в файл", this::export);
        outputMenu.addSeparator();
        item(outputMenu, "Печать на принтер", this::printLabel);
        item(outputMenu, "Печать на POS-принтер", this::sendLabel);
        item(outputMenu, "Настройка принтеров...", this::printerSettings);
        JMenu codingMenu = menu("КОДИРОВАНИЕ");
        item(codingMenu, "IIC: проверить код, создать таргет...", this::siemensTarget);
        item(codingMenu, "IIC: рассчитать код...", this::siemensCode);
        item(codingMenu, "IMA: рассчитать код...", this::boschCode);
        item(codingMenu, "C3I: создать таргет...", this::delphiTarget);
        item(codingMenu, "C3I: рассчитать код...", this::delphiCode);
        item(codingMenu, "QR: создать таргет...", this::densoTarget);
        item(codingMenu, "QR: рассчитать код...", this::densoCode);
        buttonPanel.add(actionBar);
        add(createRunPanel(), BorderLayout.SOUTH);
    }

    private JMenu menu(String text) {
        return actionBar.add(new JMenu(text));
    }

    private static void item(JMenu menu, String text, Runnable action) {
        menu.add(new JMenuItem(text)).addActionListener(e -> action.run());
    }

    private Frame owner() {
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
    }

    /** A new record (no ID) or the selected one; the list is read again after a save. */
    void editInjector(Injector record) {
        if (record == null) return;
        InjectorEditDialog dialog = new InjectorEditDialog(owner(), record);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.result == 1) {
            injector = record;
            reloadInjectors();
        }
    }

    /** Only records of the user's database (data type 1) are deleted there. */
    void deleteInjector() {
        if (injector != null && injector.getDataType() == 1 && injector.delete()) {
            injector = null;
            reloadInjectors();
        }
    }

    TestPlan newStep() {
        TestPlan step = new TestPlan(injector.getID());
        step.setDataType(injector.getDataType());
        return step;
    }

    TestPlan selectedStep() {
        int row = planTable.getSelectedRow();
        return row < 0 ? null : TestPlan.data.get(planTable.convertRowIndexToModel(row));
    }

    /** After a save the plan is read again from where it is kept. */
    void editStep(TestPlan step) {
        if (step == null) return;
        EditInjectorTestPlanDialog dialog = new EditInjectorTestPlanDialog(owner(), step);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.result == 1) {
            selectInjector(injector);
        } else {
            planModel.fireTableDataChanged();
        }
    }

    void deleteStep() {
        TestPlan step = selectedStep();
        if (step != null && step.getDataType() == 1 && step.delete()) {
            planModel.fireTableDataChanged();
        }
    }

    void report(boolean docx) {
        if (injector == null) return;
        applySerials();
        TestResultDialog dialog = new TestResultDialog(owner(), injector, 0, docx);
        dialog.setVisible(true);
    }

    void export() {
        if (injector == null) return;
        String file = ReportExporter.exportReport(injector);
        if (!file.isEmpty()) JOptionPane.showMessageDialog(this, file, "Экспорт", JOptionPane.INFORMATION_MESSAGE);
    }

    /** The channels 1-4 that hold a result in the plan. */
    static boolean[] resultChannels() {
        boolean[] channels = new boolean[4];
        for (TestPlan step : TestPlan.data) {
            for (int i = 0; i < channels.length; i++) {
                channels[i] |= step.getResult(i + 1) != null;
            }
        }
        return channels;
    }

    /** The label of Measurements.buildReport for every channel that holds a result. */
    String label() {
        applySerials();
        return Measurements.buildReport(injector, resultChannels(), 0L).toString();
    }

    /** The system printer named by NAME_POS_PRINTER; without results there is no label. */
    void printLabel() {
        String text = injector == null ? "" : label();
        if (!text.isEmpty()) new TextPrintWorker(text).execute();
    }

    /** ESC/POS over TCP to POS_PRINTER_HOST:POS_PRINTER_PORT, in CP1251 like the label file. */
    void sendLabel() {
        byte[] text = (injector == null ? "" : label()).getBytes(Charset.forName("CP1251"));
        if (text.length == 0) return;
        String host = Database.getSetting("POS_PRINTER_HOST");
        String port = Database.getSetting("POS_PRINTER_PORT");
        new Thread(() -> {
            try (PosPrinterStream printer = new PosPrinterStream(host, Integer.parseInt(port))) {
                printer.write(text);
            } catch (IOException | RuntimeException e) {
                logger.error("POS printer " + host + ":" + port, e);
            }
        }, "PosPrinter").start();
    }

    void printerSettings() {
        JComboBox<String> name = new JComboBox<>();
        name.setEditable(true);
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            name.addItem(service.getName());
        }
        name.setSelectedItem(Database.getSetting("NAME_POS_PRINTER"));
        JTextField host = new JTextField(Database.getSetting("POS_PRINTER_HOST"), 15);
        JTextField port = new JTextField(Database.getSetting("POS_PRINTER_PORT"), 6);
        Object[] form = {"Принтер:", name, "POS-принтер, адрес:", host, "POS-принтер, порт:", port};
        if (JOptionPane.showConfirmDialog(this, form, "Принтеры", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            Database.saveSetting("NAME_POS_PRINTER", name.getSelectedItem() == null ? "" : name.getSelectedItem().toString().trim());
            Database.saveSetting("POS_PRINTER_HOST", host.getText().trim());
            Database.saveSetting("POS_PRINTER_PORT", port.getText().trim());
        }
    }

    /** Loads the injector's plan into TestPlan.data and shows it. */
    void selectInjector(Injector selected) {
        injector = selected;
        TestPlanCellRenderer.setInjector(selected);
        if (selected == null) {
            TestPlan.data.clear();
        } else {
            TestPlan.reload(selected.getDataType(), selected.getID(), selected);
        }
        planModel.fireTableDataChanged();
    }

    /** Reloads the injectors and keeps the selection on the same record where it is still there. */
    void reloadInjectors() {
        Injector selected = injector;
        Injector.reload();
        ((InjectorListModel) injectorList.getModel()).changed();
        injectorList.clearSelection();
        for (int i = 0; selected != null && i < Injector.data.size(); i++) {
            Injector candidate = Injector.data.get(i);
            if (candidate.getDataType() == selected.getDataType() && candidate.getID().equals(selected.getID())) {
                injectorList.setSelectedIndex(i);
            }
        }
        if (injectorList.isSelectionEmpty()) {
            selectInjector(null);
        }
    }

    // КОДИРОВАНИЕ: the coding device named by LAST_EXTERNAL_PORT, on the selected injector and the
    // results its plan holds (channels 1-4); the coders wait for the device, so they run off the
    // event thread.

    /** The port, or null (with a word to the user) when no injector is selected or no port is set. */
    private String externalPort(String title) {
        String port = Database.getSetting("LAST_EXTERNAL_PORT");
        if (injector != null && port != null && !port.isEmpty()) return port;
        JOptionPane.showMessageDialog(this, injector == null ? "Выберите форсунку." : "Укажите порт кодировщика: Настройки → Порты стенда и кодировщика...", title, JOptionPane.WARNING_MESSAGE);
        return null;
    }

    /** The channels chosen (those holding results are ticked) with the given fields, or null when cancelled. */
    private boolean[] askChannels(String title, Object... fields) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
        boolean[] results = resultChannels();
        JCheckBox[] boxes = new JCheckBox[results.length];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new JCheckBox(String.valueOf(i + 1), results[i]);
            row.add(boxes[i]);
        }
        Object[] form = new Object[fields.length + 2];
        form[0] = "Каналы:";
        form[1] = row;
        System.arraycopy(fields, 0, form, 2, fields.length);
        if (JOptionPane.showConfirmDialog(this, form, title, JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return null;
        boolean[] channels = new boolean[boxes.length];
        for (int i = 0; i < boxes.length; i++) {
            channels[i] = boxes[i].isSelected();
        }
        return channels;
    }

    private void coding(Runnable work) {
        injectorList.setEnabled(false);
        new Thread(() -> {
            try {
                work.run();
            } finally {
                SwingUtilities.invokeLater(() -> {
                    planModel.fireTableDataChanged();
                    injectorList.setEnabled(worker == null || worker.isDone());
                });
            }
        }, "Coding").start();
    }

    void siemensTarget() {
        if (externalPort("IIC") == null) return;
        JTextField code = new JTextField(12);
        boolean[] channels = askChannels("IIC: таргет", "Код IIC (один канал):", code);
        if (channels != null) coding(() -> saveIic(channels, code.getText()));
    }

    void siemensCode() {
        if (externalPort("IIC") == null) return;
        String last = Database.getSetting("LAST_TARGET_SIEMENS_" + injector.getSiemensLink());
        JTextField file = new JTextField(last == null || last.isEmpty() ? "" : "./data/siemensTarget/" + last, 30);
        boolean[] channels = askChannels("IIC: расчёт кода", "Таргет (пусто: точки плана):", file);
        if (channels != null) coding(() -> calculateIic(channels, file.getText().trim()));
    }

    /** Siemens/VDO IIC target: the code checked, the target of the one channel made, saved and applied to the plan, an "IIC" row. */
    boolean saveIic(boolean[] channels, String code) {
        return new SiemensCodeIIC(Database.getSetting("LAST_EXTERNAL_PORT"), injector, channels).setCodeAndSave(code);
    }

    /** Siemens/VDO IIC code: the IIC code of each channel from its P1-P6 results against the target file (or the plan's points). */
    boolean calculateIic(boolean[] channels, String initFile) {
        return new SiemensCodeIIC(Database.getSetting("LAST_EXTERNAL_PORT"), injector, channels)
                .calculateCode(String.valueOf(injector.getSiemensCodeType()), initFile);
    }

    void boschCode() {
        if (externalPort("IMA") == null) return;
        if (injector.getImaFormula() == null || injector.getImaFormula() == 0 || injector.getImaStep() == null || injector.getImaStep() == 0) {
            JOptionPane.showMessageDialog(this, "У форсунки не заданы формула и шаг IMA.", "IMA", JOptionPane.WARNING_MESSAGE);
            return;
        }
        boolean[] channels = askChannels("IMA: расчёт кода");
        if (channels != null) coding(() -> codeIma(channels));
    }

    /**
     * Bosch IMA code: per channel, the deviation of the result from the setting base at each IMA check point
     * (kept as the step's IMA result and error), the ISA class of the channel's ISA power, then the
     * code, stored as the injector's IMA code.
     */
    void codeIma(boolean[] channels) {
        for (int n = 1; n <= channels.length; n++) {
            if (!channels[n - 1]) continue;
            new BoschCoder(injector.getImaFormula(), injector.getImaStep(), Database.getSetting("LAST_EXTERNAL_PORT"));
            boolean sent = BoschCoder.port.isOpen();
            for (TestPlan step : TestPlan.data) {
                if (sent && step.getImaCheckPoint() != null && step.getImaSettingBase() != null && step.getImaSettingBase() > 0 && step.getResult(n) != null) {
                    step.setImaResult(step.getResult(n));
                    step.setImaError(step.getImaSettingBase());
                    sent = imaValue(step.getImaCheckPoint(), step.getResult(n) - step.getImaSettingBase());
                }
            }
            String isa = injector.getISAPower(n) == null ? "" : Measurements.lookupIsaClass(injector, injector.getISAPower(n).toString());
            if (sent && !isa.isEmpty() && !isa.equals("-")) sent = BoschCoder.setISA(isa);
            String code = sent ? BoschCoder.calculateCode() : "";
            BoschCoder.shutdown();
            if (!code.isEmpty()) {
                injector.setIMACode(n, code);
                codeRow("IMA", n);
            }
        }
    }

    /** A check point the coder has no value for is left out. */
    private static boolean imaValue(String checkPoint, double value) {
        switch (checkPoint) {
            case "KL": return BoschCoder.setKL(value);
            case "EM": return BoschCoder.setEM(value);
            case "LL": return BoschCoder.setLL(value);
            case "VL": return BoschCoder.setVL(value);
            case "VE": return BoschCoder.setVE(value);
            case "VE2": return BoschCoder.setVE2(value);
            case "KEM": return BoschCoder.setKEM(value);
            case "VE3": return BoschCoder.setVE3(value);
            case "BP5": return BoschCoder.setBP5(value);
            case "BP6": return BoschCoder.setBP6(value);
            case "BP7": return BoschCoder.setBP7(value);
            default: return true;
        }
    }

    void delphiTarget() {
        if (externalPort("C3I") == null) return;
        JTextField family = new JTextField(injector.getName(), 12);
        JTextField code = new JTextField(16);
        boolean[] channels = askChannels("C3I: таргет", "Семейство C3I:", family, "Код C3I:", code);
        if (channels != null && c3iFamily(family.getText().trim())) coding(() -> targetC3i(channels, family.getText().trim(), code.getText().trim()));
    }

    void delphiCode() {
        if (externalPort("C3I") == null) return;
        JTextField family = new JTextField(injector.getName(), 12);
        JComboBox<String> target = new JComboBox<>();
        File[] files = new File("./data/delphiTarget").listFiles();
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) target.addItem(file.getPath());
        }
        boolean[] channels = askChannels("C3I: расчёт кода", "Семейство C3I:", family, "Таргет:", target);
        if (channels != null && target.getSelectedItem() != null && c3iFamily(family.getText().trim())) {
            coding(() -> codeC3i(channels, family.getText().trim(), target.getSelectedItem().toString()));
        }
    }

    /** The families are the maker's data in delphiC3i.C3I; without its family no target or code is made. */
    private boolean c3iFamily(String name) {
        if (C3I.findByName(name) != null) return true;
        JOptionPane.showMessageDialog(this, "Семейства «" + name + "» нет в каталоге C3I.", "C3I", JOptionPane.WARNING_MESSAGE);
        return false;
    }

    /** Delphi C3I target: per channel, the code (kept as the injector's C3I code) and the results make a target in ./data/delphiTarget. */
    void targetC3i(boolean[] channels, String family, String code) {
        for (int n = 1; n <= channels.length; n++) {
            if (!channels[n - 1]) continue;
            injector.setC3iCode(n, code);
            c3iSession(n, family, code).saveResults();
            codeRow("C3I", n);
        }
    }

    /** Delphi C3I code: per channel, a new C3I code from the target file and the results, the session holding no old code. */
    void codeC3i(boolean[] channels, String family, String targetFile) {
        for (int n = 1; n <= channels.length; n++) {
            if (!channels[n - 1]) continue;
            injector.setC3iCode(n, c3iSession(n, family, "").sendCommand(targetFile));
            codeRow("C3I", n);
        }
    }

    /** A session with the results of channel n at 400, 800 and 1600 bar, linked to the injector's name. */
    private PortSession c3iSession(int n, String family, String code) {
        PortSession session = new PortSession(Database.getSetting("LAST_EXTERNAL_PORT"), family);
        session.codeName = code;
        session.linkName = injector.getName();
        session.curve1 = c3iCurve(n, 400);
        session.curve2 = c3iCurve(n, 800);
        session.curve3 = c3iCurve(n, 1600);
        return session;
    }

    /** Pulse to result, as TestRunner gathers the C2I curves (no RELAX, DL or valve-2 rows). */
    private static TreeMap<Double, Double> c3iCurve(int n, int pressure) {
        TreeMap<Double, Double> curve = new TreeMap<>();
        for (TestPlan step : TestPlan.data) {
            if (!step.getName().equalsIgnoreCase("RELAX") && !step.getName().equalsIgnoreCase("DL") && !Integer.valueOf(2).equals(step.getValve())
                    && step.getResult(n) != null && Integer.valueOf(pressure).equals(step.getPressure())) {
                curve.put(Double.valueOf(step.getDuration()), step.getResult(n));
            }
        }
        return curve;
    }

    /** The row where the renderer shows a channel's code: kept, or added first as TestRunner adds its "C2I" row; on the event thread, called from the coding thread. */
    private void codeRow(String name, int n) {
        try {
            SwingUtilities.invokeAndWait(() -> {
                for (TestPlan step : TestPlan.data) {
                    if (step.getName().equals(name)) {
                        step.setResult(n, 0d);
                        return;
                    }
                }
                TestPlan row = new TestPlan(-1L, injector.getID(), 0, name, 0, 0, 1, false, 0, 0, 0., 0., 0., 0., 0);
                row.setResult(n, 0d);
                TestPlan.data.add(0, row);
            });
        } catch (InterruptedException | InvocationTargetException e) {
            logger.error("", e);
        }
    }

    /** Denso QR target: the code of a reference injector (CodeInputDialog); its check points make the target of the injector's Denso link. */
    void densoTarget() {
        if (externalPort("QR") == null || (worker != null && !worker.isDone())) return;
        CodeInputDialog dialog = new CodeInputDialog(owner(), injector);
        dialog.setVisible(true);
        if (dialog.result == 1) densoCoding(dialog.code, dialog.fromExistingResults, true);
    }

    /** Denso QR code: the target (kept in LAST_TARGET_DENSO_<link>) and the injector's code (TargetSelectDialog); a new code per channel. */
    void densoCode() {
        if (externalPort("QR") == null || (worker != null && !worker.isDone())) return;
        TargetSelectDialog dialog = new TargetSelectDialog(owner(), injector);
        dialog.setVisible(true);
        if (dialog.result == 1) densoCoding(dialog.resultCode, dialog.generateFromResults, false);
    }

    /**
     * On the selected channels: from the results the plan holds, DensoCoder at once; otherwise
     * TestRunWorker measures the check points, runs its correction pass and then calls DensoCoder.
     */
    void densoCoding(String code, boolean fromResults, boolean target) {
        boolean[] channels = selectedChannels();
        if (!fromResults) {
            run(new TestRunWorker(device, powerPanel, injector, channels, measurePanels, startButton, planModel, code, target, !target));
        } else if (target) {
            coding(() -> new DensoCoder(Database.getSetting("LAST_EXTERNAL_PORT"), injector, channels).writeCode(code));
        } else {
            coding(() -> new DensoCoder(Database.getSetting("LAST_EXTERNAL_PORT"), injector, channels).writeCalibratedCode(code));
        }
    }

    // ---- runs on the stand: the plan test, ISA detection and sweep, MDP, the stand's test, manual measure ----

    /** The stand; every run of this screen gets it. */
    final PumpController device;
    final JCheckBox[] channelBoxes = new JCheckBox[4];
    /** The serial numbers of the injectors on channels 1-4, given to the injector for a run, the label and the report. */
    final JTextField[] serialFields = new JTextField[4];
    final MeasurePanel[] measurePanels = new MeasurePanel[4];
    final Power powerPanel = new Power();
    final JCheckBox warmingBox = new JCheckBox(ResourceBundle.getBundle("locale").getString("ПРОГРЕВ"));
    final JCheckBox blowingBox = new JCheckBox(ResourceBundle.getBundle("locale").getString("ПРОДУВКА"));
    final JButton startButton = new JButton("СТАРТ");
    final JButton stopButton = new JButton("СТОП");
    /** The buttons that start a run; disabled while one runs. */
    final JPanel runButtons = new JPanel(new GridLayout(0, 1, 3, 3));
    /** The stand's own test (ProgressTestWorker) shows its steps here. */
    final JProgressBar standProgress = new JProgressBar();
    /** The frequencies of the ISA sweep; the sweep leaves the last good one selected. */
    final JComboBox<String> isaCombo = new JComboBox<>();
    final PnManualInjector manualPanel = new PnManualInjector();
    /** The run under way, or the last one. */
    SwingWorker<?, ?> worker;
    /** Voltages picked in FrdRalvaVan without auto-start; the next start detects the ISA class with them. */
    int[] isaVoltages = new int[0];

    private JPanel createRunPanel() {
        JPanel panels = new JPanel(new GridLayout(1, 4, 3, 3));
        JPanel boxes = new JPanel(new GridLayout(1, 0));
        JPanel serials = new JPanel(new GridLayout(1, 0));
        for (int i = 0; i < 4; i++) {
            MeasurePanel panel = new MeasurePanel();
            JCheckBox box = new JCheckBox(String.valueOf(i + 1));
            box.addActionListener(e -> panel.setEnabled(box.isSelected()));
            measurePanels[i] = panel;
            channelBoxes[i] = box;
            serialFields[i] = new JTextField();
            serialFields[i].setToolTipText("S/N " + (i + 1));
            panels.add(panel);
            boxes.add(box);
            serials.add(serialFields[i]);
        }
        warmingBox.addActionListener(e -> {
            if (injector != null) injector.setWarming(warmingBox.isSelected());
        });
        blowingBox.addActionListener(e -> {
            if (injector != null) injector.setBlowing(blowingBox.isSelected());
        });
        injectorList.addListSelectionListener(e -> showInjector(injectorList.getSelectedValue()));
        startButton.addActionListener(e -> startTest());
        stopButton.addActionListener(e -> stop());
        runButtons.add(startButton);
        runButton("ISA детекция...", this::detectIsa);
        runButton("MDP...", this::findMdp);
        runButton("Тест ISA...", this::sweepIsa);
        runButton("Тест стенда...", this::runStandTest);
        runButton("C2I...", this::codeC2i);
        runButtons.add(stopButton);
        standProgress.setStringPainted(true);
        // The manual panel gets the stand; its Замер button runs one FillingTestWorker after its own reset of the stand.
        manualPanel.device = device;
        manualPanel.controlButton = startButton;
        manualPanel.onInjectorTypeChanged();
        startButton.addPropertyChangeListener("enabled", e -> SwingUtilities.invokeLater(manualPanel::updateEnabledState));
        manualPanel.measureButton.addActionListener(e -> SwingUtilities.invokeLater(this::measureManually));

        JPanel top = new JPanel(new GridLayout(0, 1, 2, 2));
        top.add(powerPanel);
        top.add(boxes);
        top.add(serials);
        top.add(warmingBox);
        top.add(blowingBox);
        JPanel bottom = new JPanel(new GridLayout(0, 1, 2, 2));
        bottom.add(standProgress);
        bottom.add(new JLabel("ISA, Гц:"));
        bottom.add(isaCombo);
        JPanel controls = new JPanel(new BorderLayout(3, 3));
        controls.add(top, BorderLayout.NORTH);
        controls.add(runButtons, BorderLayout.CENTER);
        controls.add(bottom, BorderLayout.SOUTH);
        controls.setPreferredSize(new java.awt.Dimension(230, controls.getPreferredSize().height));
        JPanel run = new JPanel(new BorderLayout());
        run.add(panels, BorderLayout.CENTER);
        run.add(controls, BorderLayout.EAST);
        return run;
    }

    /** The plan table, and the manual panel in a second tab. */
    private JTabbedPane planTabs() {
        for (int column = 0; column < planTable.getColumnCount(); column++) {
            planTable.getColumnModel().getColumn(column).setPreferredWidth(column < 2 ? 25 : column < 8 ? 60 : 110);
        }
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("ТЕСТЫ", new JScrollPane(planTable));
        JScrollPane manual = new JScrollPane(manualPanel);
        manual.getVerticalScrollBar().setUnitIncrement(16);
        tabs.addTab(ResourceBundle.getBundle("locale").getString("MANUAL_MODE"), manual);
        return tabs;
    }

    private void runButton(String text, Runnable action) {
        JButton button = new JButton(text);
        button.addActionListener(e -> action.run());
        runButtons.add(button);
    }

    private void showInjector(Injector selected) {
        warmingBox.setSelected(selected != null && selected.isWarming());
        blowingBox.setSelected(selected != null && selected.isBlowing());
        powerPanel.setText("");
        powerPanel.setValue(selected == null ? 0 : selected.getPower());
        isaVoltages = new int[0];
    }

    boolean[] selectedChannels() {
        boolean[] selected = new boolean[channelBoxes.length];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = channelBoxes[i].isSelected();
        }
        return selected;
    }

    /** The serial numbers typed for the channels go to the injector. */
    private void applySerials() {
        for (int i = 0; i < serialFields.length; i++) {
            injector.setSerialNumb(i + 1, serialFields[i].getText().trim());
        }
    }

    /** Runs the worker; while it runs the run buttons and the injector list are off. */
    void run(SwingWorker<?, ?> run) {
        if (injector != null) applySerials();
        worker = run;
        setRunning(true);
        run.addPropertyChangeListener(e -> {
            if (e.getNewValue() == SwingWorker.StateValue.DONE) {
                finished();
            }
        });
        run.execute();
    }

    private void setRunning(boolean running) {
        for (java.awt.Component button : runButtons.getComponents()) {
            button.setEnabled(running == (button == stopButton));
        }
        injectorList.setEnabled(!running);
        manualPanel.measureButton.setEnabled(!running);
    }

    /** The stand goes back to the poll timer and a stop text left for the sweeps is cleared. */
    private void finished() {
        if (device.errorText.equals(ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ОСТАНОВЛЕНО!"))) {
            device.errorText = "";
        }
        device.setBusy(false);
        setRunning(false);
        planModel.fireTableDataChanged();
    }

    /** The plan test, and the ISA detection with the voltages picked before: the selected plan steps on the selected channels. */
    void startTest() {
        if (injector == null) return;
        int[] voltages = isaVoltages;
        isaVoltages = new int[0];
        run(new InjectorTestTask(device, powerPanel, injector, selectedChannels(), measurePanels, startButton, planModel, voltages, false));
    }

    /** ISA detection: FrdRalvaVan picks the voltages of the ISA detection. */
    void detectIsa() {
        if (injector == null) return;
        FrdRalvaVan dialog = new FrdRalvaVan(owner(), injector, warmingBox, blowingBox);
        dialog.setVisible(true);
        if (dialog.result == 1 && dialog.selectedPowers.length > 0) {
            isaVoltages = dialog.selectedPowers;
            if (dialog.autoStart) {
                startTest();
            }
        }
    }

    /** The four values of the MDP run, then TestRunTask. */
    void findMdp() {
        TestPlan step = selectedStep();
        JTextField filling = new JTextField(step == null || step.getFilling() == null ? "" : String.valueOf(step.getFilling()), 8);
        JTextField pressure = new JTextField(step == null || step.getPressure() == null ? "" : String.valueOf(step.getPressure()), 8);
        JTextField duration1 = new JTextField(8);
        JTextField duration2 = new JTextField(8);
        Object[] form = {"Налив, мм³:", filling, "Давление, бар:", pressure, "Импульс 1, мкс:", duration1, "Импульс 2, мкс:", duration2};
        if (injector == null || JOptionPane.showConfirmDialog(this, form, "MDP", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        try {
            run(new TestRunTask(device, powerPanel, injector, selectedChannels(), measurePanels, startButton, planModel,
                    Double.parseDouble(filling.getText().trim().replace(',', '.')), Integer.parseInt(pressure.getText().trim()),
                    Integer.parseInt(duration1.getText().trim()), Integer.parseInt(duration2.getText().trim())));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Неверное значение: " + e.getMessage(), "MDP", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** The ISA sweep of the selected plan step over the frequencies given, on the first selected channel. */
    void sweepIsa() {
        TestPlan step = selectedStep();
        if (injector == null || step == null) return;
        JTextField frequencies = new JTextField(String.valueOf(step.getFrequency()), 16);
        JTextField seconds = new JTextField("10", 4);
        Object[] form = {"Частоты, Гц (через пробел):", frequencies, "Секунд на частоту:", seconds};
        if (JOptionPane.showConfirmDialog(this, form, "Тест ISA", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        int perFrequency;
        try {
            perFrequency = Integer.parseInt(seconds.getText().trim());
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Неверное значение: " + e.getMessage(), "Тест ISA", JOptionPane.ERROR_MESSAGE);
            return;
        }
        DefaultComboBoxModel<String> items = new DefaultComboBoxModel<>();
        for (String frequency : frequencies.getText().trim().split("\\s+")) {
            items.addElement(frequency + " Гц");
        }
        isaCombo.setModel(items);
        // The sweep starts injections without choosing the injector; the stand gets it here.
        boolean[] selected = selectedChannels();
        int channel = 1;
        while (channel < selected.length && !selected[channel - 1]) channel++;
        device.sendGeneralSettings(injector.getOpenTypeID(), channel);
        run(new IsaTestWorker(device, injector, step, isaCombo, perFrequency));
    }

    /** The test kept in the stand's controller, its steps in the progress bar. */
    void runStandTest() {
        TestPlan step = selectedStep();
        if (injector == null || step == null) return;
        String steps = JOptionPane.showInputDialog(this, "Шагов в тесте стенда:", "Тест стенда", JOptionPane.QUESTION_MESSAGE);
        if (steps == null || steps.trim().isEmpty()) return;
        try {
            run(new ProgressTestWorker(device, injector, step, standProgress, Integer.parseInt(steps.trim())));
        } catch (NumberFormatException e) {
            JOptionPane.showMessageDialog(this, "Неверное значение: " + e.getMessage(), "Тест стенда", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** The manual measure: one FillingTestWorker per Замер with the manual panel's settings on the selected channels. */
    void measureManually() {
        if (worker != null && !worker.isDone()) return;
        PnManualInjector manual = manualPanel;
        TestPlan plan = manual.testPlan;
        plan.setPressure(manual.pressure);
        plan.setDuration(manual.duration);
        plan.setFrequency(manual.frequency);
        plan.setCyclesWork(manual.pulse);
        plan.setCyclesIdle(manual.shutterPulse == null ? 0 : manual.shutterPulse);
        plan.setValve(manual.valveCombo.getSelectedIndex());
        plan.setOutlet(manual.inletCombo.getSelectedIndex() == 1);
        plan.setFilling(0.0);
        plan.setVariation(0.0);
        manual.injector.setOpenTypeID(manual.openTypeId);
        manual.measureTask = new FillingTestWorker(device, manual.injector, plan, selectedChannels(), measurePanels, startButton);
        run(manual.measureTask);
    }

    /** Stop: the run's cancel flag and the stop text in its errors; the sweeps read the stand's error text. */
    void stop() {
        String text = ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ОСТАНОВЛЕНО!");
        if (worker instanceof InjectorTestTask) {
            InjectorTestTask task = (InjectorTestTask) worker;
            task.cancelled = true;
            if (task.errors.length() == 0) task.errors.append(text);
        } else if (worker instanceof TestRunTask) {
            TestRunTask task = (TestRunTask) worker;
            task.aborted = true;
            if (task.errors.length() == 0) task.errors.append(text);
        } else if (worker instanceof TestRunWorker) {
            TestRunWorker task = (TestRunWorker) worker;
            task.cancelled = true;
            if (task.errors.length() == 0) task.errors.append(text);
        } else if (worker instanceof TestRunner) {
            TestRunner task = (TestRunner) worker;
            task.cancelled = true;
            if (task.errors.length() == 0) task.errors.append(text);
        } else if (worker instanceof FillingTestWorker) {
            manualPanel.stopMeasureTask();
        } else if (worker != null && !worker.isDone()) {
            device.errorText = text;
            device.stopAll();
        }
    }

    // ---- Delphi C2I coding: FrdC2I, then TestRunner, then DelphiCodeC2i / TargetCreator on the coder ----

    /**
     * The family from the C2I catalogue; with СОЗДАТЬ ТАРГЕТ the code of the reference injector
     * whose target is made, otherwise FrdC2I picks one of the family's targets and takes the
     * injector's old code. Either from a new measurement or from the results already in the table.
     */
    void codeC2i() {
        if (injector == null || externalPort("C2I") == null) return;
        JComboBox<String> family = new JComboBox<>();
        for (InjectorC2I c2i : ArrayMath.injectors) family.addItem(c2i.getP_FAM_REF());
        JCheckBox target = new JCheckBox(ResourceBundle.getBundle("locale").getString("СОЗДАТЬ ТАРГЕТ"));
        JTextField code = new JTextField(16);
        JCheckBox existing = new JCheckBox("Таргет по существующим результатам");
        Object[] form = {"Семейство C2I:", family, target, "Код эталонной форсунки:", code, existing};
        if (JOptionPane.showConfirmDialog(this, form, "C2I", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
        InjectorC2I c2i = ArrayMath.injectors.get(family.getSelectedIndex());
        if (target.isSelected()) {
            runC2i(c2iTarget(c2i, code.getText().trim()), existing.isSelected());
            return;
        }
        FrdC2I dialog = new FrdC2I(owner(), c2i, injector);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.result == 1) runC2i(FrdC2I.getSelectedInjector(), dialog.buildFromExisting);
    }

    /** The family's settings with the reference's code as the target code and СОЗДАТЬ ТАРГЕТ as the source code. */
    static InjectorC2I c2iTarget(InjectorC2I family, String code) {
        InjectorC2I c2i = new InjectorC2I(family.getP_FAM_REF(), family.getP_FAM_PRESSURE(), family.getP_INJ_REF(), family.getP_FAM_T1(), family.getP_FAM_T2());
        c2i.setP_FAM_MDP_MIN(family.getP_FAM_MDP_MIN());
        c2i.setP_FAM_MDP_MAX(family.getP_FAM_MDP_MAX());
        c2i.setP_TARGET_CODE(code);
        c2i.setP_SOURCE_CODE(ResourceBundle.getBundle("locale").getString("СОЗДАТЬ ТАРГЕТ"));
        return c2i;
    }

    /**
     * TestRunner measures the C2I points on the first selected channel (nothing with fromExisting),
     * then gives each selected channel its C2I code, or makes the target, on the coder.
     */
    void runC2i(InjectorC2I c2i, boolean fromExisting) {
        run(new TestRunner(device, powerPanel, injector, selectedChannels(), measurePanels, startButton, planModel, c2i, fromExisting));
    }

    static final class InjectorListModel extends AbstractListModel<Injector> {

        @Override
        public int getSize() {
            return Injector.data.size();
        }

        @Override
        public Injector getElementAt(int index) {
            return Injector.data.get(index);
        }

        void changed() {
            fireContentsChanged(this, 0, Integer.MAX_VALUE);
        }
    }

    static final class PlanTableModel extends AbstractTableModel {

        private static final String[] NAMES = {"", "№", "ТЕСТ", "ДАВЛЕНИЕ", "ИМПУЛЬС", "ЧАСТОТА", "НАЛИВ", "ДОПУСК", "1", "2", "3", "4"};

        @Override
        public int getRowCount() {
            return TestPlan.data.size();
        }

        @Override
        public int getColumnCount() {
            return NAMES.length;
        }

        @Override
        public String getColumnName(int column) {
            return NAMES[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            TestPlan plan = TestPlan.data.get(row);
            switch (column) {
                case 0: return plan.isSelected();
                case 1: return plan.getItem();
                case 2: return plan.getName();
                case 3: return plan.getPressure();
                case 4: return plan.getDuration();
                case 5: return plan.getFrequency();
                case 6: return plan.getFilling();
                case 7: return plan.getVariation();
                default: return plan.getResult(column - 7);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            TestPlan.data.get(row).setSelected((Boolean) value);
        }
    }
}
