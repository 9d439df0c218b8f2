package app.ralvavan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.comm.PortSession;
import app.db.Database;
import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import app.injection.TestPlanCellRenderer;
import delphiC3i.C3I;
import fenreLin.SiemensCodeIIC;
import obriTra.BoschCoder;
import print.PosPrinterStream;
import print.TextPrintWorker;
import ui.dialog.EditInjectorTestPlanDialog;
import ui.dialog.InjectorEditDialog;
import ui.dialog.TestResultDialog;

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

    public PnInjector() {
        super(new BorderLayout());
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

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(injectorList), new JScrollPane(planTable));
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
        buttonPanel.add(actionBar);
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
        TestResultDialog dialog = new TestResultDialog(owner(), injector, 0, docx);
        dialog.setVisible(true);
    }

    void export() {
        if (injector == null) return;
        String file = ReportExporter.exportReport(injector);
        if (!file.isEmpty()) JOptionPane.showMessageDialog(this, file, "Экспорт", JOptionPane.INFORMATION_MESSAGE);
    }

    /** The label of Measurements.buildReport for every channel that holds a result. */
    String label() {
        boolean[] channels = new boolean[4];
        for (TestPlan step : TestPlan.data) {
            for (int i = 0; i < channels.length; i++) {
                channels[i] |= step.getResult(i + 1) != null;
            }
        }
        return Measurements.buildReport(injector, channels, 0L).toString();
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
        JCheckBox[] boxes = new JCheckBox[4];
        for (int i = 0; i < boxes.length; i++) {
            boxes[i] = new JCheckBox(String.valueOf(i + 1));
            row.add(boxes[i]);
            for (TestPlan step : TestPlan.data) {
                boxes[i].setSelected(boxes[i].isSelected() || step.getResult(i + 1) != null);
            }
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
        new Thread(() -> {
            work.run();
            SwingUtilities.invokeLater(planModel::fireTableDataChanged);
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

    /** J10: the code checked, the target of the one channel made, saved and applied to the plan, an "IIC" row. */
    boolean saveIic(boolean[] channels, String code) {
        return new SiemensCodeIIC(Database.getSetting("LAST_EXTERNAL_PORT"), injector, channels).setCodeAndSave(code);
    }

    /** J10: the IIC code of each channel from its P1-P6 results against the target file (or the plan's points). */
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
     * J11: per channel, the deviation of the result from the setting base at each IMA check point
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

    /** J9: per channel, the code (kept as the injector's C3I code) and the results make a target in ./data/delphiTarget. */
    void targetC3i(boolean[] channels, String family, String code) {
        for (int n = 1; n <= channels.length; n++) {
            if (!channels[n - 1]) continue;
            injector.setC3iCode(n, code);
            c3iSession(n, family, code).saveResults();
            codeRow("C3I", n);
        }
    }

    /** J9: per channel, a new C3I code from the target file and the results; the injector's code is cleared first. */
    void codeC3i(boolean[] channels, String family, String targetFile) {
        for (int n = 1; n <= channels.length; n++) {
            if (!channels[n - 1]) continue;
            injector.setC3iCode(n, "");
            injector.setC3iCode(n, c3iSession(n, family, injector.getC3iCode(n)).sendCommand(targetFile));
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

    /** The row where the renderer shows a channel's code: kept, or added first as TestRunner adds its "C2I" row. */
    private void codeRow(String name, int n) {
        for (TestPlan step : TestPlan.data) {
            if (step.getName().equals(name)) {
                step.setResult(n, 0d);
                return;
            }
        }
        TestPlan row = new TestPlan(-1L, injector.getID(), 0, name, 0, 0, 1, false, 0, 0, 0., 0., 0., 0., 0);
        row.setResult(n, 0d);
        TestPlan.data.add(0, row);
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
