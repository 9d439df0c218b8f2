/*
 * Runs a manual filling test for the selected injector rows on a SwingWorker thread, one row at a
 * time and in index order. For each row it samples baseline fluid levels, sends the general
 * settings, valve states and pressure to the pump controller, and starts the test. While bit 0 of
 * the controller status stays set, it keeps polling, sampling and writing level differences into
 * the TestPlan and the row's indicators. The shared errors buffer and the cancelled flag stop
 * every loop and make pauses return at once. A finally block shuts the hardware down, and done()
 * updates the accumulated work time and shows the outcome dialog.
 */
package app.ralvavan;

import app.db.Database;

import java.awt.Color;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Injector;
import app.injection.TestPlan;
import ui.dialog.FrParamController;
import app.injection.Measurements;

public class FillingTestWorker extends SwingWorker<Object, Object> {

    /**
     * The slf4j logger shared by every instance of this worker.
     */
    private final static Logger log = LoggerFactory.getLogger(FillingTestWorker.class);
    /**
     * Controller that receives every hardware command; its status, errorText and level fields are
     * read after its read calls.
     */
    private final PumpController pump;
    private final Injector injector;
    private final TestPlan plan;
    /**
     * Parallel to rows: entry i says whether row i takes part in the run, so both arrays are
     * indexed together.
     */
    private final boolean[] selected;
    /**
     * Display panel for each injector channel; the same index i is used for the channel number i +
     * 1 sent to the pump and stored in the plan.
     */
    private final MeasurePanel[] rows;
    private final JButton button;

    //время запуска потока
    private long startTime = System.currentTimeMillis();

    /**
     * Resets every row, selected or not, to zero progress, zero temperature and sliders of (0, 25)
     * before anything runs.
     */
    public FillingTestWorker(PumpController pump, Injector injector, TestPlan plan, boolean[] selected, MeasurePanel[] rows, JButton button) {
        this.pump = pump;
        this.injector = injector;
        this.plan = plan;
        this.rows = rows;
        this.button = button;
        this.selected = selected;
        for (MeasurePanel row : rows) {
            row.progressBar.setValue(0);
            row.progressBar.setIndeterminate(false);
            row.progressBar.setString("...");
            row.setInletProgress(0);
            row.updateInletSlider(0, 25);
            row.setOutletProgress(0);
            row.updateOutletSlider(0, 25);
            row.setInjectorTemperature(0);
        }
        //значение не используется
        int status = pump.status;
    }
    //флаг отмены
    boolean cancelled = false;

    /**
     * Shared error buffer: any non-empty content stops the injector loop, the polling loops and
     * pause(), and done() shows its text instead of the success message.
     */
    final StringBuilder errors = new StringBuilder();

    @Override
    protected Object doInBackground() {
        try {

            int checked = 0;
            String testName = "MANUAL TEST";
            for (boolean b : selected) if (b) checked++;
            // Records the job start with the count of selected rows; the matching call in the
            // finally block uses 0 in the third argument.
            Database.insertJob(1, testName, 1, -1L, 1, testName, checked, 0);
            log.debug("Форсунка - {}", injector);
            try {
                // The start button stays disabled for the run; done() re-enables it only when the
                // run was not cancelled.
                button.setEnabled(false);

                //включаем таймер
                pump.setBusy(true);

                if (!cancelled && errors.length() == 0) {

                    //сбрасываем индикаторы, выводим название теста
                    for (int i = 0; i < selected.length; i++) {
                        // Before any injector runs, each selected row is cleared and labelled with
                        // the plan name.
                        if (selected[i]) {
                            rows[i].updateOutletSlider(0, 0);
                            rows[i].setOutletProgress(0);
                            rows[i].setInletProgress(0);
                            rows[i].progressBar.setValue(0);
                            rows[i].progressBar.setString(plan.getName());
                            rows[i].setForeground(Color.BLACK);
                        }
                    }

                    //запускаем каждую форсунку поочереди
                    for (int i = 0; i < selected.length && errors.length() == 0; i++) {
                        if (!cancelled && errors.length() == 0 && selected[i]) {
                            rows[i].progressBar.setString(ResourceBundle.getBundle("locale").getString("ПОДГОТОВКА"));
                            for (int j = 0; j < selected.length; j++) {
                                // Only rows at or after the current index are cleared, so results
                                // already shown for earlier injectors stay visible.
                                if (selected[j] && j >= i) {
                                    rows[j].updateOutletSlider(0, 0);
                                    rows[j].setOutletProgress(0);
                                    rows[j].setInletProgress(0);
                                    rows[j].progressBar.setValue(0);
                                    rows[j].progressBar.setString(plan.getName());
                                    rows[j].setForeground(Color.BLACK);
                                }
                            }

                            rows[i].setForeground(Color.BLACK);

                            rows[i].progressBar.setIndeterminate(true);
                            rows[i].progressBar.setValue(100);
                            rows[i].progressBar.setString(plan.getName());

                            boolean success = true;

                            if (errors.length() == 0) {
                                plan.setWorking(true);
                                // Boxed copy of i used for the row and result indexes of this
                                // injector.
                                final Integer index = i;

                                // The fifth character of pump.code is looked up in
                                // FrParamController.codeOptions; positions 2 to 4 give mode 2,
                                // while any other position, or -1 when it is not found, gives mode
                                // 1. For example, a character at position 3 gives mode 2.
                                int testingOption = Arrays.asList(FrParamController.codeOptions).indexOf(pump.code.split("")[4]);
                                if (testingOption >= 2 && testingOption <= 4) {
                                    mode = 2;
                                } else {
                                    mode = 1;
                                }
                                // These two plan values are read here but not used further in this
                                // method.
                                double filling = plan.getFilling();
                                double injectorGoodVolume = plan.getVariation();

                                rows[index].progressBar.setValue(100);
                                rows[index].progressBar.setIndeterminate(true);

                                pump.prepareMeasurement();
                                // First level sample; its values become the baseline for this
                                // injector below.
                                if (!sampleLevels(plan.isOutlet())) {
                                    errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                                }

                                // The baseline comes from the last successful sample, so
                                // recordResult reports levels relative to the state just before
                                // this injector's test.
                                startInlet = currentInlet;
                                startOutlet = currentOutlet;

                                //отправляем общие установки теста
                                if (errors.length() == 0 && !pump.sendGeneralSettings(injector.getOpenTypeID(), i + 1)) {
                                    if (!cancelled && errors.length() == 0) {
                                        errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
                                    }
                                    success = false;
                                } else {
                                    //если выбранное значение "включить" то открываем
                                    if (plan.getValve() == 1) {
                                        //открываем клапан разрежения
                                        if (errors.length() == 0 && !pump.setVacuumValve(true)) {
                                            errors.append("Не удалось вклюить клапан разрежения!");
                                            success = false;
                                        }
                                    } else {//если выбранное значение "выключить" то закрываем
                                        //закрываем клапан разрежения
                                        if (errors.length() == 0 && !pump.setVacuumValve(false)) {
                                            errors.append("Не удалось выключить клапан разрежения!");
                                            success = false;
                                        }
                                    }

                                    if (plan.getValve() == 2) {
                                        //включаем подпор
                                        if (errors.length() == 0 && !pump.setBackpressureValve(true)) {
                                            errors.append("Не удалось включить клапан подпора!");
                                            success = false;
                                        }
                                    } else {//если выбранное значение "выключить" то закрываем
                                        //отключаем подпор
                                        if (errors.length() == 0 && !pump.setBackpressureValve(false)) {
                                            errors.append("Не удалось отключить клапан подпора!");
                                            success = false;
                                        }
                                    }

                                    //применяем давление
                                    if (errors.length() == 0 && !pump.setPressure(plan.getPressure())) {
                                        log.error("{}", "Не удалось установить давление!");
                                        errors.append("Не удалось установить давление!");
                                        success = false;
                                    } else if (!cancelled && errors.length() == 0) {
                                        // At least one idle cycle is always requested because of
                                        // Math.max, so a plan value of 0 is sent as 1.
                                        if (pump.startTest(mode, plan.getFrequency(), Math.max(plan.getCyclesIdle(), 1), plan.getCyclesWork(), plan.getDuration(), injector.getPower())) {
                                            log.info("Запуск теста {}, напряжение {}", plan.getName(), injector.getPower());
                                            rows[index].progressBar.setString(plan.getName());
                                            rows[index].progressBar.setIndeterminate(false);
                                            rows[index].progressBar.setValue(100);
                                            rows[index].progressBar.setIndeterminate(true);

                                            // Applies a pressure change that was requested while
                                            // the test was being started, then takes an immediate
                                            // status reading.
                                            applyPressure();
                                            pollLevels();

                                            // Runs while bit 0 of the controller status is set.
                                            // For example, a status of 0x03 keeps the loop going,
                                            // while 0x02 ends it.
                                            while (!cancelled && (pump.status & 0x01) == 1 && errors.length() == 0) {
                                                pollLevels();
                                                if (cancelled || errors.length() != 0) {
                                                    break;
                                                }

                                                log.info("проверка состояния выполнения теста ...");
                                                pause(50);
                                                //замеряем уровень жидкости
                                                if (!sampleLevels(plan.isOutlet())) {
                                                    log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                                                } else {
                                                    // Each successful sample overwrites this injector's
                                                    // result with the latest difference from the
                                                    // baseline, so the plan shows live values during the
                                                    // test.
                                                    recordResult(index, plan);
                                                    rows[index].progressBar.setIndeterminate(true);
                                                    pause(50);
                                                }

                                                if (!cancelled && errors.length() != 0) {
                                                    break;
                                                }

                                                applyPressure();
                                                // After each pass, the worker waits up to about one
                                                // second, polling every 50 ms. The wait ends early
                                                // when the status bit clears, the run is cancelled
                                                // or an error appears.
                                                long exitTime = System.currentTimeMillis() + 1000L;
                                                do {
                                                    log.trace("Pause waitTest {} - проверка состояния выполнения теста", exitTime - System.currentTimeMillis());
                                                    pollLevels();
                                                    pause(50);
                                                } while (exitTime > System.currentTimeMillis() && !cancelled && (pump.status & 0x01) == 1 && errors.length() == 0);
                                            }

                                            //замер после завершения теста
                                            if (cancelled || errors.length() != 0) {
                                                // An aborted test leaves no result for this channel.
                                                plan.setResult(index + 1, null);
                                                success = false;
                                            } else {
                                                log.info("{}", "Окончательный замер уровня жидкости!");
                                                // Once the status bit clears, the worker polls for
                                                // about one more second before the final level
                                                // sample, which then gives the stored result.
                                                long exitTime = System.currentTimeMillis() + 1000L;
                                                do {
                                                    log.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ",
                                                            exitTime - System.currentTimeMillis());
                                                    pollLevels();
                                                    pause(50);
                                                } while (!cancelled && errors.length() == 0 && exitTime > System.currentTimeMillis());

                                                //замеряем уровень жидкости
                                                if (!sampleLevels(plan.isOutlet())) {
                                                    errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                                                    plan.setResult(index + 1, null);
                                                    success = false;
                                                } else {
                                                    recordResult(index, plan);
                                                }
                                            }

                                        } else {
                                            //сообщение об ошибке
                                            errors.append("Не удалость отправить комманду запуска теста!");
                                            plan.setResult(index + 1, null);
                                            success = false;
                                        }
                                    } else if (success) {
                                        //если выполнение остановилось принудительно
                                        plan.setResult(index + 1, null);
                                        success = false;
                                    }
                                }
                                if (!success) {
                                    // Returning here abandons the remaining injectors; the finally
                                    // block still runs, marks the plans as not working and shuts
                                    // the pump down.
                                    return null;
                                }
                                plan.setWorking(false);
                            }

                            // Only an enabled row gets the finished look of a full, determinate
                            // bar.
                            if (rows[i].isEnabled()) {
                                rows[i].progressBar.setIndeterminate(false);
                                rows[i].progressBar.setValue(100);
                            }
                        }

                    } //for

                }
            } catch (Exception e) {
                log.error("", e);
                // Any exception during the run becomes a localized message in errors, so done()
                // shows the error dialog.
                errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
            } finally {
                //ставим все тесты в статус OFФ
                for (TestPlan plan : TestPlan.data) {
                    plan.setWorking(false);
                }

                // The shutdown order is valves closed, pump stopped, then pressure set to 100,
                // with short pauses between. Once errors is non-empty those pauses return at once.
                pump.closeValves();
                pause(50);
                //перед выходом выключаем помпу
                pump.stopPump();
                pause(20);
                pump.setPressure(100);

                //сбрасываем ошибку контроллера
                if (!pump.errorText.isEmpty()) {
                    pump.errorText = "";
                    pump.clearAlarms();
                }

                Database.insertJob(1, testName, 0, -1L, 1, testName, checked, 0);
            }
        } catch (Exception e) {
            // Catches exceptions from the shutdown sequence or the job records, which would
            // otherwise be lost inside the SwingWorker.
            log.error("", e);
        }
        return null;
    }

    /**
     * Runs after doInBackground ends and adds this run's elapsed milliseconds to the FILTER_WORK
     * setting. For example, a stored 60000 and a 15000 ms run give 75000. If the stored value is
     * missing or does not parse, it is replaced with the elapsed time alone. Then it stops the
     * selected rows' indicators, clears the pump's busy state and shows an error dialog, with all
     * collected messages joined without separators, or a success message.
     */
    @Override
    protected void done() {
        long endTest = System.currentTimeMillis();
        endTest = endTest - startTime;
        try {
            long testTime = Long.parseLong(Database.getSetting("FILTER_WORK"));
            testTime += endTest;
            Database.saveSetting("FILTER_WORK", String.valueOf(testTime));
        } catch (Exception ex) {
            Database.saveSetting("FILTER_WORK", String.valueOf(endTest));
            log.error("", ex);
        }

        //останавливаем индикаторы
        for (int j = 0; j < selected.length; j++) {
            if (selected[j]) {
                rows[j].progressBar.setIndeterminate(false);
            }
        }
        //отключаем таймер
        pump.setBusy(false);

        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>",
                    errors.toString()), ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!"), JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>",
                    ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ЗАВЕРШЕНО УСПЕШНО, ПРОВЕРТЕ РЕЗУЛЬТАТЫ!")),
                    ResourceBundle.getBundle("locale").getString("ТЕСТИРОВАНИЕ ФОРСУНОК!"), JOptionPane.INFORMATION_MESSAGE);
        }

        if (!cancelled) {
            button.setEnabled(true);
        }

        log.warn("DONE");

        super.done();
    }

    /**
     * Sleeps only while the run is healthy and no pressure change is pending. An interrupt ends
     * the sleep early and is ignored, so callers never see it.
     */
    private void pause(int t) {
        try {
            if (!cancelled && !pendingPressure && errors.length() == 0) {
                Thread.sleep(t);
            }
        } catch (InterruptedException e) {
        }
    }
    /**
     * Starts at 0 so the first pollLevels call reads the controller at once.
     */
    private long nextStatusTime = 0;

    /**
     * Polls the controller at most once per 500 ms. Calls in between return at once, and so does
     * any call during cancellation, a pending pressure change or a recorded error. Each poll reads
     * status, copies any controller error text into errors, reads pressure, and reads status
     * again, so the loops in doInBackground test the newest status bit.
     */
    private void pollLevels() {

        if (System.currentTimeMillis() < nextStatusTime) {
            return;
        }
        if (cancelled || pendingPressure || errors.length() != 0) {
            return;
        }
        pump.readStatus();
        if (!pump.errorText.isEmpty()) {
            errors.append(pump.errorText);
        }
        pause(50);

        pump.readPressure();
        pause(50);

        pump.readStatus();

        nextStatusTime = System.currentTimeMillis() + 500L;
        pause(100);
    }

    /**
     * Public flag that asks the worker to send the plan pressure again. While it is set, pause()
     * does not sleep and pollLevels() returns at once, until applyPressure() clears it.
     */
    public boolean pendingPressure = false;

    /**
     * Sends the plan's current pressure when a change is pending. The flag is cleared even when
     * the send fails, because the failure is already recorded in errors.
     */
    private void applyPressure() {
        if (!pendingPressure) {
            return;
        }
        if (errors.length() == 0 && !pump.setPressure(plan.getPressure())) {
            log.error("{}", "Не удалось установить давление!");
            errors.append("Не удалось установить давление!");
        }
        pendingPressure = false;
    }
    /**
     * 1 or 2, chosen per injector from the controller code; it selects the startTest mode and how
     * sampleLevels and recordResult treat the outlet level.
     */
    private int mode = 1;

    /**
     * Baseline levels taken right after prepareMeasurement; the current values hold the last
     * successful sample, and results are current minus start.
     */
    private double startInlet = 0.0;
    private double startOutlet = 0.0;
    private double currentInlet = 0.0;
    private double currentOutlet = 0.0;

    /**
     * Copies the pump's inlet and outlet levels into the current fields after a successful read.
     * In mode 1 with an outlet plan, both outlet fields are forced to 0, so the outlet difference
     * is always 0. A failed read leaves all fields as they were.
     */
    private boolean sampleLevels(boolean outlet) {
        //замер уровня жидкости
        if (pump.readLevels()) {
            currentInlet = pump.inletLevel;
            currentOutlet = pump.outletLevel;
            //редактируем результаты с выхода
            if (mode == 1 && outlet) {
                startOutlet = 0.0;
                currentOutlet = 0.0;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Turns the level differences into results for channel index + 1. Each difference is divided
     * by the matching PumpController scale and passed to Measurements.roundTo with 1. In mode 1,
     * only the inlet difference is used; it is stored as the main result and as either the outlet
     * or the inlet result, depending on isOutlet, and the other is nulled. In mode 2, both side
     * results are stored, and the main result follows isOutlet.
     */
    private void recordResult(int index, TestPlan plan) {
        log.info("Уровень жидкости: начальный {}/{}, текущий {}/{}, разница {}/{}", startInlet, startOutlet, currentInlet, currentOutlet, currentInlet - startInlet, currentOutlet - startOutlet);

        if (mode == 1) {
            plan.setResult(index + 1, Measurements.roundTo(((currentInlet - startInlet) / PumpController.inletScale), 1));
            //разделение по выходу или входу
            if (plan.isOutlet()) {
                plan.setResultOutlet(index + 1, Measurements.roundTo(((currentInlet - startInlet) / PumpController.inletScale), 1));
                plan.setResultInlet(index + 1, null);
            } else {
                plan.setResultInlet(index + 1, Measurements.roundTo(((currentInlet - startInlet) / PumpController.inletScale), 1));
                plan.setResultOutlet(index + 1, null);
            }
        }
        if (mode == 2) {
            if (plan.isOutlet()) {
                plan.setResult(index + 1, Measurements.roundTo(((currentOutlet - startOutlet) / PumpController.outletScale), 1));
            } else {
                plan.setResult(index + 1, Measurements.roundTo(((currentInlet - startInlet) / PumpController.inletScale), 1));
            }

            plan.setResultInlet(index + 1, Measurements.roundTo(((currentInlet - startInlet) / PumpController.inletScale), 1));
            plan.setResultOutlet(index + 1, Measurements.roundTo(((currentOutlet - startOutlet) / PumpController.outletScale), 1));
        }

        // A side's indicator is drawn only for a positive result; a null, zero or negative result
        // leaves it at 0. For example, an outlet result of 12.0 gives updateOutletSlider(12.0,
        // 1.2) and an outlet progress of 12.0.
        rows[index].setOutletProgress(0);
        if (plan.getResultOutlet(index + 1) != null && plan.getResultOutlet(index + 1) > 0) {
            rows[index].updateOutletSlider(plan.getResultOutlet(index + 1), plan.getResultOutlet(index + 1) / 10.0);
            rows[index].setOutletProgress(plan.getResultOutlet(index + 1));
        }

        rows[index].setInletProgress(0);
        if (plan.getResultInlet(index + 1) != null && plan.getResultInlet(index + 1) > 0) {
            rows[index].updateInletSlider(plan.getResultInlet(index + 1), plan.getResultInlet(index + 1) / 10.0);
            rows[index].setInletProgress(plan.getResultInlet(index + 1));
        }
    }
}
