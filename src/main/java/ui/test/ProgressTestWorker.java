/*
 * Runs one tester program on a background thread and mirrors its progress in a progress bar.
 * doInBackground records the job start and starts the test. It then polls ten times for 100 ms,
 * and afterwards in 1000 ms slices until status bit 0 clears, an error is collected or six minutes
 * pass. Each poll reads the remaining step count and turns it into a percentage of totalSteps.
 * done resets the bar and shows one message: the worker's errors first, then the tester's
 * errorText, otherwise success.
 */
package ui.test;

import app.db.Database;

import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Injector;
import app.injection.TestPlan;

import app.ralvavan.InjectorTestTask;

/**
 * Выполняет тест, показывая ход выполнения в индикаторе.
 */
public final class ProgressTestWorker extends SwingWorker<Object, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(InjectorTestTask.class);
    private final PumpController tester;
    private final Injector injector;
    private final TestPlan testPlan;
    private final JProgressBar progressBar;
    final StringBuilder errors = new StringBuilder();
    private final int totalSteps; // сколько всего шагов, для расчёта процентов выполнения.

    /**
     * steps is the base of the percentage; the bar's text shows remainingSteps and its value shows
     * the share already done.
     */
    public ProgressTestWorker(final PumpController dev1, final Injector injector, final TestPlan test, final JProgressBar progress,
            int steps) {
        this.tester = dev1;
        this.injector = injector;
        this.testPlan = test;
        this.progressBar = progress;
        this.totalSteps = steps;
    }

    /**
     * Вызывается по завершении doInBackground или при отмене
     */
    @Override
    protected final void done() {
        tester.setBusy(false);
        // The bar is reset on every ending, successful or not, before any message box is shown.
        progressBar.setValue(0);
        progressBar.setString("---");
        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()), "Тест:",
                    JOptionPane.ERROR_MESSAGE);
        } else if (tester.errorText.length() == 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено!"),
                    "Тест:", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s<br>%s</b></center></html>", "Тестирование не выполнено!", tester.errorText),
                    "Тест:", JOptionPane.ERROR_MESSAGE);
        }
        tester.readStatus();

        LOG.warn("DONE");
        super.done();
    }

    @Override
    protected final Object doInBackground() {
        Database.insertJob(1, "Test " + testPlan.getName(), 1, injector.getID(),
                injector.getDataType(), injector.getName(), 0, 1);

        tester.setBusy(true);

        final long ct = System.currentTimeMillis() + 360_000; // 6 минут

        try {
            tester.startTest();
            // These ten short polls take place before the while condition first tests status bit
            // 0, which ends polling as soon as the bit is clear.
            for (int i = 0; i < 10; i++) {
                pollProgress(100);
            }

            while (errors.length() == 0 && (tester.status & 1) == 1 && errors.length() <= 0
                    && System.currentTimeMillis() < ct) {
                pollProgress(1000);
            }
        } catch (Exception error) {
            LOG.error("{}", error);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            // Runs on every exit, whether by timeout, a cleared status bit or an exception: it
            // releases control, stops injection and records the job end.
            tester.releaseControl();
            tester.stopInjection();

            Database.insertJob(1, "Test " + testPlan.getName(), 0, injector.getID(),
                    injector.getDataType(), injector.getName(), 0, 1);
        }
        return null;
    }

    /** Короткая пауза 20 мсек. */
    private static void sleepBriefly() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Опрашивает ответ от инжектора
     *
     * @param milliseconds сколько миллисекунд опрашивать
     */
    private void pollProgress(final int milliseconds) {
        // состояние запрашивается раз в 2 секунды.
        int repeatInfoMillis = 2000;
        long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.toMillis(milliseconds);
        long lastInfoTimeCheck = 0;
        while (true) {
            tester.setBusy(true);
            sleepBriefly();

            // пока тестер ведёт обмен и ошибок нет, только ждём.
            if (errors.length() == 0 && tester.pollTimer.isRunning()) {
                continue;
            }
            // lastInfoTimeCheck starts at 0, so each call reads status on its first idle pass and
            // then every 2 seconds.
            if (System.currentTimeMillis() >= lastInfoTimeCheck) {
                tester.readStatus();
                lastInfoTimeCheck = System.currentTimeMillis() + repeatInfoMillis;
                sleepBriefly();
            }
            tester.readProgress();
            progressBar.setString(String.valueOf(tester.remainingSteps));
            // The bar shows the share of the steps done, rounded; when remainingSteps is 0 or negative, 100.
            double dd = tester.remainingSteps > 0 ? (100.0 * (totalSteps - tester.remainingSteps) / totalSteps) : 100;
            // For example, totalSteps = 40 and remainingSteps = 10 give 100 × 30 / 40 = 75.0,
            // shown as 75.
            progressBar.setValue((int) Math.round(dd));
            if (System.currentTimeMillis() >= endTime || errors.length() != 0) {
                break;
            }
        }
    }
}
