/*
 * Checks two rules of InjectionSteps. interpolate maps a result onto the percent scale through the
 * given points, and waitForPressure gives up with an error when the rail cannot reach the set
 * pressure.
 */
package app.ralvavan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import app.db.Database;
import port.V2.PumpController;
import stubs.StandController;

/** The rules of the shared steps: the scale-profile interpolation and the limit of the wait for pressure. */
class InjectionStepsTest {

    @Test
    void interpolationFindsThePercentBetweenOrBeyondThePoints() {
        // interpolate takes the value, then the results as x and the percents as y.
        double[] percents = {65, 80, 100};
        double[] results = {20, 26, 40};
        // 33 lies halfway from 26 to 40, so 90. 18 is 2 below 20 on the 2.5-per-unit first
        // segment, so 60. 47 is 7 past 40 on the 20/14 last segment, so 110.
        assertEquals(90.0, InjectionSteps.interpolate(33.0, results, percents), 1e-9);
        assertEquals(60.0, InjectionSteps.interpolate(18.0, results, percents), 1e-9);
        assertEquals(110.0, InjectionSteps.interpolate(47.0, results, percents), 1e-9);
    }

    @Test
    void pressureTheRailCannotReachEndsTheWaitWithAnError() throws Exception {
        try (ServerSocket stand = StandController.start(0)) {
            Database.saveSetting("LAST_PORT", "127.0.0.1:" + stand.getLocalPort());
            // A wait setting of 1 shortens the wait, so the call must fail inside the 3 s bound
            // below; the finally clears it for later tests.
            Database.saveSetting("TEST_WAIT_PRESSURE", "1");
            PumpController device = new PumpController();
            try {
                // The stand-in's sensor ends at 1800 bar.
                device.setPressure(2000);
                StringBuilder errors = new StringBuilder();
                long start = System.currentTimeMillis();
                assertFalse(InjectionSteps.waitForPressure(errors, device, 2000));
                assertTrue(System.currentTimeMillis() - start < 3000);
                assertEquals("НЕ УДАЛОСЬ УСТАНОВИТЬ ДАВЛЕНИЕ!", errors.toString());
            } finally {
                Database.saveSetting("TEST_WAIT_PRESSURE", "");
                device.close();
            }
        }
    }
}
