/*
 * Runs one injector-test job on the bench as a Swing background task, driving the pump controller
 * through settings, valve, pressure and level commands. The constructor resets the bench and
 * panels and reads the test settings. doInBackground then optionally starts a piezo pre-run and
 * puts a fresh "MDP" row at the top of TestPlan.data. It measures each selected channel with two
 * pulse durations through waitTest and interpolates a duration for the target filling, then runs
 * blowing and warming and shuts the bench down. The shared errors buffer and aborted flag gate
 * nearly every step: once errors holds text, later steps are skipped and pause stops sleeping.
 * done reports elapsed time, writes the report and shows the outcome.
 */
package app.ralvavan;

import app.db.Database;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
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

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.LabelSocket;
import port.V2.PumpController;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;
import ui.dialog.FrParamController;
import ui.gaure.Power;

/**
 * Основной процесс испытаний форсунки
 */
public class TestRunTask extends SwingWorker<Object, Object> {
    private static final Logger logger = LoggerFactory.getLogger(TestRunTask.class);
    /**
     * Holds 1 when the TEST_FAST_TEST setting is exactly "1", otherwise 0. waitTest uses it both
     * as the on/off switch and as the tolerance between consecutive per-cycle results.
     */
    private final double fastTest;           // Режим быстрого теста
    /**
     * Taken from the MEASURE_LIMIT_INLET setting, 3500 by default. waitTest stops a run when the
     * measured level reaches it, and drains before a run that is projected to reach it.
     */
    private final int inletLimit;          // критерий остановки теста форсунки
    /**
     * Built from the TEST_WAIT_RUNOFF setting in seconds, so a value of "8" gives 8000; zero
     * disables the post-drain waits in both waitTest and blowPiezo.
     */
    private final int runoffWait;            // Время слива излишков. В миллисекундах
    /**
     * Decided once in the constructor from the controller code. In mode 2 waitTest computes
     * separate inlet and outlet results from their own counters instead of one combined result.
     */
    private final int channelMode;           // Номер задействованного канала: 1 - вход, 2 - обратка
    private final boolean checkOutletByTime; // Флаг проверки расхода "обратки" по времени
    /**
     * Checked only after a final measurement of an outlet row, against that row's filling plus
     * variation.
     */
    private final boolean breakOutlet;       // Флаг завершения теста при превышении допустимого расхода "обратки"
    /**
     * Shared controller whose public fields (status, levels, cycle counters, errorText) are
     * refreshed by readStatus and readLevels and then read directly by this class.
     */
    private final PumpController device;
    private final Injector injector;
    /**
     * Indexed like selected, so panel i shows channel i + 1.
     */
    private final MeasurePanel[] progressBars;
    private final JButton startButton;
    private final AbstractTableModel tableModel;
    /**
     * Indexes into TestPlan.data of the rows marked selected when the task was built, without
     * duplicates; only the constructor fills it.
     */
    private final LinkedList<Integer> selectedIndexes;
    /**
     * Injector power captured at construction, used as the default power of every run that has no
     * per-channel or per-row override.
     */
    private final Integer power;
    private final Power powerDisplay;
    /**
     * Sensor pressure read right after readPressureSensor in the constructor, before any other
     * device command.
     */
    private int basePressure = 0;
    /**
     * Set when any selected plan row uses valve 2; this makes the MDP row use valve 2 and turns
     * the backpressure valve on before warming for piezo injectors.
     */
    private boolean valveTwo = false;
    /**
     * Target per-cycle volume that the MDP interpolation aims for; it also scales the MDP row's
     * filling and variation while measuring.
     */
    private final double filling;
    /**
     * Pressure given to the MDP row, and so to each MDP measurement run.
     */
    private final int targetPressure;
    /**
     * The first and second pulse durations of the two MDP passes per channel; the interpolation
     * needs durationSecond above durationFirst.
     */
    private final int durationFirst;
    private final int durationSecond;
    /**
     * Список форсунок для тестирования.
     */
    private final boolean[] selected;
    /**
     * Package-visible; every stage checks it together with errors, and done keeps the start button
     * disabled when it is set.
     */
    boolean aborted = false;
    /**
     * Accumulates error text; any content marks the run as failed, makes pause return at once,
     * skips remaining steps and is shown by done in an error dialog.
     */
    final StringBuilder errors;
    /**
     * Set by runBlowing and runWarming before they delegate; every call site checks the flag
     * first, so each runs at most once per task even if it fails.
     */
    private boolean blowStarted;
    private boolean warmStarted;
    private long startTime;                   // Время старта теста
    /**
     * Earliest time for the next status read; refreshStatus moves it 500 ms ahead after each read.
     */
    private long nextStatusTime = 0;
    /**
     * Baseline levels shared by blowPiezo and waitTest; each measurement overwrites them, and
     * later readings are compared with them to get the volume delivered.
     */
    private double startLevelInlet;
    private double startLevelOutlet;
    /**
     * Highest pressure over all TestPlan.data rows, selected or not, computed at the start of
     * doInBackground.
     */
    private int maxPressure = 0;

    /**
     * Captures the start time, bench pressure and settings, resets the device and panels, and
     * collects the selected plan rows. Settings that are missing or unreadable fall back to
     * defaults rather than failing construction, but a controller code shorter than five
     * characters throws.
     */
    public TestRunTask(PumpController device, Power powerDisplay, Injector injector,
                       final boolean[] selected, MeasurePanel[] progressBars, JButton startButton,
                       AbstractTableModel tableModel, double filling, int targetPressure, int durationFirst, int durationSecond) {
        this.startTime = System.currentTimeMillis();
        this.filling = filling;
        this.targetPressure = targetPressure;
        this.durationFirst = durationFirst;
        this.durationSecond = durationSecond;
        device.readPressureSensor();
        this.basePressure = device.sensorPressure;
        this.errors = new StringBuilder();
        aborted = false;
        blowStarted = false;
        warmStarted = false;
        startLevelInlet = 0;

        this.device = device;
        this.injector = injector;
        this.progressBars = progressBars;
        this.startButton = startButton;
        this.tableModel = tableModel;
        this.power = injector.getPower();
        this.selected = selected;
        this.powerDisplay = powerDisplay;
        this.selectedIndexes = new LinkedList<>();
        device.resetState();
        // Collects selected rows and notes whether any uses valve 2; the indexOf check keeps each
        // index only once.
        for (int i = 0; i < TestPlan.data.size(); i++)
        {
            if (TestPlan.data.get(i).isSelected())
            {
                if (TestPlan.data.get(i).getValve().equals(2))
                {
                    valveTwo = true;
                }
                if (selectedIndexes.indexOf(i) < 0)
                    selectedIndexes.add(i);

            }
        }
        // Refreshes the table so its view matches the plan rows before the run begins.
        tableModel.fireTableDataChanged();
        // Every panel is cleared, not only the selected ones, so results from an earlier run are
        // not left on screen.
        for (MeasurePanel progressBar : progressBars)
        {
            progressBar.progressBar.setValue(0);
            progressBar.progressBar.setIndeterminate(false);
            progressBar.progressBar.setString("...");
            progressBar.setInletProgress(0);
            progressBar.updateInletSlider(0, 0);
            progressBar.setOutletProgress(0);
            progressBar.updateOutletSlider(0, 0);
        }

        int pumpIndex = device.channelCount;

        int pumpTypeNumber;
        // The fifth character of the controller code is looked up in FrParamController.codeOptions. Positions
        // 2 to 4 select channelMode 2; anything else, including a code not found (-1), selects
        // channelMode 1. The code needs at least five characters, or the constructor throws.
        if ((pumpTypeNumber = Arrays.asList(FrParamController.codeOptions).indexOf(device.code.split("")[4])) >= 2 && pumpTypeNumber <= 4)
        {
            channelMode = 2;
        }
        else
        {
            channelMode = 1;
        }
        // For example TEST_WAIT_RUNOFF "3" gives 3000 ms; a non-numeric value is logged and the
        // 5000 ms default stays.
        int runoffWaitMsc = 5000;
        if (Database.getSetting("TEST_WAIT_RUNOFF") != null && !Database.getSetting("TEST_WAIT_RUNOFF").isEmpty())
        {
            try
            {
                runoffWaitMsc = 1000 * Integer.valueOf(Database.getSetting("TEST_WAIT_RUNOFF"));
            } catch (Exception e)
            {
                logger.error("", e);
            }
        }
        this.runoffWait = runoffWaitMsc;

        // Only the exact text "1" turns the flag on; any other non-empty value turns it off.
        if (Database.getSetting("TEST_BREAK_OUTLET") != null && !Database.getSetting("TEST_BREAK_OUTLET").isEmpty())
        {
            breakOutlet = Database.getSetting("TEST_BREAK_OUTLET").equals("1");
        }
        else
        {
            breakOutlet = false;
        }

        if (Database.getSetting("TEST_CHECK_OUTLET_BY_TIME") != null && !Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").isEmpty())
        {
            checkOutletByTime = Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").equals("1");
        }
        else
        {
            checkOutletByTime = false;
        }
        // The null check comes first because equals on a missing setting would throw.
        if (Database.getSetting("TEST_FAST_TEST")!=null && Database.getSetting("TEST_FAST_TEST").equals("1"))
        {
            fastTest = 1;
        }
        else{
            fastTest = 0;
        }

        if (basePressure > 0)
        {
            if (basePressure < 0)
                errors.append(ResourceBundle.getBundle("locale").getString("ERROR_PRESSURE_SENSOR_LIMIT"));
        }
        // Double.valueOf throws on a missing or non-numeric setting, which is printed and leaves
        // 3500. The cast truncates, so "3200.9" gives 3200.
        double lim = 3500;
        try
        {
            lim = Double.valueOf(Database.getSetting("MEASURE_LIMIT_INLET"));
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        this.inletLimit = (int)lim;
    }

    /**
     * Runs the whole job on the worker thread; every stage after the start checks aborted and
     * errors, and the finally block always puts the bench into a stopped state once the try is
     * entered.
     */
    @Override
    protected Object doInBackground() {
        // An error found in the constructor returns before the try, so no job record is written
        // and the finally shutdown does not run.
        if (errors.length() > 0) {
            return null;
        }

        for (TestPlan p : TestPlan.data) {
            maxPressure = Math.max(maxPressure, p.getPressure());
        }
        // testType is fixed to "MDP" here, so testCount stays 1 for both job records.
        String testType = "MDP";
        logger.debug("START TEST");
        device.resetState();

        // Counts selected channels; the count goes into both job records.
        int size = 0;
        for (boolean b : selected) {
            if (b)
                size++;
        }

        int testCount = 1;
        if (testType.equals("TEST")) {
            testCount = 0;
            for (TestPlan t : TestPlan.data) {
                if (t.isSelected())
                    testCount++;
            }
        }
        // The third argument is 1 here and 0 in the finally block, so a start and an end record
        // are written with the same other values.
        Database.insertJob(1, testType, 1, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), size, testCount);

        logger.debug("Форсунка - {}", injector);
        try {
            // Disabled for the duration of the job; done turns it back on unless the job was
            // aborted.
            startButton.setEnabled(false);
            InjectionSteps.prepareDevice(device);

            device.clearAlarms();
            refreshStatus();

            // Piezo injectors of type 1 or 4 that need blowing get general settings for their
            // first selected channel and a start command on channel 0. Returning early here still
            // runs the finally block.
            if ((injector.getInjectorType() == 1 || injector.getInjectorType() == 4) && injector.getPiezo() == 1
                    && errors.length() == 0 && injector.isBlowing() && !blowStarted) {
                // Канал первой выбранной форсунки
                int channelNumber = 1;
                // Falls back to channel 1 when nothing is selected.
                for (int i = 0; i < selected.length; i++) {
                    if (selected[i]) {
                        channelNumber = i + 1;
                        break;
                    }
                }
                if (!device.sendGeneralSettings(injector.getOpenTypeID(), channelNumber) && !aborted && errors.length() == 0)
                    errors.append(ResourceBundle.getBundle("locale").getString("ERROR_INSTALL_BASE_PARAMS."));
                if (errors.length() == 0 && !device.startTest(0, 600, 50, 2000, 2500, 125)) {
                    errors.append("Не удалость отправить комманду запуска теста!");
                    return false;
                }
            }

            // Первичная подготовка к испытанию
            if (!aborted && errors.length() == 0 && !device.setPressure(10))
                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));

            // Запускаем мотор
            if (!aborted && errors.length() == 0 && !device.startMotor())
                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ЗАПУСТИТЬ ДВИГАТЕЛЬ!"));

            // Reads status after the motor start so a device alarm becomes an error before
            // measuring.
            refreshStatus();

            if (!aborted && errors.length() == 0) {
                // Removes every existing row whose name contains "MDP", one per pass, restarting
                // the scan after each removal because removing inside a for-each would throw
                // ConcurrentModificationException.
                while (true) {
                    boolean rerun = false;
                    for (TestPlan t : TestPlan.data) {
                        if (t.getName().contains("MDP")) {
                            TestPlan.data.remove(t);
                            rerun = true;
                            break;
                        }
                    }
                    if (!rerun)
                        break;
                }
                // The fresh MDP row starts with valve 0; type 2 injectors get valve 1, and
                // valveTwo overrides both with valve 2.
                TestPlan mdpRow = new TestPlan(-1L, injector.getID(), 0, "MDP", 1000, 50, 1, false, 1600, 1000, null, null, null, null, null);

                mdpRow.setValve(0);
                if (injector.getInjectorType() == 2)
                    mdpRow.setValve(1);
                if (valveTwo)
                    mdpRow.setValve(2);
                mdpRow.setPressure(targetPressure);
                // Добавляем на первое место
                TestPlan.data.add(0, mdpRow);
                // waitTest reads filling and variation for the slider, the drain check and
                // PumpController.cyclesFor, so the passes run with three times the target filling;
                // for example a target of 20 measures with 60 and a variation of 40.
                mdpRow.setFilling(filling * 3);
                mdpRow.setVariation(filling * 2);
                if (!aborted && errors.length() == 0) {
                    InjectionSteps.prepareDevice(device);
                    // Resets the panels of all selected channels and labels them with the MDP row
                    // name before the first pass.
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            progressBars[i].updateOutletSlider(0, 0);
                            progressBars[i].setOutletProgress(0);
                            progressBars[i].setInletProgress(0);
                            progressBars[i].progressBar.setValue(0);
                            progressBars[i].progressBar.setString(TestPlan.data.get(0).getName());
                            progressBars[i].setForeground(Color.BLACK);
                        }
                    }
                    // Each channel gets two passes; results stay 0 when a pass is skipped or
                    // fails, which leads to the row being removed below.
                    for (int i = 0; i < selected.length; i++) {
                        // Результаты прогонов с первой и второй длительностью импульса
                        double resultFirst = 0;
                        double resultSecond = 0;
                        // Pass 0 measures with durationFirst and pass 1 with durationSecond. The
                        // duration is set before the skip check, so mdpRow always holds the current
                        // pass's value.
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 0)
                                mdpRow.setDuration(durationFirst);
                            if (pass == 1)
                                mdpRow.setDuration(durationSecond);
                            if (aborted || errors.length() != 0 || !selected[i])
                                continue;
                            // Sent before each pass so the device starts from the prepared state.
                            InjectionSteps.prepareDevice(device);
                            InjectionSteps.prepareDevice(device);
                            pause(50);
                            progressBars[i].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                            // Only this channel and later selected ones are reset, so results of
                            // earlier channels stay visible.
                            for (int j = 0; j < selected.length; j++) {
                                if (selected[j] && j >= i) {
                                    progressBars[j].updateOutletSlider(0, 0);
                                    progressBars[j].setOutletProgress(0);
                                    progressBars[j].setInletProgress(0);
                                    progressBars[j].progressBar.setValue(0);
                                    progressBars[j].progressBar.setString(TestPlan.data.get(0).getName());
                                    progressBars[j].setForeground(Color.BLACK);
                                }
                            }
                            InjectionSteps.prepareDevice(device);
                            pause(50);
                            // Blowing happens inside the loop only the first time it is reached,
                            // since runBlowing sets blowStarted. A failure breaks out of the pass
                            // loop, and the error then skips all remaining passes.
                            if (errors.length() == 0 && injector.isBlowing() && !blowStarted) {
                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                    if (!blowPiezo(i))
                                        break;
                                }
                                if (errors.length() != 0 || !runBlowing())
                                    break;
                                for (int j = 0; j < selected.length; j++) {
                                    if (selected[j]) {
                                        progressBars[j].updateOutletSlider(0, 0);
                                        progressBars[j].setOutletProgress(0);
                                        progressBars[j].setInletProgress(0);
                                        progressBars[j].progressBar.setValue(0);
                                        progressBars[j].progressBar.setString(TestPlan.data.get(0).getName());
                                        progressBars[j].setForeground(Color.BLACK);
                                    }
                                }
                            }
                            // Warming is skipped when the top row's name contains "LT"; like
                            // blowing, it runs once.
                            if (injector.isWarming() && !warmStarted && !TestPlan.data.get(0).getName().contains("LT")) {
                                if (!runWarming())
                                    break;
                                for (int j = 0; j < selected.length; j++) {
                                    if (selected[j]) {
                                        progressBars[j].updateOutletSlider(0, 0);
                                        progressBars[j].setOutletProgress(0);
                                        progressBars[j].setInletProgress(0);
                                        progressBars[j].progressBar.setValue(0);
                                        progressBars[j].progressBar.setString(TestPlan.data.get(0).getName());
                                        progressBars[j].setForeground(Color.BLACK);
                                    }
                                }
                            }
                            progressBars[i].setForeground(Color.BLACK);
                            progressBars[i].progressBar.setIndeterminate(true);
                            progressBars[i].progressBar.setValue(100);
                            progressBars[i].progressBar.setString(TestPlan.data.get(0).getName());
                            // Piezo injectors use the per-channel ISA power when one is stored. If
                            // an ISA class is found, the injector power is updated and the display
                            // shows the power with its class, otherwise just the power.
                            int powerUse = power;
                            if (injector.getPiezo() == 1) {
                                if (injector.getISAPower(i + 1) != null)
                                    powerUse = injector.getISAPower(i + 1);
                                String level = Measurements.lookupIsaClass(injector, String.valueOf(powerUse));
                                if (level != null && !level.isEmpty() && !level.equals("-")) {
                                    injector.setPower(powerUse);
                                    powerDisplay.setText(String.format("%s (%s)", powerUse, level));
                                } else {
                                    powerDisplay.setValue(powerUse);
                                }
                                if (TestPlan.data.get(0).getPressure() >= 1600 && Measurements.lookupIsaValue(injector, powerUse) > powerUse)
                                    Measurements.lookupIsaValue(injector, powerUse);
                            }
                            if (injector.getInjectorType() == 1 && injector.getPiezo() == 1)
                                TestPlan.data.get(0).getName().contains("ST");
                            // Marks the row as running so the table can show it while waitTest
                            // measures.
                            TestPlan.data.get(0).setWorking(true);
                            tableModel.fireTableRowsUpdated(0, 0);
                            TestPlan.data.get(0).getPressure().intValue();
                            // Measures row 0, which is the MDP row, on channel i + 1; a false
                            // result ends this channel's passes.
                            if (!waitTest(0, i))
                                break;
                            // The measured per-cycle inlet volume of this channel is kept per pass
                            // for the interpolation.
                            if (pass == 0)
                                resultFirst = mdpRow.getResultInlet(i + 1);
                            if (pass == 1)
                                resultSecond = mdpRow.getResultInlet(i + 1);
                            TestPlan.data.get(0).setWorking(false);
                            tableModel.fireTableDataChanged();
                            // Disabled panels keep their indeterminate display.
                            if (progressBars[i].isEnabled()) {
                                progressBars[i].progressBar.setIndeterminate(false);
                                progressBars[i].progressBar.setValue(100);
                            }
                        }
                        if (selected[i]) {
                            // Needs a positive first result below the second result; otherwise the
                            // MDP row is dropped and an error is set, which makes every later pass
                            // skip.
                            if (resultFirst > 0 && resultFirst < resultSecond) {
                                // Линейная интерполяция длительности импульса под заданный объём
                                int mdp = 0;
                                // Fits a straight line through both passes and solves it for
                                // filling. With durations 500 and 700, results 15 and 25 and
                                // filling 22, the slope is 10 / 200 = 0.05 and the result is 600 +
                                // (22 − 20) / 0.05 = 640. The duration sum is divided as an
                                // integer, so 1201 / 2 gives 600.
                                if (durationSecond > durationFirst && resultSecond > resultFirst) {
                                    mdp = (int) Math.round((durationFirst + durationSecond) / 2
                                            + (filling - (resultFirst + resultSecond) / 2.0) / ((resultSecond - resultFirst) / (durationSecond - durationFirst)));
                                } else {
                                    // When durationSecond is not above durationFirst, mdp stays 0
                                    // and is still stored for the channel.
                                    logger.error("Ошибочные значения параметров!");
                                }
                                // Restores the real target filling and clears the variation so the
                                // stored row shows the target rather than the widened measuring
                                // range.
                                mdpRow.setFilling(filling);
                                mdpRow.setVariation(0.0);
                                injector.setMDP(i + 1, mdp);
                            } else {
                                // Removes the row by identity from the plan; since the error is
                                // then set, later channels do not measure.
                                TestPlan.data.remove(mdpRow);
                                if (errors.length() == 0)
                                    errors.append("Не подошли параметры импульса для теста \"MDP\"");
                            }
                        }
                    }
                }
            }

            // Blowing still runs here when it did not run during the MDP passes.
            if (!aborted && errors.length() == 0 && injector.isBlowing() && !blowStarted && injector.isBlowing() && !blowStarted) {
                InjectionSteps.prepareDevice(device);
                pause(50);

                runBlowing();
            }

            // Before warming, the backpressure valve is switched on for piezo injectors of type 1
            // or with valveTwo, and switched off for all others.
            if (!aborted && errors.length() == 0 && injector.isWarming() && !warmStarted) {
                pause(50);
                if (errors.length() == 0 && (injector.getInjectorType() == 1 || valveTwo) && injector.getPiezo() == 1) {
                    if (errors.length() == 0 && !device.setBackpressureValve(true))
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                } else if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                }
                if (!aborted && errors.length() == 0) {
                    InjectionSteps.prepareDevice(device);
                    pause(50);

                    runWarming();
                }
            }
        } catch (Exception e) {
            logger.error("", e);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            for (TestPlan t : TestPlan.data) {
                t.setWorking(false);
            }
            tableModel.fireTableDataChanged();
            device.stopAll();
            pause(50);
            device.closeValves();
            pause(20);
            device.setPressure(10);
            pause(20);
            pause(20);
            device.setVacuumValve(false);
            pause(20);
            device.setBackpressureValve(false);
            pause(20);

            Database.insertJob(1, testType, 0, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), size, testCount);

            // Device alarm text is cleared so the next job does not start with a stale alarm.
            if (!device.errorText.isEmpty()) {
                device.errorText = "";
                device.clearAlarms();
            }

            // Drains when either measuring vessel level is above 1000 after the job.
            if (device.inletLevel > 1000 || device.outletLevel > 1000) {
                device.drain();
            }
        }
        return null;
    }

    /**
     * Blows the piezo injector on channel cnt + 1. It sends settings and valve states and takes a
     * level baseline, draining first if the baseline is too high, then starts a 2000-cycle run.
     * The run is stopped once the level rises by 127 or more. Returns false with an error recorded
     * on any failed step.
     */
    private boolean blowPiezo(int cnt) {
        InjectionSteps.prepareDevice(device);
        logger.info("Запущено продувку BOSCH PIEZO... ");
        // Starts level counting before the settings are sent.
        device.startCounting();
        if (!device.sendGeneralSettings(injector.getOpenTypeID(), cnt + 1)) {
            if (!aborted && errors.length() == 0)
                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
            return false;
        }
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                progressBars[i].updateOutletSlider(0, 0);
                progressBars[i].setOutletProgress(0);
                progressBars[i].setInletProgress(0);
                progressBars[i].progressBar.setValue(0);
                progressBars[i].progressBar.setString(ResourceBundle.getBundle("locale").getString("ПРОДУВКА"));
                progressBars[i].progressBar.setIndeterminate(true);
                progressBars[i].setForeground(Color.BLACK);
            }
        }
        // Backpressure on and vacuum off before the run; each failure sets its own message.
        if (errors.length() == 0 && !device.setBackpressureValve(true)) {
            errors.append("Не удалось включить клапан подпора!");
            return false;
        }
        if (errors.length() == 0 && !device.setVacuumValve(false)) {
            errors.append("Не удалось выключить клапан разрежения!");
            return false;
        }
        refreshStatus();
        // In every loop of this class, bit 0 of status set means a run is in progress. A run still
        // active from before is stopped first.
        if ((device.status & 1) == 1)
            device.stopInjection();
        logger.info("{}",
                "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438!");
        // Stops here when aborted or when a step above already set an error.
        if (aborted || errors.length() != 0)
            return false;
        // The baseline is the trimmed average from measureLevel.
        if (!measureLevel()) {
            errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВОВРЕМЯ ЗАМЕРА УРОВНЯ ЖИДКОСТИ!"));
            return false;
        }
        startLevelInlet = device.inletLevel;
        startLevelOutlet = device.outletLevel;
        logger.info("{}",
                "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438! {} {}",
                startLevelInlet, startLevelOutlet);
        // Either vessel above 1000 forces a drain and a new baseline before blowing.
        if (startLevelInlet > 1000 || startLevelOutlet > 1000) {
            logger.info("{}",
                    "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0443!");
            InjectionSteps.prepareDevice(device);
            progressBars[cnt].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
            progressBars[cnt].progressBar.setValue(0);
            progressBars[cnt].progressBar.setIndeterminate(true);
            if (!device.drain()) {
                errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));
                return false;
            }
            device.startCounting();
            // The wait after draining here is a fixed 1 s; runoffWait only decides whether it
            // happens, with zero skipping it.
            long restpauseUntil = System.currentTimeMillis() + 1000;
            while (runoffWait != 0) {
                logger.trace("Pause After Draining {}  - Слив ",
                        restpauseUntil - System.currentTimeMillis());
                device.readLevels();
                refreshStatus();
                pause(50);
                if (restpauseUntil <= System.currentTimeMillis() || aborted || errors.length() != 0)
                    break;
            }
            logger.info("{}",
                    "\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438!");
            // A failed second level reading ends blowing with an error.
            if (!measureLevel()) {
                errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВОВРЕМЯ ПОВТОРНОГО ЗАМЕРА УРОВНЯ ЖИДКОСТИ!"));
                return false;
            }
            startLevelInlet = device.inletLevel;
            startLevelOutlet = device.outletLevel;
            logger.info("{}",
                    "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438 {}",
                    startLevelInlet, startLevelOutlet);
        }
        pause(50);
        // Low pressure is set before the run command is sent.
        device.setPressure(10);
        int channel = 1;
        if (channelMode == 2)
            channel = 2;
        // The command uses channel 1 in channelMode 1 and channel 2 in channelMode 2. The
        // injection count here is 2000, which the loop below compares inletCyclesLeft against.
        if (errors.length() == 0 && !device.startTest(channel, 600, 1, 2000, 2500, 125)) {
            errors.append("Не удалость отправить комманду запуска теста!");
            return false;
        }
        // Waits for the low pressure before starting the run.
        InjectionSteps.waitForPressure(errors, device, 10);
        long readyUntil = System.currentTimeMillis() + 10000;
        // Waits at most 10 s for the command to clear bit 0 of status.
        while (!aborted && errors.length() == 0 && (device.status & 1) == 1 && readyUntil > System.currentTimeMillis()) {
            device.readLevels();
            refreshStatus();
        }
        // In channel mode 2, channels 2 to 5 are cleared and committed in one call before pressure
        // is raised.
        if (channelMode == 2) {
            device.clearChannel(2);
            device.clearChannel(3);
            device.clearChannel(4);
            device.clearChannel(5);
            device.commitChannels();
        }
        // Pressure is raised to 300 only after the start command, and blowing waits for it before
        // polling.
        device.setPressure(300);
        InjectionSteps.waitForPressure(errors, device, 300);
        System.currentTimeMillis();
        logger.info("1.ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{})",
                startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel);
        // Polls status and levels until the run ends or an error or abort occurs.
        while (!aborted && errors.length() == 0 && (device.status & 1) == 1) {
            logger.info("Ожидание завершения продувки ...");
            refreshStatus();
            if (!aborted && errors.length() == 0) {
                logger.info("проверка состояния выполнения теста ...");
                pause(50);
                if (!device.readLevels()) {
                    logger.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                } else {
                    // While inletCyclesLeft still equals the 2000 cycles sent above, no cycle has run
                    // yet. The baseline is retaken on each such reading, so any drift before
                    // injection starts is not counted.
                    if (2000 - device.inletCyclesLeft == 0) {
                        logger.info("{} [{}] LiquidLevel: inlet old = {}, new = {} outlet old = {}, new = {}",
                                cnt, "Продувка ", startLevelInlet, device.inletLevel, startLevelOutlet, device.outletLevel);
                        startLevelInlet = device.inletLevel;
                        startLevelOutlet = device.outletLevel;
                    }
                    // Mode 1 watches the inlet level and mode 2 the outlet level. For example, a
                    // baseline of 400 and a reading of 530 give a delta of 130, which stops
                    // injection.
                    double delta = channelMode == 1 ? device.inletLevel - startLevelInlet
                            : device.outletLevel - startLevelOutlet;
                    logger.info("ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{}, разница {} ({})",
                            startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel,
                            delta, delta / PumpController.inletScale);
                    if (delta >= 127.0)
                        device.stopInjection();
                    pause(50);
                }
            }
            logger.info("2.ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{})",
                    startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel);
        }
        // Clears device alarm text raised during blowing so it does not turn into a test error
        // later.
        if (!device.errorText.isEmpty()) {
            device.errorText = "";
            device.clearAlarms();
        }
        // Only enabled panels are switched out of indeterminate mode.
        for (MeasurePanel progressBar : progressBars) {
            if (progressBar.isEnabled())
                progressBar.progressBar.setIndeterminate(false);
        }
        logger.info("Продувку завершёно!");
        InjectionSteps.prepareDevice(device);
        return true;
    }

    /**
     * Runs on the event dispatch thread after doInBackground returns. It updates the accumulated
     * work time and writes or sends the report, then shows the result dialog and restores the
     * button and power display.
     */
    @Override
    protected void done()
    {
        // Elapsed time since construction; 3723456 ms formats as 01:02:03.456.
        long preExecute = System.currentTimeMillis()-startTime;
        String execute = String.format("%02d:%02d:%02d.%03d",
                preExecute/(60*60*1000),
                preExecute/(60*1000) % 60,
                preExecute/1000 % 60,
                preExecute % 1000);

        LocalDateTime dateTime = LocalDateTime.now();
        int year = dateTime.getYear();
        int month = dateTime.getMonthOfYear();
        int day = dateTime.getDayOfMonth();
        int hour = dateTime.getHourOfDay();
        int minute = dateTime.getMinuteOfHour();
        int second = dateTime.getSecondOfMinute();

        // Adds this run's milliseconds to the FILTER_WORK total. A missing or non-numeric value
        // makes parseLong throw, and the total is reset to this run alone.
        try
        {
            long executeSeconds = Long.parseLong(Database.getSetting("FILTER_WORK"));
            executeSeconds += preExecute;
            Database.saveSetting("FILTER_WORK", String.valueOf(executeSeconds));
        }
        catch (Exception e)
        {
            Database.saveSetting("FILTER_WORK", String.valueOf(preExecute));
            logger.error("", e);
        }

        logger.warn("DONE {}", execute);
        // The report is produced only when ./testData exists. A labelSocket.cfg holding exactly
        // one colon is read as host and port and the report goes over the socket; otherwise the
        // report replaces labelPrinter.txt, written in CP1251. Any exception is only logged, and
        // the dialog still appears.
        if (Files.isDirectory(Paths.get("./testData")))
            try {
                StringBuilder sb = Measurements.buildReport(injector, selected, startTime);
                String route = Measurements.readFileCp1251("./testData/labelSocket.cfg");
                if (route != null && route.split(":").length == 2)
                {
                    LabelSocket labelSocket = new LabelSocket(null);
                    try {
                        labelSocket.connect(route.split(":")[0], Integer.valueOf(route.split(":")[1]));
                        labelSocket.send(Measurements.sanitizeReport(sb.toString()));
                        labelSocket.flush();
                    } finally {
                        labelSocket.close();
                    }
                }
                else
                {
                    Files.deleteIfExists(Paths.get("./testData/labelPrinter.txt"));
                    Path path = Files.createFile(Paths.get("./testData/labelPrinter.txt"));

                    try (Writer writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(path.toFile()), "CP1251")))
                    {
                        writer.write(sb.toString());
                        writer.flush();
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("", e);
            }

        for (int i = 0; i < selected.length; i++)
        {
            if (selected[i])
                progressBars[i].progressBar.setIndeterminate(false);
        }
        // The error text is placed in one centered bold HTML block, with messages joined as they
        // were appended.
        if (errors.length() > 0)
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>",
                    errors.toString()), ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!"), JOptionPane.ERROR_MESSAGE);
        else
        {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ЗАВЕРШЕНО УСПЕШНО, ПРОВЕРТЕ РЕЗУЛЬТАТЫ!")), ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!") + " " + execute, JOptionPane.INFORMATION_MESSAGE);
        }

        // Leaves the button disabled after an abort.
        if (!aborted) startButton.setEnabled(true);

        // Resets the power display to the injector power, which may have been changed to an ISA
        // power during the run.
        powerDisplay.setValue(injector.getPower());
        powerDisplay.setText("");

        super.done();
    }

    /**
     * Sleeps only while the job is neither aborted nor failed, so once an error is set every timed
     * wait loop in this class finishes without sleeping; an interrupt just ends the sleep early.
     */
    private void pause(int msc)
    {
        try {
            if (!aborted && errors.length() == 0)
            Thread.sleep(msc);
        } catch (InterruptedException ignored){
        }
    }

    /**
     * Measures plan row index on channel cnt + 1. It sets valves and takes a level baseline,
     * draining if the run could overflow. It then starts the run, polls levels and updates live
     * per-cycle results, and after a settle time takes a final result for the row. Returns false
     * and clears this channel's result when a step fails or the job is aborted.
     */
    private boolean waitTest(Integer index, Integer cnt) {
        try {

            TestPlan p = TestPlan.data.get(index);
            int channel = 1;

            // The counters of channel 2 are read only in channel mode 2 for outlet rows; otherwise
            // channel 1 counters and levels are used.
            if (channelMode==2 & p.isOutlet())
                channel = 2;

            double result0 = 0;
            int linear = 0;

            ArrayList<LevelSample> sList = new ArrayList<>();
            InjectionSteps.prepareDevice(device);
            pause(50);
            double fillingQty = p.getFilling();
            double deviationQty = p.getVariation();
            if (p.isOutlet()) {
                progressBars[cnt].updateOutletSlider(fillingQty, deviationQty);
            } else {
                progressBars[cnt].updateInletSlider(fillingQty, deviationQty);
            }

            progressBars[cnt].progressBar.setValue(100);
            progressBars[cnt].progressBar.setIndeterminate(true);

            // The outer loop runs once: it ends either with cycleOuter set to 0 after a
            // measurement or with a break when settings fail.
            int cycleOuter = 1;
            // Cycle count follows the row's filling; rows whose name contains "LT" are capped at
            // 250 cycles.
            int cycleInject = PumpController.cyclesFor(fillingQty);
            if (TestPlan.data.get(index).getName().contains("LT"))
                cycleInject = Math.min(cycleInject,250);

            while (cycleOuter > 0 && !aborted && errors.length()==0) {
                if (device.sendGeneralSettings(injector.getOpenTypeID(),cnt+1)) {
                    device.prepareMeasurement();
                    // Piezo type 1 rows whose names contain "ST" run 40 cycles.
                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (p.getName().contains("ST"))
                            cycleInject = 40;
                    }

                    // Valve 2 rows need backpressure on, all others off. Non-piezo valve 1 inlet
                    // rows then also open vacuum and backpressure; every other row has vacuum
                    // closed.
                    if (TestPlan.data.get(index).getValve()==2){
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

                    if (injector.getPiezo() == 0 && TestPlan.data.get(index).getValve() == 1 && !TestPlan.data.get(index).isOutlet()) {
                        // Открываем клапан разрежения
                        if (errors.length() == 0 && !device.setVacuumValve(true)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                            return false;
                        }

                        // Открываем клапан подпора
                        if (errors.length() == 0 && !device.setBackpressureValve(true)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                            return false;
                        }
                    } else {
                        // Закрываем клапан разрежения
                        if (errors.length() == 0 && !device.setVacuumValve(false)) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВЫКЛЮЧИТЬ КЛАПАН РАЗРЕЖЕНИЯ!"));
                            return false;
                        }
                    }

                    logger.info("{}",
                            "\u041d\u0430\u0447\u0430\u043b\u044c\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438!");

                    if (aborted || errors.length() != 0) {
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }
                    // The trimmed average of five readings becomes the baseline for this run.
                    if (!measureLevel()) {
                        errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }
                    startLevelInlet = device.inletLevel;
                    startLevelOutlet = device.outletLevel;

                    // Если жидкости в мерной ёмкости не хватит на прогон, выполняем слив
                    if (((device.inletLevel>1000 && (startLevelInlet + (fillingQty + deviationQty) / 1000.0 * cycleInject * PumpController.inletScale >= inletLimit)) || (device.outletLevel > 1000))) {
                        logger.info("{}",
                                "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u0442\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u043a\u0443!");

                        InjectionSteps.prepareDevice(device);
                        progressBars[cnt].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                        progressBars[cnt].progressBar.setValue(0);
                        progressBars[cnt].progressBar.setIndeterminate(true);

                        if (!device.drain()) {
                            errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));

                            TestPlan.data.get(index).setResult(cnt + 1, null);
                            return false;
                        }

                        // Waits runoffWait milliseconds after draining, polling levels and status
                        // every 50 ms, before the new baseline.
                        long restpauseUntil = System.currentTimeMillis() + runoffWait;
                        while (runoffWait != 0) {
                            logger.trace("Pause After Draining {}  - Слив ",
                                    restpauseUntil - System.currentTimeMillis());
                            device.readLevels();
                            refreshStatus();
                            pause(50);
                            if (restpauseUntil <= System.currentTimeMillis() || aborted || errors.length() != 0)
                                break;
                        }

                        logger.info("{}",
                                "\u041f\u043e\u0432\u0442\u043e\u0440\u043d\u044b\u0439 \u0437\u0430\u043c\u0435\u0440 \u0443\u0440\u043e\u0432\u043d\u044f \u0436\u0438\u0434\u043a\u043e\u0441\u0442\u0438!");
                        if (measureLevel()) {
                            startLevelInlet = device.inletLevel;
                            startLevelOutlet = device.outletLevel;
                        } else {
                            errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                            TestPlan.data.get(index).setResult(cnt + 1, null);
                            return false;
                        }
                    }
                    // Запускаем измерение уровня
                    device.startCounting();

                    if (aborted || errors.length() != 0) {
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }

                    // Run channel argument: 0 for inlet rows, 1 for outlet rows, and always 2 in
                    // channel mode 2.
                    int channel0;

                    if (p.isOutlet())
                        channel0 = 1;
                    else
                        channel0 = 0;

                    if (channelMode==2)
                        channel0 = 2;

                    int powerShown;
                    // powerShown keeps the per-channel ISA power or the default power for display.
                    // powerUse is raised to the ISA value at 1600 or more when larger, except for
                    // ISA rows, and is set to 110 for piezo ST rows. A positive row power
                    // overrides all of these.
                    int powerUse = powerShown = injector.getPiezo() == 1 && injector.getISAPower(cnt + 1) != null
                            ? injector.getISAPower(cnt + 1) : power;

                    String level = Measurements.lookupIsaClass(injector,String.valueOf(powerUse));

                    if (p.getPressure() >= 1600 && Measurements.lookupIsaValue(injector,powerUse)>powerUse && !p.getName().contains("ISA")){
                        powerUse = Measurements.lookupIsaValue(injector,powerUse);
                    }
                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (p.getName().contains("ST"))
                            powerUse = 110;
                    }
                    if (p.getPower()>0) powerUse = p.getPower();
                    // The run starts only after pressure reaches the row's pressure.
                    device.setPressure(p.getPressure());
                    InjectionSteps.waitForPressure(errors, device,p.getPressure());
                    // Rows named exactly "LT", in any letter case, are started with duration 0.
                    if (!device.startTest(
                            channel0,
                            p.getFrequency(),
                            p.getCyclesIdle(),
                            cycleInject,
                            p.getName().equalsIgnoreCase("LT")?0:p.getDuration(),
                            powerUse
                    )) {
                        errors.append("Не удалость отправить комманду запуска теста!");
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }

                    if (level!=null && !level.isEmpty() && !level.equals("-")){
                        powerDisplay.setText(String.format("%s (%s)",powerShown,level));
                    }else{
                        powerDisplay.setValue(injector.getPower());
                    }
                    progressBars[cnt].progressBar.setString(TestPlan.data.get(index).getName());

                    progressBars[cnt].progressBar.setIndeterminate(false);
                    progressBars[cnt].progressBar.setValue(100);
                    progressBars[cnt].progressBar.setIndeterminate(true);

                    System.currentTimeMillis();
                    TestPlan.data.get(index).getPressure().intValue();
                    refreshStatus();
                    device.readLevels();
                    // Polls while status bit 0 shows a run in progress.
                    while (!aborted && (device.status & 1) == 1 && errors.length() == 0) {
                        InjectionSteps.prepareDevice(device);
                        device.readLevels();
                        refreshStatus();
                        if (aborted || errors.length() != 0)
                            break;
                        logger.info("проверка состояния выполнения теста ...");
                        pause(50);
                        if (!device.readLevels()) {
                            logger.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                        } else {
                            // Counts cycles already run as the total minus the counter of cycles
                            // left; with 1000 planned and 700 left this gives 300.
                            int cyclesRemain = cycleInject - (channel == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                            int cyclesRemainIn = cycleInject-device.inletCyclesLeft;
                            int cyclesRemainOut = cycleInject-device.outletCyclesLeft;

                            // Clamped at 0 so a level dip below the baseline never shows a
                            // negative progress value.
                            double levelIn = device.inletLevel-startLevelInlet;
                            if (levelIn<0) levelIn = 0;
                            double levelOut = device.outletLevel-startLevelOutlet;
                            if (levelOut<0) levelOut = 0;
                            if (cyclesRemain > 0) {
                                double levelDelta = channel == 2 ? (device.outletLevel-startLevelOutlet) : device.inletLevel-startLevelInlet;
                                double currentLevel = (channel == 2 ? device.outletLevel : device.inletLevel);
                                int int1 = (int) (levelDelta);
                                sList.add(new LevelSample(cyclesRemain, int1));

                                logger.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({})", p.getName(), startLevelInlet, (channel == 2 ? device.outletLevel : device.inletLevel), levelDelta, levelDelta / PumpController.inletScale);
                                // Per-cycle volume: level delta divided by cycles run and by
                                // inletScale / 1000. A delta of 600 over 300 cycles gives 2 /
                                // (inletScale / 1000).
                                double result = levelDelta / cyclesRemain / (PumpController.inletScale / 1000.0);

                                // остановка при достижении предела уровня
                                if ((channel == 2 ? device.outletLevel : device.inletLevel) >= inletLimit) {
                                    logger.error("stop injection by level: result {}, level {}, cycles {} rest {}", result, levelDelta, cyclesRemain, (channel == 2 ? device.outletCyclesLeft : device.inletCyclesLeft));
                                    device.stopInjection();
                                    break;
                                }

                                double coeff;

                                // A missing coefficient is saved as 1.0000000, a comma decimal is
                                // accepted, and a zero or negative value is reset to 1. A
                                // non-numeric value throws into the catch below and fails the
                                // test.
                                if (Database.getSetting("TEST_COEF_METER") == null  || Database.getSetting("TEST_COEF_METER").isEmpty()) {
                                    Database.saveSetting("TEST_COEF_METER", "1.0000000");

                                }
                                if ((coeff = Double.valueOf(Database.getSetting("TEST_COEF_METER").replace(",", ".")))<=0){
                                    coeff = 1;
                                    Database.saveSetting("TEST_COEF_METER", "1.0000000");
                                }
                                result = Measurements.roundTo(result * coeff,1);

                                // The cyclesIdle terms cancel, so response time is read when
                                // pressure and duration are above 333, duration is below 1111 and
                                // more than 20 cycles have run.
                                if (p.getPressure()>333 && p.getDuration()>333 && p.getDuration()<1111 && cyclesRemain+p.getCyclesIdle()>20+p.getCyclesIdle()){
                                    device.readResponseTime();
                                    p.setResponseTime(cnt+1,device.responseTime);
                                }
                                // Live results are stored only after more than 77 cycles so early
                                // noisy readings do not reach the table.
                                if (cyclesRemain > 77) {
                                    // Mode 2 computes inlet and outlet from their own counters and
                                    // scales. The slider of the other line shows its result with a
                                    // tenth as band, so an inlet result of 30 gives a band of 3.
                                    if (channelMode==2){
                                        // расчёт для входа
                                        if (cycleInject-device.inletCyclesLeft>0){
                                            p.setResultInlet(cnt+1,Math.max(0,Measurements.roundTo((device.inletLevel-startLevelInlet)/ ((cycleInject-device.inletCyclesLeft))/PumpController.inletScale*1000,1)));
                                        }

                                        // расчёт для обратки
                                        if (cycleInject-device.outletCyclesLeft>0){
                                            p.setResultOutlet(cnt+1,Math.max(0,Measurements.roundTo((device.outletLevel-startLevelOutlet) / ((cycleInject-device.outletCyclesLeft))/PumpController.outletScale*1000,1)));
                                        }
                                        if (p.isOutlet()){
                                            if (p.getResultInlet(cnt+1)!=null && p.getResultInlet(cnt+1)>0){
                                                progressBars[cnt].updateInletSlider(p.getResultInlet(cnt+1),p.getResultInlet(cnt+1)/10.0);
                                            }
                                        }else{
                                            if (p.getResultOutlet(cnt+1)!=null && p.getResultOutlet(cnt+1)>0){
                                                progressBars[cnt].updateOutletSlider(p.getResultOutlet(cnt+1),p.getResultOutlet(cnt+1)/10.0);
                                            }
                                        }
                                        progressBars[cnt].setOutletProgress(Measurements.roundTo(levelOut/(cyclesRemainOut)/PumpController.outletScale*1000,1));
                                        progressBars[cnt].setInletProgress(Measurements.roundTo(levelIn/(cyclesRemainIn)/PumpController.inletScale*1000,1));
                                    }else{
                                        // Mode 1 keeps one combined result and clears the separate
                                        // inlet and outlet values.
                                        p.setResult(cnt + 1, result);
                                        p.setResultInlet(cnt + 1, null);
                                        p.setResultOutlet(cnt + 1, null);

                                        if (cyclesRemain > 0 && levelDelta > 0.0) {
                                            TestPlan.data.get(index).setResult(cnt + 1, result);
                                            if (p.isOutlet())
                                                progressBars[cnt].setOutletProgress(Measurements.roundTo(levelDelta / cyclesRemain / (PumpController.inletScale / 1000.0) / cycleInject * cyclesRemain, 1));
                                            else
                                                progressBars[cnt].setInletProgress(Measurements.roundTo(levelDelta / cyclesRemain / (PumpController.inletScale / 1000.0) / cycleInject * cyclesRemain, 1));
                                        }
                                    }
                                    tableModel.fireTableRowsUpdated(index, index);
                                }

                                progressBars[cnt].progressBar.setIndeterminate(true);

                                // Для быстрого теста
                                if (fastTest > 0 && result > 0 && Math.abs(result0 - result) < fastTest) {
                                    if (++linear > 2) {
                                        logger.debug("stop injection: result {}, level {}, cycles {} rest {}", result, levelDelta, cyclesRemain, (channel == 2 ? device.outletCyclesLeft : device.inletCyclesLeft));
                                        device.stopInjection();
                                        pause(20);
                                        refreshStatus();
                                    }
                                } else {
                                    logger.debug("reset injection {}",Math.abs(result0 - result));
                                    linear = 0;
                                }

                                // In fast mode a level delta of 500 also ends the run early.
                                if (fastTest > 0 && levelDelta >= 500) {
                                    logger.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", result, levelDelta, cyclesRemain, (channel == 2 ? device.outletCyclesLeft : device.inletCyclesLeft),500);
                                    device.stopInjection();
                                }
                                // Stored so the next reading can be compared with this one.
                                result0 = result;
                                pause(50);
                            }
                        }
                        if (aborted || errors.length() > 0)
                            break;

                        // After each reading, waits up to 1 s while bit 0 of status stays set
                        // before polling again.
                        long shutdownSignal = System.currentTimeMillis() + 1000;

                        // Ждем сигнала готовности
                        while (shutdownSignal > System.currentTimeMillis()
                                && (device.status & 1) == 1
                                && !aborted
                                && errors.length() == 0) {
                            logger.trace("Pause waitTest {} - проверка состояния выполнения теста",shutdownSignal-System.currentTimeMillis());
                            refreshStatus();
                            pause(50);
                        }
                        System.currentTimeMillis();
                    }
                    // Pressure control type 3 injectors go back to 300 once the run ends.
                    if (errors.length()==0 && injector.getPressureControl()==3){
                        device.setPressure(300);
                    }

                    if (aborted || errors.length() != 0) {
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }
                    logger.info("{}","Окончательный замер уровня жидкости!");
                    // Settle time is 2000 ms, plus 8000 when filling is above 200, minus 8000 for
                    // ISA rows. An ISA row with filling 150 gets −6000, so it does not wait at
                    // all.
                    long pressureUntil = System.currentTimeMillis() + 2000;
                    if (TestPlan.data.get(index).getFilling()>200)
                        pressureUntil += 8000;
                    if (TestPlan.data.get(index).getName().contains("ISA"))
                        pressureUntil -= 8000;

                    InjectionSteps.prepareDevice(device);

                    // Ждем некоторое время для стабилизации
                    while (!aborted && errors.length()==0 && pressureUntil > System.currentTimeMillis()) {
                        logger.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ",pressureUntil-System.currentTimeMillis());
                        refreshStatus();
                        pause(50);
                    }

                    // The final result uses a fresh trimmed average after the settle time.
                    if (!measureLevel()) {
                        errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                        TestPlan.data.get(index).setResult(cnt + 1, null);
                        return false;
                    }
                    logger.info("{}","Финальный замер уровня жидкости для СВ! {}",startLevelInlet);
                    double startMod = 0 * PumpController.inletScale;
                    if ((device.inletLevel - startLevelInlet) / PumpController.inletScale > 0
                            && p.getFilling() >= 0 && p.getFilling() <= 3 && p.isInlet()) {
                        startLevelInlet += startMod;
                    }
                    // финальная обработка результата
                    double levelDelta = (channel == 2 ? device.outletLevel : device.inletLevel) - (channel == 2 ? startLevelOutlet : startLevelInlet);
                    int cyclesRemain = cycleInject - (channel == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);

                    // When no cycle ran, the row keeps whatever result the polling stored and the
                    // method still returns true.
                    if (cyclesRemain>0){
                        int int1 = (int) (levelDelta);
                        sList.add(new LevelSample(cyclesRemain, int1));

                        double inletRez = 0;
                        double outletRez = 0;
                        // In mode 2 both lines get their own result. With checkOutletByTime and
                        // injector power 24, the outlet value is scaled by frequency / 1000, so
                        // 5.0 at frequency 600 becomes 3.0.
                        if (channelMode==2 && cycleInject-device.inletCyclesLeft>0){
                            inletRez = (device.inletLevel-startLevelInlet)/ ((cycleInject-device.inletCyclesLeft))/ PumpController.inletScale*1000;
                            p.setResultInlet(cnt+1,Math.max(0,Measurements.roundTo(inletRez,1)));
                        } else {
                            p.setResultInlet(cnt+1,null);
                        }
                        if (channelMode==2 && cycleInject-device.outletCyclesLeft>0){
                            outletRez = (device.outletLevel-startLevelOutlet) / ((cycleInject-device.outletCyclesLeft))/ PumpController.outletScale*1000;
                            if (checkOutletByTime && injector.getPower() == 24) {
                                outletRez = outletRez*p.getFrequency()/1000.0;
                            }
                            p.setResultOutlet(cnt+1,Math.max(0,Measurements.roundTo(outletRez,1)));
                        }
                        else {p.setResultOutlet(cnt+1,null);}
                        // Mode 1 derives both the inlet and outlet results from the inlet level
                        // and counter, depending on the row's type.
                        if (channelMode==1 && cycleInject-device.inletCyclesLeft>0){
                            if (p.isInlet()) {
                                inletRez = (device.inletLevel - startLevelInlet) / ((cycleInject - device.inletCyclesLeft)) / PumpController.inletScale * 1000;
                                p.setResultInlet(cnt + 1, Math.max(0, Measurements.roundTo(inletRez, 1)));
                            }
                            if (p.isOutlet()) {
                                outletRez = (device.inletLevel - startLevelInlet) / ((cycleInject - device.inletCyclesLeft)) / PumpController.inletScale * 1000;
                                if (checkOutletByTime && injector.getPower() == 24) {
                                    outletRez = outletRez*p.getFrequency()/1000.0;
                                }
                                p.setResultOutlet(cnt + 1, Math.max(0, Measurements.roundTo(outletRez, 1)));
                            }
                        }
                        // The row's main result is the outlet value for outlet rows and the inlet
                        // value otherwise, never below 0.
                        double finalResult;
                        if (p.isOutlet()){
                            finalResult = Math.max(0, Measurements.roundTo(outletRez, 1));
                        }else{
                            finalResult = Math.max(0, Measurements.roundTo(inletRez, 1));
                        }
                        TestPlan.data.get(index).setResult(cnt + 1, finalResult);

                        tableModel.fireTableRowsUpdated(index, index);
                        if (TestPlan.data.get(index).isOutlet()) {
                            progressBars[cnt].setOutletProgress(finalResult);
                            // With filling 20 and variation 5, an outlet result of 26 sets an
                            // error, which stops the remaining steps.
                            if (breakOutlet && finalResult>TestPlan.data.get(index).getFilling()+TestPlan.data.get(index).getVariation()){
                                errors.append("Уровень замера \"обратки\" превысил допустимый предел!");
                            }
                        } else {
                            progressBars[cnt].setInletProgress(finalResult);
                        }
                        logger.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({}) {}", p.getName(), startLevelInlet, (channel == 2 ? device.outletLevel : device.inletLevel), levelDelta, levelDelta / PumpController.inletScale,cycleInject);
                    }
                    cycleOuter = 0;
                } else {
                    // Adds the message only when no earlier error explains the failure.
                    if (errors.length() == 0 && !aborted)
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                    break;
                }
            }

            // Logs per-cycle volume for each sample; samples with zero cycles log 0.
            for (LevelSample e :sList) {
                double q = e.cycles==0 ? 0.0 : (double) e.level / (e.cycles);
                logger.debug("Q={}",  q / PumpController.inletScale * 1000);
            }
            if (injector.getInjectorType() == 1 && injector.getPiezo() == 1)
                TestPlan.data.get(index).getName().contains("ST");
            return true;
        } catch (Exception ex) {
            logger.error("Error WaitTest:", ex);
            ex.printStackTrace();
            if (errors.length() == 0)
                errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        }
        return false;
    }

    /**
     * Sets blowStarted before delegating, so a failed attempt still counts as the one allowed run.
     */
    private boolean runBlowing() {
        if (errors.length()!=0 || aborted) return false;
        blowStarted = true;
        return InjectionSteps.runBlowing(errors, device, injector, selected, progressBars);
    }

    private boolean runWarming() {
        if (errors.length()!=0 || aborted) return false;
        warmStarted = true;
        return InjectionSteps.runWarming(errors, device, injector, selected, progressBars);
    }

    /**
     * Takes five level readings 200 ms apart, sorts each side and averages the middle three.
     * Readings 410, 402, 405, 399, 430 give (402 + 405 + 410) / 3 ≈ 405.67. The averages are
     * written back with the counters unchanged; a failed read returns false without writing.
     */
    private boolean measureLevel() {
        double[] result_i = new double[5];
        double[] result_o = new double[5];
        logger.debug("----------------------------------");
        for (int i = 0; i < 5; i++) {
            logger.debug("LiquidLevel {}", i);
            if (device.readLevels()) {
                result_i[i] = device.inletLevel;
                result_o[i] = device.outletLevel;
            } else {
                return false;
            }
            pause(200);
        }
        // Усреднение без минимального и максимального замеров
        double sum = 0;
        Arrays.sort(result_i);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            sum += result_i[i];
            logger.debug("LiquidLevel {} {}", i, result_i[i]);
        }
        device.setInletLevel(sum / 3.0D, device.inletCyclesLeft);
        sum = 0;
        Arrays.sort(result_o);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            sum += result_o[i];
            logger.debug("LiquidLevel {} {}", i, result_o[i]);
        }
        device.setOutletLevel(sum / 3.0D, device.outletCyclesLeft);
        return true;
    }

    /**
     * Counts consecutive failed contacts with the bench; any success resets it.
     */
    private int stallCount = 0;

    /**
     * More than five failed contacts in a row set an error. Otherwise, at most every 500 ms,
     * status is read twice 100 ms apart, device error text becomes a test error, and an idle
     * device resets the count.
     */
    private void refreshStatus() {
        if (device.isConnected()) stallCount = 0;
        else
            stallCount++;
        if (stallCount > 5){
            errors.append("Стенд не овечает!");
            return;
        }
        if (System.currentTimeMillis() >= nextStatusTime && !aborted && errors.length() == 0) {
            if (device.readStatus()) stallCount = 0;
            else stallCount++;
            if (!device.errorText.isEmpty()) {
                errors.append(device.errorText);
            }
            pause(100);

            if (device.readStatus()) stallCount = 0;
            else stallCount++;
            if (device.isIdle()) stallCount = 0;
            nextStatusTime = System.currentTimeMillis() + 500;
            pause(100);
        }
    }

    /**
     * Pairs cycles run with the whole-unit level delta at one reading; waitTest collects them only
     * for the per-sample debug log.
     */
    final class LevelSample
    {

        int cycles;
        int level;

        public LevelSample(int cycles, int level)
        {
            this.cycles = cycles;
            this.level = level;
        }
    }
}
