/*
 * Runs an injector test on a background thread over each frequency listed in a combo box, from the
 * last item to the first. doInBackground records a job start, sets the pressure to 1600 and waits
 * for it. For each item it selects it, parses its leading number as the frequency, starts the
 * test, and polls through waitForRunner until the tester's status bit 0 clears or the step time
 * runs out. Errors from every stage collect in one StringBuilder, which stops the loop and decides
 * which message done shows on the event thread.
 */
package ui.test;

import app.db.Database;

import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Injector;
import app.injection.TestPlan;

import app.ralvavan.InjectionSteps;
import app.ralvavan.InjectorTestTask;

/**
 * Выполняет тест ISA, перебирая частоты из списка от последней к первой.
 */
public final class IsaTestWorker extends SwingWorker<Object, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(InjectorTestTask.class);
    private final PumpController tester;
    private final Injector injector;
    private final TestPlan testPlan;
    final StringBuilder errors = new StringBuilder();
    private final JComboBox frequencyCombo;
    private final int durationSeconds;

    /**
     * duration is the longest time, in seconds, that one frequency step may keep polling.
     */
    public IsaTestWorker(final PumpController dev1, final Injector injector, final TestPlan test, final JComboBox combo,
            int duration) {
        this.tester = dev1;
        this.injector = injector;
        this.testPlan = test;
        this.frequencyCombo = combo;
        this.durationSeconds = duration;
    }

    @Override
    protected final void done() {
        // Messages take priority in this order: errors gathered by the worker first, then the
        // tester's own errorText, and success only when both are empty.
        tester.setBusy(false);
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
        Database.insertJob(1, "Test ISA " + testPlan.getName(), 1, injector.getID(), injector.getDataType(), injector.getName(), 0, 1);

        tester.setBusy(true);
        try {
            // A false return stops the run before any step, but the finally block still releases
            // control and records the job end.
            if (!tester.setPressure(1600)) {
                errors.append("Не удалось установить давление!");
                return false;
            }
            InjectionSteps.waitForPressure(errors, tester, 1600);

            for (int i = 0; i < frequencyCombo.getItemCount()
                    && errors.length() == 0 && errors.length() <= 0;
                    i++) {
                // The index counts down: with three items, i = 0, 1, 2 selects indices 2, 1, 0.
                frequencyCombo.setSelectedIndex((frequencyCombo.getItemCount() - 1) - i);
                // An item shorter than four characters, including an empty one, ends the whole run
                // rather than being skipped.
                if (frequencyCombo.getSelectedItem().toString().isEmpty()
                        || frequencyCombo.getSelectedItem().toString().length() < 4) {
                    break;
                }
                // The text before the first space must be an integer. Otherwise Integer.valueOf
                // throws, and the catch block records the generic interface error.
                int freqInt = Integer.valueOf(frequencyCombo.getSelectedItem().toString().split(" ")[0]);

                tester.prepareMeasurement();
                if (errors.length() == 0
                        && !tester.startTest(0, 2000, 50, 5000, 700, freqInt)) {
                    errors.append("Не удалость отправить комманду запуска теста!");
                    return false;
                }
                waitForRunner();

                // Sets the deadline for this step. With durationSeconds = 30, polling continues
                // for at most 30 000 ms after the first wait, as long as status bit 0 stays set.
                final long ct = System.currentTimeMillis() + durationSeconds * 1000;
                while (errors.length() == 0 && (tester.status & 1) == 1 && errors.length() <= 0
                        && System.currentTimeMillis() < ct) {
                    waitForRunner();
                }
                tester.finishStep();

                if (errors.length() > 0) {
                    break;
                }
            }
            // After an error, the selection moves up one index, to the item run in the step
            // before, unless the current item is already the last index.
            if ((errors.length() > 0) & (frequencyCombo.getSelectedIndex() != frequencyCombo.getItemCount() - 1)) {
                frequencyCombo.setSelectedIndex(frequencyCombo.getSelectedIndex() + 1);
            }
        } catch (Exception error) {
            LOG.error("{}", error);
            errors.append(ResourceBundle.getBundle("locale").getString("НЕПРЕДВИДЕННАЯ ОШИБКА ИНТЕРФЕЙСА!"));
        } finally {
            // Injection is stopped only if status bit 0 is still set. Control is then released on
            // every path, including after an exception.
            if ((tester.status & 1) == 1) {
                tester.stopInjection();
            }
            tester.releaseControl();

            Database.insertJob(1, "Test ISA" + testPlan.getName(), 0, injector.getID(), injector.getDataType(), injector.getName(), 0, 1);
        }
        return null;
    }

    /**
     * Ожидает ответ тестера, периодически запрашивая его состояние и собирая ошибки.
     */
    private void waitForRunner() {
        // The window is 300 ms. With the 500 ms sleep below, an idle poll timer usually means one
        // pass of about half a second per call, so the errors are asked for in that first pass.
        final long endTime = System.currentTimeMillis() + TimeUnit.MILLISECONDS.toMillis(300);
        // time for last trace
        long lastTraceTime = 0;
        // Whenever no error is known, the first branch below overwrites this value with the
        // current time, so the error check also runs in the first pass.
        long lastPowerCheckTime = -1500;
        while (true) {
            tester.setBusy(true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e2) {
            }
            // While the poll timer runs and no error is known, the loop only sleeps 20 ms and
            // repeats without looking at endTime. A busy timer can therefore stretch one call
            // beyond 300 ms.
            if (errors.length() == 0 && tester.pollTimer.isRunning()) {
                continue;
            }

            if (System.currentTimeMillis() >= lastTraceTime && errors.length() == 0) {
                tester.readStatus();
                // Within one call, status is read again at most every 2 seconds. lastTraceTime
                // restarts at 0 on each call, so every call reads it once.
                lastTraceTime = System.currentTimeMillis() + 2000;
                lastPowerCheckTime = System.currentTimeMillis();

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
            }

            // Запрашивает наличие ошибок раз в полсекунды.
            if (!(System.currentTimeMillis() < lastPowerCheckTime || errors.length() > 0)) {
                tester.readStatus();
                if (!tester.errorText.isEmpty()) {
                    errors.append(tester.errorText);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e2) {
                }
                lastPowerCheckTime = System.currentTimeMillis() + 500;
            }
            // ждём 500 мсек
            if (System.currentTimeMillis() < endTime && errors.length() == 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e2) {
                }
            }
            // Leaves as soon as the window has passed or any error has been collected.
            if (System.currentTimeMillis() >= endTime || errors.length() != 0) {
                break;
            }
        }
    }
}
