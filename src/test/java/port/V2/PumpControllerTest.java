/*
 * Each test points a PumpController at a loopback socket by saving LAST_PORT before construction,
 * then checks one rule. A built command is sent and its values read back; an unanswered request
 * fails after TIMEOUT with the localized error text; busy stops and restarts the poll timer,
 * whether set through setBusy or written directly.
 */
package port.V2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import app.db.Database;
import stubs.StandController;

/** The rules the jobs rest on: a command and its reply, a request nobody answers, the busy handshake. */
class PumpControllerTest {

    /**
     * Saves the address as LAST_PORT and only then builds the controller, so construction sees
     * this server's port.
     */
    private static PumpController controllerOn(ServerSocket server) {
        Database.saveSetting("LAST_PORT", "127.0.0.1:" + server.getLocalPort());
        return new PumpController();
    }

    @Test
    void commandIsAnsweredAndItsValueReadBack() throws Exception {
        try (ServerSocket stand = StandController.start(0)) {
            PumpController controller = controllerOn(stand);
            // buildCommand prefixes "CMD." and ends with a newline: "151" and "=41;66" give
            // "CMD.151=41;66\n".
            assertEquals("CMD.151=41;66\n", controller.buildCommand("151", "=41;66"));
            assertTrue(controller.sendCommand(controller.buildCommand("151", "=41;66"), 2000));
            assertTrue(controller.isConnected());
            // The limits read back must be the 41 and 66 that the command above set.
            assertTrue(controller.readTemperatureLimits());
            assertEquals(41, controller.minTemperature);
            assertEquals(66, controller.maxTemperature);
            controller.close();
        }
    }

    @Test
    void unansweredRequestFailsAndSetsTheErrorText() throws Exception {
        // The server never accepts and never writes. The connection still completes through the
        // backlog, so the request goes out and no reply ever comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PumpController controller = controllerOn(silent);
            long start = System.currentTimeMillis();
            assertFalse(controller.readStatus());
            // TIMEOUT is compared with a currentTimeMillis difference, so it counts milliseconds;
            // the failure may come no sooner than that.
            assertTrue(System.currentTimeMillis() - start >= PumpController.TIMEOUT);
            assertEquals(ResourceBundle.getBundle("locale").getString("НЕТ ОТВЕТА ОТ СТЕНДА, ПРОВЕРТЕ ПОДКЛЮЧЕНИЕ!"), controller.errorText);
            assertFalse(controller.isConnected());
            // The pending connection is accepted before close is called.
            try (Socket ignored = silent.accept()) {
                controller.close();
            }
        }
    }

    @Test
    void busyStopsThePollTimerAndClearingItStartsItAgain() throws Exception {
        try (ServerSocket stand = StandController.start(0)) {
            PumpController controller = controllerOn(stand);
            controller.init();
            assertTrue(controller.pollTimer.isRunning());
            controller.setBusy(true);
            assertFalse(controller.pollTimer.isRunning());
            controller.setBusy(false);
            assertTrue(controller.pollTimer.isRunning());
            // Dialogs write the field itself: the timer stops on its next tick and comes back after.
            controller.busy = true;
            waitFor(() -> !controller.pollTimer.isRunning());
            controller.busy = false;
            waitFor(controller.pollTimer::isRunning);
            controller.close();
        }
    }

    /**
     * Polls the condition every 20 ms and fails the test if it is still false after 3000 ms.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "not within 3 s");
            Thread.sleep(20);
        }
    }
}
