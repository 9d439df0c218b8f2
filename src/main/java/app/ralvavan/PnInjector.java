package app.ralvavan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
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

import app.db.Database;
import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import app.injection.TestPlanCellRenderer;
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
