/*
 * Builds the stand's main window and starts the program. main opens the database, then creates and
 * initialises the static PumpController before the window is built, because the constructor hands
 * that controller to the injector tab and hooks its poll timer. Selecting a pump reloads
 * PumpTest.data, the one static list from which every PumpTableModel reads its rows, and then
 * restarts the selection timer. The start button hands the selected pump, the checked tests and
 * the run controls to a PumpTestWorker. Two timers refresh the display from the controller's
 * fields: the gauge timer and the poll timer's listener.
 */
package lanvaLio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.function.Function;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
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
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import app.db.Database;
import app.injection.CheckBoxCellRenderer;
import app.injection.DecimalCellRenderer;
import app.injection.IntCellRenderer;
import app.injection.Measurements;
import app.injection.NumberCellRenderer;
import app.injection.Pump;
import app.injection.PumpTest;
import app.injection.TwoDecimalCellRenderer;
import app.ralvavan.PnInjector;
import calleVik.FrCalleVik;
import port.V2.PumpController;
import ui.dialog.CompanyDetailsDialog;
import ui.dialog.FilterChangeDialog;
import ui.dialog.FrParamController;
import ui.dialog.FrParamMeasure;
import ui.firmware.FrdDownloader;
import ui.gaure.PressureMeterPanel;
import ui.gaure.TemperatureTankPanel;
import ui.test.FrTestSettings1;

/**
 * The main window and the program's start: the pump screen (pump list, the test plan of the
 * selected pump) and the injector screen in a second tab.
 */
public class FrMainPump extends JFrame {

    /** The one stand controller, made by main from the setting LAST_PORT. */
    static PumpController connection;

    final JList pumpList = new JList(new FrMainPump$13());
    /**
     * selectPump restarts this timer on every selection change. Any pending firing is dropped and
     * the 100 ms count starts again from the last change.
     */
    final Timer selectionTimer = new Timer(100, new FrMainPump$14(this));
    final JTable pumpTable = new JTable();
    /**
     * Every model shares columns 0–2 and the two result columns. The three models differ only in
     * the names, decimals and getters of value columns 3–10. The decimals pick from RENDERERS: ТОК
     * has 2, so column 5 gets TwoDecimalCellRenderer.
     */
    final AbstractTableModel standardTableModel = new PumpTableModel(
            new String[]{"ОБОРОТЫ", "ДАВЛЕНИЕ", "ТОК", "ЧАСТОТА", "СКВАЖНОСТЬ", "ПОДАЧА", "ДОПУСК", "ОБРАТКА"},
            new int[]{0, 0, 2, 0, 1, 1, 1, 1},
            PumpTest::getSpeed, PumpTest::getPressure, PumpTest::getAmperage, PumpTest::getFrequency, PumpTest::getDuty,
            PumpTest::getQuantRail, PumpTest::getQuantRailVar, PumpTest::getQuantPump);
    /**
     * Columns 5 and 6 here show the DMV1 and DMV2 readings, with one decimal each, in place of
     * current and frequency.
     */
    final AbstractTableModel cpTableModel = new PumpTableModel(
            new String[]{"ОБОРОТЫ", "ДАВЛЕНИЕ", "DMV1", "DMV2", "СКВАЖНОСТЬ", "ПОДАЧА", "ДОПУСК", "ОБРАТКА"},
            new int[]{0, 0, 1, 1, 1, 1, 1, 1},
            PumpTest::getSpeed, PumpTest::getPressure, PumpTest::getDmv1, PumpTest::getDmv2, PumpTest::getDuty,
            PumpTest::getQuantRail, PumpTest::getQuantRailVar, PumpTest::getQuantPump);
    /**
     * Columns 5 and 6 show inlet and switch-over pressure, and current moves to column 7.
     */
    final AbstractTableModel hpTableModel = new PumpTableModel(
            new String[]{"ОБОРОТЫ", "ДАВЛЕНИЕ", "ДАВЛ. ВХОД", "ДАВЛ. ПЕРЕКЛ.", "ТОК", "ПОДАЧА", "ДОПУСК", "ОБРАТКА"},
            new int[]{0, 0, 1, 1, 2, 1, 1, 1},
            PumpTest::getSpeed, PumpTest::getPressure, PumpTest::getPressureInlet, PumpTest::getSwapPressure, PumpTest::getAmperage,
            PumpTest::getQuantRail, PumpTest::getQuantRailVar, PumpTest::getQuantPump);
    /**
     * The index 0, 1 or 2 of this selector is passed to PumpTestWorker as its eavMode.
     */
    final JComboBox<String> modeSelector = new JComboBox<>(new String[]{"ЭАВ 0", "ЭАВ 1", "ЭАВ 2"});
    final JPanel hpPanel = new JPanel();
    final JPanel detailPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    final JPanel tablePanel = new JPanel(new BorderLayout());
    final JLabel pumpDetails = new JLabel();
    final StatusPanel standState = new StatusPanel();
    final JButton startButton = new JButton("СТАРТ");
    final JCheckBox collectOscCheck = new JCheckBox("Осциллограмма");
    final JCheckBox hasBoosterCheck = new JCheckBox("Подкачка");
    final JProgressBar progressBar = new JProgressBar();
    final PnChartPressure chart = new PnChartPressure();
    final PressureMeterPanel pressureMeter = new PressureMeterPanel();
    final TemperatureTankPanel tankPanel = new TemperatureTankPanel();
    /**
     * Every 250 ms the controller's currentPressure goes to the gauge through a static setter. The
     * timer is started only when a controller exists, and dispose stops it.
     */
    final Timer gaugeTimer = new Timer(250, e -> PressureMeterPanel.setGaugeValue(connection.currentPressure));
    final PnInjector injectorPanel;

    public FrMainPump() {
        super("Стенд");
        setName("FrMainPump");
        setTitle("Стенд " + Measurements.buildVersion());
        // Closing the window disposes the frame, which passes through dispose below. Closing does
        // not end the program here.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        pumpList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        pumpList.setCellRenderer(new FrMainPump$4());
        pumpList.addListSelectionListener(e -> {
            // Only the last event of a selection gesture loads a pump. Without this check, each
            // intermediate event would reload PumpTest.data.
            if (!e.getValueIsAdjusting()) {
                selectPump((Pump) pumpList.getSelectedValue());
            }
        });
        // These class defaults cover the columns by getColumnClass: 0 is Boolean, 1 is Integer,
        // and 3–12 are Double. setRenderers then replaces the renderer of columns 3–10, so only
        // the two result columns keep NumberCellRenderer.
        pumpTable.setDefaultRenderer(Boolean.class, new CheckBoxCellRenderer());
        pumpTable.setDefaultRenderer(Integer.class, new IntCellRenderer());
        pumpTable.setDefaultRenderer(Double.class, new NumberCellRenderer());
        // A new model gets new columns: each value column takes the renderer of its decimals.
        pumpTable.addPropertyChangeListener("model", e -> ((PumpTableModel) pumpTable.getModel()).setRenderers(pumpTable));
        // The model listener is registered first, so that this first model also gets its renderers
        // and minimum widths.
        pumpTable.setModel(standardTableModel);
        pumpTable.setRowHeight(28);

        JButton deleteTest = new JButton("Удалить тест");
        deleteTest.addActionListener(e -> {
            if (pumpTable.getSelectedRow() >= 0) {
                // A view row is mapped to a model row before indexing PumpTest.data, which the
                // model reads by model row.
                PumpTest test = PumpTest.data.get(pumpTable.convertRowIndexToModel(pumpTable.getSelectedRow()));
                // Only a local test is deleted. The table is refreshed only when the deletion
                // reports success.
                if (test.isLocal() && test.delete()) {
                    ((AbstractTableModel) pumpTable.getModel()).fireTableDataChanged();
                }
            }
        });
        JButton deletePump = new JButton("Удалить насос");
        deletePump.addActionListener(e -> {
            Pump pump = (Pump) pumpList.getSelectedValue();
            // Only a local pump is deleted, and only on success is the selection cleared. The
            // cleared selection fires the listener with a null pump, so selectPump(null) empties
            // the test table and the details.
            if (pump != null && pump.isLocal() && pump.delete()) {
                pumpList.clearSelection();
                // updateUI reinstalls the list's look, which repaints it without the deleted pump.
                pumpList.updateUI();
            }
        });
        JButton oscillogram = new JButton("Осциллограмма теста");
        oscillogram.addActionListener(e -> showOscillogram());
        buttonPanel.add(deleteTest);
        buttonPanel.add(deletePump);
        buttonPanel.add(oscillogram);
        detailPanel.add(pumpDetails);
        startButton.addActionListener(e -> startTest());
        progressBar.setStringPainted(true);
        progressBar.setString("");
        controlPanel.add(modeSelector);
        controlPanel.add(startButton);
        controlPanel.add(collectOscCheck);
        controlPanel.add(hasBoosterCheck);
        controlPanel.add(progressBar);
        tablePanel.add(new JScrollPane(pumpTable), BorderLayout.CENTER);
        tablePanel.add(chart, BorderLayout.SOUTH);
        // The five panels of the pump screen are hidden when the window is built.
        for (JPanel panel : new JPanel[]{hpPanel, detailPanel, controlPanel, buttonPanel, tablePanel}) {
            panel.setVisible(false);
        }

        JPanel top = new JPanel(new BorderLayout());
        top.add(detailPanel, BorderLayout.NORTH);
        top.add(controlPanel, BorderLayout.CENTER);
        top.add(hpPanel, BorderLayout.SOUTH);
        JPanel pumpScreen = new JPanel(new BorderLayout());
        pumpScreen.add(top, BorderLayout.NORTH);
        pumpScreen.add(tablePanel, BorderLayout.CENTER);
        pumpScreen.add(buttonPanel, BorderLayout.SOUTH);
        // The tank temperature and the pressure gauge under the pump list leave the table the width of the screen.
        pressureMeter.setPreferredSize(new Dimension(280, 280));
        // The minimum size lets the divider shrink the gauge down to 100 px.
        pressureMeter.setMinimumSize(new Dimension(100, 100));
        JPanel listSide = new JPanel(new BorderLayout());
        listSide.add(new JScrollPane(pumpList), BorderLayout.CENTER);
        JPanel meters = new JPanel(new BorderLayout());
        meters.add(tankPanel, BorderLayout.NORTH);
        meters.add(pressureMeter, BorderLayout.CENTER);
        listSide.add(meters, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listSide, pumpScreen);
        // Measurements stores the divider under this name.
        split.setName("FrMainPump.split");
        // The divider is restored before the listener is added, so that restoring it does not at
        // once save it again. After that, each move of the divider is saved.
        Measurements.restoreSplitPane(split);
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> Measurements.saveSplitPane(split));

        // This constructor receives whatever main has set in connection, so main must create the
        // controller before building the window.
        injectorPanel = new PnInjector(connection);
        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("НАСОСЫ", split);
        tabs.addTab("ФОРСУНКИ", injectorPanel);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(standState, BorderLayout.SOUTH);
        setJMenuBar(createMenus());
        // The status line and gauge are wired only when a controller exists. The direct call fills
        // the status line before the first poll arrives.
        if (connection != null) {
            connection.pollTimer.addActionListener(e -> showStandState());
            showStandState();
            gaugeTimer.start();
        }

        // The default size and centring are set first, so that restoreFrameState can replace them
        // with any saved place and size.
        setSize(1200, 800);
        setLocationRelativeTo(null);
        Measurements.restoreFrameState(this);
        // windowClosing comes before the frame is disposed, so the state is saved while the frame
        // still has its bounds.
        addWindowListener(new StateSaver());
    }

    @Override
    public void dispose() {
        // The timer stops first, so its action no longer reads the controller for a window that
        // has gone.
        gaugeTimer.stop();
        super.dispose();
    }

    /** Keeps the window's place and size; named, as FrMainPump$1 is taken. */
    final class StateSaver extends WindowAdapter {

        @Override
        public void windowClosing(WindowEvent e) {
            // The outer frame is passed, not the adapter.
            Measurements.saveFrameState(FrMainPump.this);
        }
    }

    /** The settings and service menus; every dialog gets the one controller. */
    JMenuBar createMenus() {
        // Each menu item builds a new dialog on every click. The owned dialogs get this frame, and
        // the controller dialogs get the static connection.
        JMenu settings = new JMenu("Настройки");
        settings.add(menuItem("Порты стенда и кодировщика...", this::editPorts));
        settings.add(menuItem("Параметры стенда насосов...", this::editPumpBench));
        settings.add(menuItem("Реквизиты предприятия...", () -> new CompanyDetailsDialog(this).setVisible(true)));
        settings.add(menuItem("Параметры контроллера...", () -> new FrParamController(this, connection, true).setVisible(true)));
        settings.add(menuItem("Параметры замера...", () -> new FrParamMeasure(this).setVisible(true)));
        settings.add(menuItem("Параметры теста...", () -> new FrTestSettings1(this).setVisible(true)));
        // The profile editor opens as its own window, with no owner.
        settings.add(menuItem("Профили управления форсунками...", () -> new FrCalleVik().setVisible(true)));
        JMenu service = new JMenu("Сервис");
        service.add(menuItem("Замена топливного фильтра...", () -> new FilterChangeDialog(this, connection).setVisible(true)));
        service.add(menuItem("Обновление прошивки...", () -> new FrdDownloader(this, connection).setVisible(true)));
        JMenuBar bar = new JMenuBar();
        bar.add(settings);
        bar.add(service);
        return bar;
    }

    /**
     * Wraps a Runnable as the item's ActionListener, so the menu entries above can be method
     * references or lambdas.
     */
    private static JMenuItem menuItem(String text, Runnable action) {
        JMenuItem item = new JMenuItem(text);
        item.addActionListener(e -> action.run());
        return item;
    }

    /** LAST_PORT (stand) and LAST_EXTERNAL_PORT/USE_EXTERNAL_PORT (coder); the stand is connected again. */
    void editPorts() {
        JTextField standPort = new JTextField(Database.getSetting("LAST_PORT"), 24);
        JTextField coderPort = new JTextField(Database.getSetting("LAST_EXTERNAL_PORT"), 24);
        // The box is checked only for the exact text "1". A missing setting gives null here, and
        // "1".equals(null) is false, so the box stays unchecked.
        JCheckBox useCoder = new JCheckBox("Использовать кодировщик", "1".equals(Database.getSetting("USE_EXTERNAL_PORT")));
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Порт стенда (COM3, /dev/ttyUSB0 или host:port):"));
        panel.add(standPort);
        panel.add(new JLabel("Порт кодировщика (COM8 или host:port):"));
        panel.add(coderPort);
        panel.add(useCoder);
        // Settings are written only on OK. Cancel, or closing the dialog, leaves the settings and
        // the connection as they were.
        if (JOptionPane.showConfirmDialog(this, panel, "Порты", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            Database.saveSetting("LAST_PORT", standPort.getText().trim());
            Database.saveSetting("LAST_EXTERNAL_PORT", coderPort.getText().trim());
            Database.saveSetting("USE_EXTERNAL_PORT", useCoder.isSelected() ? "1" : "0");
            // The settings are saved before init, so that the controller reconnects using the new
            // LAST_PORT.
            connection.init();
            // The status line is redrawn at once so it shows the new port and link state.
            showStandState();
        }
    }

    /** MEASURE_DIVISOR_RAIL/PUMP (the flow meters of results 1 and 2) and ENGINE_CONTROL, read by PumpTestWorker. */
    void editPumpBench() {
        JTextField railDivisor = new JTextField(Database.getSetting("MEASURE_DIVISOR_RAIL"), 10);
        JTextField pumpDivisor = new JTextField(Database.getSetting("MEASURE_DIVISOR_PUMP"), 10);
        String engine = Database.getSetting("ENGINE_CONTROL");
        // A missing or empty ENGINE_CONTROL counts as on. For example, null or "" gives checked,
        // "0" gives unchecked, and any other text but "1" also gives unchecked.
        JCheckBox engineControl = new JCheckBox("Стенд управляет двигателем", engine == null || engine.isEmpty() || engine.equals("1"));
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Делитель расходомера подачи:"));
        panel.add(railDivisor);
        panel.add(new JLabel("Делитель расходомера обратки:"));
        panel.add(pumpDivisor);
        panel.add(engineControl);
        if (JOptionPane.showConfirmDialog(this, panel, "Стенд насосов", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                == JOptionPane.OK_OPTION) {
            // The divisors are saved as trimmed text, just as typed. The check box is stored as
            // "1" or "0".
            Database.saveSetting("MEASURE_DIVISOR_RAIL", railDivisor.getText().trim());
            Database.saveSetting("MEASURE_DIVISOR_PUMP", pumpDivisor.getText().trim());
            Database.saveSetting("ENGINE_CONTROL", engineControl.isSelected() ? "1" : "0");
        }
    }

    /** The status line, and the tank temperature against the stand's heater and fan limits. */
    void showStandState() {
        // The port name is shown only when one is set. A null or empty name leaves just "Стенд".
        String stand = connection.portName == null || connection.portName.isEmpty() ? "Стенд" : "Стенд " + connection.portName;
        boolean connected = connection.isConnected();
        standState.indicatorLabel.setBackground(connected ? Color.GREEN : Color.RED);
        // The pressure and the two levels are formatted with no decimals: a pressureA of 1350.6
        // shows as 1351.
        standState.sizingLabel.setText(connected
                ? String.format("%s: давление %.0f бар, уровни %.0f / %.0f", stand, connection.pressureA,
                        connection.inletLevel, connection.outletLevel)
                : stand + ": нет связи");
        // The tank display changes only while connected, so after a disconnect it keeps the last
        // reading.
        if (connected) {
            double temperature = connection.tankTemperature;
            tankPanel.setTemperature(temperature);
            // State 1 means above maxTemperature, 2 means below minTemperature, and 0 means within
            // the range, bounds included. With a maximum of 60, a reading of 61 gives 1 and a
            // reading of 60 gives 0.
            tankPanel.setState(temperature > connection.maxTemperature ? 1 : temperature < connection.minTemperature ? 2 : 0);
        }
    }

    /** Loads the pump's test plan and lets the selection timer fit the table to the pump type. */
    void selectPump(Pump pump) {
        // A null pump empties the shared test list, so every table model shows no rows.
        if (pump == null) {
            PumpTest.data.clear();
            pumpDetails.setText("");
        } else {
            // The test plan is loaded by the pump's id, from the local or the other store
            // according to isLocal.
            PumpTest.reload(pump.isLocal(), pump.getID());
            // A null description is shown as an empty text, so "null" never appears in the details
            // line.
            pumpDetails.setText(pump.getName() + "   " + (pump.getDescription() == null ? "" : pump.getDescription())
                    + "   " + pump.getPower() + " В");
        }
        ((AbstractTableModel) pumpTable.getModel()).fireTableDataChanged();
        // The restart drops any pending firing of the selection timer, so a quick run of
        // selections ends in one firing 100 ms after the last one.
        selectionTimer.restart();
    }

    /** Runs the selected tests of the selected pump on the stand; the mode selector is the worker's eavMode. */
    void startTest() {
        Pump pump = (Pump) pumpList.getSelectedValue();
        // Nothing happens and nothing is shown unless all of these hold: a pump is selected, its
        // producer and type are positive, and at least one test is checked.
        if (pump != null && pump.getProducer() > 0 && pump.getType() > 0 && PumpTest.isExistsSelected()) {
            // The worker gets the start button, table, chart and progress bar, along with the
            // check boxes' states at the moment of the click.
            new PumpTestWorker(connection, pump, startButton, pumpTable, chart, collectOscCheck.isSelected(),
                    modeSelector.getSelectedIndex(), hasBoosterCheck.isSelected(), progressBar).execute();
        }
    }

    /**
     * The last oscillogram a run left in the selected test, in a FrChartPressure. The charts share
     * their series, so it is drawn through each to fit each one's scale.
     */
    void showOscillogram() {
        int row = pumpTable.getSelectedRow();
        // With no row selected, data stays null and nothing opens.
        ArrayList<int[]> data = row < 0 ? null : PumpTest.data.get(pumpTable.convertRowIndexToModel(row)).getOSCData();
        if (data != null && !data.isEmpty()) {
            FrChartPressure frame = new FrChartPressure();
            // Only the last oscillogram of the list is drawn, first into the main window's chart.
            PumpTestWorker.smoothSamples(chart, data.get(data.size() - 1));
            // The new frame's first content component is cast to PnChartPressure and drawn into as
            // well.
            PumpTestWorker.smoothSamples((PnChartPressure) frame.getContentPane().getComponent(0), data.get(data.size() - 1));
            frame.setVisible(true);
        }
    }

    /**
     * Pump test table: selection, item and name, eight value columns (whole, one or two decimals),
     * then results 1 and 2 (columns 11 and 12, coloured by NumberCellRenderer).
     */
    static final class PumpTableModel extends AbstractTableModel {

        /**
         * These are indexed by a column's decimals value: 0 gives whole numbers, 1 one decimal and
         * 2 two decimals. The array is static, so all models and columns share the same three
         * instances.
         */
        private static final TableCellRenderer[] RENDERERS = {new IntCellRenderer(), new DecimalCellRenderer(), new TwoDecimalCellRenderer()};
        private final String[] names;
        private final int[] decimals;
        /**
         * Column c reads values[c - 3], so names, decimals and values each need eight entries, in
         * the same order.
         */
        private final Function<PumpTest, Object>[] values;

        @SafeVarargs
        PumpTableModel(String[] names, int[] decimals, Function<PumpTest, Object>... values) {
            this.names = names;
            this.decimals = decimals;
            this.values = values;
        }

        /** The value columns' renderers; no column gets narrower than its header. */
        void setRenderers(JTable table) {
            // From the name column onward, each column's minimum width is the preferred width of
            // its rendered header.
            for (int i = 2; i < getColumnCount(); i++) {
                TableColumn column = table.getColumnModel().getColumn(i);
                column.setMinWidth(table.getTableHeader().getDefaultRenderer()
                        .getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, i).getPreferredSize().width);
                // Only columns 3–10 get a decimals renderer. Columns 11 and 12 keep the Double
                // default, NumberCellRenderer.
                if (i > 2 && i < 11) {
                    column.setCellRenderer(RENDERERS[decimals[i - 3]]);
                }
            }
        }

        @Override
        public int getRowCount() {
            // Every model counts rows from the same static list, so switching models keeps the
            // rows unchanged.
            return PumpTest.data.size();
        }

        @Override
        public int getColumnCount() {
            // 13 columns: three fixed columns, eight value columns and two result columns.
            return 13;
        }

        @Override
        public String getColumnName(int column) {
            // Column 11 gives "РЕЗУЛЬТАТ 1". Column 4 gives names[1].
            return column == 0 ? "" : column == 1 ? "№" : column == 2 ? "ТЕСТ" : column > 10 ? "РЕЗУЛЬТАТ " + (column - 10) : names[column - 3];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return column == 0 ? Boolean.class : column == 1 ? Integer.class : column == 2 ? String.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the selection box can be edited, so setValueAt receives only column 0's
            // Boolean.
            return column == 0;
        }

        @Override
        public Object getValueAt(int row, int column) {
            PumpTest test = PumpTest.data.get(row);
            switch (column) {
                case 0: return test.isSelected();
                case 1: return test.getItem();
                case 2: return test.getName();
                case 11: return test.getResult1();
                case 12: return test.getResult2();
                // The default covers columns 3–10: column 3 applies values[0].
                default: return values[column - 3].apply(test);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // The column is not checked, because column 0 is the only editable cell.
            PumpTest.data.get(row).setSelected((Boolean) value);
        }
    }

    public static void main(String[] args) {
        try {
            // If Nimbus fails to load, the stack trace is printed and Swing's default look stays
            // in place.
            UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Creates or migrates ./data/base; a second running copy is refused here.
        Database.getConnection();
        // Filter defaults are set up after the database connection is open.
        Measurements.ensureFilterDefaults();
        // The controller must exist and be initialised before the window is built, because the
        // constructor uses it.
        connection = new PumpController();
        connection.init();
        // The hook runs when the JVM shuts down, including after System.exit.
        Runtime.getRuntime().addShutdownHook(new Thread(new FrMainPump$1()));
        // The window is built and shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new FrMainPump().setVisible(true));
    }
}
