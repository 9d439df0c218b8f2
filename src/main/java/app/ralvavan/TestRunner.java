/*
 * Runs one C2I injector test on a SwingWorker background thread and turns the measured deliveries
 * into a C2I code. The constructor reads the settings and picks the channel mode. doInBackground
 * builds a fixed list of measurement points and prepares the pump controller. It runs the optional
 * blow and warm-up steps, then shoots the points for the first selected row, refining pulse
 * durations with a line fit. Every shot is inserted at index 0 of the shared static TestPlan.data
 * list, and injectPlan always works on that newest entry. The errors builder and the cancelled
 * flag are shared by every step and stop all loops. done() then writes the results file and shows
 * a dialog on the Swing thread.
 */
package app.ralvavan;

import app.db.Database;

import talsaTo.DelphiCodeC2i;

import coding.TestData;

import jaldeRex.InjectorC2I;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Injector;
import app.injection.TestPlan;
import ui.dialog.FrParamController;
import ui.gaure.Power;
import app.injection.Measurements;

/**
 * Runs on the SwingWorker background thread and works on the shared TestPlan.data list, the device
 * object and the row panels passed in. The order of work is the constructor, then doInBackground,
 * then done. Most steps check errors and cancelled before acting, so a single appended message or
 * a cancel stops the rest of the sequence. The shutdown steps in the finally block still run in
 * that case.
 */
public class TestRunner extends SwingWorker<Object, Object> {

    private static final Logger logger = LoggerFactory.getLogger(TestRunner.class);
    /**
     * Level threshold from MEASURE_LIMIT_INLET, truncated to an int. injectPlan stops the
     * injection once either level reaches it. It also uses it to decide whether the cylinders must
     * be drained before a shot.
     */
    private final int inletLimit;
    /**
     * Pause after a drain, in milliseconds. It also chooses the pressure path in injectPlan. A
     * value below 30, for example a setting of "0", sets the pressure before the valves are
     * switched. The default of 5000 skips that early step.
     */
    private final int waitRunoffMillis;
    /**
     * 2 when the model code selects two-channel measurement, otherwise 1. This decides the option
     * value sent to startTest and whether inlet and outlet results are computed separately.
     */
    private final int channelMode;
    private final PumpController device;
    private final Injector injector;
    /**
     * Parallel to rows: index i is one bench row, and its results are stored in result column i +
     * 1 of each TestPlan.
     */
    private final boolean[] selected;
    private final MeasurePanel[] rows;
    private final JButton startButton;
    private final AbstractTableModel tableModel;
    /**
     * Read once from the injector in the constructor and passed as the last argument of every
     * startTest call.
     */
    private final Integer power;
    private final Power powerSupply;
    private int pressureLimit = 0;
    private InjectorC2I injectorC2I;
    private final boolean skipSetup;
    /**
     * The measurement points shot in order by doInBackground. Each point's getInd() decides
     * whether it gets one shot or a refinement series.
     */
    private ArrayList<TestData> testData = new ArrayList<TestData>();
    /**
     * Set from TEST_SET_FREQUENCY_2000. When true, any shot shorter than 700 is switched to
     * frequency 2000.
     */
    private boolean useFrequency2000 = false;
    /**
     * Reads the device state and the settings, falling back to defaults on bad values. The test
     * itself does not start until the worker executes. Any message appended to errors here makes
     * doInBackground return at once without touching the rig.
     */
    public TestRunner(PumpController device, Power powerSupply, Injector injector, boolean[] selected, MeasurePanel[] rows, JButton startButton, AbstractTableModel tableModel, InjectorC2I injectorC2I, boolean skipSetup) {
        // The pressure sensor is queried first, and only then is its sensorPressure field copied
        // into pressureLimit.
        device.readPressureSensor();
        this.pressureLimit = device.sensorPressure;

        // Must be created before any check below can append to it.
        this.errors = new StringBuilder();


        this.injectorC2I = injectorC2I;
        this.cancelled = false;

        this.blowDone = false;
        this.warmDone = false;

        this.device = device;
        this.injector = injector;
        this.rows = rows;
        this.startButton = startButton;
        this.tableModel = tableModel;
        this.power = injector.getPower();

        this.selected = selected;
        this.powerSupply = powerSupply;
        this.skipSetup = skipSetup;
        new LinkedList<TestPlan>();
        device.resetState();
        int runoffWaitSeconds = device.channelCount;
        int runoffDelayMs = 5_000;
        // TEST_WAIT_RUNOFF is in seconds, so "7" gives 7000 ms. A non-numeric value throws inside
        // the try, the exception is logged, and the 5000 ms default is kept.
        if (Database.getSetting("TEST_WAIT_RUNOFF") != null && !Database.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
            try {
                runoffDelayMs = Integer.valueOf(Database.getSetting("TEST_WAIT_RUNOFF")) * 1_000;
            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
        this.waitRunoffMillis = runoffDelayMs;

        if (pressureLimit > 0 && pressureLimit < 0) {
            errors.append(ResourceBundle.getBundle("locale").getString("ERROR_PRESSURE_SENSOR_LIMIT"));
        }
        // Only the exact string "1" enables the switch. Any other non-empty value, such as "true",
        // sets it to false.
        if (Database.getSetting("TEST_SET_FREQUENCY_2000") != null && !Database.getSetting("TEST_SET_FREQUENCY_2000").isEmpty()) {
            useFrequency2000 = Database.getSetting("TEST_SET_FREQUENCY_2000").equals("1");
        }

        int channelSelector = -1;
        // The fifth character of the code, found at position 2 to 4 in codeOptions, selects
        // two-channel measurement. A model code shorter than five characters throws here.
        if ((channelSelector = Arrays.asList(FrParamController.codeOptions).indexOf(device.code.split("")[4])) >= 2 && channelSelector <= 4) {
            channelMode = 2;
        } else {
            channelMode = 1;
        }
        // Double.valueOf throws on a null or non-numeric setting. The trace is printed and 3500 is
        // kept. A value such as "3200.7" becomes 3200 after the int cast below.
        double limitValue = 3500;
        try {
            limitValue = Double.valueOf(Database.getSetting("MEASURE_LIMIT_INLET"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        inletLimit = (int) limitValue;
    }
    /**
     * Package-private and checked by every loop and by pause. Once it is true, pause stops
     * sleeping, the loops end, and done leaves the start button disabled.
     */
    boolean cancelled = false;
    /**
     * Collects the messages shown in the error dialog. Any content also works as the failure flag.
     * It ends the loops, turns pause into a no-op and skips C2I code generation.
     */
    final StringBuilder errors;
    /**
     * blowDone and warmDone are set before their step runs, so blowing and warm-up happen at most
     * once per runner, even when that step fails.
     */
    private boolean blowDone;
    private boolean warmDone;
    private boolean valveOpened = false;
    /**
     * Field initializers run before the constructor body, so this marks when the runner was built.
     * done() measures the test time from it.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Always returns null. If the constructor recorded an error, it returns before setBusy, so no
     * device command is sent. Otherwise the finally block below runs the shutdown sequence
     * whatever happens in the try.
     */
    @Override
    protected Object doInBackground() {
        if (errors.length() > 0) {return null;}
        device.setBusy(true);
        logger.debug("START TEST");
        device.resetState();

        // Точки замера для расчёта кода C2I
        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[3],injectorC2I.getP_FAM_T1(),50,50,0,0,0));
        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[3],injectorC2I.getP_FAM_T2(),50,50,0,0,0));
        testData.add(new TestData(0,injectorC2I.getP_FAM_PRESSURE()[3],250,2.5,1.5,0,0.5,3));

        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[0],injectorC2I.getP_FAM_T1(),50,50,0,0,0));
        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[0],injectorC2I.getP_FAM_T2(),50,50,0,0,0));
        testData.add(new TestData(0,injectorC2I.getP_FAM_PRESSURE()[0],350,2.5,1.5,0,0.5,3));

        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[1],injectorC2I.getP_FAM_T1(),50,50,0,0,0));
        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[1],injectorC2I.getP_FAM_T2(),50,50,0,0,0));
        testData.add(new TestData(0,injectorC2I.getP_FAM_PRESSURE()[1],300,2.5,1.5,0,0.5,3));

        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[2],injectorC2I.getP_FAM_T1(),50,50,0,0,0));
        testData.add(new TestData(2,injectorC2I.getP_FAM_PRESSURE()[2],injectorC2I.getP_FAM_T2(),50,50,0,0,0));
        testData.add(new TestData(0,injectorC2I.getP_FAM_PRESSURE()[2],250,2.5,1.5,0,0.5,3));

        // Inserted at index 0, which shifts the twelve family points to indexes 1–12. This slot is
        // consumed by the DL setup shot, because testIndex is incremented after that shot as well.
        testData.add(0,new TestData(4,400,1500,50,50,0,0,0));

        int selectedCount = 0;
        int isaCount = 1;
        String type = "";
        for (boolean channelSelected : selected) {
            if (channelSelected) {
                selectedCount++;
            }
        }
        // With type fixed to "C2i", the TestPlan count branch below is not taken. isaCount stays 1
        // in both job records.
        type = "C2i";
        if (type.equals("TEST")) {
            isaCount = 0;
            for (TestPlan testPlan : TestPlan.data) {
                if (testPlan.isSelected()) {
                    isaCount++;
                }
            }
        }
        // Job record with third argument 1 at the start. The finally block writes the matching
        // record with 0 and the same other values.
        Database.insertJob(1, type, 1, injector.getID(),
                           injector.getDataType() == 1 ? 1 : 0, injector.getName(),
                           selectedCount, isaCount);
        logger.debug("Форсунка - {}", injector);
        try {
            // With skipSetup set, no shots are taken. The finally block still shuts the rig down
            // and, with no errors, builds a C2I code from whatever TestPlan.data already holds.
            if (skipSetup) {

            } else {
                // Clears the shared plan list so earlier runs cannot enter the fits, the code
                // tables or the results file.
                TestPlan.data.clear();
                startButton.setEnabled(false);

                // Blocks until the device poll timer stops, so the commands below do not overlap
                // with polling.
                waitUntilIdle();

                tableModel.fireTableDataChanged();

                if (!cancelled && errors.length() == 0) {
                    // Each setup step runs only if nothing has failed yet. A failure appends its
                    // localized message, and every later step and loop then skips.
                    if (!device.setPressure(100)) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
                    }
                }
                if (!cancelled && errors.length() == 0) {
                    if (!device.startMotor()) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ЗАПУСТИТЬ ДВИГАТЕЛЬ!"));
                    }
                }
                if (!cancelled && errors.length() == 0) {
                    if (!cancelled && errors.length() == 0) {
                        waitUntilIdle();
                        // Clears the sliders, progress bars and text colour of every selected row
                        // before the sequence starts.
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i]) {
                                rows[i].updateOutletSlider(0, 0);
                                rows[i].setOutletProgress(0.0);
                                rows[i].setInletProgress(0.0);
                                rows[i].progressBar.setValue(0);
                                rows[i].progressBar.setString("");
                                rows[i].setForeground(Color.black);
                            }
                        }
                        // The first pass of the shot loop below runs a DL setup plan instead of a
                        // measurement point. It is cleared after that shot succeeds.
                        boolean shouldSetup = true;

                        // The break at the end of the selected branch means only the first
                        // selected row is run. Other selected rows are reset on screen but not
                        // shot.
                        for (int rowIndex = 0; rowIndex < selected.length; rowIndex++) {
                            if (selected[rowIndex]) {
                                if (!cancelled && errors.length() == 0 && selected[rowIndex]) {
                                    waitUntilIdle();

                                    // valveOpened tracks whether sendGeneralSettings has been sent.
                                    // The blow and warm-up steps clear it, so the settings are
                                    // sent again before the shots.
                                    if (!valveOpened) {
                                        pause(50);
                                        if (!device.sendGeneralSettings(injector.getOpenTypeID(), rowIndex + 1)) {
                                            if (!cancelled && errors.length() == 0) {
                                                errors.append(ResourceBundle.getBundle("locale").getString("ERROR_INSTALL_BASE_PARAMS."));
                                            }
                                            break;
                                        }
                                        pause(100);
                                        valveOpened = true;
                                    }
                                    TestPlan p = new TestPlan(-1L, injector.getID(), 0, "C2I", 1000, 50, 1, false, 1_600, 1_000, 50., 1., null, null, null);

                                    waitUntilIdle();
                                    pause(50);

                                    rows[rowIndex].progressBar.setString(ResourceBundle.getBundle("locale").getString("ПОДГОТОВКА"));
                                    // Resets only the selected rows from the current one onward.
                                    // Rows before it keep their display.
                                    for (int i = 0; i < selected.length; i++) {
                                        if (selected[i] && i >= rowIndex) {
                                            rows[i].updateOutletSlider(0, 0);
                                            rows[i].setOutletProgress(0.0);
                                            rows[i].setInletProgress(0.0);
                                            rows[i].progressBar.setValue(0);
                                            rows[i].setForeground(Color.black);
                                        }
                                    }
                                    waitUntilIdle();
                                    pause(50);
                                    // The vacuum and backpressure valves are switched off before
                                    // blowing. Each failure appends a message and breaks out of
                                    // the row loop, which ends the sequence.
                                    if (errors.length() == 0 && injector.isBlowing() && !blowDone) {
                                        if (errors.length() != 0) {
                                            break;
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setVacuumValve(false)) {
                                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВЫКЛЮЧИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                                            break;
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setBackpressureValve(
                                                false)) {
                                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                                            break;
                                        }
                                        // Cleared so the general settings are sent again before
                                        // the first shot.
                                        valveOpened = false;
                                        boolean blown;
                                        if (errors.length() == 0 & !cancelled) {
                                            blowDone = true;
                                            blown = InjectionSteps.runBlowing(errors, device, injector, selected, rows);
                                        } else {
                                            blown = false;
                                        }
                                        // && binds tighter than ||, so this breaks when blowing
                                        // failed, or when it was not cancelled and an error
                                        // exists. If it was cancelled with no error, the code goes
                                        // on, and the shot loop condition then stops it.
                                        if (!blown || !cancelled && errors.length() != 0) {
                                            break;
                                        }
                                        for (int i = 0; i < selected.length; i++) {
                                            if (selected[i]) {
                                                rows[i].updateOutletSlider(0, 0);
                                                rows[i].setOutletProgress(0.0);
                                                rows[i].setInletProgress(0.0);
                                                rows[i].progressBar.setValue(0);
                                                rows[i].setForeground(Color.black);
                                            }
                                        }
                                    }
                                    // Warm-up first sets the pressure to 1350 without checking the
                                    // result. It then switches both valves off and runs
                                    // InjectionSteps.runWarming once.
                                    if (injector.isWarming() && !warmDone) {
                                        //Меняем давление
                                        device.setPressure(1350);
                                        pause(50);
                                        if (errors.length() == 0 && !device.setVacuumValve(false)) {
                                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВЫКЛЮЧИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                                            break;
                                        }
                                        pause(50);
                                        if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                                            break;
                                        }
                                        valveOpened = false;
                                        boolean warmed;
                                        if (errors.length() == 0 & !cancelled) {
                                            warmDone = true;
                                            // Прогрев
                                            warmed = InjectionSteps.runWarming(errors, device, injector, selected, rows);
                                        } else {
                                            warmed = false;
                                        }
                                        // A failed or skipped warm-up breaks out of the row loop,
                                        // so no shots are taken.
                                        if (!warmed) {
                                            break;
                                        }
                                        for (int i = 0; i < selected.length; i++) {
                                            if (selected[i]) {
                                                rows[i].updateOutletSlider(0, 0);
                                                rows[i].setOutletProgress(0.0);
                                                rows[i].setInletProgress(0.0);
                                                rows[i].progressBar.setValue(0);
                                                rows[i].setForeground(Color.black);
                                            }
                                        }
                                    }
                                    rows[rowIndex].setForeground(Color.black);
                                    rows[rowIndex].progressBar.setIndeterminate(true);
                                    rows[rowIndex].progressBar.setValue(100);

                                    // запустить тест
                                    if (!valveOpened) {
                                        // Reached only when blowing or warm-up cleared
                                        // valveOpened. The settings are resent for this row,
                                        // numbered from 1.
                                        if (!device.sendGeneralSettings(injector.getOpenTypeID(), rowIndex + 1)) {
                                            if (!cancelled && errors.length() == 0) {
                                                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                                            }
                                            break;
                                        }
                                    }
                                    // testIndex walks testData. shotIndex numbers the shot plans,
                                    // giving the names C2I-1, C2I-2 and so on, including
                                    // refinement shots.
                                    int testIndex = 0;
                                    int shotIndex = 0;
                                    // The loop runs while points remain and nothing has failed or
                                    // been cancelled. Every false return of injectPlan comes with
                                    // an appended error or a cancel, so a failed shot also ends
                                    // this loop.
                                    while (testIndex < testData.size() && errors.length() == 0 && !cancelled) {
                                        TestPlan p_tmp = null;
                                        if (shouldSetup) {
                                            int maxPressure = 0;
                                            // The DL setup plan runs at the highest pressure in
                                            // testData, which is the larger of 400 and the four
                                            // family pressures.
                                            for (int i = 0; i < testData.size(); i++) {
                                                maxPressure = Math.max(maxPressure,testData.get(i).getPressure());
                                            }
                                            p_tmp = new TestPlan(-1L, injector.getID(), 0, "DL", 1000, 50, 0, true, maxPressure, 1000, 35.0, 25.0, null, null, null);

                                            // The second setValve call overrides the first, so the
                                            // DL plan always has valve 0. injectPlan then switches
                                            // both the backpressure and vacuum valves off for it.
                                            p_tmp.setValve(testIndex);
                                            p_tmp.setValve(0);
                                        } else {
                                            shotIndex++;
                                            // One shot at the point's pressure, pulse, delivery
                                            // and variation. The 50.0 and 1.0 given to the
                                            // constructor are replaced by the point's values
                                            // below.
                                            p_tmp = new TestPlan(-1L, injector.getID(), 0, "C2I-" + shotIndex, 1000, 50, 1, false, 1_600, 1_000, 50.0, 1.0, null, null, null);
                                            p_tmp.setPressure(testData.get(testIndex).getPressure());
                                            p_tmp.setDuration((int)testData.get(testIndex).getPulse());
                                            p_tmp.setFilling(testData.get(testIndex).getDelivery());
                                            p_tmp.setVariation(testData.get(testIndex).getDelivery_var());
                                            //Переходим на частоту 2000
                                            if(p_tmp.getDuration() < 700 && useFrequency2000) {
                                                p_tmp.setFrequency(2000);
                                            }
                                            // Valve 1 makes injectPlan switch vacuum and
                                            // backpressure on, for an inlet plan on a non-piezo
                                            // injector.
                                            p_tmp.setValve(1);
                                        }
                                        // Preset to 0.0 so the table row shows a value before the
                                        // measurement fills it.
                                        p_tmp.setResult(rowIndex + 1, 0.0);
                                        // New plans always go to index 0. That is why injectPlan
                                        // is called with row 0 and table row 0 is refreshed.
                                        TestPlan.data.add(0, p_tmp);
                                        int lastIndex = TestPlan.data.size() - 1;
                                        p_tmp.setWorking(true);
                                        tableModel.fireTableDataChanged();
                                        tableModel.fireTableRowsUpdated(0, 0);
                                        // On success the point either ends here, or, for a point
                                        // with getInd() of 0, starts the refinement series at the
                                        // same pressure.
                                        if (injectPlan(0, rowIndex)) {
                                            p_tmp.setWorking(false);
                                            if (shouldSetup) {
                                                shouldSetup = false;
                                            } else {
                                                // Points with a positive getInd(), the T1 and T2
                                                // entries, get a single shot. continue skips the
                                                // increment below because it has already been done
                                                // here.
                                                if(testData.get(testIndex).getInd() > 0) {
                                                    testIndex++;
                                                    continue;
                                                }

                                                // Maps duration to this row's result for every
                                                // non-outlet plan at this pressure. The list is
                                                // newest first, so for a repeated duration the
                                                // oldest plan's result is put last and wins.
                                                TreeMap<Double,Double> duration_results = new TreeMap<>();
                                                TreeMap<Double,Double> d_r = new TreeMap<>();
                                                double d_prev = 0;
                                                double r_prev = 0;

                                                for(TestPlan tp: TestPlan.data){
                                                    if(tp.getPressure().equals(p_tmp.getPressure())){
                                                        if(!tp.isOutlet())
                                                            duration_results.put(Double.valueOf(tp.getDuration()), tp.getResult(rowIndex + 1));
                                                    }
                                                }

                                                // Walks the durations in ascending order and keeps
                                                // only the points whose result exceeds every point
                                                // kept so far. For example, {250:2.0, 300:1.8,
                                                // 350:3.1} becomes {250:2.0, 350:3.1}.
                                                for(Map.Entry<Double,Double>photo:duration_results.entrySet()){
                                                    double r = photo.getValue();
                                                    double d = photo.getKey();
                                                    if(d > d_prev){
                                                        if (r > r_prev) {
                                                            r_prev = r;
                                                            d_prev = d;

                                                            d_r.put(d_prev,r_prev);
                                                        }
                                                    }
                                                }

                                                // The duration and result of the latest shot,
                                                // updated after each refinement shot.
                                                double durationWork = p_tmp.getDuration();
                                                double resultWork = p_tmp.getResult(rowIndex + 1);

                                                // At most eight refinement shots per point. The loop
                                                // stops early on an error, a cancel, or one of the
                                                // two stop tests below.
                                                for (int i = 0; i < 8; i++) {
                                                    if(errors.length() != 0) {
                                                        break;
                                                    }
                                                    if(cancelled){break;}
                                                    int cntExist = 0;
                                                    double minValue = Double.MAX_VALUE;
                                                    TreeMap<Double, Double> calculateDuration = new TreeMap<Double, Double>();
                                                    for (Double d: d_r.descendingKeySet()) {
                                                        if (d_r.get(d) < minValue) {
                                                            minValue = d_r.get(d);
                                                            calculateDuration.put(d,minValue);
                                                        }
                                                    }
                                                    Map<Double, Double> result = new TreeMap<>(calculateDuration);

                                                    // Counts the curve points inside the window above
                                                    // filling, up to filling plus variation. With
                                                    // filling 2.5 and variation 1.5, that window is
                                                    // (2.5, 4.0].
                                                    for(Map.Entry<Double,Double> entry : result.entrySet()){
                                                        if(entry.getValue() > p_tmp.getFilling() &&
                                                                entry.getValue() <= (p_tmp.getFilling() + p_tmp.getVariation()))
                                                        {
                                                            cntExist ++;
                                                        }
                                                    }

                                                    // More than two points inside the window ends the
                                                    // refinement for this point.
                                                    if (cntExist > 2) {
                                                        logger.warn("cntExist > 2",cntExist);
                                                        break;
                                                    }

                                                    // minDuration is the shortest inlet duration at this
                                                    // pressure whose result exceeded its own filling, or
                                                    // 2048 if there is none. count is how many of
                                                    // minDuration, +10, +20 and +30 already have an
                                                    // inlet shot at this pressure.
                                                    int count = 0;
                                                    int minDuration = 2048;
                                                    for(TestPlan tp: TestPlan.data) {
                                                        if(Objects.equals(tp.getPressure(),p_tmp.getPressure()) && tp.isInlet()) {
                                                            if(tp.getResult(rowIndex + 1) > tp.getFilling()) {
                                                                minDuration = Math.min(tp.getDuration(),minDuration);
                                                            }
                                                        }
                                                    }
                                                    // For example, with minDuration 250 and shots at
                                                    // 250, 260 and 280, count is 3, and the check below
                                                    // stops the refinement.
                                                    for(int j1 = minDuration;j1<=minDuration+30;j1+=10 ) {
                                                        for (TestPlan tp : TestPlan.data) {
                                                            if (tp.getDuration().equals(j1) && Objects.equals(tp.getPressure(), p_tmp.getPressure())) {
                                                                if (tp.isInlet()) {
                                                                    count++;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    if (count > 2) {
                                                        logger.warn("count123 > 2 {}",count);
                                                        break;
                                                    }

                                                    //Ищем точку f
                                                    double fnd = 3;
                                                    // The target result is 3.5 on the first pass and 3
                                                    // afterwards. extrapolatePressure returns the
                                                    // duration at which the fitted line reaches that
                                                    // target, clamped to 160–1100.
                                                    if (i == 0) {
                                                        fnd = 3.5;
                                                    }
                                                    double tmp = extrapolatePressure(fnd,p_tmp.getPressure(),rowIndex);
                                                    logger.info("fndPoint fnd {} tmp {}",fnd,tmp);
                                                    tmp = (int)tmp;

                                                    // Only the first pass is raised to at least 200.
                                                    if(i == 0 && tmp < 200) {
                                                        tmp = 200;
                                                    }

                                                    switch (p_tmp.getPressure()) {
                                                        case 300:
                                                            break;

                                                        case 350:
                                                            break;

                                                    }

                                                    // Moves tmp to a multiple of 10 one unit at a time.
                                                    // It moves down when the latest shot reached its
                                                    // filling and up otherwise. For example, 347 becomes
                                                    // 340 or 350.
                                                    while(tmp % 10 != 0) {
                                                        if(p_tmp.getResult(rowIndex + 1) >= p_tmp.getFilling()) {
                                                            tmp = (int)tmp  - 1;
                                                        } else {
                                                            tmp = (int)tmp + 1;
                                                        }
                                                    }

                                                    // Steps tmp by 10 while a plan at this pressure
                                                    // already has that duration. It steps down if the
                                                    // latest result is above filling and up otherwise.
                                                    // getDuration is unboxed for the == test.
                                                    boolean collision = true;

                                                    while(collision) {
                                                        collision = false;
                                                        for(TestPlan tp: TestPlan.data) {
                                                            if (tp.getDuration() == tmp && Objects.equals(tp.getPressure(), p_tmp.getPressure())) {
                                                                if(p_tmp.getResult(rowIndex + 1)> p_tmp.getFilling()) {
                                                                    tmp -= 10;
                                                                } else {
                                                                    tmp += 10;
                                                                }
                                                                collision = true;
                                                                break;
                                                            }
                                                        }
                                                    }


                                                    // Pushes tmp up in steps of 10 while any longer
                                                    // inlet shot at this pressure read below 3. Each
                                                    // push rescans the list from the start. The loop
                                                    // stops once tmp passes all such durations, and it
                                                    // sets collision so the collision check below runs again.
                                                    boolean shiftFlag = true;

                                                    while(shiftFlag) {
                                                        shiftFlag = false;
                                                        for(TestPlan tp: TestPlan.data) {
                                                            if (Objects.equals(tp.getPressure(), p_tmp.getPressure())) {
                                                                if(tp.isInlet()) {
                                                                    if(tp.getDuration() > tmp) {
                                                                        if (tp.getResult(rowIndex + 1) < 3) {
                                                                            tmp += 10;
                                                                            shiftFlag = true;
                                                                            collision = true;
                                                                            break;
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    }

                                                    // Last pass, only upward. When it exits, no plan at
                                                    // this pressure has duration tmp, so each refinement
                                                    // shot uses a new duration.
                                                    while(collision) {
                                                        collision = false;
                                                        for(TestPlan tp: TestPlan.data) {
                                                            if (tp.getDuration() == tmp && Objects.equals(tp.getPressure(), p_tmp.getPressure())) {
                                                                tmp += 10;
                                                                collision = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    shotIndex++;

                                                    // The refinement shot takes the point's pressure,
                                                    // delivery and variation. Its duration comes from
                                                    // tmp, set below in place of the pulse.
                                                    p_tmp = new TestPlan(-1L, injector.getID(), 0, "C2I-" + shotIndex, 1000, 50, 1, false, 1_600, 1_000, null, null, null, null, null);
                                                    p_tmp.setPressure(testData.get(testIndex).getPressure());
                                                    p_tmp.setDuration((int)testData.get(testIndex).getPulse());
                                                    p_tmp.setFilling(testData.get(testIndex).getDelivery());
                                                    p_tmp.setVariation(testData.get(testIndex).getDelivery_var());

                                                    p_tmp.setDuration((int)tmp);
                                                    //Переходим на частоту 2000

                                                    if(p_tmp.getDuration() < 700 && useFrequency2000) {
                                                        p_tmp.setFrequency(2000);
                                                    }

                                                    TestPlan.data.add(0, p_tmp);
                                                    lastIndex = TestPlan.data.size() - 1;
                                                    p_tmp.setWorking(true);
                                                    tableModel.fireTableDataChanged();
                                                    tableModel.fireTableRowsUpdated(0, 0);
                                                    // A failed shot leaves the refinement loop. The
                                                    // error or cancel that comes with it then ends the
                                                    // outer shot loop too.
                                                    if (!injectPlan(0, rowIndex)) {
                                                        break;
                                                    }
                                                    p_tmp.setWorking(false);
                                                    tableModel.fireTableRowsUpdated(0, 0);
                                                    // A null result is replaced by 0 so the comparisons
                                                    // and d_r below do not unbox null.
                                                    if (p_tmp.getResult(rowIndex + 1) == null) {
                                                        p_tmp.setResult(rowIndex + 1, 0d);
                                                    }

                                                    if ((durationWork > p_tmp.getDuration() && resultWork >= p_tmp.getResult(rowIndex + 1))) {

                                                    } else if ((durationWork < p_tmp.getDuration())) {
                                                        if (p_tmp.getResult(rowIndex + 1) <= 2.5) {
                                                        }
                                                    }
                                                    // The new point enters d_r without the rising
                                                    // filter. The descending scan at the top of the next
                                                    // pass removes it again if it breaks the curve.
                                                    d_r.put(Double.valueOf(p_tmp.getDuration()), (p_tmp.getResult(rowIndex + 1)));
                                                    durationWork = p_tmp.getDuration();
                                                    resultWork = p_tmp.getResult(rowIndex + 1);
                                                }

                                            }
                                            testIndex++;
                                        } else {
                                            break;
                                        }
                                    }
                                    // Ends the indeterminate animation for this row, but only if
                                    // its panel is enabled.
                                    if (rows[rowIndex].isEnabled()) {
                                        rows[rowIndex].progressBar.setIndeterminate(false);
                                        rows[rowIndex].progressBar.setValue(100);
                                    }
                                }
                                // Leaves the row loop after the first selected row, whether or not
                                // its shots succeeded.
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // Any unexpected exception is logged and turned into a localized error, so no C2I code
            // is generated.
            logger.error("", ex);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            // The shutdown always runs: stop, clear working flags, reset the test, close the
            // valves, stop the motor, then low pressure and both valves off. pause() does not
            // sleep once errors or cancelled is set, so on failure these commands are sent without
            // the delays.
            device.stopAll();
            for (TestPlan p : TestPlan.data) {
                p.setWorking(false);
            }
            tableModel.fireTableDataChanged();
            tableModel.fireTableDataChanged();
            device.resetTest();
            pause(100);
            device.closeValves();

            pause(50);
            device.stopMotor();
            pause(20);
            device.setPressure(10);
            pause(20);
            device.setVacuumValve(false);
            pause(20);
            device.setBackpressureValve(false);
            pause(20);

            Database.insertJob(1,
                               type,
                               0, injector.getID(), injector.getDataType() == 1 ? 1 : 0,
                               injector.getName(), selectedCount, isaCount);
            // Drains automatically when either level is above 1000 after the test.
            if (device.inletLevel > 1000 || device.outletLevel > 1000) {
                device.drain();
            }
            device.setBusy(false);
            // The code is generated only for an error-free run. It also needs LAST_EXTERNAL_PORT
            // to be set, which prepareC2iCode checks itself.
            if (errors.length() == 0) {
                prepareC2iCode();
            }
            // Cleared after code generation. The fields read later in done() come from injector,
            // not from this object.
            injectorC2I = null;
        }
        return null;
    }

    /**
     * Runs on the Swing thread after doInBackground. It adds the test time to the FILTER_WORK
     * counter, shows the error dialog, or writes the results file and shows the success dialog. It
     * then restores the start button and the power display.
     */
    @Override
    protected void done() {
        long testTime = System.currentTimeMillis() - startTime;
        try {
            // The stored value is in milliseconds: "120000" plus a test of 5000 gives "125000". A
            // missing or non-numeric value throws, and the counter restarts at this test's time.
            Database.saveSetting("FILTER_WORK", String.valueOf(Long.parseLong(Database.getSetting("FILTER_WORK")) + testTime));
        } catch (Exception e) {
            Database.saveSetting("FILTER_WORK", String.valueOf(testTime));
            logger.error("", e);
        }
        // Formats the elapsed time as hours:minutes:seconds.millis. For example, 3723456 ms gives
        // 01:02:03.456.
        String timeLabel = String.format("%02d:%02d:%02d.%03d",
                                         testTime / (1_000 * 60 * 60),
                                         (testTime / (1_000 * 60)) % 60,
                                         (testTime / 1_000) % 60,
                                         testTime % 1_000);
        logger.warn("DONE {}", timeLabel);
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                rows[i].progressBar.setIndeterminate(false);
            }
        }
        if (errors.length() > 0) {

            // All collected messages are shown together in one HTML-centred error dialog.
            JOptionPane.showMessageDialog(
                    null,
                    String.format("<html><center><b>%s</b></center></html>", errors.toString()),
                    "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);

        } else {
            BufferedWriter injector = null;
            try {
                LocalDateTime currentTime = LocalDateTime.now();
                int year = currentTime.getYear();
                int month = currentTime.getMonthOfYear();
                int day = currentTime.getDayOfMonth();
                int hour = currentTime.getHourOfDay();
                int min = currentTime.getMinuteOfHour();
                int sec = currentTime.getSecondOfMinute();

                // The name is ./delphiData/ followed by the year and the two-digit month, day,
                // hour and minute, then _code_name.txt. "%2s" pads month 3 to " 3", and replaceAll
                // turns it into "03".
                Path write = Paths.get("./delphiData/" + year + (String.format("%2s", month).replaceAll(" ", "0") +
                                                                 String.format("%2s", day).replaceAll(" ", "0") +
                                                                 String.format("%2s", hour).replaceAll(" ", "0") +
                                                                 String.format("%2s", min).replaceAll(" ", "0")) + "_" +
                                       this.injector.getC2iCode1() +
                                       "_" + this.injector.getName() + ".txt");

                Files.createDirectories(write.getParent());

                // createFile throws if a file for the same minute, code and name exists. The
                // IOException is logged, nothing is written, and the success dialog still appears.
                write = Files.createFile(write);
                injector = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(write.toFile()), StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                // One tab-separated line per plan, in list order, newest first. Null integers
                // print as a space, and comma decimals such as "2,5" are written as "2.5". Only
                // result column 1 is exported.
                for (TestPlan tp : TestPlan.data) {
                    builder.append(tp.getName()).append("\t").append(String.valueOf(tp.getPressure()).replaceAll(
                            "null", " "
                    )).append("\t")
                           .append(String.valueOf(tp.getDuration()).replaceAll(
                                   "null", " "
                           )).append("\t")
                           .append(String.format("%.1f", tp.getFilling()).replaceAll(
                                   ",", "."
                           ).replaceAll("n", " "))
                           .append("\t")
                           .append(String.format("%.1f", tp.getVariation()).replaceAll(
                                   ",", "."
                           ).replaceAll("n", " "))
                           .append("\t")
                           .append(String.valueOf(tp.getValve()).replaceAll(
                                   "null", " "
                           ))
                           .append("\t")
                           .append(String.valueOf(tp.getCyclesIdle()).replaceAll(
                                   "null", " "
                           ))
                           .append("\t")
                           .append(String.valueOf(tp.getCyclesWork()).replaceAll(
                                   "null", " "
                           ))
                           .append("\t")
                           .append(String.valueOf(tp.getFrequency()).replaceAll(
                                   "null", " "
                           ))
                           .append("\t")
                           .append(String.format("%.1f", tp.getResult1()).replaceAll(
                                   ",", "."
                           ).replaceAll("n", " "));
                    builder.append("\n");
                }

                injector.write(builder.toString());
                injector.flush();
            } catch (IOException e) {
                logger.error("", e);
            } finally {
                if (injector != null) {
                    try {
                        injector.close();
                    } catch (IOException e) {
                        logger.error("", e);
                    }
                }
            }
            JOptionPane.showMessageDialog(
                    null,
                    String.format("<html><center><b>%s</b></center></html>",
                            "Тестирование завершено успешно, проверте результаты!"),
                    "Тестирование форсунок: " +
                    timeLabel,
                    JOptionPane.INFORMATION_MESSAGE);
        }
        // After a cancel, the start button stays disabled.
        if (!cancelled) {startButton.setEnabled(true);}
        powerSupply.setValue(injector.getPower());
        powerSupply.setText("");
        super.done();
    }

    /**
     * Sleeps only while the run is healthy. After an error or cancel, every delay is skipped. An
     * interrupt ends the sleep early and returns normally.
     */
    private void pause(int ms) {
        try {
            if (cancelled || errors.length() != 0) {
                return;
            }
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Marks the device busy and waits in 50 ms steps until the poll timer stops. The exit depends
     * only on the timer, not on cancel or errors.
     */
    private void waitUntilIdle() {
        while (device.pollTimer.isRunning()) {
            device.setBusy(true);
            pause(50);
        }
    }

    /**
     * row indexes TestPlan.data, and every call here passes 0. column is the bench row, and its
     * results go to column + 1. It runs one shot: valves, baseline level, an optional drain,
     * startTest, polling with live estimates, a settle wait, then the final level and result. It
     * returns true when the shot finished, even if no cycles were counted.
     */
    private boolean injectPlan(Integer row, Integer column) {
        TestPlan testPlan = TestPlan.data.get(row);
        int injectorCode = 1;
        // injectorCode 2 is used only for outlet plans in two-channel mode. It makes the live and
        // final maths read the outlet level and outlet cycle counter.
        if (channelMode == 2 & testPlan.isOutlet()) {
            injectorCode = 2;
        }
        double prevEstimate = 0;
        ArrayList<LevelSample> sampleList = new ArrayList<>();
        InjectionSteps.prepareDevice(device);
        pause(50);

        double nominalMid = testPlan.getFilling();
        double nominalSigma = testPlan.getVariation();
        if (testPlan.isOutlet()) {
            rows[column].updateOutletSlider(nominalMid, nominalSigma);
        } else {
            rows[column].updateInletSlider(nominalMid, nominalSigma);
        }
        rows[column].progressBar.setValue(100);
        rows[column].progressBar.setIndeterminate(true);
        // The number of cycles the level maths assumes. It is capped at 250 for names containing
        // "LT", and restCycles is measured against it.
        int durationLimit = 1000;
        boolean looping = true;
        if (TestPlan.data.get(row).getName().contains("LT")) {
            durationLimit = Math.min(durationLimit, 250);
        }
        // The body sets looping to false at its end, and every other path returns, so the loop
        // runs once.
        while (looping && !cancelled && errors.length() == 0) {
            device.prepareMeasurement();

            if (waitRunoffMillis < 30) {
                device.setPressure(testPlan.getPressure());
                InjectionSteps.waitForPressure(errors, device, testPlan.getPressure());
            }
            // Valve 2 turns backpressure on, and any other value turns it off. The check below can
            // then turn backpressure on again, together with vacuum.
            if (TestPlan.data.get(row).getValve() == 2) {
                if (errors.length() == 0 && !device.setBackpressureValve(true)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                    return false;
                }
            } else {
                if (errors.length() == 0 && !device.setBackpressureValve(
                        false)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                    return false;
                }
            }
            // Vacuum and backpressure are both on only for a non-piezo injector with an inlet plan
            // on valve 1. In every other case vacuum is switched off.
            if (injector.getPiezo() == 0 && TestPlan.data.get(row).getValve() == 1 && !TestPlan.data.get(row).isOutlet()) {
                if (errors.length() == 0 && !device.setVacuumValve(true)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                    return false;
                }
                if (errors.length() == 0 && !device.setBackpressureValve(true)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                    return false;
                }
            } else {
                if (errors.length() == 0 && !device.setVacuumValve(false)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВЫКЛЮЧИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                    return false;
                }
            }
            logger.info("{}", "Начальный замер уровня жидкости!");
            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }
            // measureLiquidLevel replaces the device levels with trimmed means, so startInlet and
            // startOutlet below are the filtered baseline.
            if (!measureLiquidLevel()) {
                errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }
            double startInlet = device.inletLevel;
            double startOutlet = device.outletLevel;
            // Drains first if the highest expected rise would reach inletLimit. The rise is
            // (filling + variation) / 1000 × durationLimit × inletScale, for example 4 ×
            // inletScale for 2.5 + 1.5 over 1000 cycles. It also drains if the outlet is already
            // above 1000.
            if (startInlet + (nominalMid + nominalSigma) / 1_000. * durationLimit * PumpController.inletScale >= inletLimit || startOutlet > 1000.) {
                logger.info("{}", "Необходимо выполнить подготовку!");
                InjectionSteps.prepareDevice(device);
                rows[column].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                rows[column].progressBar.setValue(0);
                rows[column].progressBar.setIndeterminate(true);
                if (!device.drain()) {
                    errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));
                    TestPlan.data.get(row).setResult(column + 1, null);
                    return false;
                }

                // Waits for waitRunoffMillis while reading levels and sensors. Each pass takes
                // about 350 ms of pauses. A value of 0 skips the wait, and an error or cancel ends
                // it early.
                final long targetTime = System.currentTimeMillis() + waitRunoffMillis;
                while (waitRunoffMillis != 0) {

                    if (logger.isTraceEnabled()) {
                        logger.trace("Pause After Draining {}  - Слив ",targetTime - System.currentTimeMillis());
                    }
                    device.readLevels();
                    refreshSensors();
                    pause(50);

                    if (targetTime > System.currentTimeMillis() && !cancelled && errors.length() == 0) {
                        continue;
                    } else {
                        break;
                    }
                }
                logger.info("{}", "Повторный замер уровня жидкости!");
                // After the drain, the baseline is measured again so the rise counts only this
                // shot.
                if (!measureLiquidLevel()) {
                    errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                    TestPlan.data.get(row).setResult(column + 1, null);
                    return false;
                }
                startInlet = device.inletLevel;
                startOutlet = device.outletLevel;
            }
            device.startCounting();

            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }
            device.setPressure(testPlan.getPressure());
            InjectionSteps.waitForPressure(errors, device, testPlan.getPressure());
            // The option is 0 for inlet and 1 for outlet plans. In two-channel mode it is always
            // 2.
            int optionValue;
            if (testPlan.isOutlet()) {
                optionValue = 1;
            } else {
                optionValue = 0;
            }
            if (channelMode == 2) {
                optionValue = 2;
            }
            int bloakingPiezo = power;
            // The duration sent is 0 only for a plan named exactly "LT", ignoring case. Otherwise
            // the plan's own duration is sent.
            if (!device.startTest(optionValue, testPlan.getFrequency(),
                          testPlan.getCyclesIdle(), durationLimit, testPlan.getName().equalsIgnoreCase(
                            "LT") ? 0 : testPlan.getDuration(), bloakingPiezo)) {
                errors.append("Не удалось отправить команду запуска теста!");
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }
            powerSupply.setValue(injector.getPower());
            rows[column].progressBar.setString(TestPlan.data.get(row).getName());
            rows[column].progressBar.setIndeterminate(false);
            rows[column].progressBar.setValue(100);
            rows[column].progressBar.setIndeterminate(true);

            refreshSensors();
            device.readLevels();

            // Polls while bit 0 of the device status is set. A failed level read is only logged,
            // and polling goes on.
            while (!cancelled && (device.status & 0x1) == 1 && errors.length() == 0)
            {
                InjectionSteps.prepareDevice(device);

                device.readLevels();
                refreshSensors();

                if (cancelled || errors.length() != 0) {
                    break;
                }

                logger.info("проверка состояния выполнения теста ...");

                pause(50);
                if (!device.readLevels()) {
                    logger.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                } else {
                    // restCycles is the number of cycles already done on the chosen channel. For
                    // example, durationLimit 1000 with 600 cycles left gives 400.
                    int restCycles = durationLimit - (injectorCode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                    int frontRestCycles = durationLimit - device.inletCyclesLeft;
                    int rearRestCycles = durationLimit - device.outletCyclesLeft;

                    // Clamped at 0 so a small dip in level does not show as negative progress.
                    double calcStartInlet = Math.max(0, (device.inletLevel - startInlet));
                    double calcStartOutlet = Math.max(0, (device.outletLevel - startOutlet));

                    if (restCycles > 0) {
                        double effectiveInlet = (injectorCode == 2 ? device.outletLevel : device.inletLevel) - (injectorCode == 2 ? startOutlet : startInlet);
                        double selectedLevel = injectorCode == 2 ? device.outletLevel : device.inletLevel;
                        sampleList.add(new LevelSample(restCycles, (int) effectiveInlet));

                        logger.info(
                                "[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({})",
                                testPlan.getName(), startInlet,
                                injectorCode == 2 ? device.outletLevel : device.inletLevel, effectiveInlet,
                                effectiveInlet / PumpController.inletScale
                        );

                        // The rise per cycle divided by 0.04. A rise of 200 over 400 cycles gives
                        // 0.5 / 0.04 = 12.5.
                        double estimate = effectiveInlet / restCycles / 0.04;

                        // Either level reaching inletLimit stops the injection and leaves polling.
                        // The final measurement then uses the cycles done so far.
                        if (device.inletLevel >= inletLimit || device.outletLevel >= inletLimit) {
                            logger.error("stop injection by level: result {}, level {}, cycles {} rest {}", estimate,
                                         effectiveInlet, restCycles, injectorCode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                            device.stopInjection();
                            break;
                        }

                        double formatedResult = Measurements.roundTo(estimate, 1);
                        // Live results are written only after more than 77 cycles, so early noisy
                        // readings stay off the table.
                        if (restCycles > 77) {
                            // In two-channel mode, each side's result is its own rise over its own
                            // cycles, divided by its scale and multiplied by 1000. A side with no
                            // cycles done keeps its old value instead of dividing by zero.
                            if (channelMode == 2) {
                                //Прямой расчёт

                                double testTimeFrontView = ((device.inletLevel - startInlet)
                                                            / ((double) durationLimit - device.inletCyclesLeft)) / PumpController.inletScale * 1_000;

                                if(durationLimit - device.inletCyclesLeft > 0) {
                                    testPlan.setResultInlet(column + 1, Math.max(0, Measurements.roundTo(testTimeFrontView,
                                                                                                          1)));
                                }


                                double testTimeRearView = ((device.outletLevel - startOutlet)
                                                           / ((double) durationLimit - device.outletCyclesLeft)) / PumpController.outletScale * 1_000;
                                if(durationLimit - device.outletCyclesLeft > 0) {
                                    testPlan.setResultOutlet(column + 1, Math.max(0, Measurements.roundTo(testTimeRearView,
                                                                                                           1)));
                                }
                                // The slider of the other channel shows its live result, with a
                                // width of a tenth of that value.
                                if (testPlan.isOutlet()) {
                                    if (testPlan.getResultInlet(column + 1) != null && testPlan.getResultInlet(column + 1) > 0) {
                                        rows[column].updateInletSlider(
                                                testPlan.getResultInlet(column + 1), testPlan.getResultInlet(column + 1) / 10
                                        );
                                    }

                                } else {
                                    if (testPlan.getResultOutlet(column + 1) != null && testPlan.getResultOutlet(column + 1) > 0) {
                                        rows[column].updateOutletSlider(
                                                testPlan.getResultOutlet(column + 1), testPlan.getResultOutlet(column + 1) / 10
                                        );
                                    }
                                }
                                rows[column].setOutletProgress(Measurements.roundTo(
                                        ((double) calcStartOutlet / (double) rearRestCycles)
                                        / PumpController.outletScale * 1_000, 1));
                                rows[column].setInletProgress(Measurements.roundTo((calcStartInlet / (double) frontRestCycles) / PumpController.inletScale * 1_000,
                                                                                    1));

                            } else {
                                // In single-channel mode the table shows the rounded estimate, and
                                // the separate inlet and outlet results are cleared.
                                testPlan.setResult(column + 1, formatedResult);
                                testPlan.setResultInlet(column + 1, null);
                                testPlan.setResultOutlet(column + 1, null);

                                if (restCycles > 0 && effectiveInlet > 0) {
                                    TestPlan.data.get(row).setResult(column + 1, formatedResult);
                                    if (testPlan.isOutlet()) {
                                        // The restCycles factors cancel, leaving effectiveInlet /
                                        // 0.04 / durationLimit. A rise of 200 gives 200 / 0.04 /
                                        // 1000 = 5.0.
                                        rows[column].setOutletProgress(Measurements.roundTo(
                                                (
                                                        (effectiveInlet / restCycles) / 0.04 / durationLimit
                                                ) * restCycles, 1));
                                    } else {
                                        rows[column].setInletProgress(Measurements.roundTo(
                                                (
                                                        (effectiveInlet / restCycles) / 0.04 / durationLimit
                                                ) * restCycles, 1));
                                    }
                                }
                            }
                            tableModel.fireTableRowsUpdated(row, row);
                        }

                        rows[column].progressBar.setIndeterminate(true);

                        // The change from the previous estimate is only logged.
                        double diff = Math.abs(prevEstimate - formatedResult);
                        logger.debug("reset injection {}", diff);
                        prevEstimate = formatedResult;
                        pause(50);
                    }
                }

                if (cancelled) {
                    break;
                }
                if (errors.length() > 0) {
                    break;
                }
                // Waits up to one second between polls, refreshing sensors while bit 0 of the
                // status is still set.
                long time = System.currentTimeMillis() + 1_000;

                while (time > System.currentTimeMillis() && (device.status & 0x1) == 1 && !cancelled && errors.length() == 0) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Pause waitTest {} - проверка состояния выполнения теста", time - System.currentTimeMillis());
                    }
                    refreshSensors();
                    pause(50);
                }
            }

            // Lowers the pressure to 300 after high-pressure shots, but only with pressure control
            // 3 and a runoff of at least 30 ms.
            if (errors.length() == 0 && injector.getPressureControl() == 3 && waitRunoffMillis >= 30 && testPlan.getPressure() > 800) {
                device.setPressure(300);
            }
            if (cancelled || errors.length() != 0) {
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }
            logger.info("{}", "Окончательный замер уровня жидкости!");
            // The settle time is 2 s, plus 8 s when filling is above 200, minus 8 s for names
            // containing "ISA". An ISA plan with a small filling gets a past deadline, so its wait
            // is skipped.
            long targetTime = System.currentTimeMillis() + 2_000;
            if (TestPlan.data.get(row).getFilling() > 200) {
                targetTime += 8_000;
            }
            if (TestPlan.data.get(row).getName().contains("ISA")) {
                targetTime -= 8_000;
            }
            InjectionSteps.prepareDevice(device);
            while (!cancelled && errors.length() == 0 && targetTime > System.currentTimeMillis()) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", targetTime - System.currentTimeMillis());
                }
                refreshSensors();
                pause(50);
            }
            if (!measureLiquidLevel()) {
                errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                TestPlan.data.get(row).setResult(column + 1, null);
                return false;
            }

            logger.info("{}", "Финальный замер уровня жидкости для СВ! {}", startInlet);

            double diffSvFront = 0d;

            if ((device.inletLevel - startInlet) / PumpController.inletScale > 0 &&
                testPlan.getFilling() >= 0 && testPlan.getFilling() <= 3 && testPlan.isInlet()) {
                startInlet += diffSvFront;
            }

            // The final result is taken only when cycles were counted. With restCycles at or below
            // 0, the plan keeps its earlier value and true is still returned.
            double effectiveInlet = (injectorCode == 2 ? device.outletLevel : device.inletLevel) - (injectorCode == 2 ? startOutlet : startInlet);
            int restCycles = durationLimit - (injectorCode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
            if (restCycles > 0) {
                int level = (int) effectiveInlet;
                double selectedLevel = injectorCode == 2 ? device.outletLevel : device.inletLevel;

                sampleList.add(new LevelSample(restCycles, level));

                double testTimeFrontView = 0;
                double testTimeRearView = 0;

                // In two-channel mode, each side is computed from its own level and counter. A
                // side with no cycles gets null.
                if (channelMode == 2) {
                    if(durationLimit - device.inletCyclesLeft > 0) {

                        testTimeFrontView = ((device.inletLevel - startInlet)
                                             / ((double) durationLimit - (double)
                                device.inletCyclesLeft)) /
                                            PumpController.inletScale * 1_000;

                        testPlan.setResultInlet(column + 1, Math.max(0, Measurements.roundTo(testTimeFrontView, 1)));

                    } else {
                        testPlan.setResultInlet(column + 1, null);
                    }
                } else {
                    testPlan.setResultInlet(column + 1, null);
                }
                if (channelMode == 2) {
                    if(durationLimit - device.outletCyclesLeft > 0){
                        testTimeRearView = ((device.outletLevel - startOutlet)
                                            / ((double) durationLimit - (double)
                                device.outletCyclesLeft)) /
                                           PumpController.outletScale * 1_000;

                        testPlan.setResultOutlet(column + 1, Math.max(0, Measurements.roundTo(testTimeRearView, 1)));
                    } else {
                        testPlan.setResultOutlet(column + 1, null);
                    }
                } else {
                    testPlan.setResultOutlet(column + 1, null);
                }
                // In single-channel mode, both inlet and outlet plans use the inlet level and
                // counter. Only the plan's own side is filled, because the other was set to null
                // above.
                if (channelMode == 1) {
                    if(durationLimit - device.inletCyclesLeft > 0){
                        if(testPlan.isInlet()) {
                            testTimeFrontView = ((device.inletLevel - startInlet)
                                                 / ((double) durationLimit - (double)
                                    device.inletCyclesLeft)) /
                                                PumpController.inletScale * 1_000;

                            testPlan.setResultInlet(column + 1, Math.max(0, Measurements.roundTo(testTimeFrontView, 1)));
                        }
                        if(testPlan.isOutlet()) {
                            testTimeRearView = ((device.inletLevel - startInlet)
                                                / ((double) durationLimit - (double)
                                    device.inletCyclesLeft)) /
                                               PumpController.inletScale * 1_000;
                            testPlan.setResultOutlet(column + 1, Math.max(0, Measurements.roundTo(testTimeRearView, 1)));
                        }

                    }
                }

                // The table result is the outlet value for outlet plans and the inlet value
                // otherwise, rounded to one decimal and clamped at 0.
                final double viewData = testPlan.isOutlet() ?
                        Math.max(0, Measurements.roundTo(testTimeRearView, 1)) :
                        Math.max(0, Measurements.roundTo(testTimeFrontView, 1));
                TestPlan.data.get(row).setResult(column + 1, viewData);
                tableModel.fireTableRowsUpdated(row, row);

                if (TestPlan.data.get(row).isOutlet()) {
                    rows[column].setOutletProgress(viewData);
                } else {
                    rows[column].setInletProgress(viewData);
                }
                logger.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({}) {}", testPlan.getName(), startInlet,
                            injectorCode == 2 ? device.outletLevel : device.inletLevel,
                            effectiveInlet, effectiveInlet / PumpController.inletScale, durationLimit
                );
            }
            looping = false;
        }
        // Logs the rate of each collected sample. A sample with zero cycles is logged as 0.
        for (LevelSample levelSample : sampleList) {
            logger.debug("Q={}", (levelSample.cycles == 0 ? 0 : (double) levelSample.level / levelSample.cycles) / PumpController.inletScale * 1_000);
        }

        if ((injector.getInjectorType() == 1 || injector.getInjectorType() == 4) && injector.getPiezo() == 1 &&
            TestPlan.data.get(row).getName().contains("ST")) {
        }
        return true;
    }

    /**
     * Takes five readings 200 ms apart. It drops the lowest and highest of each channel and stores
     * the mean of the middle three, keeping the current cycles-left values. For example, 500, 503,
     * 498, 520 and 501 give (500 + 501 + 503) / 3 ≈ 501.33. Any failed read returns false before
     * the levels are changed.
     */
    private boolean measureLiquidLevel() {

        double[] inletLevels = new double[5];
        double[] outletLevels = new double[5];
        logger.debug("----------------------------------");

        for (int i = 0; i < 5; i++) {
            logger.debug("LiquidLevel {}", i);
            if (!device.readLevels()) {
                return false;
            }

            inletLevels[i] = device.inletLevel;
            outletLevels[i] = device.outletLevel;
            pause(200);
        }

        double inletSum = 0.0D;
        Arrays.sort(inletLevels);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            inletSum += inletLevels[i];
            logger.debug("LiquidLevel {} {}", i, inletLevels[i]);
        }

        device.setInletLevel(((double) inletSum) / 3, device.inletCyclesLeft);

        double outletSum = 0;
        Arrays.sort(outletLevels);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            outletSum += outletLevels[i];
            logger.debug("LiquidLevel {} {}", i, outletLevels[i]);
        }

        device.setOutletLevel(((double) outletSum) / 3, device.outletCyclesLeft);
        return true;

    }

    /**
     * Two pressure reads and one status read, 100 ms apart. That is about 300 ms, or no wait at
     * all once pause is disabled.
     */
    private void refreshSensors() {
        device.readPressure();
        pause(100);
        device.readPressure();
        pause(100);
        device.readStatus();
        pause(100);
    }

    /**
     * For each selected row, groups that row's results into four maps by family pressure index
     * 0–3, keyed by duration. It passes the maps to DelphiCodeC2i, stores the code on the
     * injector, and adds a C2I placeholder plan.
     */
    private void prepareC2iCode() {
        if (errors.length() > 0) {
            return;
        }
        // Without a stored external port, no code is generated and no error is recorded.
        String comPort = Database.getSetting("LAST_EXTERNAL_PORT");
        if (comPort == null || comPort.isEmpty()) {
            return;
        }
        // j is the 1-based result column and stays 0 for rows that are not selected. An exception
        // is logged and recorded as an error, which ends the remaining rows.
        for (int i = 0; i < selected.length; i++) {
            int j=0;
            if (selected[i]) {
                j = i + 1;
            }
            if (j > 0 && errors.length() == 0 && !cancelled) {
                TreeMap<Double,Double>P_35 = new TreeMap<>();
                TreeMap<Double,Double>P_25 = new TreeMap<>();
                TreeMap<Double,Double>P_15 = new TreeMap<>();
                TreeMap<Double,Double>P_10 = new TreeMap<>();

                // RELAX and DL plans, valve 2 plans and plans with no result for this row are left
                // out. A repeated duration keeps the value put last, which is the oldest plan's
                // value.
                for(TestPlan tp: TestPlan.data){
                    if(!tp.getName().equalsIgnoreCase("RELAX")) {
                        if(!tp.getName().equalsIgnoreCase("DL")) {
                            if(tp.getValve()!= 2) {
                                if(tp.getResult(j)!=null){
                                    if(tp.getPressure()== injectorC2I.getP_FAM_PRESSURE()[0]) {
                                        P_35.put(Double.valueOf(tp.getDuration()), tp.getResult(j));
                                    }
                                    if(tp.getPressure()== injectorC2I.getP_FAM_PRESSURE()[1]) {
                                        P_25.put(Double.valueOf(tp.getDuration()), tp.getResult(j));
                                    }
                                    if(tp.getPressure()== injectorC2I.getP_FAM_PRESSURE()[2]) {
                                        P_15.put(Double.valueOf(tp.getDuration()), tp.getResult(j));
                                    }
                                    if(tp.getPressure()== injectorC2I.getP_FAM_PRESSURE()[3]) {
                                        P_10.put(Double.valueOf(tp.getDuration()),tp.getResult(j));
                                    }
                                }
                            }
                        }
                    }
                }

                try {
                    // Removes every plan named exactly "C2I" one at a time, including a
                    // placeholder added for an earlier row in this loop.
                    while (true) {
                        TestPlan testPlan = null;
                        for (TestPlan tp : TestPlan.data) {
                            if (tp.getName().equals("C2I")) {
                                testPlan = tp;
                                break;
                            }
                        }
                        if (testPlan != null) {
                            TestPlan.data.remove(testPlan);
                            continue;
                        }
                        break;
                    }
                    TestPlan testPlan;
                    // When the source code matches the localized create-target string, the target
                    // code is used directly and the test data is saved. continue then skips the
                    // sendCommand branch and moves to the next row.
                    if (injectorC2I.getP_SOURCE_CODE() != null && injectorC2I.getP_SOURCE_CODE().equalsIgnoreCase(
                            ResourceBundle.getBundle("locale").getString("СОЗДАТЬ ТАРГЕТ"))) {
                        injector.setC2iCode(j, injectorC2I.getP_TARGET_CODE());
                        injector.setInjectorC2I(injectorC2I);
                        DelphiCodeC2i codeGeneratorTarget = new DelphiCodeC2i(comPort, injectorC2I.getP_FAM_REF(), injector);
                        // key and the coefficient tables are static on DelphiCodeC2i. They are set
                        // before each call, and shutdown is called after it.
                        DelphiCodeC2i.key = injector.getC2iCode(j);
                        codeGeneratorTarget.familyRef = injector.getName();
                        DelphiCodeC2i.setCoeffTable1(P_35);
                        DelphiCodeC2i.setCoeffTable2(P_25);
                        DelphiCodeC2i.setCoeffTable3(P_15);
                        DelphiCodeC2i.setCoeffTable4(P_10);
                        codeGeneratorTarget.saveTestData();
                        DelphiCodeC2i.shutdown();

                        // The placeholder has result 0 in this row's column and goes to index 0 of
                        // the list.
                        testPlan = new TestPlan(-1L, injector.getID(), 0, "C2I", 0, 0, 1, false, 0, 0, 0., 0., 0., 0., 0);
                        testPlan.setResult(j, 0d);
                        TestPlan.data.add(0, testPlan);
                        continue;
                    }
                    // The code is cleared first, so DelphiCodeC2i.key is empty for this request.
                    // It is then replaced by the string sendCommand returns.
                    injector.setC2iCode(j, "");

                    DelphiCodeC2i codeGenerator = new DelphiCodeC2i(comPort, injectorC2I.getP_FAM_REF(), injector);

                    DelphiCodeC2i.key = injector.getC2iCode(j);
                    codeGenerator.familyRef = injector.getName();

                    DelphiCodeC2i.setCoeffTable1(P_35);
                    DelphiCodeC2i.setCoeffTable2(P_25);
                    DelphiCodeC2i.setCoeffTable3(P_15);
                    DelphiCodeC2i.setCoeffTable4(P_10);

                    String otpTarget = codeGenerator.sendCommand(injectorC2I.getTargetFile());
                    DelphiCodeC2i.shutdown();
                    injector.setC2iCode(j, otpTarget);

                    testPlan = new TestPlan(-1L, injector.getID(), 0, "C2I", 0, 0, 1, false, 0, 0, 0., 0., 0., 0., 0);
                    testPlan.setResult(j, 0d);
                    TestPlan.data.add(0, testPlan);

                }
                catch (Exception ex)
                {
                    logger.error("C2i:\n {}" , ex);
                    errors.append("Не удалось сформировать код C2I!");
                }

            }
        }
        // Runs only after the loop. The early returns above leave the injector's C2I reference as
        // it was.
        injector.setInjectorC2I(null);
    }

    /**
     * The cycles done and level rise at one moment of a shot. It is collected during polling and
     * at the end, and read only by the debug log.
     */
    final class LevelSample {

        int cycles;
        int level;

        public LevelSample(int rest, int level) {
            this.cycles = rest;
            this.level = level;
        }

    }
    /**
     * Fits a least-squares line to this row's inlet results at one pressure, as duration against
     * inlet result. It returns the duration where the line reaches find, clamped to 160–1100.
     * Inclusion is checked with getResult, but the value stored is getResultInlet.
     */
    private static double extrapolatePressure(double find, int pressure, int column) {
        TreeMap<Double, Double> dataXY = new TreeMap<>();
        for (TestPlan tp : TestPlan.data) {
            if (tp.getPressure() == pressure && tp.isInlet()&& tp.getResult(column + 1) != null) {
                dataXY.put(Double.valueOf(tp.getDuration()),tp.getResultInlet(column + 1));
            }
        }
        // With exactly one point, that point's duration is returned. With none, 160 is returned.
        if (dataXY.size() == 1) {
            return dataXY.firstKey();
        }
        if (dataXY.isEmpty()) {
            return 160;
        }

        TreeMap<Double, Double> dataX_Y = (TreeMap<Double, Double>) dataXY.clone();

        // Drops the longest duration while it is above 1000 and more than two points remain, so at
        // least two points are always fitted.
        boolean dropped = true;

        while (dropped) {
            dropped = false;
            if(dataX_Y.size() > 2) {

                if (dataX_Y.lastKey() > 1000) {
                    dataX_Y.remove(dataX_Y.lastKey());
                    dropped = true;
                }
            }
        }
        // For example, (200, 1.0), (300, 3.0) and (400, 5.0) give means 300 and 3. The slope is
        // 400 / 20000 = 0.02 and the intercept is 3 − 6 = −3.
        double avgX = 0;
        int cntX = 0;
        double avgY = 0;
        for (Map.Entry<Double, Double> em : dataX_Y.entrySet()) {
            avgX += em.getKey();
            avgY += em.getValue();
            cntX++;
        }
        avgX /= cntX;
        avgY /= cntX;

        double lsmk, lsmb, struct1, struct2;
        struct1 = struct2 = 0;

        for (Map.Entry<Double, Double> em : dataX_Y.entrySet()) {
            struct1 += (em.getValue() - avgY) * (em.getKey() - avgX);
            struct2 += (em.getKey() - avgX) * (em.getKey() - avgX);
        }

        // The result is the duration where the line meets find. Continuing the example, find 3.5
        // gives (3.5 + 3) / 0.02 = 325, which is inside the clamp.
        lsmk = struct1 / struct2;
        lsmb = avgY - lsmk * avgX;

        double tmp = (find - lsmb) / lsmk;

        return Double.min(Double.max(tmp, 160),1100);
    }
}
