package port;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.CodingDevice;

/** The end-of-run query of LAST_EXTERNAL_PORT answers with the device's line, or "" when nobody answers. */
class ExternalPortTest {

    @Test
    void asksTheCodingDeviceOrGivesNothing() throws Exception {
        try (ServerSocket device = CodingDevice.start(0)) {
            assertEquals("CODING STAND-IN 1.0", new ExternalPort().query("127.0.0.1:" + device.getLocalPort()));
        }
        // Port 0 can not be connected to, so nobody answers.
        assertEquals("", new ExternalPort().query("127.0.0.1:0"));
    }
}
