package app.ralvavan;

import java.awt.Color;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.db.Database;
import app.injection.Injector;
import port.V2.PumpController;

/**
 * Steps shared by the injector runs: taking the stand from the poll timer, waiting for the rail
 * pressure, blowing and warming the selected injectors, and the interpolation of the scale-profile
 * fit. A step that fails appends its text to the caller's errors, which stops the caller's loops;
 * a step also ends as soon as the caller's errors hold any text (the Stop action appends one).
 */
public final class InjectionSteps {

    private static final Logger logger = LoggerFactory.getLogger(InjectionSteps.class);

    /** The rail pressure counts as reached at this share of the set pressure. */
    static final double PRESSURE_REACHED = 0.95;
    /** Blowing: injections per channel at BLOW_PRESSURE bar, 600 a minute, 2500 us. */
    static final int BLOW_CYCLES = 100, BLOW_PRESSURE = 300;
    /** Warming: injections per channel at the pressure already set, 2000 a minute, 1000 us. */
    static final int WARM_CYCLES = 400;

    private InjectionSteps() {
    }

    /**
     * Takes the stand from the poll timer: busy is raised (the timer stops) and a poll already
     * under way is let finish. The owner of the run clears busy when the run is over.
     */
    public static void prepareDevice(PumpController device) {
        device.setBusy(true);
        device.stop(true);
    }

    /**
     * Waits until the rail pressure has come up to the set pressure (95 % of it), at most the
     * seconds of the setting TEST_WAIT_PRESSURE (30 when unset). A pressure not reached in that time
     * is an error. A pressure above the set one does not wait: the stand lets it down by itself.
     *
     * @return true when the pressure was reached
     */
    public static boolean waitForPressure(StringBuilder errors, PumpController device, Integer pressure) {
        int seconds = 30;
        try {
            seconds = Integer.parseInt(Database.getSetting("TEST_WAIT_PRESSURE").trim());
        } catch (Exception e) {
            // not set: 30 s
        }
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (errors.length() == 0) {
            if (device.readPressure() && device.pressureA >= pressure * PRESSURE_REACHED) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                logger.error("Давление {} не достигнуто за {} с: {}", pressure, seconds, device.pressureA);
                errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
                return false;
            }
            sleep(100);
        }
        return false;
    }

    /**
     * Blows the selected injectors through, one after the other: BLOW_CYCLES injections of 2500 us
     * at BLOW_PRESSURE bar.
     *
     * @return true when every selected injector was blown
     */
    public static boolean runBlowing(StringBuilder errors, PumpController device, Injector injector, boolean[] selected, MeasurePanel[] bars) {
        logger.info("Продувка форсунок");
        if (!device.setPressure(BLOW_PRESSURE)) {
            errors.append(ResourceBundle.getBundle("locale").getString("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!"));
            return false;
        }
        return waitForPressure(errors, device, BLOW_PRESSURE)
                && inject(errors, device, injector, selected, bars, "ПРОДУВКА", 600, BLOW_CYCLES, 2500);
    }

    /**
     * Warms the selected injectors, one after the other, with WARM_CYCLES injections of 1000 us at
     * the pressure already set.
     *
     * @return true when every selected injector was warmed
     */
    public static boolean runWarming(StringBuilder errors, PumpController device, Injector injector, boolean[] selected, MeasurePanel[] bars) {
        logger.info("Прогрев форсунок");
        return inject(errors, device, injector, selected, bars, "ПРОГРЕВ", 2000, WARM_CYCLES, 1000);
    }

    /** Runs the injections on each selected channel in turn and waits until the stand has done them. */
    private static boolean inject(StringBuilder errors, PumpController device, Injector injector, boolean[] selected, MeasurePanel[] bars,
            String title, int frequency, int cycles, int duration) {
        ResourceBundle locale = ResourceBundle.getBundle("locale");
        for (int i = 0; i < selected.length && errors.length() == 0; i++) {
            if (!selected[i]) {
                continue;
            }
            bars[i].progressBar.setString(locale.getString(title));
            bars[i].progressBar.setIndeterminate(true);
            bars[i].setForeground(Color.BLACK);
            int power = injector.getPower();
            if (injector.getPiezo() != null && injector.getPiezo() == 1 && injector.getISAPower(i + 1) != null) {
                power = injector.getISAPower(i + 1);
            }
            if (!device.sendGeneralSettings(injector.getOpenTypeID(), i + 1)) {
                errors.append(locale.getString("НЕ УДАЛОСЬ ОТПРАВИТЬ КОМАНДУ ОБЩИХ УСТАНОВОК ТЕСТА."));
            } else if (!device.startTest(0, frequency, 0, cycles, duration, power)) {
                errors.append("Не удалость отправить комманду запуска теста!");
            }
            // The running bit is set by the start; it clears when the stand has done the cycles.
            do {
                sleep(200);
                if (device.readStatus() && !device.errorText.isEmpty()) {
                    errors.append(device.errorText);
                }
            } while (errors.length() == 0 && (device.status & 1) == 1);
            if (errors.length() > 0) {
                device.stopInjection();
            }
            bars[i].progressBar.setIndeterminate(false);
        }
        return errors.length() == 0;
    }

    /**
     * The percent at which the result reaches the value, linear between the two neighbouring
     * points (results[i], percents[i]) that enclose it, or along the end pair nearest to it when no
     * pair does. The points are given in ascending percent. For example, 65 % giving 20 and 100 %
     * giving 40 put 30 at 82.5 %.
     */
    public static double interpolate(Double value, double[] results, double[] percents) {
        if (results.length == 1) {
            return results[0] == 0 ? percents[0] : percents[0] * value / results[0];
        }
        int nearest = 0;
        for (int i = 0; i < results.length; i++) {
            if (Math.abs(results[i] - value) < Math.abs(results[nearest] - value)) {
                nearest = i;
            }
        }
        int k = Math.min(nearest, results.length - 2);
        for (int i = 0; i < results.length - 1; i++) {
            if ((value - results[i]) * (value - results[i + 1]) <= 0) {
                k = i;
                break;
            }
        }
        if (results[k + 1] == results[k]) {
            return percents[nearest];
        }
        return percents[k] + (value - results[k]) * (percents[k + 1] - percents[k]) / (results[k + 1] - results[k]);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // as the runs' own pauses: an interrupt only ends the pause
        }
    }
}
