/*
 * Runs one injector test session on the bench as a Swing background worker, driving the pump
 * controller, the per-channel panels and the shared TestPlan.data table. The constructor reads
 * settings and the pressure sensor, drops some tests, orders the selected ones into planIndexes
 * (ISA tests first, then LT tests, then the rest) and clears earlier results. doInBackground then
 * primes the bench and, for every planned test and every selected channel, optionally blows and
 * warms before measurePlan performs the measurement and writes results back into the plan. The
 * errors builder and the cancelled flag are the shared stop signal: the loops check them, and
 * pause() stops sleeping once either is set. done() runs on the event thread afterwards, writes
 * the label and text reports, shows the outcome and re-enables the UI.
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
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang3.SerializationUtils;
import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.ExternalPort;
import port.LabelSocket;
import port.V2.PumpController;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.OpenType;
import app.injection.TestPlan;
import ui.dialog.FrParamController;
import ui.gaure.Power;

/**
 * Задача выполнения инжекторного тестирования на стенде: формирует порядок тестов (включая
 * ISA Detection), управляет клапанами и сливом, опрашивает стенд, запускает инжекцию,
 * ведёт замеры уровней и рассчитывает результаты. В {@code done()} формирует отчёт для этикетки,
 * отправляет его на принтер этикеток, сохраняет текстовый отчёт и сообщает результат оператору.
 */
public class InjectorTestTask extends SwingWorker<Object, Object> {
    private static final Logger logger = LoggerFactory.getLogger(InjectorTestTask.class);
    /**
     * Holds 1.0 when TEST_FAST_TEST is "1" and 0.0 otherwise. In measurePlan it is both the switch
     * for early stopping and the tolerance: a live result that differs from the previous one by
     * less than 1.0 counts as stable, and in fast mode a level rise of 500 or more also stops
     * injection.
     */
    private final double fastTestFlag;
    /**
     * Absolute level ceiling in meter units, read from MEASURE_LIMIT_INLET and truncated to int,
     * with 3500 kept when the setting is missing or not a number. measurePlan stops injection when
     * the active meter reaches it. It also uses the value, or half of it by integer division (1750
     * for 3500), to decide whether to drain before a measurement.
     */
    private final int measureLimitInlet;

    /**
     * Ожидание слива жидкости, мс
     */
    private final int runoffWaitMs;

    /**
     * Число каналов измерения (1 или 2)
     */
    private final int channelCount;

    /**
     * When TEST_CHECK_OUTLET_BY_TIME is "1", the final outlet result is multiplied by the plan
     * frequency / 1000 for injectors whose power is exactly 24; for example, 24.0 at frequency 600
     * becomes 14.4.
     */
    private final boolean checkOutletByTime;
    /**
     * When TEST_BREAK_OUTLET is "1", a final outlet result above the table row's filling plus
     * variation appends an error, and that error stops the remaining tests.
     */
    private final boolean breakOutlet;

    /**
     * Устройство для стенда
     */
    private final PumpController device;

    /**
     * Форсунка
     */
    private final Injector injector;

    /**
     * Массив выбранных каналов
     */
    private final boolean[] selected;

    /**
     * Интерфейсные элементы каналов
     */
    private final MeasurePanel[] bars;

    /**
     * Кнопка запуска
     */
    private final JButton startButton;

    /**
     * Таблица с синхронизированными данными
     */
    private final AbstractTableModel tableModel;

    /**
     * Порядок выполнения тестов (индексы в плане)
     */
    private final LinkedList<Integer> planIndexes;

    /**
     * Мощность форсунки на момент запуска
     */
    private final Integer basePower;

    /**
     * Набор напряжений для обнаружения ISA-класса
     */
    private final int[] isaVoltages;

    /**
     * Сохранять текстовый отчёт и при ISA-детекции
     */
    private final boolean saveReport;

    /**
     * Панель управления мощностью
     */
    private final Power powerPanel;

    /**
     * maxPressure is the highest pressure among the selected tests, with null counting as 0.
     * pressureLimit is the bench sensor value read at construction. A positive limit below that
     * maximum puts an error into errors before the run starts.
     */
    private int maxPressure = 0;
    private int pressureLimit = 0;
    /**
     * Set when any selected test uses valve 2. The warm-up after the plan then switches the
     * backpressure valve on and calls warmUp for piezo injectors, even when the injector type is
     * not 1.
     */
    private boolean valve2Present = false;
    /**
     * Two-channel pairing state. When a selected outlet test and a selected inlet test share
     * pressure, duration, idle cycles and valve, only the inlet test is run and its readings are
     * copied to the outlet test. Every later match overwrites the pair, so the last matching pair
     * wins and linkedPair reflects only that pair's cycle check. pairInlet and pairOutlet stay set
     * even when linkedPair ends up false.
     */
    private boolean linkedPair = false;
    private TestPlan pairInlet = null;
    private TestPlan pairOutlet = null;

    /**
     * Set when the injector's open type has an extra entry. measurePlan then programs actuator
     * power, limit, impulse, pressure and timing for each run, pollDevice reads the actuator, and
     * the cleanup in doInBackground zeroes those settings.
     */
    private boolean actuatorMode = false;

    /**
     * Инициализация задачи: читает настройки стенда и программы, формирует порядок тестов
     * и сбрасывает прошлые результаты.
     *
     * @param sender       связь со стендом
     * @param powerPanel   элементы управления мощностью (для отображения классов ISA)
     * @param injector     текущая форсунка
     * @param selected     массив отмеченных каналов замера
     * @param bars         интерфейсные блоки результатов для каждого канала
     * @param startButton  ссылка на кнопку запуска (блокируется на время выполнения)
     * @param tableModel   таблица данных с отображением результатов
     * @param isaVoltarges список напряжений для сканирования
     * @param saveReport   флаг сохранения отчета
     */
    public InjectorTestTask(PumpController sender, Power powerPanel, Injector injector, boolean[] selected, MeasurePanel[] bars, JButton startButton, AbstractTableModel tableModel, int[] isaVoltarges, boolean saveReport) {
        // Elapsed time reported in done() and added to FILTER_WORK is counted from here, so time
        // between construction and execute() is included.
        this.startTime = System.currentTimeMillis();
        this.saveReport = saveReport;
        // The sensor is read before sensorPressure is copied, so pressureLimit reflects the bench
        // at construction. A value of 0 or below disables the pressure check further down.
        sender.readPressureSensor();
        this.pressureLimit = sender.sensorPressure;
        this.errors = new StringBuilder();
        this.cancelled = false;
        this.blowingDone = false;
        this.warmingDone = false;
        this.device = sender;
        this.injector = injector;

        this.startLevelInlet = 0;
        this.bars = bars;
        this.startButton = startButton;
        this.tableModel = tableModel;
        this.basePower = injector.getPower();
        this.selected = selected;
        this.powerPanel = powerPanel;
        this.isaVoltages = isaVoltarges;
        this.planIndexes = new LinkedList<>();

        sender.resetState();
        // Each matching test is deleted and the for-each is abandoned with break, then the scan
        // starts again from the front, so the list is never walked further after a delete. The
        // loop ends once a full scan finds no match. Matching is by exact name, so a name such as
        // "QR-2" survives here and is skipped later in doInBackground by substring.
        for (boolean watch = true; watch; ) {
            watch = false;
            // удаляем тесты VSC, QR, IIC, IMA; повторяем, пока есть что удалять
            for (TestPlan test : TestPlan.data) {
                if (test.getName().equals("VSC") || test.getName().equals("QR") || test.getName().equals("IIC") || test.getName().equals("IMA")) {
                    test.delete();
                    watch = true;
                    break;
                }
            }
        }

        // Поиск максимального давления и тестов ISA детекции
        for (int current = 0; current < TestPlan.data.size(); current++) {
            // Only selected tests count toward maxPressure, and a null pressure counts as 0.
            if (TestPlan.data.get(current).isSelected()) {
                maxPressure = Math.max(maxPressure, TestPlan.data.get(current).getPressure() == null ? 0 : TestPlan.data.get(current).getPressure());
                //  ISA DETECTION
                if (TestPlan.data.get(current).getName().contains("ISA") && isaVoltarges.length > 0) {
                    // ISA detection setup for an ISA test when voltages were given. For each
                    // selected channel, the injector's ISA power and all four result kinds are
                    // cleared, and the test index is queued first. The fixed bound of 4 means
                    // selected must hold at least four entries.
                    for (int i = 0; i < 4; i++) {
                        if (selected[i]) {
                            injector.setISAPower(i + 1, null);
                            TestPlan.data.get(current).setResult(i + 1, null);
                            TestPlan.data.get(current).setResultInlet(i + 1, null);
                            TestPlan.data.get(current).setResultOutlet(i + 1, null);
                            TestPlan.data.get(current).setResultActuator(i + 1, null);
                        }
                    }
                    // indexOf acts as a membership check, so an index is queued only once even if
                    // later passes meet it again.
                    if (isaVoltarges.length > 0 && planIndexes.indexOf(current) < 0) {
                        planIndexes.add(current);
                    }
                }
            }
        }
        // Порядок: сначала ISA, затем LT, затем остальные
        for (int i = 0; i < TestPlan.data.size(); i++) {
            // Second pass: records whether any selected test uses valve 2 and queues LT tests
            // after the ISA ones. Example: selected rows [A, ISA, LT, B] with voltages given
            // produce planIndexes [1, 2, 0, 3].
            if (TestPlan.data.get(i).isSelected()) {
                if (TestPlan.data.get(i).getValve().equals(2)) {
                    valve2Present = true;
                }
                if (TestPlan.data.get(i).getName().contains("LT") && planIndexes.indexOf(i) < 0) {
                    planIndexes.add(i);
                }
            }
        }
        // Every remaining selected test is appended in table order. An ISA test without voltages
        // lands here and is skipped later, because doInBackground runs ISA tests only when
        // voltages exist.
        for (int i = 0; i < TestPlan.data.size(); i++) {
            if (TestPlan.data.get(i).isSelected()) {
                if (planIndexes.indexOf(i) >= 0) {
                    continue;
                }
                planIndexes.add(i);
            }
        }

        // Сброс результатов
        for (TestPlan test : TestPlan.data) {
            // Clears results, response time and close power for selected non-ISA tests on the
            // selected channels. ISA test results are kept here; only the ISA setup above clears
            // them.
            for (int i = 0; i < 4; i++) {
                if (!test.getName().contains("ISA")) {
                    if (selected[i]) {
                        if (test.isSelected()) {
                            test.setResult(i + 1, null);
                            test.setResultInlet(i + 1, null);
                            test.setResultOutlet(i + 1, null);
                            test.setResultActuator(i + 1, null);
                            test.setResponseTime(i + 1, 0);
                            test.setPowerClose(i + 1, null);
                        }
                    }
                }
            }
        }
        // Table refresh so the cleared cells show before the run starts.
        tableModel.fireTableDataChanged();
        // Every panel is reset, selected or not, so values left from a previous session disappear.
        for (MeasurePanel actPanel : bars) {
            actPanel.progressBar.setValue(0);
            actPanel.progressBar.setIndeterminate(false);
            actPanel.progressBar.setString("...");
            actPanel.setInletProgress(0);
            actPanel.updateInletSlider(0, 0);
            actPanel.setOutletProgress(0);
            actPanel.updateOutletSlider(0, 0);
        }
        // Stored ISA powers below 70 are discarded. A null ISA power makes measurePlan fall back
        // to basePower.
        for (int i = 1; i <= 4; i++) {
            if (injector.getISAPower(i) != null) {
                if (injector.getISAPower(i) < 70) {
                    injector.setISAPower(i, null);
                }
            }
        }
        int openType = sender.channelCount;
        // The channel count comes from the fifth character of the bench code (split("") gives one
        // string per character, index 4), looked up in FrParamController.codeOptions. Positions 2,
        // 3 or 4 mean two measuring channels; any other position, including not found (-1), means
        // one.
        int codeOptionsCnt = Arrays.asList(FrParamController.codeOptions).indexOf(sender.code.split("")[4]);
        channelCount = (codeOptionsCnt >= 2 && codeOptionsCnt <= 4) ? 2 : 1;
        //Время ожидания слива жидкости
        int runOffWait = 5000;
        // The runoff setting is in seconds and is multiplied by 1000, so "3" gives 3000 ms. An
        // empty, missing or non-numeric value keeps 5000. A value of 0 turns the post-drain
        // waiting loops off entirely.
        if (Database.getSetting("TEST_WAIT_RUNOFF") != null && !Database.getSetting("TEST_WAIT_RUNOFF").isEmpty()) {
            try {
                runOffWait = 1000 * Integer.valueOf(Database.getSetting("TEST_WAIT_RUNOFF"));
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        this.runoffWaitMs = runOffWait;
        // Both flags need the exact value "1". Any other value, including empty or missing, leaves
        // them false.
        this.breakOutlet = Database.getSetting("TEST_BREAK_OUTLET") != null && !Database.getSetting("TEST_BREAK_OUTLET").isEmpty() && Database.getSetting("TEST_BREAK_OUTLET").equals("1");
        this.checkOutletByTime = Database.getSetting("TEST_CHECK_OUTLET_BY_TIME") != null && !Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").isEmpty() && Database.getSetting("TEST_CHECK_OUTLET_BY_TIME").equals("1");
        this.fastTestFlag = Database.getSetting("TEST_FAST_TEST") != null && Database.getSetting("TEST_FAST_TEST").equals("1") ? 1.0 : 0.0;
        // проверка сенсора давления
        if (this.pressureLimit > 0) {
            // An error set here makes doInBackground return at once, before any job record or
            // bench command. Example: a sensor value of 1800 and a selected test at 2000 yield the
            // error.
            if (this.maxPressure > this.pressureLimit) {
                this.errors.append(ResourceBundle.getBundle("locale").getString("ERROR_PRESSURE_SENSOR_LIMIT"));
            }
        }
        // Double.valueOf throws for a missing or malformed setting, and the catch keeps 3500.
        double measureLimigInlet = 3500.0;
        try {
            measureLimigInlet = Double.valueOf(Database.getSetting("MEASURE_LIMIT_INLET"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.measureLimitInlet = (int) measureLimigInlet;
        // For injector type 2, every LT and DL test, selected or not, is switched to valve 0 on
        // the shared TestPlan objects. measurePlan then turns both the backpressure and vacuum
        // valves off for those tests.
        if (injector.getInjectorType() == 2) {
            for (TestPlan test : TestPlan.data) {
                if (test.getName().contains("LT") || test.getName().contains("DL")) {
                    test.setValve(0);
                }
            }
        }
        // двухканальный тест, склейка тестов
        if (this.channelCount == 2) {
            // Work cycles for both tests of a candidate pair are recomputed from their fillings.
            // Pairing is rejected when one side needs fewer than 100 cycles and the other more
            // than 100, for example 80 and 120; a side with exactly 100 never causes rejection.
            for (TestPlan outletTP : TestPlan.data) {
                if (outletTP.isSelected() && outletTP.isOutlet()) {
                    for (TestPlan inletTP : TestPlan.data) {
                        if (inletTP.isSelected() && inletTP.isInlet()) {
                            // Pressure is compared with Objects.equals because it may be null. The
                            // other fields are compared with equals called on the outlet test's
                            // value.
                            if (Objects.equals(outletTP.getPressure(), inletTP.getPressure()) && outletTP.getDuration().equals(inletTP.getDuration()) && outletTP.getCyclesIdle().equals(inletTP.getCyclesIdle()) && outletTP.getValve().equals(inletTP.getValve())) {
                                linkedPair = true;
                                pairOutlet = outletTP;
                                pairInlet = inletTP;
                                pairOutlet.setCyclesWork(PumpController.cyclesFor(pairOutlet.getFilling()));
                                pairInlet.setCyclesWork(PumpController.cyclesFor(pairInlet.getFilling()));
                                if (pairOutlet.getCyclesWork() < 100 && pairInlet.getCyclesWork() > 100 || pairInlet.getCyclesWork() < 100 && pairOutlet.getCyclesWork() > 100) {
                                    linkedPair = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        if (injector.getOpenTypeID() != null && OpenType.getExtra(injector.getOpenTypeID()) != null) {
            actuatorMode = true;
        }
    }

    /**
     * Запрос отмены теста
     */
    boolean cancelled = false;
    /**
     * Shared error text. Any content stops the loops and makes pause() return without sleeping.
     * done() shows the whole text in one HTML dialog and then skips the text report.
     */
    final StringBuilder errors;
    /**
     * One flag per channel (four, fixed). It is set when scale-profile calibration has run for
     * that channel on an open-type-18 injector, so calibration happens once per channel per
     * session.
     */
    private boolean[] injectedOnce = new boolean[]{false, false, false, false};
    /**
     * Each flag is set by blow() or warm() before the step runs, so a step is not repeated even if
     * it fails. When stPending is set, doInBackground resets blowingDone so blowing runs again
     * before the next channel.
     */
    private boolean blowingDone, warmingDone;
    private long startTime;
    /**
     * Baseline levels shared by runPiezoProduction and measurePlan. Each measurement overwrites
     * them before injecting, and live and final results are level rises above them.
     */
    private double startLevelInlet;
    private double startLevelOutlet;
    private int maxPlanPressure = 0;

    /**
     * Основной цикл тестирования форсунки: выполняет продувку, опрашивает стенд, запускает план
     * замеров (ISA detection, тесты, прогрев, повторную продувку), собирает результаты в панели и
     * накапливает ошибки для оператора.
     *
     * @return {@code false}, если не удалось запустить начальную продувку, иначе {@code null}
     */
    @Override
    protected Object doInBackground() {
        // A constructor-time error (the pressure limit) returns here before any bench command;
        // done() then shows it.
        if (errors.length() > 0) {
            return null;
        }
        // Поиск максимального давления
        for (TestPlan plan : TestPlan.data) {
            maxPlanPressure = Math.max(maxPlanPressure, plan.getPressure() == null ? 0 : plan.getPressure());
        }
        // The job record names the operation "ISA" when voltages were given and "TEST" otherwise.
        // An ISA job counts one test, while a TEST job counts the selected tests. lCounter is the
        // number of selected channels, e.g. {true, false, true, false} gives 2. The finally block
        // writes the same record again with status 0.
        String operation = "TEST";
        logger.debug("START TEST");
        device.resetState();
        int lCounter = 0;
        for (boolean c : selected) {
            if (c) {
                lCounter++;
            }
        }
        if (isaVoltages.length > 0) {
            operation = "ISA";
        }
        int testCount = 1;
        if (operation.equals("TEST")) {
            testCount = 0;
            for (TestPlan test : TestPlan.data) {
                if (test.isSelected()) {
                    testCount++;
                }
            }
        }
        Database.insertJob(1, operation, 1, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), lCounter, testCount);
        logger.debug("Форсунка - {}", injector);
        try {
            // The start button stays disabled for the run; done() re-enables it unless the session
            // was cancelled.
            startButton.setEnabled(false);
            InjectionSteps.prepareDevice(device);
            device.clearAlarms();
            pollDevice();
            // Initial blowing start for piezo injectors of type 1 or 4 while blowing is still due.
            // The first selected channel becomes the 1-based target (1 when none is selected).
            // Following measurePlan's argument order, the bench receives general settings and a
            // start in mode 0 with frequency 600, 50 idle cycles, 2000 cycles, duration 2500 and
            // power 125.
            if (injector.getInjectorType() == 1 || injector.getInjectorType() == 4) {
                if (injector.getPiezo() == 1) {
                    if (errors.length() == 0) {
                        if (injector.isBlowing() && !blowingDone) {
                            int gid = 1;
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    gid = i + 1;
                                    break;
                                }
                            }
                            if (!device.sendGeneralSettings(injector.getOpenTypeID(), gid)) {
                                if (!cancelled && errors.length() == 0) {
                                    errors.append(ResourceBundle.getBundle("locale").getString("ERROR_INSTALL_BASE_PARAMS."));
                                }
                            }
                            // A failed start here returns false from doInBackground; the finally
                            // block still runs its shutdown and writes the job record.
                            if (errors.length() == 0 && !device.startTest(0, 600, 50, 2000, 2500, 125)) {
                                errors.append("Не удалость отправить комманду запуска теста!");
                                return false;
                            }
                        }
                    }
                }
            }

            // Piezo injectors get pressure 300 and non-piezo injectors (piezo == 0) get 800 before
            // the motor starts. Other piezo values get no preset.
            if (!cancelled && errors.length() == 0) {
                if (injector.getPiezo() == 1) {
                    if (!device.setPressure(300)) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
                    }
                }
            }
            if (!cancelled && errors.length() == 0) {
                if (injector.getPiezo() == 0) {
                    if (!device.setPressure(800)) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
                    }
                }
            }
            // For type 1 piezo injectors, the start is repeated with the channel count as mode and
            // 1 idle cycle. Status is then read every 100 ms for 5 s unless an error appears.
            // blowingDone stays false here, so blowing still runs per channel in the test loop.
            if (injector.isBlowing() && !blowingDone) {
                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                    int gid = 0;
                    for (int i = 0; i < selected.length; i++) {
                        if (selected[i]) {
                            gid = i;
                            break;
                        }
                    }
                    if (!device.sendGeneralSettings(injector.getOpenTypeID(), gid + 1)) {
                        if (!cancelled && errors.length() == 0) {
                            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                        }
                    }
                    if (errors.length() == 0 && !device.startTest(channelCount, 600, 1, 2000, 2500, 125)) {
                        errors.append("Не удалость отправить комманду запуска теста!");
                    }
                    long endTime = System.currentTimeMillis() + 5000;
                    while (errors.length() == 0 && endTime > System.currentTimeMillis()) {
                        device.readStatus();
                        pause(100);
                    }
                }
            }
            if (!cancelled && errors.length() == 0) {
                if (!device.startMotor()) {
                    errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ЗАПУСТИТЬ ДВИГАТЕЛЬ!"));
                }
            }
            // Polling here moves any bench alarm text into errors, which keeps the plan loop from
            // starting.
            pollDevice();
            if (!cancelled && errors.length() == 0) {
                // The label lets ISA detection jump straight to the next planned test. Filters, in
                // order: unselected tests; ISA tests when no voltages were given; names containing
                // MDP, IMA, QR or IIC; C2I or C3I names without the dash variant ("C2I-1" runs,
                // "C2I" does not); and the outlet half of a linked pair, whose results come from
                // its inlet partner.
                plans:
                for (int actPos : planIndexes) {
                    if (TestPlan.data.get(actPos).isSelected()) {
                        if (!TestPlan.data.get(actPos).getName().contains("ISA") || isaVoltages.length != 0) {
                            if (TestPlan.data.get(actPos).getName().contains("MDP")) {
                                continue;
                            }
                            if (TestPlan.data.get(actPos).getName().contains("IMA") || TestPlan.data.get(actPos).getName().contains("QR") || TestPlan.data.get(actPos).getName().contains("IIC")) {
                                continue;
                            }
                            if (TestPlan.data.get(actPos).getName().contains("C2I") && !TestPlan.data.get(actPos).getName().contains("C2I-")) {
                                continue;
                            }
                            if (TestPlan.data.get(actPos).getName().contains("C3I") && !TestPlan.data.get(actPos).getName().contains("C3I-")) {
                                continue;
                            }
                            if (linkedPair && TestPlan.data.get(actPos).equals(pairOutlet)) {
                                continue;
                            }
                            // Checked per test before any bench preparation, so an error from the
                            // previous test or channel ends the plan loop here.
                            if (cancelled || errors.length() > 0) {
                                break;
                            }
                            InjectionSteps.prepareDevice(device);
                            for (int i = 0; i < selected.length; i++) {
                                if (selected[i]) {
                                    bars[i].updateOutletSlider(0, 0);
                                    bars[i].setOutletProgress(0);
                                    bars[i].setInletProgress(0);
                                    bars[i].progressBar.setValue(0);
                                    bars[i].progressBar.setString(TestPlan.data.get(actPos).getName());
                                    bars[i].setForeground(Color.BLACK);
                                }
                            }
                            // Channels are measured one after another. Index i is shared by
                            // selected and bars, and the bench receives it as the 1-based channel
                            // number i + 1.
                            for (int i = 0; i < selected.length; i++) {
                                if (cancelled || errors.length() > 0) {
                                    break;
                                }
                                if (selected[i]) {
                                    // stPending is left set by a piezo type-1 ST measurement.
                                    // Clearing blowingDone makes this channel blow again before it
                                    // is measured.
                                    if (stPending) {
                                        blowingDone = false;
                                    }
                                    InjectionSteps.prepareDevice(device);
                                    InjectionSteps.prepareDevice(device);
                                    pause(50);
                                    bars[i].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                                    // Only this and later channels are reset, so panels of
                                    // channels already measured for this test keep their values.
                                    for (int j = 0; j < selected.length; j++) {
                                        if (selected[j]) {
                                            if (j >= i) {
                                                bars[j].updateOutletSlider(0, 0);
                                                bars[j].setOutletProgress(0);
                                                bars[j].setInletProgress(0);
                                                bars[j].progressBar.setValue(0);
                                                bars[j].progressBar.setString(TestPlan.data.get(actPos).getName());
                                                bars[j].setForeground(Color.BLACK);
                                            }
                                        }
                                    }
                                    InjectionSteps.prepareDevice(device);
                                    pause(50);
                                    // Per-channel blowing while still due. Type 1 piezo injectors
                                    // first get runPiezoProduction for this channel, then blow()
                                    // runs the general blowing. A false return from either, or an
                                    // error, breaks the channel loop, and the next plan iteration
                                    // stops if errors were set.
                                    if (errors.length() == 0 && injector.isBlowing() && !blowingDone) {
                                        if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                            if (!runPiezoProduction(i)) {
                                                break;
                                            }
                                            if (errors.length() > 0) {
                                                break;
                                            }
                                        }
                                        if (!blow())
                                            break;
                                        for (int j = 0; j < selected.length; j++) {
                                            if (selected[j]) {
                                                bars[j].updateOutletSlider(0, 0);
                                                bars[j].setOutletProgress(0);
                                                bars[j].setInletProgress(0);
                                                bars[j].progressBar.setValue(0);
                                                bars[j].progressBar.setString(TestPlan.data.get(actPos).getName());
                                                bars[j].setForeground(Color.BLACK);
                                            }
                                        }
                                    }
                                    // Warming runs at most once per session through warmingDone,
                                    // and never right before an LT test. If the first tests are
                                    // LT, warming waits for the first non-LT test.
                                    if (injector.isWarming() && !warmingDone) {
                                        if (!TestPlan.data.get(actPos).getName().contains("LT")) {
                                            if (!warm()) {
                                                break;
                                            }
                                            for (int j = 0; j < selected.length; j++) {
                                                if (selected[j]) {
                                                    bars[j].updateOutletSlider(0, 0);
                                                    bars[j].setOutletProgress(0);
                                                    bars[j].setInletProgress(0);
                                                    bars[j].progressBar.setValue(0);
                                                    bars[j].progressBar.setString(TestPlan.data.get(actPos).getName());
                                                    bars[j].setForeground(Color.BLACK);
                                                }
                                            }
                                        }
                                    }
                                    bars[i].setForeground(Color.BLACK);
                                    bars[i].progressBar.setIndeterminate(true);
                                    bars[i].progressBar.setValue(100);
                                    bars[i].progressBar.setString(TestPlan.data.get(actPos).getName());

                                    // Подбор профиля шкалы по тесту VE2 (тип 18), один раз на канал
                                    try {
                                        // Calibration runs only on open type 18 and only before
                                        // the first non-LT test of a channel; an LT test leaves
                                        // the flag unset, so the next test tries again. The flag
                                        // is set before measuring, so a failed calibration is not
                                        // retried.
                                        if (!injectedOnce[i] && injector.getOpenTypeID() == 18) {
                                            if (TestPlan.data.get(actPos).getName().contains("LT")) {

                                            } else {
                                                injectedOnce[i] = true;
                                                // Поиск теста VE2
                                                final String search = "VE2";
                                                TestPlan ve2Test = null;
                                                // The first test whose name contains "VE2" is
                                                // cloned, so the calibration runs change the copy
                                                // and leave the table row untouched. The break after
                                                // one calibration stops the scan, and without such a
                                                // test no calibration runs.
                                                for (TestPlan testPlan : TestPlan.data) {
                                                    if (testPlan.getName().contains(search)) {
                                                        ve2Test = SerializationUtils.clone(testPlan);
                                                    }
                                                    if (ve2Test != null) {
                                                        TestPlan test = ve2Test;
                                                        test.setFrequency(2000);
                                                        TreeMap<Integer, Double> levels = new TreeMap<Integer, Double>();

                                                        // First two points: the clone at frequency 2000 is
                                                        // measured with 499 cycles at profile 100 and then
                                                        // at 65. actPos -1 is passed so no table row is
                                                        // refreshed, and the TreeMap keeps the points
                                                        // ordered by percentage.
                                                        injector.setScalProfile(i + 1, 100);
                                                        test.setName("100 %");
                                                        measurePlan(-1, test, i, 499);
                                                        levels.put(100, test.getResult(i + 1));

                                                        // With firstMeasure false, the later calibration
                                                        // measurements skip measurePlan's pre-test drain
                                                        // check. It is set back to true after calibration.
                                                        firstMeasure = false;
                                                        injector.setScalProfile(i + 1, 65);
                                                        test.setName("65 %");
                                                        measurePlan(-1, test, i, 499);
                                                        levels.put(65, test.getResult(i + 1));
                                                        double levelA;
                                                        int index = 0;
                                                        double results[] = new double[levels.size()];
                                                        double perc[] = new double[levels.size()];
                                                        // The map is copied into parallel arrays in key
                                                        // order; e.g. {65: 4.0, 100: 6.0} gives perc [65,
                                                        // 100] and results [4.0, 6.0]. interpolate receives
                                                        // the target filling with these arrays, and its
                                                        // value, truncated to int, becomes the next profile.
                                                        for (Map.Entry<Integer, Double> entry : levels.entrySet()) {
                                                            perc[index] = entry.getKey();
                                                            results[index] = entry.getValue();
                                                            index++;
                                                        }
                                                        // Расчет первого приближения.
                                                        levelA = InjectionSteps.interpolate(test.getFilling(), results, perc);
                                                        logger.info("1. ScaleProfile: {}", levelA);
                                                        injector.setScalProfile(i + 1, (int) levelA);
                                                        test.setName(String.valueOf((int) levelA));
                                                        measurePlan(-1, test, i, 499);
                                                        // If the truncated profile equals an existing key
                                                        // such as 65 or 100, put replaces that point instead
                                                        // of adding another.
                                                        levels.put((int) levelA, test.getResult(i + 1));
                                                        index = 0;
                                                        results = new double[levels.size()];
                                                        perc = new double[levels.size()];
                                                        for (Map.Entry<Integer, Double> entry : levels.entrySet()) {
                                                            perc[index] = entry.getKey();
                                                            results[index] = entry.getValue();
                                                            index++;
                                                        }
                                                        // Расчет второго приближения.
                                                        levelA = InjectionSteps.interpolate(test.getFilling(), results, perc);
                                                        injector.setScalProfile(i + 1, (int) levelA);
                                                        logger.info("2. ScaleProfile: {}", levelA);
                                                        // Step nudge based on the latest result, measured at
                                                        // the first approximation. If it is more than 0.1
                                                        // above the filling, the profile drops by 1; if more
                                                        // than 0.1 below, it rises by 1. E.g. filling 5.0
                                                        // and result 5.3 turn 72.4 into 71.4, which is
                                                        // applied as 71.
                                                        if (test.getResult(i + 1) > test.getFilling() + 0.1) {
                                                            levelA--;
                                                        }
                                                        if (test.getResult(i + 1) < test.getFilling() - 0.1) {
                                                            levelA++;
                                                        }
                                                        // Расчет третьего приближения.
                                                        logger.info("3. ScaleProfile: {} ({} - {})", test.getResult(i + 1), test.getFilling() + 0.1);
                                                        injector.setScalProfile(i + 1, (int) levelA);
                                                        test.setName(String.valueOf((int) levelA));
                                                        measurePlan(-1, test, i, 499);
                                                        levels.put((int) levelA, test.getResult(i + 1));
                                                        // Point 100 is dropped before the last
                                                        // interpolation, so it uses 65 and the measured
                                                        // approximations only.
                                                        levels.remove(100);
                                                        index = 0;
                                                        results = new double[levels.size()];
                                                        perc = new double[levels.size()];
                                                        for (Map.Entry<Integer, Double> entry : levels.entrySet()) {
                                                            perc[index] = entry.getKey();
                                                            results[index] = entry.getValue();
                                                            index++;
                                                        }
                                                        // Расчет четвертого приближения.
                                                        levelA = InjectionSteps.interpolate(test.getFilling(), results, perc);
                                                        logger.info("4. ScaleProfile: {}", levelA);
                                                        injector.setScalProfile(i + 1, (int) levelA);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any calibration exception is logged and swallowed, so
                                        // the channel goes on to its normal measurement with
                                        // whatever profile was last set.
                                        logger.error("", e);
                                    }
                                    firstMeasure = true;

                                    // ISA DETECTION
                                    if (TestPlan.data.get(actPos).getName().contains("ISA")) {
                                        // ISA detection needs a piezo injector; otherwise an error
                                        // is appended and the channel loop ends.
                                        ArrayList<ArrayList<Object>> isaPowerTest = new ArrayList<>();
                                        if (injector.getPiezo() != 1) {
                                            this.errors.append(ResourceBundle.getBundle("locale").getString("ISA DETECTION, ДОСТУПЕН ТОЛЬКО ДЛЯ PIEZO-ФОРСУНОК!"));
                                            break;
                                        } else {
                                            if (isaVoltages.length > 0) {
                                                // Очищаем прошлые значения
                                                for (int j = 0; j < selected.length; j++) {
                                                    if (selected[j]) {
                                                        if (j >= i) {
                                                            bars[j].updateOutletSlider(0, 0);
                                                            bars[j].setOutletProgress(0);
                                                            bars[j].setInletProgress(0);
                                                            bars[j].progressBar.setValue(0);
                                                            bars[j].progressBar.setString(TestPlan.data.get(actPos).getName());
                                                            bars[j].setForeground(Color.BLACK);
                                                        }
                                                    }
                                                    for (TestPlan test : TestPlan.data) {
                                                        if (!test.getName().contains("ISA")) {
                                                            if (selected[j]) {
                                                                test.setResult(j + 1, null);
                                                            }
                                                        }
                                                    }
                                                }
                                                // Detection works on the table row itself: filling
                                                // starts at 99.9, and variation is filling / 5
                                                // rounded to one decimal, 20.0 here.
                                                final TestPlan currentPlan = TestPlan.data.get(actPos);
                                                currentPlan.setFilling(99.9);
                                                currentPlan.setVariation(Measurements.roundTo(currentPlan.getFilling() / 5.0, 1));
                                                logger.info("Передача переменных для ISA Detection.");
                                                int pass = 0;
                                                double target = 5;
                                                double maximum = 0;
                                                // Voltages are tried in the given order. The first
                                                // pass runs 300 cycles; later passes use
                                                // measureChannel, whose cycle count comes from the
                                                // filling set after the previous pass. A result of 5
                                                // or less ends the scan.
                                                for (int power : isaVoltages) {
                                                    pass = pass + 1;
                                                    logger.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", pass, i + 1, power);
                                                    TestPlan.data.get(actPos).setWorking(true);
                                                    tableModel.fireTableRowsUpdated(actPos, actPos);
                                                    injector.setISAPower(i + 1, power);
                                                    if (pass == 1) {
                                                        logger.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V work pulse 300", pass, i + 1, power);
                                                        if (!measurePlan(actPos, currentPlan, i, 300)) {
                                                            break;
                                                        }
                                                    } else {
                                                        if (!measureChannel(actPos, i)) {
                                                            break;
                                                        }
                                                    }
                                                    if (maximum == 0) {
                                                        maximum = currentPlan.getResult(i + 1);
                                                    }
                                                    double delta = currentPlan.getResult(i + 1);
                                                    TestPlan.data.get(actPos).setWorking(false);
                                                    tableModel.fireTableDataChanged();
                                                    ArrayList<Object> simpleArray = new ArrayList<>();
                                                    simpleArray.add(Integer.valueOf(pass));
                                                    simpleArray.add(Integer.valueOf(power));
                                                    simpleArray.add(currentPlan.getResult(i + 1));
                                                    isaPowerTest.add(simpleArray);

                                                    logger.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", pass, i + 1, power);
                                                    // A result of at most 5 on the first voltage fails
                                                    // the test with an error and clears the ISA power.
                                                    // On a later pass, the previous voltage is chosen
                                                    // and its result restored. Example with voltages
                                                    // [120, 110, 100] and results 30, 12, 4: pass 3
                                                    // stops, the ISA power becomes 110 and the row
                                                    // result 12.
                                                    if (currentPlan.getResult(i + 1) != null && currentPlan.getResult(i + 1) <= 5) {
                                                        int realPower;
                                                        if (pass <= 1) {
                                                            this.errors.append(ResourceBundle.getBundle("locale").getString("TEST_FAILED_RALVAVAN"));
                                                            realPower = isaVoltages[0];
                                                            injector.setISAPower(i + 1, null);
                                                        } else {
                                                            realPower = isaVoltages[pass - 2];
                                                            currentPlan.setResult(i + 1, (Double) isaPowerTest.get(pass - 2).get(2));
                                                            injector.setISAPower(i + 1, realPower);
                                                        }
                                                        logger.warn("ISA DETECTED {}V step {}", realPower, pass);
                                                        break;
                                                    }
                                                    double deltaX = 0;
                                                    // A larger or null result (null counts as 0) becomes
                                                    // the new filling and variation, so each pass aims
                                                    // at the previous reading. If the last voltage still
                                                    // gives more than 5, that voltage is kept as the ISA
                                                    // power.
                                                    if (currentPlan.getResult(i + 1) == null || currentPlan.getResult(i + 1) > 5) {
                                                        deltaX = currentPlan.getResult(i + 1) == null ? 0 : currentPlan.getResult(i + 1);
                                                        target = Math.max(target, deltaX);
                                                        currentPlan.setFilling(deltaX);
                                                        currentPlan.setVariation(Measurements.roundTo(currentPlan.getFilling() / 5.0, 1));
                                                        if (pass == this.isaVoltages.length) {
                                                            injector.setISAPower(i + 1, power);
                                                        }
                                                        tableModel.fireTableRowsUpdated(actPos, actPos);
                                                    }
                                                    logger.trace("isaPowerTest {}", isaPowerTest);
                                                }
                                                // Jumps to the next planned test, where the per-test
                                                // error check ends the loop; the remaining channels
                                                // of this ISA test are not measured.
                                                if (!cancelled && errors.length() > 0) {
                                                    continue plans;
                                                }
                                            }
                                        }

                                        for (ArrayList<Object> arrayList : isaPowerTest) {
                                            logger.info("ISA Result {}\t{}\t{}", arrayList.get(0), arrayList.get(1), arrayList.get(2));
                                        }

                                    } else {
                                        // Normal tests: piezo injectors use the channel's ISA
                                        // power if set, otherwise basePower. When that power has a
                                        // known ISA class, the injector power is set to it and the
                                        // panel shows "power (class)"; done() later resets the
                                        // panel to this injector power.
                                        int power = basePower;
                                        if (injector.getPiezo() == 1) {
                                            if (injector.getISAPower(i + 1) != null) {
                                                power = injector.getISAPower(i + 1);
                                            }
                                            // обработка отображения класса в информационном окне
                                            String classISA = Measurements.lookupIsaClass(injector, String.valueOf(power));
                                            if ((classISA == null) || (classISA.isEmpty()) || classISA.equals("-")) {
                                                powerPanel.setValue(power);
                                            } else {
                                                injector.setPower(power);
                                                powerPanel.setText(String.format("%s (%s)", power, classISA));
                                            }
                                            if (TestPlan.data.get(actPos).getPressure() >= 1600
                                                    && Measurements.lookupIsaValue(injector, power) > power) {
                                                Measurements.lookupIsaValue(injector, power);
                                            }
                                        }
                                        if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                            TestPlan.data.get(actPos).getName().contains("ST");
                                        }
                                        // The row, and the linked outlet row, is flagged as
                                        // working only while it is measured. If the measurement
                                        // fails, the finally block clears every flag.
                                        TestPlan.data.get(actPos).setWorking(true);
                                        if (linkedPair && TestPlan.data.get(actPos).equals(pairInlet)) {
                                            pairOutlet.setWorking(true);
                                        }
                                        tableModel.fireTableRowsUpdated(actPos, actPos);
                                        int pressure = TestPlan.data.get(actPos).getPressure();
                                        // A failed measurement ends the channel loop; any error it
                                        // appended stops the plan loop at the next test.
                                        if (!measureChannel(actPos, i)) {
                                            break;
                                        }
                                        TestPlan.data.get(actPos).setWorking(false);
                                        if (linkedPair && TestPlan.data.get(actPos).equals(pairInlet)) {
                                            pairOutlet.setWorking(false);
                                        }
                                        tableModel.fireTableDataChanged();
                                    }
                                    if (bars[i].isEnabled()) {
                                        bars[i].progressBar.setIndeterminate(false);
                                        bars[i].progressBar.setValue(100);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // After the plan, blowing and warming that never ran (for example because every test
            // was skipped or was LT) run once here.
            if (!cancelled && errors.length() == 0) {

                // продувка
                if (injector.isBlowing() && !blowingDone) {
                    if (injector.isBlowing() && !blowingDone) {
                        InjectionSteps.prepareDevice(device);
                        pause(50);
                        blow();
                    }
                }

                // прогрев форсунки
                if (!cancelled && errors.length() == 0) {
                    if (injector.isWarming() && !warmingDone) {
                        pause(50);
                        // Warm-up valve setup: piezo injectors of type 1, or any piezo injector
                        // with a valve-2 test selected, get backpressure on and warmUp(8000);
                        // every other case gets backpressure off. warm() then runs the general
                        // warming.
                        if (errors.length() == 0 && (injector.getInjectorType() == 1 || valve2Present) && injector.getPiezo() == 1) {
                            if (errors.length() == 0 && !device.setBackpressureValve(true)) {
                                this.errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ВКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                            }
                            if (errors.length() == 0 && (injector.getInjectorType() == 1 || valve2Present) && injector.getPiezo() == 1) {
                                device.warmUp(8000);
                            }
                        } else {
                            if (errors.length() == 0 && !device.setBackpressureValve(false)) {
                                this.errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТКЛЮЧИТЬ КЛАПАН ПОДПОРА!"));
                            }
                        }
                        if (!cancelled && errors.length() == 0) {
                            InjectionSteps.prepareDevice(device);
                            pause(50);
                            warm();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any unexpected exception becomes a generic interface error that done() shows; the
            // finally block still shuts the bench down.
            logger.error("", e);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            // Shutdown runs on every exit, including the early return. It clears the flags, stops
            // injection, closes valves, sets pressure to 100 and turns the vacuum and backpressure
            // valves off. pause() does not sleep while errors exist, so after a failure these
            // commands go out back to back.
            for (TestPlan plan : TestPlan.data) {
                plan.setWorking(false);
            }
            tableModel.fireTableDataChanged();
            device.stopAll();
            pause(50);
            device.closeValves();
            pause(20);
            device.setPressure(100);
            pause(20);
            pause(20);

            device.setVacuumValve(false);
            pause(20);
            device.setBackpressureValve(false);
            pause(20);

            // Actuator settings are zeroed only in actuator mode, matching what measurePlan
            // programmed.
            if (actuatorMode) {
                device.setActuatorLimit(0);
                device.setActuatorImpulse(0);
                device.setActuatorPressure(0);
                device.setActuatorTiming(0, 0);
            }
            // Mirrors the start record with status 0, using the same operation and counts.
            Database.insertJob(1, operation, 0, injector.getID(), injector.getDataType() == 1 ? 1 : 0, injector.getName(), lCounter, testCount);
            // Bench alarm text is cleared so it does not carry over into later polling.
            if (!device.errorText.isEmpty()) {
                device.errorText = "";
                device.clearAlarms();
            }
            // A level above 1000 on either meter triggers a drain at the end of the session.
            if ((device.inletLevel > 1000) || device.outletLevel > 1000) {
                device.drain();
            }
        }
        return null;
    }

    /**
     * Метод срабатывает по завершению теста. Выводит сообщение об ошибках и
     * разблокирует интерфейс.
     */
    @Override
    protected void done() {
        // Example: 3725123 ms formats as 01:02:05.123. Hours are not wrapped, so a run longer than
        // a day shows more than 24.
        long testTime = System.currentTimeMillis() - startTime;
        String timePrint = String.format("%02d:%02d:%02d.%03d", testTime / (1000 * 60 * 60), testTime / (1000 * 60) % 60, testTime / 1000 % 60, testTime % 1000);
        LocalDateTime dt = LocalDateTime.now();
        int year = dt.getYear();
        int month = dt.getMonthOfYear();
        int day = dt.getDayOfMonth();
        int hour = dt.getHourOfDay();
        int minute = dt.getMinuteOfHour();
        int second = dt.getSecondOfMinute();
        try {
            // FILTER_WORK accumulates test time in milliseconds. A missing or non-numeric value
            // restarts it at this test's time.
            long filterWorking = Long.parseLong(Database.getSetting("FILTER_WORK"));
            Database.saveSetting("FILTER_WORK", String.valueOf(filterWorking + testTime));
        } catch (Exception e) {
            Database.saveSetting("FILTER_WORK", String.valueOf(testTime));
            logger.error("", e);
        }
        logger.warn("DONE {}", timePrint);
        // The label report is produced only when ./testData exists, even after a failed test. If
        // labelSocket.cfg splits on ":" into exactly two parts, such as "printer:9100", the report
        // is sent over LabelSocket; otherwise it replaces labelPrinter.txt in CP1251. Failures
        // here are only logged.
        if (Files.isDirectory(Paths.get("./testData"))) {
            try {
                StringBuilder report = Measurements.buildReport(injector, selected, startTime);
                String deviceSettings = Measurements.readFileCp1251("./testData/labelSocket.cfg");
                if ((deviceSettings != null) && (deviceSettings.split(":").length == 2)) {
                    LabelSocket emitter = new LabelSocket(null);
                    try {
                        emitter.connect(deviceSettings.split(":")[0], Integer.valueOf(deviceSettings.split(":")[1]));
                        emitter.send(Measurements.sanitizeReport(report.toString()));
                        emitter.flush();
                    } finally {
                        emitter.close();
                    }
                } else {
                    Files.deleteIfExists(Paths.get("./testData/labelPrinter.txt"));
                    final Path path = Files.createFile(Paths.get("./testData/labelPrinter.txt"));
                    try (Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toFile()), "CP1251"))) {
                        output.write(report.toString());
                        output.flush();
                    }
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                bars[i].progressBar.setIndeterminate(false);
            }
        }
        final String timeString = timePrint;
        // Errors go to a single dialog, and the text report and external port step are then
        // skipped.
        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()), ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!"), JOptionPane.ERROR_MESSAGE);
        } else {
            if (Files.isDirectory(Paths.get("./testData"))) {
                // The text report is written for normal sessions, and for ISA sessions only when
                // saveReport is set. Path parts are zero-padded by formatting to width 2 and
                // replacing spaces (month 3 becomes "03"), giving
                // ./testData/out/YYYY/MM/DD/HHMM_name_serial.txt.
                if (isaVoltages.length == 0 || saveReport) {
                    try {
                        Path path = Paths.get("./testData/out/" + year + "/" + String.format("%2s", month).replaceAll(" ", "0") + "/" + String.format("%2s", day).replaceAll(" ", "0") + "/" + String.format("%2s", hour).replaceAll(" ", "0") + String.format("%2s", minute).replaceAll(" ", "0") + "_" + injector.getName() + "_" + injector.getSerialNumb1() + ".txt");
                        // createFile fails if a report with the same minute, name and serial
                        // already exists; the IOException is logged and no report is written.
                        Files.createDirectories(path.getParent());
                        path = Files.createFile(path);
                        Writer output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path.toFile()), StandardCharsets.UTF_8));
                        StringBuilder innerBuilder = new StringBuilder();
                        // One tab-separated line per test in the table, selected or not: the IMA
                        // checkpoint or the name, then pressure, duration, filling, variation,
                        // valve, idle cycles, work cycles, frequency and the results. Nulls
                        // printed by String.valueOf become spaces, and commas are turned into dots
                        // so decimals match under a locale with a decimal comma.
                        for (TestPlan testPlan : TestPlan.data) {
                            if (testPlan.getImaCheckPoint() != null && !testPlan.getImaCheckPoint().isEmpty()) {
                                innerBuilder.append(testPlan.getImaCheckPoint());
                            } else {
                                innerBuilder.append(testPlan.getName());
                            }
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getPressure()).replaceAll("null", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getDuration()).replaceAll("null", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.format("%.1f", testPlan.getFilling()).replaceAll(",", ".").replaceAll("n", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.format("%.1f", testPlan.getVariation()).replaceAll(",", ".").replaceAll("n", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getValve()).replaceAll("null", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getCyclesIdle()).replaceAll("null", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getCyclesWork()).replaceAll("null", " "));
                            innerBuilder.append("\t");
                            innerBuilder.append(String.valueOf(testPlan.getFrequency()).replaceAll("null", " "));
                            innerBuilder.append("\t");

                            // Only a test named exactly "ISA" prints the ISA class for channel 1's
                            // ISA power instead of the eight inlet and outlet values for channels
                            // 1 to 4.
                            if (testPlan.getName().equals("ISA")) {
                                innerBuilder.append(Measurements.lookupIsaClass(injector, String.valueOf(injector.getIsaPower1())));
                            } else {
                                innerBuilder.append(String.format("%.1f", testPlan.getResultInlet1()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultOutlet1()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultInlet2()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultOutlet2()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultInlet3()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultOutlet3()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultInlet4()).replaceAll(",", ".").replaceAll("n", " "));
                                innerBuilder.append("\t");
                                innerBuilder.append(String.format("%.1f", testPlan.getResultOutlet4()).replaceAll(",", ".").replaceAll("n", " "));
                            }
                            innerBuilder.append("\n");
                        }
                        output.write(innerBuilder.toString());
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        logger.error("", e);
                    }
                }
            }
            ExternalPort port = new ExternalPort();
            // The external port step needs USE_EXTERNAL_PORT set to "1" and a non-empty
            // LAST_EXTERNAL_PORT, which is passed to port.query.
            if ((Database.getSetting("USE_EXTERNAL_PORT") != null) && (Database.getSetting("USE_EXTERNAL_PORT").equals("1")) && (Database.getSetting("LAST_EXTERNAL_PORT") != null) && !Database.getSetting("LAST_EXTERNAL_PORT").isEmpty()) {
                String response = port.query(Database.getSetting("LAST_EXTERNAL_PORT"));
                if ((injector.getImaFormula() != null) && injector.getImaFormula() != 0 && injector.getImaStep() != null && injector.getImaStep() != 0) {
                    String lastResponse = Database.getSetting("LAST_EXTERNAL_PORT");
                    if ((lastResponse != null) && !lastResponse.isEmpty()) {
                        if ((response != null) && !response.isEmpty()) {
                            response.equals(lastResponse);
                        }
                    }
                }
            }
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ЗАВЕРШЕНО УСПЕШНО, ПРОВЕРТЕ РЕЗУЛЬТАТЫ!")), ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!") + " " + timeString, JOptionPane.INFORMATION_MESSAGE);
        }
        // A cancelled session keeps the start button disabled.
        if (!cancelled) {
            startButton.setEnabled(true);
        }
        // The power panel returns to the injector power, which the ISA class display in
        // doInBackground may have changed, and its text is cleared.
        powerPanel.setValue(injector.getPower());
        powerPanel.setText("");
        super.done();
    }

    /**
     * Sleeps only while there are no errors and no cancel request, so once either is set all
     * delays collapse to nothing. An interrupt just ends the sleep early.
     */
    private void pause(int delay) {
        try {
            if (!cancelled && errors.length() == 0) {
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * When false, measurePlan skips its pre-test drain check. doInBackground clears it only
     * between scale-profile calibration measurements.
     */
    private boolean firstMeasure = true;

    private boolean blow() {
        // Returns false without running when errors or cancel are set; otherwise it marks blowing
        // done first and returns the result of InjectionSteps.runBlowing. The single & evaluates
        // both operands but gives the same result as &&.
        if (errors.length() == 0 & !cancelled) {
            blowingDone = true;
            return InjectionSteps.runBlowing(this.errors, this.device, this.injector, this.selected, this.bars);
        }
        return false;
    }

    /**
     * @return true, если прогрев произведён
     */
    private boolean warm() {
        // Same pattern as blow(): warmingDone is set before InjectionSteps.runWarming, so a failed
        // warm-up is not retried.
        if (errors.length() == 0 & !cancelled) {
            warmingDone = true;
            return InjectionSteps.runWarming(errors, device, injector, this.selected, this.bars);
        }
        return false;
    }

    /**
     * Продувка пьезо-форсунок: выбирает форсунку, включает клапан подпора, выключает клапан
     * разрежения, фиксирует исходный уровень в обеих мензурках (при переполнении сливает и
     * замеряет повторно) и прогоняет продувку до остановки стенда.
     *
     * @param gid индекс канала
     * @return {@code true}, если операция выполнена успешно.
     */
    private boolean runPiezoProduction(Integer gid) {
        InjectionSteps.prepareDevice(device);
        logger.info("Запущено продувку BOSCH PIEZO... ");
        device.startCounting();

        // Выбор измеряемой форсунки
        if (!device.sendGeneralSettings(injector.getOpenTypeID(), gid + 1)) {
            // A failed settings command returns false. The error is added only when nothing else
            // was recorded, so the first cause stays at the front of the message.
            if (!cancelled && errors.length() == 0) {
                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
            }
            return false;
        }
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                bars[i].updateOutletSlider(0, 0);
                bars[i].setOutletProgress(0);
                bars[i].setInletProgress(0);
                bars[i].progressBar.setValue(0);
                bars[i].progressBar.setString(ResourceBundle.getBundle("locale").getString("ПРОДУВКА"));
                bars[i].progressBar.setIndeterminate(true);
                bars[i].setForeground(Color.BLACK);
            }
        }
        // The valves are set before the baseline (backpressure on, vacuum off), and either failure
        // ends blowing with an error.
        if (errors.length() == 0 && !device.setBackpressureValve(true)) {
            errors.append("Не удалось включить клапан подпора!");
            return false;
        }
        if (errors.length() == 0 && !device.setVacuumValve(false)) {
            errors.append("Не удалось выключить клапан разрежения!");
            return false;
        }
        pollDevice();
        // Bit 0 of status is treated throughout as "injection running"; a run still going is
        // stopped before levels are measured.
        if ((device.status & 1) == 1) {
            device.stopInjection();
        }
        logger.info("{}", "Начальный замер уровня жидкости!");
        if (!cancelled && errors.length() == 0) {
            if (measureLiquidLevel()) {
                startLevelInlet = device.inletLevel;
                startLevelOutlet = device.outletLevel;
                logger.info("{}", "Начальный замер уровня жидкости! {} {}", startLevelInlet, startLevelOutlet);
                // A baseline above 1000 on either meter triggers a drain, a wait of about 1 s
                // while levels are read, and then a fresh baseline. runoffWaitMs only switches
                // this wait on or off; measurePlan waits the full runoffWaitMs.
                if ((device.inletLevel > 1000) || (device.outletLevel > 1000)) {
                    logger.info("{}", "Необходимо выполнить подготовку!");
                    InjectionSteps.prepareDevice(device);
                    bars[gid].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                    bars[gid].progressBar.setValue(0);
                    bars[gid].progressBar.setIndeterminate(true);
                    if (!device.drain()) {
                        errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));
                        return false;
                    }
                    device.startCounting();
                    long pause = System.currentTimeMillis() + 1000;
                    while (runoffWaitMs != 0) {
                        logger.trace("Pause After Draining {}  - Слив ", (pause - System.currentTimeMillis()));
                        device.readLevels();
                        pollDevice();
                        pause(50);
                        if (pause > System.currentTimeMillis() && !cancelled && errors.length() == 0) {
                        } else {
                            break;
                        }
                    }
                    logger.info("{}", "Повторный замер уровня жидкости!");
                    if (!measureLiquidLevel()) {
                        errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВОВРЕМЯ ПОВТОРНОГО ЗАМЕРА УРОВНЯ ЖИДКОСТИ!"));
                        return false;
                    }
                    startLevelInlet = device.inletLevel;
                    startLevelOutlet = device.outletLevel;
                    logger.info("{}", "Начальный замер уровня жидкости {}", startLevelInlet, startLevelOutlet);
                }
                pause(50);
            } else {
                errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВОВРЕМЯ ЗАМЕРА УРОВНЯ ЖИДКОСТИ!"));
                return false;
            }
        } else {
            return false;
        }

        // Mode 2 is used on two-channel benches and 1 otherwise. The run has frequency 600, 1 idle
        // cycle, 2000 cycles, duration 2500 and power 125.
        int channel = 1;
        if (channelCount == 2) {
            channel = 2;
        }

        if (errors.length() == 0 && !device.startTest(channel, 600, 1, 2000, 2500, 125)) {
            errors.append("Не удалость отправить комманду запуска теста!");
            return false;
        }
        // Waits for pressure 10, then for up to 10 s reads levels while injection runs. Each
        // pollDevice call spends at least about 220 ms in pause unless an error or cancel is set.
        InjectionSteps.waitForPressure(errors, device, 10);
        long toDo = System.currentTimeMillis() + 10000;
        while (!cancelled && errors.length() == 0 && ((device.status & 1) == 1) && (toDo > System.currentTimeMillis())) {
            device.readLevels();
            pollDevice();
        }
        // In two-channel mode, channels 2 to 5 are cleared and committed before pressure goes to
        // 300.
        if (channelCount == 2) {
            device.clearChannel(2);
            device.clearChannel(3);
            device.clearChannel(4);
            device.clearChannel(5);
            device.commitChannels();
        }
        device.setPressure(300);
        InjectionSteps.waitForPressure(errors, device, 300);

        toDo = System.currentTimeMillis();
        logger.info("1.ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{})", startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel);
        // Main blowing loop, until status bit 0 clears. While the inlet counter still shows all
        // 2000 cycles left, the baseline is reset, so usage starts from the level at the first
        // injected cycle. Usage is the inlet rise on one-channel benches and the outlet rise on
        // two-channel ones, and 127 or more stops injection. Example: baseline 400 and level 530
        // give usage 130 and a stop.
        while (!cancelled && errors.length() == 0 && (device.status & 1) == 1) {
            logger.info("Ожидание завершения продувки ...");
            pollDevice();
            if (!cancelled && errors.length() == 0) {
                logger.info("проверка состояния выполнения теста ...");
                pause(50);
                if (!device.readLevels()) {
                    logger.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                } else {
                    if (((2000 - device.inletCyclesLeft) == 0)) {
                        logger.info("{} [{}] LiquidLevel: inlet old = {}, new = {} outlet old = {}, new = {}", gid, "Продувка ", startLevelInlet, device.inletLevel, startLevelOutlet, device.outletLevel);
                        startLevelInlet = device.inletLevel;
                        startLevelOutlet = device.outletLevel;
                    }
                    double usage;
                    if (channelCount == 1) {
                        usage = device.inletLevel - startLevelInlet;
                    } else {
                        usage = device.outletLevel - startLevelOutlet;
                    }
                    logger.info("ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{}, разница {} ({})", startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel, usage, usage / PumpController.inletScale);
                    if (usage >= 127) {
                        device.stopInjection();
                    }
                    pause(50);
                }
            }
            logger.info("2.ПРОДУВКА PIEZO. Уровень жидкости: начальный {}/{}, текущий {}/{})", startLevelInlet, startLevelOutlet, device.inletLevel, device.outletLevel);
            if (cancelled || (errors.length() > 0)) {
                break;
            }
        }
        // Bench alarm text is cleared here; pollDevice would otherwise copy it into errors on its
        // next call.
        if (!device.errorText.isEmpty()) {
            device.errorText = "";
            device.clearAlarms();
        }
        for (MeasurePanel actPanel : this.bars) {
            if (actPanel.isEnabled()) {
                actPanel.progressBar.setIndeterminate(false);
            }
        }
        logger.info("Продувку завершёно!");
        InjectionSteps.prepareDevice(device);
        return true;
    }

    /**
     * Замер теста плана с указанным индексом на канале.
     *
     * @param actPos индекс теста в плане
     * @param gid    индекс канала
     * @return {@code false}, если замер прерван ошибкой
     */
    private boolean measureChannel(int actPos, Integer gid) {
        // Passes the table row itself and cycles 0, so measurePlan derives cycles from the row's
        // filling and refreshes that row.
        return measurePlan(actPos, TestPlan.data.get(actPos), gid, 0);
    }

    /**
     * One measurement of plan on 0-based channel gid. actPos names the table row to refresh, or -1
     * for a plan that is not a row. Cycles of 0 or less are derived from the filling. The failure
     * paths set the channel's result to null and return false with a reason in errors; a rejected
     * settings command instead breaks out and returns true with errors set, so callers also check
     * errors.
     */
    private boolean measurePlan(int actPos, TestPlan plan, Integer gid, int cycles) {
        // получаем устройство
        PumpController sender = device;
        sender.bip = sender.bip;
        try {
            // BIP, response time and close power for the channel are reset so values from an
            // earlier test do not remain.
            injector.setBIP(gid + 1, null);
            plan.setResponseTime(gid + 1, 0);
            plan.setPowerClose(gid + 1, null);
            try {
                sender.readResponseTime();
                if ((plan.getResponseTime(gid + 1) > 0) && (sender.responseTime > 0)) {
                    int count = (plan.getResponseTime(gid + 1) + sender.responseTime) / 2;
                    plan.setResponseTime(gid + 1, count);
                }
                // Close power is copied into the plan only when positive, while the panels always
                // get the latest bench values.
                if (sender.powerClose > 0) {
                    plan.setPowerClose(gid + 1, sender.powerClose);
                }
                bars[gid].setResponseTime(sender.responseTime);
                bars[gid].setClosePower(sender.powerClose);
            } catch (Exception e) {
                logger.error("Error response time: {}", e);
            }
            //выбор счетчика уровня жидкости: 2 - обратка в двухканальном режиме
            int meterID = 1;
            // Meter 2 (outlet) is read only for outlet tests on two-channel benches; everything
            // else uses meter 1 (inlet). The single & evaluates both sides with the same outcome.
            if (channelCount == 2 & plan.isOutlet()) {
                meterID = 2;
            }
            // prevResult and same drive the fast-test stop. samples collects pairs of cycles done
            // and level rise, which are only logged at the end.
            double prevResult = 0;
            int same = 0;
            final TestPlan currentTest = plan;
            ArrayList<LevelSample> samples = new ArrayList<>();

            InjectionSteps.prepareDevice(device);
            pause(50);
            // Target filling and variation set the slider window on the side the test measures.
            double testFilling = currentTest.getFilling();
            double testVariation = currentTest.getVariation();
            if (currentTest.isOutlet()) {
                bars[gid].updateOutletSlider(testFilling, testVariation);
            } else {
                bars[gid].updateInletSlider(testFilling, testVariation);
            }
            bars[gid].progressBar.setValue(100);
            bars[gid].progressBar.setIndeterminate(true);

            int repeat = 1;
            // Example: a call with cycles 0 gets PumpController.cyclesFor(filling). An LT test is
            // capped at 250, so 400 becomes 250, and a piezo type-1 ST test later gets 40
            // regardless.
            if (cycles <= 0) {
                cycles = PumpController.cyclesFor(testFilling);
            }
            if (plan.getName().contains("LT")) {
                cycles = Math.min(cycles, 250);
            }
            // The loop runs once on success, when repeat is set to 0, or leaves through return or
            // break on failure.
            while (repeat > 0 && !cancelled && errors.length() == 0) {
                if (device.sendGeneralSettings(injector.getOpenTypeID(), gid + 1)) {
                    // Actuator mode programs the plan power, a fixed limit of 20000 and impulse of
                    // 15000, then the plan's actuator pressure, time and shift.
                    if (actuatorMode) {
                        device.setActuatorPower(injector.getOpenTypeID(), plan.getPower());
                        int actualTime = 20000;
                        int impulseTime = 15000;
                        device.setActuatorLimit(actualTime);
                        device.setActuatorImpulse(impulseTime);

                        device.setActuatorPressure(plan.getActuatorPressure());
                        device.setActuatorTiming(plan.getActuatorTime(), plan.getActuatorShift());
                    }
                    device.prepareMeasurement();

                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (plan.getName().contains("ST")) {
                            cycles = 40;
                        }
                    }

                    // Valve setup: valve 2 turns backpressure on and any other value turns it off.
                    // Then non-piezo inlet tests on valve 1 switch vacuum on and backpressure on,
                    // and every other case switches vacuum off, so a valve-1 inlet test on a
                    // non-piezo injector ends with both valves on. Each failure returns false with
                    // an error.
                    if (plan.getValve() == 2) {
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
                    if (injector.getPiezo() == 0 && plan.getValve() == 1 && !plan.isOutlet()) {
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
                    if (!cancelled && errors.length() == 0) {
                        // The baseline comes from measureLiquidLevel, the average of the middle
                        // three of five readings. A failed read returns false with an error and a
                        // null result.
                        if (measureLiquidLevel()) {
                            startLevelInlet = device.inletLevel;
                            startLevelOutlet = device.outletLevel;
                            // Drain happens when firstMeasure is set and either the inlet is above
                            // 1000 and the projected level, start + (filling + variation) / 1000 ×
                            // cycles × inletScale, reaches the limit, or the outlet is above half
                            // the limit. Example with inletScale 100: start 2000, filling 40,
                            // variation 4 and 500 cycles project 2000 + 0.044 × 500 × 100 = 4200 ≥
                            // 3500, so the meters drain.
                            if (firstMeasure && (((device.inletLevel > 1000) && (((startLevelInlet + ((testFilling + testVariation) / 1000.0) * cycles * PumpController.inletScale) >= measureLimitInlet)) || (device.outletLevel > measureLimitInlet / 2)))) {
                                logger.info("{}", "Необходимо выполнить подготовку!");
                                InjectionSteps.prepareDevice(device);
                                bars[gid].progressBar.setString(ResourceBundle.getBundle("locale").getString("LABEL_PREPARE"));
                                bars[gid].progressBar.setValue(0);
                                bars[gid].progressBar.setIndeterminate(true);
                                if (!device.drain()) {
                                    errors.append(ResourceBundle.getBundle("locale").getString("ПРОИЗОШЛА ОШИБКА ВО ВРЕМЯ ПОДГОТОВКИ!"));
                                    plan.setResult(gid + 1, null);
                                    return false;
                                }
                                // After draining, the wait lasts runoffWaitMs while levels and
                                // status are polled; then a fresh baseline is taken.
                                long pause = System.currentTimeMillis() + runoffWaitMs;
                                while (runoffWaitMs != 0) {
                                    logger.trace("Pause After Draining {}  - Слив ", (pause - System.currentTimeMillis()));
                                    device.readLevels();
                                    pollDevice();
                                    pause(50);
                                    if (pause > System.currentTimeMillis() && !cancelled && errors.length() == 0) {
                                    } else {
                                        break;
                                    }
                                }
                                logger.info("{}", "Повторный замер уровня жидкости!");
                                if (!measureLiquidLevel()) {
                                    errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                                    plan.setResult(gid + 1, null);
                                    return false;
                                }
                                startLevelInlet = device.inletLevel;
                                startLevelOutlet = device.outletLevel;
                            }
                            // Counting starts after the final baseline is taken.
                            device.startCounting();
                            if (cancelled || errors.length() > 0) {
                                plan.setResult(gid + 1, null);
                                return false;
                            }

                        } else {
                            errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                            plan.setResult(gid + 1, null);
                            return false;
                        }
                    } else {
                        plan.setResult(gid + 1, null);
                        return false;
                    }
                    // режим запуска теста
                    int entity = plan.isOutlet() ? 1 : 0;
                    // Start mode is 0 for inlet tests and 1 for outlet tests on one-channel
                    // benches, and always 2 on two-channel benches.
                    if (channelCount == 2) {
                        entity = 2;
                    }

                    // Power chain, each step overriding the previous: basePower; the channel's ISA
                    // power on piezo injectors; at pressure 1600 or more, the higher ISA table
                    // value for non-ISA tests; 110 for piezo type-1 ST tests; and the plan's own
                    // power when above 0. Example: base 100, ISA 115, pressure 1800, table value
                    // 120 and plan power 0 give 120. The panel class is looked up for the power
                    // before the pressure step.
                    int injectorPower = basePower;
                    if ((injector.getPiezo() == 1) && (injector.getISAPower(gid + 1) != null)) {
                        injectorPower = injector.getISAPower(gid + 1);
                    }
                    final int isaPower = injectorPower;
                    String classISA = Measurements.lookupIsaClass(injector, String.valueOf(injectorPower));
                    if (plan.getPressure() >= 1600) {
                        int pwr = Measurements.lookupIsaValue(injector, injectorPower);
                        if ((pwr > injectorPower) && (!plan.getName().contains("ISA"))) {
                            injectorPower = Measurements.lookupIsaValue(injector, injectorPower);
                        }
                    }
                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (plan.getName().contains("ST")) {
                            injectorPower = 110;
                        }
                    }
                    if (plan.getPower() > 0) {
                        injectorPower = plan.getPower();
                    }

                    // Pressure is set and awaited before the scale and the start command.
                    device.setPressure(plan.getPressure());

                    InjectionSteps.waitForPressure(errors, device, plan.getPressure());


                    // Scale: open-type-18 inlet tests with filling below 25 use the channel's
                    // calibrated profile when it is positive, and a test named exactly "VE" uses
                    // it minus 5 (profile 80 gives 75); all else uses 100. The start command that
                    // follows passes duration 0 for a test named LT in any letter case.
                    if ((injector.getScalProfile(gid + 1) != null) && (injector.getScalProfile(gid + 1) > 0) && (injector.getOpenTypeID() == 18) && plan.isInlet() && (plan.getFilling() < 25.0)) {
                        device.setScale(injector.getScalProfile(gid + 1));
                        if (plan.getName().equals("VE")) {
                            device.setScale(injector.getScalProfile(gid + 1) - 5);
                        }
                    } else {
                        device.setScale(100);
                    }

                    //Старт теста
                    if (!device.startTest(entity, plan.getFrequency(),
                            plan.getCyclesIdle(), cycles, plan.getName().equalsIgnoreCase("LT") ? 0 : plan.getDuration(), injectorPower)) {
                        errors.append("Не удалость отправить комманду запуска теста!");
                        plan.setResult(gid + 1, null);
                        return false;
                    }
                    if (classISA != null && !classISA.isEmpty() && !classISA.equals("-")) {
                        powerPanel.setText(String.format("%s (%s)", isaPower, classISA));
                    } else {
                        powerPanel.setValue(injector.getPower());
                    }
                    bars[gid].progressBar.setString(plan.getName());
                    bars[gid].progressBar.setIndeterminate(false);
                    bars[gid].progressBar.setValue(100);
                    bars[gid].progressBar.setIndeterminate(true);
                    pollDevice();
                    device.readLevels();
                    // Live loop while status bit 0 is set: read levels and status, refresh
                    // response time and close power, then take a sample.
                    while (!cancelled && ((device.status & 1) == 1) && errors.length() == 0) {
                        InjectionSteps.prepareDevice(device);
                        device.readLevels();
                        pollDevice();
                        try {
                            // Response time is a running average with the stored value: stored 200
                            // and bench 220 give 210. If either is 0, the bench value is stored as
                            // is.
                            if ((plan.getResponseTime(gid + 1) > 0) && (sender.responseTime > 0)) {
                                int count = (plan.getResponseTime(gid + 1) + sender.responseTime) / 2;
                                plan.setResponseTime(gid + 1, count);
                            } else {
                                plan.setResponseTime(gid + 1, sender.responseTime);
                            }
                            bars[gid].setResponseTime(sender.responseTime);
                            if (sender.powerClose > 0) {
                                plan.setPowerClose(gid + 1, sender.powerClose);
                            }
                            bars[gid].setClosePower(sender.powerClose);
                        } catch (Exception e) {
                            logger.error("Error response time: {}", e);
                        }

                        if (cancelled || errors.length() != 0) {
                            break;
                        }
                        logger.info("проверка состояния выполнения теста ...");
                        pause(50);
                        if (!device.readLevels()) {
                            logger.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                        } else {
                            // rest is the number of cycles done on the active meter; e.g. 1000
                            // cycles with 600 left gives 400. restInlet and restOutlet are the
                            // same count per meter.
                            int rest = cycles - (meterID == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                            int restInlet = cycles - (device.inletCyclesLeft);
                            int restOutlet = cycles - (device.outletCyclesLeft);
                            double inletFilling = Math.max(0, device.inletLevel - startLevelInlet);
                            double outletFilling = Math.max(0, device.outletLevel - startLevelOutlet);
                            double currentLevel = (meterID == 2 ? device.outletLevel : device.inletLevel) - (meterID == 2 ? startLevelOutlet : startLevelInlet);
                            // если циклы еще не закончились
                            if (rest > 0) {
                                int level = (int) currentLevel;
                                samples.add(new LevelSample(rest, level));
                                logger.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({})", currentTest.getName(), startLevelInlet, (meterID == 2 ? device.outletLevel : device.inletLevel), currentLevel, currentLevel / PumpController.inletScale);
                                // result is the level rise per done cycle divided by inletScale /
                                // 1000; e.g. a rise of 800 after 400 cycles with inletScale 100
                                // gives 800 / 400 / 0.1 = 20.0.
                                double result = currentLevel / rest / (PumpController.inletScale / 1000.0);
                                // When the active meter's absolute level reaches
                                // measureLimitInlet, injection stops and the live loop ends.
                                if ((meterID == 2 ? device.outletLevel : device.inletLevel) >= measureLimitInlet) {
                                    logger.error("stop injection by level: result {}, level {}, cycles {} rest {}", result, currentLevel, rest, meterID == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                                    device.stopInjection();
                                    break;
                                }
                                // TEST_COEF_METER is created as 1.0000000 when missing, accepts a
                                // decimal comma, and is reset to 1 when zero or negative. The live
                                // result is multiplied by it and rounded to 0.1.
                                if (Database.getSetting("TEST_COEF_METER") == null || Database.getSetting("TEST_COEF_METER").isEmpty()) {
                                    Database.saveSetting("TEST_COEF_METER", "1.0000000");
                                }
                                double coefficientMeter = 1;
                                coefficientMeter = Double.valueOf(Database.getSetting("TEST_COEF_METER").replace(",", "."));
                                if (coefficientMeter <= 0) {
                                    coefficientMeter = 1;
                                    Database.saveSetting("TEST_COEF_METER", "1.0000000");
                                }
                                double coef = Measurements.roundTo((result * coefficientMeter), 1);
                                // Live results are written only once more than 77 cycles are done.
                                // Two-channel benches get separate inlet and outlet flows, each
                                // computed with its own meter scale, and the panel for the side
                                // not under test shows the other meter's value with a window of
                                // one tenth of it.
                                if (rest > 77) {
                                    if (channelCount == 2) {
                                        if ((cycles - device.inletCyclesLeft) > 0) {
                                            double flowInlet = (device.inletLevel - startLevelInlet) / (cycles - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                            plan.setResultInlet(gid + 1, Math.max(0, Measurements.roundTo(flowInlet, 1)));
                                        }
                                        if ((cycles - device.outletCyclesLeft) > 0) {
                                            double flowOutlet = (device.outletLevel - startLevelOutlet) / (cycles - device.outletCyclesLeft) / PumpController.outletScale * 1000;
                                            plan.setResultOutlet(gid + 1, Math.max(0, Measurements.roundTo(flowOutlet, 1)));
                                        }
                                        if (plan.isOutlet()) {
                                            if ((plan.getResultInlet(gid + 1) != null) && (plan.getResultInlet(gid + 1) > 0)) {
                                                bars[gid].updateInletSlider(plan.getResultInlet(gid + 1), plan.getResultInlet(gid + 1) / 10);
                                            }
                                        } else {
                                            if ((plan.getResultOutlet(gid + 1) != null) && (plan.getResultOutlet(gid + 1) > 0)) {
                                                bars[gid].updateOutletSlider(plan.getResultOutlet(gid + 1), plan.getResultOutlet(gid + 1) / 10);
                                            }
                                        }
                                        // With a linked pair, the inlet run's values are mirrored
                                        // into the outlet row. With an unlinked pair, each row
                                        // receives the other row's opposite-meter value.
                                        if (linkedPair) {
                                            if (plan.equals(pairInlet)) {
                                                pairOutlet.setResult(gid + 1, pairInlet.getResultOutlet(gid + 1));
                                                pairOutlet.setResultInlet(gid + 1, pairInlet.getResultInlet(gid + 1));
                                                pairOutlet.setResultOutlet(gid + 1, pairInlet.getResultOutlet(gid + 1));
                                            }
                                        } else {
                                            if (pairOutlet != null && pairInlet != null) {
                                                pairOutlet.setResultInlet(gid + 1, pairInlet.getResultInlet(gid + 1));
                                                pairInlet.setResultOutlet(gid + 1, pairOutlet.getResultOutlet(gid + 1));
                                            }
                                        }
                                        // Progress bars show the level rise per done cycle for
                                        // each meter, scaled like the results.
                                        double maxInlet = Measurements.roundTo(inletFilling / restInlet / PumpController.inletScale * 1000, 1);
                                        double maxOutlet = Measurements.roundTo(outletFilling / restOutlet / PumpController.outletScale * 1000, 1);
                                        bars[gid].setOutletProgress(maxOutlet);
                                        bars[gid].setInletProgress(maxInlet);
                                    } else {
                                        // One-channel benches keep only the combined result and
                                        // clear the inlet, outlet and actuator values.
                                        plan.setResult(gid + 1, coef);
                                        plan.setResultInlet(gid + 1, null);
                                        plan.setResultOutlet(gid + 1, null);
                                        plan.setResultActuator(gid + 1, null);
                                        if ((rest > 0) && (currentLevel > 0)) {
                                            plan.setResult(gid + 1, coef);
                                            // Progress is the live result scaled by the share of
                                            // cycles done: 20.0 with 400 of 1000 cycles done shows
                                            // 8.0.
                                            double currentVolume = Measurements.roundTo((currentLevel / rest / (PumpController.inletScale / 1000)) / cycles * rest, 1);
                                            if (currentTest.isOutlet()) {
                                                bars[gid].setOutletProgress(currentVolume);
                                            } else {
                                                bars[gid].setInletProgress(currentVolume);
                                            }
                                        }
                                    }
                                    // With actPos -1, as for the calibration clone, no table row
                                    // is refreshed.
                                    if (actPos >= 0) {
                                        tableModel.fireTableRowsUpdated(actPos, actPos);
                                    }
                                }
                                bars[gid].progressBar.setIndeterminate(true);
                                // Fast-test stop: a live result above 0 that differs from the
                                // previous one by less than fastTestFlag counts as stable, and any
                                // other result resets the count. The third stable result in a row
                                // stops injection; e.g. 20.1, 20.4, 20.2, 20.3 stops after 20.3.
                                if (fastTestFlag > 0 && (coef > 0) && (Math.abs(prevResult - coef) < fastTestFlag)) {
                                    same++;
                                    if (same > 2) {
                                        logger.debug("stop injection: result {}, level {}, cycles {} rest {}", coef, currentLevel, rest, meterID == 2 ? device.outletCyclesLeft : device.inletCyclesLeft);
                                        device.stopInjection();
                                        pause(20);
                                        pollDevice();
                                    }
                                } else {
                                    logger.debug("reset injection {}", Math.abs(prevResult - coef));
                                    same = 0;
                                }
                                // In fast mode, a level rise of 500 or more also stops injection.
                                if ((fastTestFlag > 0) && (currentLevel >= 500)) {
                                    logger.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", coef, currentLevel, rest, meterID == 2 ? device.outletCyclesLeft : device.inletCyclesLeft, 500);
                                    device.stopInjection();
                                }

                                prevResult = coef;
                                pause(50);
                            }
                        }
                        if (cancelled || (errors.length() > 0)) {
                            break;
                        }

                        //ожидаем окончания контроля результата
                        long timeOut = System.currentTimeMillis() + 1000;

                        // After each sample, the loop waits up to 1 s while injection still runs,
                        // reading BIP and storing it for the channel when positive.
                        while (((timeOut > System.currentTimeMillis()) && ((device.status & 1) == 1)) && !cancelled && errors.length() == 0) {
                            if ((device.status & 1) == 1) {
                                logger.trace("Pause waitTest {} - проверка состояния выполнения теста", ((timeOut - System.currentTimeMillis())));
                                device.readBip();
                                if (device.bip > 0) {
                                    injector.setBIP(gid + 1, device.bip);
                                    bars[gid].setBip(device.bip);
                                }
                            }
                            pollDevice();
                            pause(50);
                        }

                    }
                    // Pressure-control mode 3 returns pressure to 300 right after the run.
                    if ((errors.length() == 0) && (injector.getPressureControl() == 3)) {
                        // Устанавливаем давление 300 бар
                        device.setPressure(300);
                    }

                    if (!cancelled && errors.length() == 0) {
                        logger.info("{}", "Окончательный замер уровня жидкости!");
                        // Settling before the final reading is 2 s, 10 s for fillings above 200,
                        // and 8 s less for ISA tests. An ISA test with filling 99.9 does not wait
                        // at all, and one above 200 waits 2 s.
                        long toWait = System.currentTimeMillis() + 2000;
                        if (plan.getFilling() > 200) {
                            toWait += 8000;
                        }
                        if (plan.getName().contains("ISA")) {
                            toWait = toWait - 8000;
                        }

                        InjectionSteps.prepareDevice(device);
                        while (!cancelled && errors.length() == 0 && toWait > System.currentTimeMillis()) {
                            logger.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", (toWait - System.currentTimeMillis()));
                            pollDevice();
                            pause(50);
                        }
                        if (measureLiquidLevel()) {
                            logger.info("{}", "Финальный замер уровня жидкости для СВ! {}", startLevelInlet);
                            // Поправка начального уровня
                            double currentLevel;
                            double correction = 0 * PumpController.inletScale;
                            currentLevel = device.inletLevel - startLevelInlet;
                            if ((currentLevel / PumpController.inletScale) > 0) {
                                if ((plan.getFilling() >= 0) && (plan.getFilling() <= 3)) {
                                    if (plan.isInlet()) {
                                        startLevelInlet = startLevelInlet + correction;
                                    }
                                }
                            }
                            // Final level rise on the active meter, relative to its baseline.
                            currentLevel = (meterID == 2 ? device.outletLevel : device.inletLevel) - (meterID == 2 ? startLevelOutlet : startLevelInlet);
                            int rest;
                            // Final results are written only when cycles were done. Two-channel
                            // benches compute inlet and outlet flows from their own meters and
                            // scales; one-channel benches compute the flow from the inlet meter
                            // and store it as inlet or outlet by test type. Example: an inlet rise
                            // of 1200 over 500 cycles with inletScale 100 gives 1200 / 500 / 100 ×
                            // 1000 = 24.0.
                            if ((rest = cycles - (meterID == 2 ? device.outletCyclesLeft : device.inletCyclesLeft)) > 0) {
                                int level = (int) currentLevel;
                                samples.add(new LevelSample(rest, level));
                                double coef;
                                double coefInlet = 0.0;
                                double coefOutlet = 0.0;
                                if ((channelCount == 2) && (cycles - device.inletCyclesLeft) > 0) {
                                    coefInlet = (device.inletLevel - startLevelInlet) / (cycles - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                    plan.setResultInlet(gid + 1, Math.max(0, Measurements.roundTo(coefInlet, 1)));
                                } else {
                                    plan.setResultInlet(gid + 1, null);
                                }
                                if ((channelCount == 2) && (cycles - device.outletCyclesLeft) > 0) {
                                    coefOutlet = (device.outletLevel - startLevelOutlet) / (cycles - device.outletCyclesLeft) / PumpController.outletScale * 1000;
                                    if (checkOutletByTime && (injector.getPower() == 24)) {
                                        coefOutlet = coefOutlet * plan.getFrequency() / 1000.0;
                                    }
                                    plan.setResultOutlet(gid + 1, Math.max(0, Measurements.roundTo(coefOutlet, 1)));
                                } else {
                                    plan.setResultOutlet(gid + 1, null);
                                }
                                if ((channelCount == 1) && (cycles - device.inletCyclesLeft) > 0) {
                                    if (plan.isInlet()) {
                                        coefInlet = (device.inletLevel - startLevelInlet) / (cycles - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                        plan.setResultInlet(gid + 1, Math.max(0, Measurements.roundTo(coefInlet, 1)));
                                    }
                                    if (plan.isOutlet()) {
                                        coefOutlet = (device.inletLevel - startLevelInlet) / (cycles - device.inletCyclesLeft) / PumpController.inletScale * 1000;
                                        if (checkOutletByTime && (injector.getPower() == 24)) {
                                            coefOutlet = coefOutlet * plan.getFrequency() / 1000.0;
                                        }
                                        plan.setResultOutlet(gid + 1, Math.max(0, Measurements.roundTo(coefOutlet, 1)));
                                    }
                                }
                                // The row result is the outlet or inlet value by test type,
                                // rounded to 0.1 and never below 0.
                                if (plan.isOutlet()) {
                                    coef = Math.max(0, Measurements.roundTo(coefOutlet, 1));
                                } else {
                                    coef = Math.max(0, Measurements.roundTo(coefInlet, 1));
                                }
                                plan.setResult(gid + 1, coef);
                                if (actPos >= 0) {
                                    tableModel.fireTableRowsUpdated(actPos, actPos);
                                }

                                if (plan.isOutlet()) {
                                    bars[gid].setOutletProgress(coef);
                                    // Compared with the table row's filling and variation; e.g.
                                    // filling 30, variation 3 and result 33.5 append an error.
                                    if (breakOutlet) {
                                        if (coef > TestPlan.data.get(actPos).getFilling() + TestPlan.data.get(actPos).getVariation()) {
                                            errors.append("Уровень замера \"обратки\" превысил допустимый предел!");
                                        }
                                    }
                                } else {
                                    bars[gid].setInletProgress(coef);
                                }

                                // Final values are mirrored between the pair rows in the same way
                                // as in the live loop.
                                if (linkedPair) {
                                    if (plan.equals(pairInlet)) {
                                        pairOutlet.setResult(gid + 1, pairInlet.getResultOutlet(gid + 1));
                                        pairOutlet.setResultInlet(gid + 1, pairInlet.getResultInlet(gid + 1));
                                        pairOutlet.setResultOutlet(gid + 1, pairInlet.getResultOutlet(gid + 1));
                                    }
                                } else {
                                    if (pairOutlet != null && pairInlet != null) {
                                        pairOutlet.setResultInlet(gid + 1, pairInlet.getResultInlet(gid + 1));
                                        pairInlet.setResultOutlet(gid + 1, pairOutlet.getResultOutlet(gid + 1));
                                    }
                                }
                                logger.info("[{}] Уровень жидкости: начальный {}, текущий {}, разница {} ({}) {}", currentTest.getName(), startLevelInlet, (meterID == 2 ? device.outletLevel : device.inletLevel), currentLevel, currentLevel / PumpController.inletScale, cycles);
                            }
                            device.readActuator();
                            plan.setResultActuator(gid + 1, null);
                            // Actuator flow is computed only when actuator time, frequency and
                            // actuatorScale are all positive, from the pulse count over time ×
                            // scale × frequency. That divisor is truncated to a long before
                            // dividing by 1000, and the result is rounded to two decimals;
                            // otherwise the value stays null.
                            if ((device.actuatorTime > 0) && (plan.getFrequency() > 0) && (PumpController.actuatorScale > 0)) {
                                double actImpulse = 60000000L * device.actuatorPulses / 1000.0 / ((long) (device.actuatorTime / 1000 * PumpController.actuatorScale * plan.getFrequency()) / 1000.0);
                                double actFilling = Math.max(Measurements.roundTo(actImpulse, 2), 0);
                                plan.setResultActuator(gid + 1, actFilling);
                            }
                            // Success ends the repeat loop.
                            repeat = 0;
                        } else {
                            errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                            plan.setResult(gid + 1, null);
                            return false;
                        }
                    } else {
                        plan.setResult(gid + 1, null);
                        return false;
                    }
                } else {
                    // A rejected settings command adds an error only if none is recorded yet, and
                    // leaves the loop; the method then returns true.
                    if (!cancelled && errors.length() == 0) {
                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                    }
                    break;
                }
            }

            // Sample flows are only logged.
            for (LevelSample sample : samples) {

                final double flow = (sample.cycles == 0) ? 0 : ((double) sample.amount / (double) sample.cycles);
                logger.debug("Q={}", flow / PumpController.inletScale * 1000);
            }

            // A piezo type-1 ST test sets stPending so the next channel blows again; any other
            // test reaching this point clears it.
            if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                if (plan.getName().contains("ST")) {
                    stPending = true;
                    return true;
                }
            }
            stPending = false;

        } catch (Exception e) {
            // Any exception ends the measurement: it is logged, a generic error is added unless
            // one already exists, and the channel result is cleared.
            logger.error("Error WaitTest:", e);
            e.printStackTrace();
            if (errors.length() == 0)
                errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
            plan.setResult(gid + 1, null);
            return false;
        }
        // An exception inside the measurement is logged, recorded as an error and returns false
        // above, with the channel's result cleared.
        return true;
    }

    /**
     * Set after a piezo type-1 ST measurement and cleared after any other; doInBackground resets
     * blowingDone while it is set.
     */
    private boolean stPending = false;

    /**
     * One live or final sample: cycles done and the level rise truncated to int.
     */
    final class LevelSample {
        int cycles;
        int amount;

        public LevelSample(int cycles, int amount) {
            this.cycles = cycles;
            this.amount = amount;
        }
    }

    /**
     * Takes five readings about 200 ms apart, sorts each meter's values and averages the middle
     * three, dropping the lowest and highest. The averages are written back with the current
     * cycles-left counts. A failed read returns false before anything is written back, and the
     * array named cycles holds outlet levels.
     */
    private boolean measureLiquidLevel() {
        double[] inlets = new double[5];
        double[] cycles = new double[5];
        logger.debug("----------------------------------");
        for (int i = 0; i < 5; i++) {
            logger.debug("LiquidLevel {}", i);
            if (!device.readLevels()) {
                return false;
            }
            inlets[i] = device.inletLevel;
            cycles[i] = device.outletLevel;
            pause(200);
        }
        double level = 0.0;
        // Example: inlet readings 100, 104, 98, 250, 101 sort to 98, 100, 101, 104, 250, giving
        // (100 + 101 + 104) / 3 = 101.67.
        Arrays.sort(inlets);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            level += inlets[i];
            logger.debug("LiquidLevel {} {}", i, inlets[i]);
        }
        device.setInletLevel(level / 3.0, device.inletCyclesLeft);

        level = 0.0;
        Arrays.sort(cycles);
        logger.debug("----------------------------------");
        for (int i = 1; i < 4; i++) {
            level += cycles[i];
            logger.debug("LiquidLevel {} {}", i, cycles[i]);
        }
        device.setOutletLevel(level / 3.0, device.outletCyclesLeft);

        return true;
    }

    /**
     * Counts consecutive failed bench requests; a successful ping, status, pressure or temperature
     * read resets it.
     */
    private int zCount = 0;

    /**
     * Опрашивает стенд на наличие ошибок и общего состояния, ведёт счётчик неудачных
     * запросов и при превышении порога фиксирует ошибку связи.
     */
    private void pollDevice() {
        // Ping first. When the count exceeds 5, the not-responding error is added and the method
        // returns.
        if (device.ping()) {
            zCount = 0;
        } else {
            zCount++;
        }
        if (zCount > 5) {
            errors.append("Стенд не овечает!");
            return;
        }
        // After a cancel or error, only the ping runs.
        if (cancelled || errors.length() > 0) {
            return;
        }
        if (device.readStatus()) {
            zCount = 0;
        } else {
            zCount++;
        }
        // Bench error text is appended on every poll while device.errorText stays non-empty;
        // runPiezoProduction and the cleanup clear it.
        if (!device.errorText.isEmpty()) {
            errors.append(device.errorText);
        }
        pause(20);
        device.readResponseTime();
        pause(100);
        if (device.readPressure()) {
            zCount = 0;
        } else {
            zCount++;
        }
        // A failed temperature read does not add to the count.
        if (device.readTemperature()) {
            zCount = 0;
        }
        device.notifyState();
        long t = System.currentTimeMillis();
        pause(100);
        // In actuator mode, a ready actuator is sent the "715" command with a 2000 timeout, and
        // the actuator values are then read.
        if (actuatorMode) {
            if (device.isActuatorReady()) {
                device.sendCommand(device.buildCommand("715", null), 2000);
            }
            pause(100);
            device.readActuator();
        }
    }
}
