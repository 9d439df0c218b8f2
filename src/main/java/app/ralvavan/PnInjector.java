package app.ralvavan;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import app.injection.TestPlanCellRenderer;

/**
 * The injector screen: the injector list and the test plan of the selected injector. Columns 0-7
 * of the plan table are the plan fields, 8-11 the results of channels 1-4.
 */
public class PnInjector extends JPanel {

    final JList<Injector> injectorList;
    final JTable planTable;
    final AbstractTableModel planModel;
    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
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
