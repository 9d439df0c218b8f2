/*
 * Runs one injector test on a pump bench as a Swing background task. The constructor reads
 * settings, puts the selected rows of the shared TestPlan.data list in run order and clears old
 * results. doInBackground prepares the device and calls runPlans, which gives each plan and
 * selected channel to waitTest; waitTest sets valves, takes a baseline level, injects, polls
 * levels into live results and stores a final flow figure. Plans with a check point are then
 * cloned with adjusted durations, the clones are appended and run in a second pass, and the
 * results go to the coder. The errors buffer is shared by every step: once it holds text, loops
 * stop, pause no longer sleeps and later stages are skipped; done then writes the reports and
 * shows the outcome.
 */
package app.ralvavan;

import app.db.Database;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.dialog.DensoCoder;
import port.ExternalPort;
import port.LabelSocket;
import port.V2.PumpController;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import ui.dialog.FrParamController;
import ui.gaure.Power;

/**
 * The errors buffer and the cancelled flag together act as the abort signal. Device commands are
 * guarded by checks on both, and any message in errors both ends the run and becomes the text of
 * the error dialog in done.
 */
public class TestRunWorker extends SwingWorker<Object, Object> {


    private static final Logger LOG = LoggerFactory.getLogger(TestRunWorker.class);
    /**
     * 1.0 when the setting TEST_FAST_TEST is exactly "1", otherwise 0. When positive, it switches
     * on early stopping in waitTest and is also the largest gap between two consecutive rounded
     * results that still counts as stable.
     */
    private final double fastTest;
    /**
     * Level at which injection is stopped and which a drain must keep the expected end level
     * below. It is read from MEASURE_LIMIT_OUTLET and clamped to 1000..4000, so "5000" gives 4000
     * and "800" gives 1000; a missing or non-numeric value keeps 3500.
     */
    private final int measureLimit;
    /**
     * Settle time after a drain, in milliseconds. TEST_WAIT_RUNOFF holds seconds, so "3" gives
     * 3000; an absent, empty or unparsable value keeps 5000. A value of 0 skips the wait loop
     * entirely.
     */
    private final int runoffWaitMs;
    /**
     * Checked by every wait loop, by pause and by refreshDevice. When true, loops exit early,
     * pauses return without sleeping, and done leaves the start button disabled.
     */
    boolean cancelled = false;

    /**
     * One snapshot of completed cycles and the level rise since the baseline, truncated to int.
     * waitTest collects these during and after injection and only logs their ratio at the end.
     */
    final class LevelSample {
        int cycles;
        int level;

        public LevelSample(int cycles1, int level1) {
            cycles = cycles1;
            level = level1;
        }
    }

    /**
     * 2 puts the bench in two-line mode: inlet and outlet are measured separately and pulse type 2
     * is sent. 1 means a single measuring line. waitTest derives a per-plan local value from this
     * field and the plan's outlet flag.
     */
    private final int valveMode;
    /**
     * Set from TEST_CHECK_OUTLET_BY_TIME equal to "1". For outlet plans on an injector whose power
     * is 24, the live quotient is multiplied by frequency/1000.
     */
    private final boolean checkOutletByTime;
    /**
     * Set from TEST_BREAK_OUTLET equal to "1". When set, a final outlet result above filling plus
     * variation becomes an error, which stops every later plan.
     */
    private final boolean breakOutlet;
    private final PumpController device;
    private final Injector injector;
    /**
     * Indexed from 0, while plans, injector ISA powers and device settings number channels from 1,
     * hence the frequent index + 1. The constructor's result reset reads entries 0 to 3, so the
     * array needs at least four entries.
     */
    private final boolean[] channelSelected;
    /**
     * Parallel to channelSelected; the panel at each index shows that channel's progress bar,
     * sliders and live results.
     */
    private final MeasurePanel[] channelPanels;
    private final JButton startButton;
    private final AbstractTableModel tableModel;

    /**
     * Indices into TestPlan.data in run order, without duplicates; runPlans iterates it. Before
     * the second pass it is cleared and refilled with only the indices of the appended derived
     * plans.
     */
    private final LinkedList<Integer> selectedRows;
    /**
     * The injector's default power, taken at construction. It is the injection power whenever a
     * channel-specific ISA power does not apply.
     */
    private final Integer power;
    /**
     * Highest pressure among the selected plans, with null counted as 0; it is compared with
     * pressureLimit at the end of the constructor.
     */
    private int maxPressure = 0;
    private int pressureLimit = 0;
    /**
     * Collects every error message of the run; empty means nothing has failed so far. Steps test
     * its length instead of a separate flag, and done shows its whole content in one dialog.
     */
    final StringBuilder errors;
    private final boolean sendToSocket;
    private final boolean sendToFile;
    private final String labelAddress;
    private final Power powerControl;

    /**
     * When true, runPlans does not run the selected DL plan. Instead waitTest copies each result
     * of the matching VL plan (pairedPlan) into drainPlan, and runPlans mirrors the working flag
     * onto it.
     */
    private boolean pairedDuplicate = false;
    private TestPlan pairedPlan = null;
    private TestPlan drainPlan = null;

    /**
     * All preparation happens here, before the task starts: the plan list is edited, results and
     * panels are reset and settings are read. Building a worker therefore already sends commands
     * to the device (a sensor read and a state reset).
     */
    public TestRunWorker(
            PumpController device,
            Power powerControl,
            Injector injector,
            boolean[] channelSelected,
            MeasurePanel[] channelPanels,
            JButton startButton,
            AbstractTableModel tableModel,
            String labelAddress,
            boolean sendToSocket,
            boolean sendToFile
    ) {

        // Elapsed time in done is measured from this point, so it includes any delay before
        // execute starts the task.
        startTime = System.currentTimeMillis();

        this.sendToSocket = sendToSocket;
        this.sendToFile = sendToFile;
        this.labelAddress = labelAddress;

        // The sensor pressure read right after readPressureSensor becomes the limit checked at the
        // end of the constructor; 0 or less disables that check.
        device.readPressureSensor();

        pressureLimit = device.sensorPressure;

        errors = new StringBuilder();
        cancelled = false;
        blowingDone = false;
        warmingDone = false;
        startLevelInlet = 0;
        this.device = device;

        this.injector = injector;
        this.channelPanels = channelPanels;
        this.startButton = startButton;
        this.tableModel = tableModel;
        this.power = injector.getPower();
        this.channelSelected = channelSelected;
        this.powerControl = powerControl;
        selectedRows = new LinkedList<>();

        device.resetState();

        // Each plan named exactly IMA is deleted. The scan breaks after every delete and starts
        // again from the first plan, so iteration never continues past a delete. The loop ends
        // after a full pass finds no such plan.
        boolean found = true;
        while (found) {
            found = false;
            for (TestPlan test : TestPlan.data) {
                if (test.getName().equals("IMA")) {
                    test.delete();
                    found = true;
                    break;
                }
            }
        }


        // A null pressure counts as 0, so a selected plan without a pressure never raises the
        // maximum.
        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                maxPressure = Math.max(
                        maxPressure, TestPlan.data.get(i).getPressure() == null ? 0 : TestPlan.data.get(i).getPressure()
                );
            }
        }

        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                if (TestPlan.data.get(i).getValve().equals(2)) {
                }
                // Selected plans whose name contains LT go first, in list order. Example: data
                // [VL, LT, DL], all selected, gives selectedRows [1, 0, 2] once the next loop
                // appends the rest.
                if (TestPlan.data.get(i).getName().contains("LT") && selectedRows.indexOf(i) < 0) {
                    selectedRows.add(i);


                }
            }
        }

        // Appends every remaining selected plan; the indexOf check keeps rows already placed by
        // the LT pass from being added twice.
        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                if (selectedRows.indexOf(i) < 0) {
                    selectedRows.add(i);
                }
            }
        }

        //поиск Дренажа
        for (int i = 0; i < TestPlan.data.size(); i++) {
            // Takes the first selected plan named DL, ignoring case; any later DL plans are not
            // considered.
            if (TestPlan.data.get(i).isSelected()) {
                if(TestPlan.data.get(i).getName().equalsIgnoreCase("DL")){
                    drainPlan = TestPlan.data.get(i);
                    break;
                }
            }
        }

        // Finds the first selected VL plan whose pressure, duration and valve equal the DL plan's.
        // The search only runs when a DL plan was found.
        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                if(drainPlan != null) {
                    if (TestPlan.data.get(i).getName().equalsIgnoreCase("VL")) {
                      if(drainPlan.getPressure().equals(TestPlan.data.get(i).getPressure()) &&
                         drainPlan.getDuration().equals(TestPlan.data.get(i).getDuration()) &&
                         drainPlan.getValve().equals(TestPlan.data.get(i).getValve())){
                        pairedPlan = TestPlan.data.get(i);
                        break;
                      }
                    }
                }
            }
        }

        // Repeats the same three-field match, so pairedDuplicate ends up true exactly when both
        // plans were found.
        if(drainPlan != null && pairedPlan != null) {
            if (drainPlan.getPressure().equals(pairedPlan.getPressure()) &&
                 drainPlan.getDuration().equals(pairedPlan.getDuration()) &&
                 drainPlan.getValve().equals(pairedPlan.getValve())) {
                pairedDuplicate = true;
            }
        }


        // сброс результатов выбранных планов
        for (TestPlan plan : TestPlan.data) {
            // Results are cleared only for selected plans whose name does not contain ISA, and
            // only for selected channels 1 to 4. Other channels keep their earlier results.
            for (int impulse = 0; impulse < 4; impulse++) {
                if (!plan.getName().contains("ISA") && channelSelected[impulse] && plan.isSelected()) {
                    plan.setResult(impulse + 1, null);
                    plan.setResultInlet(impulse + 1, null);
                    plan.setResultOutlet(impulse + 1, null);
                }
            }
        }

        // Refreshes the table so the cleared cells show before the run starts.
        tableModel.fireTableDataChanged();




        // сброс слайдеров
        for (MeasurePanel p : channelPanels) {
            // Every panel is reset, selected or not, so unselected channels also lose their last
            // display.
            p.progressBar.setValue(0);
            p.progressBar.setIndeterminate(false);
            p.progressBar.setString("...");
            p.setInletProgress(0);
            p.updateInletSlider(0, 0);
            p.setOutletProgress(0);
            p.updateOutletSlider(0, 0);
            p.setInletTemperature(0);
            p.setInjectorTemperature(0);
        }


        // An ISA power below 70 is set to null for channels 1 to 4. waitTest then falls back to
        // the default power for that channel.
        for (int i = 1; i <= 4; i++)
            if (injector.getISAPower(i) != null)
                if (injector.getISAPower(i) < 70)
                    injector.setISAPower(i, null);


        int count = device.channelCount;

        // режим двух линий определяется по пятому символу кода устройства
        int indexOf = Arrays.asList(FrParamController.codeOptions).indexOf(device.code.split("")[4]);
        boolean byPass = (indexOf >= 2) && (indexOf <= 4);


        valveMode = byPass ? 2 : 1;


        int waitAfterOperation = 5000;
        if (Database.getSetting("TEST_WAIT_RUNOFF") != null && !Database.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
            try {
                waitAfterOperation = 1000 * Integer.valueOf(Database.getSetting("TEST_WAIT_RUNOFF"));
            } catch (Exception e) {
                LOG.error("", e);
            }
        }
        runoffWaitMs = waitAfterOperation;


        if (Database.getSetting("TEST_WAIT_PRESSURE") != null && !Database.getSetting("TEST_WAIT_PRESSURE").isEmpty()) {
            try {
                Integer.valueOf(Database.getSetting("TEST_WAIT_PRESSURE"));
            } catch (Exception e) {
                LOG.error("", e);
            }
        }

        // Any value other than exactly "1" leaves breakOutlet false.
        if (Database.getSetting("TEST_BREAK_OUTLET") != null && !Database.getSetting("TEST_BREAK_OUTLET").isEmpty()) {
            breakOutlet = Database.getSetting("TEST_BREAK_OUTLET").equals("1");
        } else
            breakOutlet = false;

        if (Database.getSetting("TEST_CHECK_OUTLET_BY_TIME") != null
                && !Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").isEmpty())
        {
            checkOutletByTime = Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").equals("1");
        } else
            checkOutletByTime = false;

        if (Database.getSetting("TEST_FAST_TEST") != null && Database.getSetting("TEST_FAST_TEST").equals("1")) {
            fastTest = 1.;
        } else
            fastTest = 0;

        double measureLimit = 3500;
        try {
            measureLimit = Math.min(Math.max(Double.valueOf( Database.getSetting("MEASURE_LIMIT_OUTLET") ), 1000), 4000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.measureLimit = (int) measureLimit;

        // An error added here makes doInBackground return before touching the device, and done
        // then shows the message.
        if (pressureLimit > 0 && maxPressure > pressureLimit) {
            errors.append(ResourceBundle.getBundle("locale").getString("ERROR_PRESSURE_SENSOR_LIMIT"));
        }

    }


    /**
     * Blowing and warming each run at most once per run. runPlans sets these flags before calling
     * the step, so a failed step is not retried. blowingDone is cleared again after an ST plan
     * (see stActive).
     */
    private boolean blowingDone;
    private boolean warmingDone;

    private long startTime;
    /**
     * Earliest time the next refreshDevice may query the device; refreshes are spaced at least 500
     * ms apart.
     */
    private long nextRefreshTime = 0;
    /**
     * Baseline levels for the channel being measured. waitTest sets them from measureLevel before
     * injection, and again after a drain; every level rise is measured from them.
     */
    private double startLevelInlet;
    private double startLevelOutlet;
    /**
     * Highest pressure over every plan in the list, selected or not.
     */
    private int maxPlanPressure = 0;

    /**
     * Runs on the worker thread and does all device work in order: job record, preparation,
     * optional blowing start, base pressure, motor, first pass, check-point validation, derived
     * plans and second pass, then shutdown in finally and output to the coder. done does not read
     * the returned object; success or failure is carried only in errors.
     */
    @Override
    protected Object doInBackground() {
        if (errors.length() > 0)
            return null;

        for (TestPlan planData : TestPlan.data) {
            maxPlanPressure = Math.max(maxPlanPressure, planData.getPressure() == null ? 0 : planData.getPressure());
        }

        LOG.debug("START TEST");
        device.resetState();

        // Counts the selected channels; the count is recorded with the job.
        int targetCount = 0;
        int planCount = 1;
        for (boolean selected : channelSelected) {
            if (selected)
                targetCount++;
        }
        String scanBarcode = "QR CODE";
        if (scanBarcode.equals("TEST")) {
            planCount = 0;
            for (TestPlan testPlan : TestPlan.data) {
                if (testPlan.isSelected()) planCount++;
            }
        }
        // A job row is inserted here with status 1, and a second call with status 0 follows in the
        // finally block, so the two records bracket the run.
        Database.insertJob(1, scanBarcode,1, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), targetCount, planCount);
        LOG.debug("Форсунка - {}", injector);


        try {

            startButton.setEnabled(false);

            InjectionSteps.prepareDevice(device);

            device.clearAlarms();
            refreshDevice();

            // The blowing start applies only to piezo injectors of type 1 or 4 that need blowing
            // and have not had it yet.
            if (
                    (injector.getInjectorType() == 1 || injector.getInjectorType() == 4)
                            && injector.getPiezo() == 1)
                if (errors.length() == 0 && injector.isBlowing() && !blowingDone) {
                    // assemblyType is the number of the first selected channel, or 1 if none is
                    // selected.
                    int assemblyType =1;
                    for (int i = 0; i < channelSelected.length; i++){
                        if(channelSelected[i]){
                            assemblyType = i+1;
                            break;
                        }
                    }
                    // The following if has no braces, so the error is appended only when
                    // sendGeneralSettings returns false, and only if nothing has failed before.
                    if(!device.sendGeneralSettings(Integer.valueOf(injector.getOpenTypeID() ), assemblyType))
                    if(!cancelled && errors.length() == 0) {
                        errors.append(ResourceBundle.getBundle("locale").getString("ERROR_INSTALL_BASE_PARAMS."));
                    }
                    if (errors.length() == 0) {
                        // Fixed start arguments are sent for this step. If the command fails the
                        // method returns at once, and the finally block still shuts the device
                        // down.
                        if (!device.startTest(0, 600, 50, 2000, 2500, 125)) {
                            errors.append("Не удалось отправить комманду запуска теста!");
                            return false;
                        }
                    }
                }
            // Each step runs only when nothing has failed: first a base pressure of 10, then the
            // motor, then one status refresh before the plans.
            if (!cancelled && errors.length() == 0)
                if (!device.setPressure(10)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
                }

            if (!cancelled && errors.length() == 0)
                if (!device.startMotor())
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ЗАПУСТИТЬ ДВИГАТЕЛЬ!"));

            refreshDevice();

            // First pass over the ordered rows; every per-channel result is written into
            // TestPlan.data.
            if (!cancelled && errors.length() == 0) {
                runPlans();
                // Every plan with a check point needs a non-zero filling; otherwise the error is
                // added and the scan stops. For such plans, a selected channel whose result is
                // exactly 0 also adds the error, while a null result is let through.
                if (errors.length() == 0) {
                    for (TestPlan testPlan : TestPlan.data) {
                        if (testPlan.getDensoCheckPoint() != null && !testPlan.getDensoCheckPoint().isEmpty()) {
                            if (testPlan.getFilling() != null && testPlan.getFilling() != 0) {
                                for (int i = 0; i < channelSelected.length; i++) {
                                    if (channelSelected[i]) {
                                        if (testPlan.getResult(i + 1) != null) {
                                            // This break only leaves the channel loop, so several
                                            // plans can each add the same message.
                                            if (testPlan.getResult(i + 1) == null || testPlan.getResult(i + 1) == 0) {
                                                errors.append("Недостаточно данных для кодирования!");
                                                break;
                                            }
                                        }
                                    }
                                }

                            } else {
                                errors.append("Недостаточно данных для кодирования!");
                                break;
                            }
                        }
                    }
                }

                // Second stage, reached only without errors. Each check-point plan that has a
                // result on a selected channel yields derived plans with durations moved toward
                // the filling target. These are appended to TestPlan.data and run.
                if (errors.length() == 0) {
                    ArrayList<TestPlan> coderPlans = new ArrayList<>();
                    for (TestPlan testPlan : TestPlan.getData()) {
                        if (testPlan.getDensoCheckPoint() != null && !testPlan.getDensoCheckPoint().isEmpty()) {
                            coderPlans.add(testPlan);
                        }
                    }
                    selectedRows.clear();
                    // The single step 100 is used for a first duration change; the computed x
                    // below replaces it before the plan is used.
                    for (int k : new int[]{100 }) {
                        for (TestPlan testPlan : coderPlans) {
                            for (int i = 0; i < channelSelected.length; i++) {
                                if (channelSelected[i]) {
                                    if (testPlan.getResult(i + 1) != null) {

                                        TestPlan modifyPlan = SerializationUtils.clone(testPlan);
                                        modifyPlan.setResult(i + 1, null);
                                        modifyPlan.setResultInlet(i + 1, null);
                                        modifyPlan.setResultOutlet(i + 1, null);
                                        if (testPlan.getResult(i + 1) > testPlan.getFilling())
                                            modifyPlan.setDuration(testPlan.getDuration() - k);
                                        else
                                            modifyPlan.setDuration(testPlan.getDuration() + k);

                                        // The duration is scaled by filling/result, and the change
                                        // is clamped to 30..90 in either direction. Example:
                                        // duration 500, result 40, filling 50 gives 625, so delta
                                        // 125 is clamped to 90. With result 55 it gives 454, and
                                        // delta -46 is kept.
                                        int delta = ((int) (testPlan.getDuration() / testPlan.getResult(i + 1) * testPlan.getFilling())) - testPlan.getDuration();
                                        if (delta > 0)
                                            delta = Math.min(Math.max(delta, 30), 90);
                                        else
                                            delta = Math.min(Math.max(delta, -90), -30);
                                        // x is rounded down to a multiple of 5: 590 stays, 454
                                        // becomes 450.
                                        int x = testPlan.getDuration() + delta;
                                        while (x % 5 != 0)  x--;
                                        modifyPlan.setDuration(x);
                                        // Durations of 180 or less become 183. Exactly 690 is
                                        // moved one step of 5 in the direction of the change, to
                                        // 685 or 695.
                                        if (modifyPlan.getDuration() <= 180) modifyPlan.setDuration(183);
                                        if(modifyPlan.getDuration() == 690){
                                            if (delta > 0)
                                                modifyPlan.setDuration(685);
                                            else
                                                modifyPlan.setDuration(695);
                                        }
                                        // A derived plan is added only when no original
                                        // check-point plan has the same valve, pressure, duration
                                        // and check point. coderPlans holds only the originals, so
                                        // derived plans are not compared with each other.
                                        boolean found = false;
                                        for (TestPlan test : coderPlans) {

                                            if (test.getValve().equals(modifyPlan.getValve()) &&
                                                    test.getPressure().equals(modifyPlan.getPressure()) &&
                                                    test.getDuration().equals(modifyPlan.getDuration()) &&
                                                    test.getDensoCheckPoint().equals(modifyPlan.getDensoCheckPoint())) {
                                                found = true;
                                            }
                                        }
                                        // The index added to selectedRows is the list size before
                                        // the add, which is the new plan's position.
                                        if (!found) {
                                            selectedRows.add(TestPlan.getData().size());
                                            TestPlan.getData().add(modifyPlan);
                                        }

                                        // One extra plan, or two when filling is above 30, steps
                                        // back 7 per step toward the original duration. Example:
                                        // 590 reached with a positive delta gives 583 and 576.
                                        // These are added even when the base derived plan was a
                                        // duplicate, but only above 180.
                                        int counter = 1;
                                        if(modifyPlan.getFilling() > 30)
                                            counter = 2;
                                        for (int j = 1; j <= counter; j++) {
                                            TestPlan modifyPlan2 = SerializationUtils.clone(modifyPlan);
                                            if (delta > 0)
                                                modifyPlan2.setDuration(modifyPlan2.getDuration() - j * 7);
                                            else
                                                modifyPlan2.setDuration(modifyPlan2.getDuration() + j * 7);
                                            if (modifyPlan2.getDuration() > 180) {
                                                selectedRows.add(TestPlan.getData().size());
                                                TestPlan.getData().add(modifyPlan2);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The table refresh shows the appended rows before the second pass runs only
                    // them.
                    tableModel.fireTableDataChanged();

                    runPlans();
                }

            }
        } catch (Exception e) {
            // Any exception from the steps becomes a generic interface error, and the finally
            // block still runs.
            LOG.error("", e);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            // Working flags are cleared on every plan, including flags left set by a channel that
            // failed in runPlans.
            for (TestPlan trig : TestPlan.data) {
                trig.setWorking(false);
            }
            tableModel.fireTableDataChanged();

            device.stopAll();
            // Shutdown order: stop everything, close the valves, set base pressure 10, then switch
            // the vacuum and backpressure valves off. pause only sleeps while no error or cancel
            // is pending, so after a failure these commands follow each other without delay.
            pause(50);
            device.closeValves();
            pause(20);
            device.setPressure(10);
            pause(20);
            device.setVacuumValve(false);
            pause(20);
            device.setBackpressureValve(false);
            pause(20);

            // Drains when either line's last reading is above 1000.
            if (device.inletLevel > 1000. || device.outletLevel > 1000.) {
                device.drain();
            }
            Database.insertJob(1, scanBarcode,0, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), targetCount, planCount);

            // Device error text is cleared together with the alarms, so the next run starts
            // without them.
            if (!device.errorText.isEmpty()) {
                device.errorText = "";
                device.clearAlarms();
            }
        }
        // The same check as after the first pass, now over all plans including derived ones, and
        // only when the run had no error.
        if (errors.length() == 0) {

            for (TestPlan testPlan : TestPlan.data) {
                if (testPlan.getDensoCheckPoint() != null && !testPlan.getDensoCheckPoint().isEmpty()) {
                    if (testPlan.getFilling() != null && testPlan.getFilling() != 0) {
                        for (int i = 0; i < channelSelected.length; i++) {
                            if (channelSelected[i]) {
                                if (testPlan.getResult(i + 1) != null) {
                                    if (testPlan.getResult(i + 1) == null || testPlan.getResult(i + 1) == 0) {
                                        errors.append("Недостаточно данных для кодирования!");
                                        break;
                                    }
                                }
                            }
                        }

                    } else {
                        errors.append("Недостаточно данных для кодирования!");
                        break;
                    }
                }
            }
        }
        // With no error, the code is written through the coder, either to the label address
        // (sendToSocket) or as a calibrated code (sendToFile). The socket branch wins when both
        // flags are set.
        if (errors.length() == 0) {
            if (sendToSocket) {
                String externalPortName = Database.getSetting("LAST_EXTERNAL_PORT");

                new DensoCoder(externalPortName, injector, channelSelected).writeCode(labelAddress);

            } else if (sendToFile) {
                String externalPortName = Database.getSetting("LAST_EXTERNAL_PORT");
                new DensoCoder(externalPortName, injector, channelSelected).writeCalibratedCode(labelAddress);
            }
        }


        return null;
    }

    /**
     * Runs on the event thread after doInBackground ends, whether it failed or not. It records the
     * elapsed time, writes the reports, shows a result dialog and restores the controls.
     */
    @Override
    protected void done() {

        // Example: 3,723,456 ms formats as 01:02:03.456. Hours are not wrapped, so 25 hours show
        // as 25.
        Long delta = System.currentTimeMillis() - startTime;
        String deltaTime = String.format("%02d:%02d:%02d.%03d",
                delta / 3600000,
                (delta / 60000) % 60,
                (delta / 1000) % 60,
                delta % 1000);

        final LocalDateTime date = LocalDateTime.now();

        final int year = date.getYear();
        final int month = date.getMonthOfYear();

        final int day = date.getDayOfMonth();
        final int hour = date.getHourOfDay();

        final int minutes = date.getMinuteOfHour();
        final int seconds = date.getSecondOfMinute();

        // FILTER_WORK accumulates milliseconds across runs. A missing or non-numeric value is
        // replaced by this run's time alone.
        try {
            Database.saveSetting("FILTER_WORK", String.valueOf(
                    Long.parseLong(Database.getSetting("FILTER_WORK")) + delta
            ));
        } catch (Exception e) {
            Database.saveSetting("FILTER_WORK", String.valueOf(delta));
            LOG.error("", e);
        }

        LOG.warn("DONE {}", deltaTime);

        // Label output happens whenever ./testData exists, even after a failed run. A
        // labelSocket.cfg of the form host:port, splitting into exactly two parts, sends the
        // sanitized report over a socket; otherwise labelPrinter.txt is rewritten in CP1251. A bad
        // port number or an I/O error is only logged.
        if (Files.isDirectory(Paths.get("./testData"))) {
            try {

                StringBuilder output = Measurements.buildReport(injector, channelSelected, startTime);

                String value = Measurements.readFileCp1251("./testData/labelSocket.cfg");
                if (value != null && value.split(":").length == 2) {
                    LabelSocket ps = new LabelSocket(null);
                    try {
                        ps.connect(value.split(":")[0], Integer.valueOf(value.split(":")[1]));
                        ps.send(Measurements.sanitizeReport(output.toString()));
                        ps.flush();
                    } finally {
                        ps.close();
                    }
                } else {
                    Files.deleteIfExists(Paths.get("./testData/labelPrinter.txt"));
                    Path path = Files.createFile(Paths.get("./testData/labelPrinter.txt"));
                    try (Writer bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toFile()), "CP1251"))) {
                        bw.write(output.toString());
                        bw.flush();
                    }
                }
            } catch (Exception e) {
                LOG.error("", e);
            }

        }


        // Stops the busy animation on the selected channels.
        for (int i = 0; i < channelSelected.length; i++) {
            if (channelSelected[i]) {
                channelPanels[i].progressBar.setIndeterminate(false);
            }
        }
        // All collected messages appear in one error dialog, and no results file is written.
        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s</b></center></html>", errors.toString()),
                    ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!"),
                    JOptionPane.ERROR_MESSAGE
            );
        } else {

            if (Files.isDirectory(Paths.get("./testData"))) {
                try {
                    // The path is ./testData/out/year/MM/dd/HHmm_name_serial.txt. %2s pads with
                    // spaces, which are replaced by zeros, so month 3 becomes 03 and 9:05 becomes
                    // 0905. The parent directories are created first.
                    Path path = Files.createDirectories(
                            Paths.get(
                                    "./testData/out/" + year + "/" + String.format("%2s", month).replaceAll(" ", "0") + "/" + String.format("%2s", day).replaceAll(" ", "0") + "/" +
                                            String.format("%2s", hour).replaceAll(" ", "0") + "" + String.format("%2s", minutes).replaceAll(" ", "0")
                                            + "_" + injector.getName() + "_" + injector.getSerialNumb1() + ".txt"
                            ).getParent()
                    );
                    // createFile fails when the file already exists, so a second run for the same
                    // injector name and serial in the same minute writes no file; the IOException
                    // is only logged.
                    path = Files.createFile(
                            Paths.get(
                                    "./testData/out/" + year + "/" + String.format("%2s", month).replaceAll(" ", "0") + "/" + String.format("%2s", day).replaceAll(" ", "0") + "/" +
                                            String.format("%2s", hour).replaceAll(" ", "0") + "" + String.format("%2s", minutes).replaceAll(" ", "0")
                                            + "_" + injector.getName() + "_" + injector.getSerialNumb1() + ".txt"
                            )
                    );
                    try (Writer bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toFile()), StandardCharsets.UTF_8))) {
                        StringBuilder stringBuilder = new StringBuilder();
                        // Writes one tab-separated line per plan in TestPlan.data, selected or
                        // not. The columns are: label (the IMA check point if set, else the name),
                        // pressure, duration, filling, variation, valve, idle cycles, work cycles,
                        // frequency, then results.
                        for (TestPlan ds : TestPlan.data) {
                            if (ds.getImaCheckPoint() != null && !ds.getImaCheckPoint().isEmpty()) {
                                stringBuilder.append(ds.getImaCheckPoint());
                            } else stringBuilder.append(ds.getName());
                            stringBuilder.append("\t");

                            stringBuilder.append(String.valueOf(ds.getPressure()).replaceAll("null", " "));
                            stringBuilder.append("\t");
                            stringBuilder.append(String.valueOf(ds.getDuration()).replaceAll("null", " "));
                            stringBuilder.append("\t");

                            // Decimal commas from the default locale are turned into dots.
                            stringBuilder.append(String.format("%.1f", ds.getFilling()).replaceAll(",", ".").replaceAll("n", " "));
                            stringBuilder.append("\t");
                            stringBuilder.append(String.format("%.1f", ds.getVariation()).replaceAll(",", ".").replaceAll("n", " "));
                            stringBuilder.append("\t");

                            stringBuilder.append(String.valueOf(ds.getValve()).replaceAll("null", " "));
                            stringBuilder.append("\t");
                            stringBuilder.append(String.valueOf(ds.getCyclesIdle()).replaceAll("null", " "));
                            stringBuilder.append("\t");
                            stringBuilder.append(String.valueOf(ds.getCyclesWork()).replaceAll("null", " "));
                            stringBuilder.append("\t");
                            stringBuilder.append(String.valueOf(ds.getFrequency()).replaceAll("null", " "));
                            stringBuilder.append("\t");

                            // An ISA row gets only the class found for channel 1's ISA power, in
                            // place of the eight result columns.
                            if (ds.getName().equals("ISA")) {
                                stringBuilder.append(Measurements.lookupIsaClass(injector, String.valueOf(injector.getIsaPower1())));
                            } else {
                                stringBuilder.append(String.format("%.1f", ds.getResultInlet1()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultOutlet1()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultInlet2()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultOutlet2()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultInlet3()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultOutlet3()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultInlet4()).replaceAll(",", ".").replaceAll("n", " "));
                                stringBuilder.append("\t");
                                stringBuilder.append(String.format("%.1f", ds.getResultOutlet4()).replaceAll(",", ".").replaceAll("n", " "));
                            }
                            stringBuilder.append("\n");
                        }
                        bw.write(stringBuilder.toString());
                        bw.flush();
                    } catch (IOException e) {
                        LOG.error("", e);
                    }
                } catch (IOException e) {
                    LOG.error("", e);
                }

            }
            String scannerValue;
            ExternalPort externalPort = new ExternalPort();
            // When USE_EXTERNAL_PORT is "1" and a port name is stored, the scanner on that port is
            // queried after a successful run.
            if (Database.getSetting("USE_EXTERNAL_PORT") != null
                    && Database.getSetting("USE_EXTERNAL_PORT").equals("1")) {

                String externalPortName = Database.getSetting("LAST_EXTERNAL_PORT");
                if (externalPortName != null && !externalPortName.isEmpty()) {
                    scannerValue = externalPort.query(Database.getSetting("LAST_EXTERNAL_PORT"));

                    if (injector.getImaFormula() != null
                            && injector.getImaFormula() != 0
                            && injector.getImaStep() != null
                            && injector.getImaStep() != 0
                    ) {
                        externalPortName = Database.getSetting("LAST_EXTERNAL_PORT");
                        if (externalPortName != null && !externalPortName.isEmpty()
                                && scannerValue != null && !scannerValue.isEmpty()
                        ) {
                            scannerValue.equals(externalPortName);
                        }
                    }

                }
            }


            // Success dialog; the elapsed time appears in its title.
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s</b></center></html>",
                            ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ЗАВЕРШЕНО УСПЕШНО, ПРОВЕРТЕ РЕЗУЛЬТАТЫ!")),
                    ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!") + " " + deltaTime,
                    JOptionPane.INFORMATION_MESSAGE
            );
        }
        // After a cancel the start button stays disabled.
        if (!cancelled) {
            startButton.setEnabled(true);
        }

        // Restores the power display to the injector's default and clears its text.
        powerControl.setValue(injector.getPower());
        powerControl.setText("");

        super.done();
    }

    /**
     * Sleeps only while no error or cancel is pending, so waits collapse to nothing once a run is
     * failing. An interrupt ends the sleep early and is ignored.
     */
    private void pause(int time) {
        try {
            if (!cancelled && errors.length() == 0)
                Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Set by waitTest after an ST plan on a piezo injector of type 1. runPlans then clears
     * blowingDone, so blowing runs again before the next channel.
     */
    private boolean stActive = false;

    /**
     * Runs one plan (index into TestPlan.data) on one channel (0-based index). It returns false
     * after clearing that channel's result on any failure, and runPlans then skips the remaining
     * channels of the plan. A caught exception is logged, becomes a run error and returns false.
     */
    private boolean waitTest(Integer activePlanIndex, Integer index) {
        try {

            TestPlan plan = TestPlan.data.get(activePlanIndex);

            int valveMode = 1;
            // Shadows the field: two-line measurement is used only for outlet plans on a two-line
            // bench. The field itself still decides the pulse type and how results are stored.
            valveMode = (this.valveMode == 2 & plan.isOutlet()) ? 2 : 1;

            double lastSum = 0;
            int lastSumCount = 0;
            ArrayList<LevelSample> levelSamples = new ArrayList<>();
            InjectionSteps.prepareDevice(device);
            pause(50);

            // Filling and variation are unboxed here; a plan without them throws and lands in the
            // catch.
            double filter = plan.getFilling();

            double variation = plan.getVariation();
            if (plan.isOutlet())
                channelPanels[index].updateOutletSlider(filter, variation);
            else
                channelPanels[index].updateInletSlider(filter, variation);

            channelPanels[index].progressBar.setValue(100);
            channelPanels[index].progressBar.setIndeterminate(true);

            boolean hold = true;
            int targetLevel = 0;
            // The cycle count comes from the filling target. LT plans are capped at 250 cycles,
            // and ST plans on type-1 piezo injectors get 40 below.
            targetLevel = PumpController.cyclesFor(filter);
            if (TestPlan.data.get(activePlanIndex).getName().contains("LT"))
                targetLevel = Math.min(targetLevel, 250);

            // Normally a single pass: hold goes false after a successful final measurement, and
            // every failure returns or breaks.
            while (hold && !cancelled && errors.length() == 0) {
                // открытие форсунки

                int handSelect = Integer.valueOf(injector.getOpenTypeID() );
                // Channel number index + 1 selects the assembly for the general settings.
                if (device.sendGeneralSettings(handSelect, index+1)) {
                    device.prepareMeasurement();

                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1 && plan.getName().contains("ST"))
                        targetLevel = 40;
                    // Valve 2 switches backpressure on; any other valve switches it off. For
                    // non-piezo injectors on valve-1 inlet plans, vacuum and backpressure are then
                    // both switched on; every other case switches vacuum off.
                    if (TestPlan.data.get(activePlanIndex).getValve() == 2) {
                        if (errors.length() == 0 && !device.setBackpressureValve(true)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                            return false;
                        }
                    } else {
                        if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                            return false;
                        }

                    }
                    //открытие клапана разрежения для не пьезо форсунок
                    if (injector.getPiezo() == 0 && TestPlan.data.get(activePlanIndex).getValve() == 1 && !TestPlan.data.get(activePlanIndex).isOutlet()) {
                        if (errors.length() == 0 && !device.setVacuumValve(true)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                            return false;
                        }

                        //открытие клапана подпора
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

                    LOG.info("{}", "Начальный замер уровня жидкости!");
                    if (!cancelled && errors.length() == 0) {
                        // The baseline is the trimmed mean of five readings.
                        if (measureLevel()) {
                            startLevelInlet = device.inletLevel;
                            startLevelOutlet = device.outletLevel;
                            // Drain first if the expected end level would reach the measure limit,
                            // or the outlet line already holds more than 1000. Expected end =
                            // start + (filling + variation)/1000 * cycles * inletScale. A start
                            // level of 1000 or less never triggers the inlet test.
                            if (
                                    (startLevelInlet > 1000 && startLevelInlet + (((filter + variation) / 1000) * targetLevel * PumpController.inletScale) >= measureLimit) ||
                                            startLevelOutlet > 1000) {
                                LOG.info("{}", "Необходимо выполнить подготовку!");
                                InjectionSteps.prepareDevice(device);
                                channelPanels[index].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                                channelPanels[index].progressBar.setValue(0);
                                channelPanels[index].progressBar.setIndeterminate(true);
                                // A failed drain clears this channel's result and ends the
                                // measurement.
                                if (!device.drain()) {
                                    errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));
                                    TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                    return false;
                                }

                                // Waits runoffWaitMs while refreshing levels and status about
                                // every 50 ms, so the display keeps moving; an error or cancel
                                // ends the wait.
                                long endTime = System.currentTimeMillis() + runoffWaitMs;
                                while (runoffWaitMs != 0) {
                                    LOG.trace("Pause After Draining {}  - Слив ", (endTime - System.currentTimeMillis()));
                                    device.readLevels();
                                    refreshDevice();
                                    pause(50);
                                    if (endTime <= System.currentTimeMillis()
                                            || cancelled
                                            || errors.length() != 0
                                    )
                                        break;

                                }
                                // повторный замер перед началом теста
                                LOG.info("{}", "Повторный замер уровня жидкости!");
                                // The baseline is taken again after the drain, because the drain
                                // changed both levels.
                                if (!measureLevel()) {
                                    errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                                    TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                    return false;
                                }
                                startLevelInlet = device.inletLevel;
                                startLevelOutlet = device.outletLevel;
                            }


                            device.startCounting();
                            if (!cancelled && errors.length() == 0) {

                                // Pulse type is 1 for outlet plans and 0 for inlet plans; a
                                // two-line bench always sends 2.
                                int pulseType = plan.isOutlet() ? 1 : 0;
                                if (this.valveMode == 2)
                                    pulseType = 2;

                                // For piezo injectors the channel's ISA power is used when set,
                                // else the default. At plan pressure 1600 or more, outside ISA
                                // plans, a larger value from lookupIsaValue replaces it. ST plans
                                // on type-1 piezo injectors use 110.
                                int power = (injector.getPiezo() == 1 && injector.getISAPower(index + 1) != null) ? injector.getISAPower(index + 1) : this.power;
                                Measurements.lookupIsaClass(injector, String.valueOf(power));
                                if (plan.getPressure() >= 1600 &&
                                        Measurements.lookupIsaValue(injector, power) > power &&
                                        !plan.getName().contains("ISA")) {
                                    power = Measurements.lookupIsaValue(injector, power);
                                }
                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1 && plan.getName().contains("ST"))
                                    power = 110;

                                //pressureCheck
                                device.setPressure(plan.getPressure());
                                InjectionSteps.waitForPressure(errors, device, plan.getPressure());

                                // LT plans send 0 as the duration; all other plans send their own
                                // duration.
                                if (device.startTest(
                                        pulseType,
                                        plan.getFrequency(),
                                        plan.getCyclesIdle(),
                                        targetLevel,
                                        plan.getName().equalsIgnoreCase("LT") ? 0 : plan.getDuration(),
                                        power
                                )) {
                                    powerControl.setValue(injector.getPower());
                                    channelPanels[index].progressBar.setString(TestPlan.data.get(activePlanIndex).getName());
                                    channelPanels[index].progressBar.setIndeterminate(false);
                                    channelPanels[index].progressBar.setValue(100);
                                    channelPanels[index].progressBar.setIndeterminate(true);
                                } else {
                                    errors.append("Не удалось отправить комманду запуска теста!");
                                    TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                    return false;
                                }
                                long time_0 = System.currentTimeMillis();
                                int plan_pressure = TestPlan.data.get(activePlanIndex).getPressure();
                                refreshDevice();
                                device.readLevels();

                                // младший бит флагов состояния - идёт впрыск
                                while (hold && (device.status & 1) == 1 && !cancelled && errors.length() == 0) {
                                    // Each pass refreshes levels and status, takes one sample,
                                    // then waits up to one second while the device still reports
                                    // injection.
                                    InjectionSteps.prepareDevice(device);

                                    device.readLevels();
                                    refreshDevice();

                                    if (cancelled || errors.length() != 0)
                                        break;
                                    LOG.info("проверка состояния выполнения теста ...");
                                    pause(50);
                                    if (!device.readLevels()) {
                                        LOG.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                                    } else {
                                        // Completed cycles on the measured line: a target of 250
                                        // with 100 left gives 150.
                                        int cyclesOutput = targetLevel - (valveMode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                                        int inputSteps = targetLevel - device.inletCyclesLeft;
                                        int outputSteps = targetLevel - device.outletCyclesLeft;
                                        // Rises below the baseline count as 0 for the two-line
                                        // results.
                                        double inputLevel = Math.max(0, device.inletLevel - startLevelInlet);
                                        double outputLevel = Math.max(0, device.outletLevel - startLevelOutlet);
                                        if (cyclesOutput > 0) {
                                            double delta = (valveMode == 2 ? device.outletLevel : device.inletLevel) - (valveMode == 2 ? startLevelOutlet : startLevelInlet);
                                            levelSamples.add(new LevelSample(cyclesOutput, (int) delta));

                                            LOG.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({})", plan.getName(), startLevelInlet, (valveMode == 2 ? device.outletLevel : device.inletLevel), (delta), (delta / PumpController.inletScale));
                                            // Rise per cycle scaled by inletScale/1000. Example:
                                            // rise 500 over 250 cycles with inletScale 2 gives
                                            // 500/250/0.002 = 1000.
                                            double actualQuotient = (delta) / cyclesOutput / (PumpController.inletScale / 1000.);

                                            // The inlet level is compared even in two-line mode.
                                            if (device.inletLevel >= measureLimit) {
                                                device.stopInjection();
                                            }

                                            if (TestPlan.data.get(activePlanIndex).isOutlet() && checkOutletByTime && injector.getPower() == 24) {
                                                actualQuotient = actualQuotient * plan.getFrequency() / 1000.;
                                            }

                                            // TEST_COEF_METER is written as 1.0000000 when absent,
                                            // and a comma is accepted as the decimal mark. Zero or
                                            // negative values are reset to 1. The coefficient
                                            // applies to the live result d only.
                                            if (Database.getSetting("TEST_COEF_METER") == null || Database.getSetting("TEST_COEF_METER").isEmpty()) {
                                                Database.saveSetting("TEST_COEF_METER", "1.0000000");
                                            }

                                            double coefMeter = 1.;
                                            coefMeter = Double.valueOf(Database.getSetting("TEST_COEF_METER").replace(",", "."));
                                            if (coefMeter <= 0) {
                                                coefMeter = 1.;
                                                Database.saveSetting("TEST_COEF_METER", "1.0000000");
                                            }
                                            double d = Measurements.roundTo(actualQuotient * coefMeter, 1);

                                            // Live results are written only after more than 77
                                            // cycles.
                                            if (cyclesOutput > 77) {
                                                if (this.valveMode == 2) {
                                                    if (targetLevel - device.inletCyclesLeft > 0) {

                                                        // Example: an inlet rise of 600 over 300 cycles with
                                                        // inletScale 2 gives 600/300/2*1000 = 1000. It is
                                                        // stored rounded to one decimal and not below 0.
                                                        double q = inputLevel / inputSteps / PumpController.inletScale * 1000;
                                                        plan.setResultInlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                                    }

                                                    if (targetLevel - device.outletCyclesLeft > 0) {
                                                        double q = outputLevel / outputSteps / PumpController.outletScale * 1000
                                                        ;
                                                        plan.setResultOutlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                                    }


                                                    // The line not under test is shown on its own
                                                    // slider, centred on its result with a band of a
                                                    // tenth of that result.
                                                    if (plan.isOutlet()) {
                                                        if (plan.getResultInlet(index + 1) != null && plan.getResultInlet(index + 1) > 0) {
                                                            channelPanels[index].updateInletSlider(plan.getResultInlet(index + 1), plan.getResultInlet(index + 1) / 10.);
                                                        }
                                                    } else {
                                                        if (plan.getResultOutlet(index + 1) != null && plan.getResultOutlet(index + 1) > 0) {
                                                            channelPanels[index].updateOutletSlider(plan.getResultOutlet(index + 1), plan.getResultOutlet(index + 1) / 10.);
                                                        }
                                                    }

                                                    //duplicate result
                                                    if(pairedDuplicate && plan.equals(pairedPlan)) {
                                                        // DL's main result takes the outlet value, matching
                                                        // how VL's result is stored in two-line mode.
                                                        drainPlan.setResult(index + 1, pairedPlan.getResultOutlet(index + 1));
                                                        drainPlan.setResultInlet(index + 1, pairedPlan.getResultInlet(index + 1));
                                                        drainPlan.setResultOutlet(index + 1, pairedPlan.getResultOutlet(index + 1));
                                                    }

                                                    channelPanels[index].setOutletProgress(Measurements.roundTo(outputLevel / outputSteps / PumpController.outletScale * 1000, 1));
                                                    channelPanels[index].setInletProgress(Measurements.roundTo(inputLevel / inputSteps / PumpController.inletScale * 1000, 1));

                                                } else {
                                                    // Single-line mode: the scaled live value becomes
                                                    // the result and the split results are cleared.
                                                    // Progress example: q 1000 with a target of 250 and
                                                    // 150 cycles done shows 600.
                                                    plan.setResult(index + 1, d);
                                                    plan.setResultInlet(index + 1, null);
                                                    plan.setResultOutlet(index + 1, null);
                                                    if (cyclesOutput > 0 && delta > 0) {
                                                        double q = delta / cyclesOutput / (PumpController.inletScale / 1000.);
                                                        TestPlan.data.get(activePlanIndex).setResult(index + 1, d);
                                                        if (plan.isOutlet())
                                                            channelPanels[index].setOutletProgress(Measurements.roundTo(q / targetLevel * cyclesOutput, 1));
                                                        else
                                                            channelPanels[index].setInletProgress(Measurements.roundTo(q / targetLevel * cyclesOutput, 1));
                                                    }

                                                }
                                                tableModel.fireTableRowsUpdated(activePlanIndex, activePlanIndex);
                                            }
                                            channelPanels[index].progressBar.setIndeterminate(true);
                                            // Fast test stops injection once results stay within
                                            // fastTest of the previous one. Results 10, 10.3,
                                            // 10.5, 10.4 give counts 0, 1, 2, 3, and the fourth
                                            // stops injection. Any larger jump resets the count.
                                            if (fastTest > 0 && d > 0 && Math.abs(lastSum - d) < fastTest) {
                                                lastSumCount++;
                                                if (lastSumCount > 2) {
                                                    LOG.debug("stop injection: result {}, level {}, cycles {} rest {}", d, delta, cyclesOutput, ((valveMode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft)));
                                                    device.stopInjection();
                                                    pause(20);
                                                    refreshDevice();
                                                }
                                            } else {
                                                LOG.debug("reset injection {}", Math.abs(lastSum - d));
                                                lastSumCount = 0;
                                            }

                                            // In fast test, a level rise of 1000 also stops
                                            // injection.
                                            if (fastTest > 0 && delta >= 1000) {
                                                LOG.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", d, delta, cyclesOutput, ((valveMode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft)), 1000);
                                                device.stopInjection();
                                            }

                                            lastSum = d;
                                            pause(50);
                                        }
                                    }
                                    if (cancelled || errors.length() > 0)
                                        break;

                                    // Waits up to one second before the next sample, leaving early
                                    // when injection ends.
                                    long endTime = System.currentTimeMillis() + 1000;
                                    while (endTime > System.currentTimeMillis() && (device.status & 1) == 1 && !cancelled && errors.length() == 0) {
                                        LOG.trace("Pause waitTest {} - проверка состояния выполнения теста", (endTime - System.currentTimeMillis()));
                                        refreshDevice();
                                        pause(50);
                                    }
                                    System.currentTimeMillis();

                                }
                                // Injectors with pressure control 3 drop to pressure 300 after
                                // injection.
                                if (errors.length() == 0 && injector.getPressureControl() == 3) {
                                    device.setPressure(300);
                                }

                                if (!cancelled && errors.length() == 0) {
                                    LOG.info("{}", "Окончательный замер уровня жидкости!");
                                    // Settles before the final reading: 2 s, plus 8 s when filling
                                    // exceeds 200. ISA plans subtract 8 s, so their wait is
                                    // skipped. Example: filling 250 waits 10 s.
                                    long endTime = System.currentTimeMillis() + 2000;
                                    if (TestPlan.data.get(activePlanIndex).getFilling() > 200)
                                        endTime += 8000;
                                    if (TestPlan.data.get(activePlanIndex).getName().contains("ISA"))
                                        endTime -= 8000;

                                    InjectionSteps.prepareDevice(device);
                                    while (!cancelled && errors.length() == 0 && (endTime > System.currentTimeMillis())) {
                                        LOG.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", (endTime - System.currentTimeMillis()));
                                        refreshDevice();
                                        pause(50);
                                    }

                                    if (measureLevel()) {
                                        LOG.info("{}", "Финальный замер уровня жидкости для СВ! {}", startLevelInlet);
                                        double delta = ((valveMode == 2 ? device.outletLevel : device.inletLevel) - (valveMode == 2 ? startLevelOutlet : startLevelInlet));
                                        double quotient;
                                        // Completed cycles on the measured line. With none,
                                        // nothing is stored, but the measurement still counts as
                                        // done.
                                        int cycles = targetLevel - (valveMode == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                                        if (cycles > 0) {
                                            levelSamples.add(new LevelSample(cycles, (int) delta));
                                            quotient = PumpController.inletScale;
                                            double mainQ = 0;
                                            double shuntQ = 0;

                                            // Two-line mode computes inlet and outlet separately,
                                            // each with its own scale, and sets a side without
                                            // cycles to null. Single-line mode derives whichever
                                            // side the plan measures from the inlet line.
                                            if (this.valveMode == 2 && targetLevel - device.inletCyclesLeft > 0) {
                                                double q = (device.inletLevel - startLevelInlet) / (targetLevel - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                                mainQ = q;
                                                plan.setResultInlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                            } else {
                                                plan.setResultInlet(index + 1, null);
                                            }

                                            if (this.valveMode == 2 && targetLevel - device.outletCyclesLeft > 0) {
                                                double q = (device.outletLevel - startLevelOutlet) / (targetLevel - device.outletCyclesLeft) / PumpController.outletScale * 1000;
                                                shuntQ = q;
                                                plan.setResultOutlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                            } else {
                                                plan.setResultOutlet(index + 1, null);
                                            }

                                            if (this.valveMode == 1 && targetLevel - device.inletCyclesLeft > 0) {
                                                if (plan.isInlet()) {
                                                    double q = (device.inletLevel - startLevelInlet) / (targetLevel - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                                    mainQ = q;
                                                    plan.setResultInlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                                }

                                                if (plan.isOutlet()) {
                                                    double q = (device.inletLevel - startLevelInlet) / (targetLevel - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                                    shuntQ = q;
                                                    plan.setResultOutlet(index + 1, Math.max(0, Measurements.roundTo(q, 1)));
                                                }
                                            }

                                            // The plan result is the outlet figure for outlet
                                            // plans and the inlet figure otherwise, rounded and
                                            // not below 0.
                                            double d = 0;
                                            if (plan.isOutlet())
                                                d = Math.max(0, Measurements.roundTo(shuntQ, 1));
                                            else
                                                d = Math.max(0, Measurements.roundTo(mainQ, 1));
                                            TestPlan.data.get(activePlanIndex).setResult(index + 1, d);
                                            tableModel.fireTableRowsUpdated(activePlanIndex, activePlanIndex);


                                            if (TestPlan.data.get(activePlanIndex).isOutlet()) {
                                                channelPanels[index].setOutletProgress(d);
                                                // With breakOutlet set, an outlet result above
                                                // filling plus variation adds an error, which stops
                                                // every later plan.
                                                if (breakOutlet && d > TestPlan.data.get(activePlanIndex).getFilling() + TestPlan.data.get(activePlanIndex).getVariation())
                                                    errors.append("Уровень замера \"обратки\" превысил допустимый предел!");
                                            } else {
                                                channelPanels[index].setInletProgress(d);
                                            }
                                            //duplicate result
                                            if(pairedDuplicate && plan.equals(pairedPlan)) {
                                                drainPlan.setResult(index + 1, pairedPlan.getResultOutlet(index + 1));
                                                drainPlan.setResultInlet(index + 1, pairedPlan.getResultInlet(index + 1));
                                                drainPlan.setResultOutlet(index + 1, pairedPlan.getResultOutlet(index + 1));
                                            }

                                            LOG.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({}) {}", plan.getName(), startLevelInlet, (valveMode == 2 ? device.outletLevel : device.inletLevel), delta, (delta / PumpController.inletScale), targetLevel);

                                        }
                                    } else {
                                        errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                                        TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                        return false;
                                    }

                                    hold = false;
                                } else {
                                    // A cancel or error before the start clears this channel's
                                    // result and returns false.
                                    TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                    return false;
                                }
                            } else {
                                TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                                return false;
                            }
                        } else {
                            errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                            TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                            return false;
                        }
                    } else {
                        TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
                        return false;
                    }
                } else {
                    // Only the first error is recorded. The break leaves the loop and the method
                    // still returns true, so runPlans stops at its next error check.
                    if (!cancelled && errors.length() == 0) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                    }
                    break;
                }
            }

            // Each sample is logged as a per-cycle quotient scaled like the results; a sample with
            // 0 cycles logs 0.
            for (LevelSample sample : levelSamples) {
                double q = sample.cycles == 0 ? 0 : ((double) sample.level) / sample.cycles;
                LOG.debug("Q={}", (q / PumpController.inletScale * 1000));
            }

            // stActive records that this measurement was an ST plan on a type-1 piezo injector.
            if (injector.getInjectorType() == 1 && injector.getPiezo() == 1 && TestPlan.data.get(activePlanIndex).getName().contains("ST")) {
                stActive = true;
                return true;
            }
            stActive = false;
            return true;
        } catch (Exception e) {
            LOG.error("Error WaitTest:", e);
            e.printStackTrace();
            // An existing first message is kept; the generic one is added only to an empty buffer.
            if (errors.length() == 0)
                errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
            TestPlan.data.get(activePlanIndex).setResult(index + 1, null);
        }

        return false;
    }

    /**
     * Takes five readings 200 ms apart for each line, sorts them and averages the middle three.
     * Example: 9, 50, 10, 12, 11 sort to 9, 10, 11, 12, 50 and give 11. A failed read returns
     * false at once and stores nothing. On success the averages are written back with the current
     * cycles left, and callers read them from device.inletLevel and device.outletLevel.
     */
    private boolean measureLevel() {
        double[] lev1 = new double[5];
        double[] lev2 = new double[5];
        LOG.debug("----------------------------------");
        for (int i = 0; i < 5; i++) {
            LOG.debug("LiquidLevel {}", i);
            if (device.readLevels()) {
                lev1[i] = device.inletLevel;
                lev2[i] = device.outletLevel;
                pause(200);
            } else return false;
        }

        double sum1 = 0;
        Arrays.sort(lev1);
        LOG.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            sum1 += lev1[i];
            LOG.debug("LiquidLevel {} {}", i, lev1[i]);
        }
        device.setInletLevel(sum1 / 3., device.inletCyclesLeft);


        double sum2 = 0;
        Arrays.sort(lev2);
        LOG.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            sum2 += lev2[i];
            LOG.debug("LiquidLevel {} {}", i, lev2[i]);
        }

        device.setOutletLevel(sum2 / 3., device.outletCyclesLeft);
        return true;
    }

    /**
     * Does nothing within 500 ms of the previous refresh, or while the run is failing. Otherwise
     * it reads status, pressure and ping with about 300 ms of pauses. Any device error text is
     * added to errors, which ends the run.
     */
    private void refreshDevice() {
        if (System.currentTimeMillis() >= nextRefreshTime && !cancelled && errors.length() == 0 ) {
            device.readStatus();
            if (!device.errorText.isEmpty())
                errors.append(device.errorText);
            pause(100);
            device.readPressure();
            pause(100);
            device.ping();
            nextRefreshTime = System.currentTimeMillis() + 500;
            pause(100);
        }
    }

    /**
     * For each ordered row, runs the plan on each selected channel in index order. Blowing runs
     * before the first channel measured, and warming before the first non-LT plan. A false from
     * waitTest skips the plan's remaining channels; any error ends the whole pass.
     */
    private void runPlans() {
        for (Integer i : selectedRows) {

            // Unselected rows, and plans whose name contains ISA, IMA, QR or IIC, are not run
            // here.
            if (!TestPlan.data.get(i).isSelected()) continue;
            if (TestPlan.data.get(i).getName().contains("ISA")) continue;
            if (TestPlan.data.get(i).getName().contains("IMA")) continue;
            if (TestPlan.data.get(i).getName().contains("QR")) continue;
            if (TestPlan.data.get(i).getName().contains("IIC")) continue;
            if (TestPlan.data.get(i).getName().contains("QR")) continue;
            // Bare C2I and C3I names are skipped, while dashed variants run: "C2I" is skipped,
            // "C2I-1" runs.
            if (TestPlan.data.get(i).getName().contains("C2I") && !TestPlan.data.get(i).getName().contains("C2I-")) continue;
            if (TestPlan.data.get(i).getName().contains("C3I") && !TestPlan.data.get(i).getName().contains("C3I-")) continue;


            // The DL plan is covered by its paired VL plan.
            if(pairedDuplicate && TestPlan.data.get(i).getName().equals("DL")) continue;

            // Checked before each plan and again before each channel.
            if (cancelled || errors.length() != 0) return;
            InjectionSteps.prepareDevice(device);

            for (int j = 0; j < channelSelected.length; j++) {
                if (channelSelected[j]) {
                    channelPanels[j].updateOutletSlider(0, 0);
                    channelPanels[j].setOutletProgress(0);
                    channelPanels[j].setInletProgress(0);
                    channelPanels[j].progressBar.setValue(0);
                    channelPanels[j].progressBar.setString(TestPlan.data.get(i).getName());
                    channelPanels[j].setForeground(Color.BLACK);
                }
            }

            for (int j = 0; j < channelSelected.length; j++) {
                if (cancelled || errors.length() != 0) return;
                if (channelSelected[j]) {
                    // After an ST plan, blowing repeats before the next channel.
                    if (stActive) {
                        blowingDone = false;
                    }
                    InjectionSteps.prepareDevice(device);
                    pause(50);


                    channelPanels[j].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                    for (int j2 = 0; j2 < channelSelected.length; j2++) {
                        if (channelSelected[j2] && j2 >= j) {
                            channelPanels[j2].updateOutletSlider(0, 0);
                            channelPanels[j2].setOutletProgress(0);
                            channelPanels[j2].setInletProgress(0);
                            channelPanels[j2].progressBar.setValue(0);
                            channelPanels[j2].progressBar.setString(TestPlan.data.get(i).getName());
                            channelPanels[j2].setForeground(Color.BLACK);
                        }
                    }

                    InjectionSteps.prepareDevice(device);
                    pause(50);

                    // выполнение прокачки
                    if (errors.length() == 0 && injector.isBlowing() && !blowingDone) {
                        // blowingDone is set before runBlowing, so a failed blowing is not
                        // retried; its error then stops the pass at the next check.
                        final TestRunWorker worker = this;
                        if (((errors.length() == 0) & !worker.cancelled)) {

                            worker.blowingDone = true;
                            InjectionSteps.runBlowing(worker.errors, worker.device, worker.injector, worker.channelSelected, worker.channelPanels);
                        }
                    }

                    // выполнение прогрева
                    if (injector.isWarming() && !warmingDone && !TestPlan.data.get(i).getName().contains("LT")) {
                        final TestRunWorker worker = this;
                        boolean warmed;
                        if (warmingDone) {
                            warmed = true;
                        } else if ((errors.length() == 0) & !worker.cancelled) {
                            worker.warmingDone = true;
                            warmed = InjectionSteps.runWarming(worker.errors, worker.device, worker.injector, worker.channelSelected, worker.channelPanels);
                        } else {
                            warmed = false;
                        }
                        // Failed warming ends this plan's channel loop. warmingDone stays true, so
                        // later plans do not retry warming.
                        if (!warmed) {
                            break;
                        }
                        for (int j1 = 0; j1 < channelSelected.length; j1++) {
                            if (channelSelected[j1]) {
                                channelPanels[j1].updateOutletSlider(0, 0);
                                channelPanels[j1].setOutletProgress(0);
                                channelPanels[j1].setInletProgress(0);
                                channelPanels[j1].progressBar.setValue(0);
                                channelPanels[j1].progressBar.setString(TestPlan.data.get(i).getName());
                                channelPanels[j1].setForeground(Color.BLACK);
                            }
                        }
                    }
                    channelPanels[j].setForeground(Color.BLACK);
                    channelPanels[j].progressBar.setIndeterminate(true);
                    channelPanels[j].progressBar.setValue(100);
                    channelPanels[j].progressBar.setString(TestPlan.data.get(i).getName());
                    // The working flag marks the row while it is being measured. A failure leaves
                    // it set until the finally block in doInBackground clears it.
                    TestPlan.data.get(i).setWorking(true);

                    //duplicate working
                    if(pairedDuplicate && TestPlan.data.get(i).equals(pairedPlan)) {
                        drainPlan.setWorking(true);
                        drainPlan.setWorking(true);
                    }

                    tableModel.fireTableRowsUpdated(i, i);
                    int plan_pressure = TestPlan.data.get(i).getPressure();
                    // false skips the remaining channels of this plan; the next plan still runs if
                    // errors is empty.
                    if (!waitTest(i, j)) {
                        break;
                    }

                    TestPlan.data.get(i).setWorking(false);

                    //duplicate finish
                    if(pairedDuplicate && TestPlan.data.get(i).equals(pairedPlan)) {
                        drainPlan.setWorking(false);
                        drainPlan.setWorking(false);
                    }

                    tableModel.fireTableDataChanged();
                    // After a successful channel, the bar stops animating and shows full.
                    if (channelPanels[j].isEnabled()) {
                        channelPanels[j].progressBar.setIndeterminate(false);
                        channelPanels[j].progressBar.setValue(100);
                    }
                }
            }

        }
    }
}
