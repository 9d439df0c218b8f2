package obriTra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import stubs.CodingDevice;

/**
 * The coder bench check: BoschCoder sets formula, step and values (times 1000) on the coding device and reads back
 * the IMA code, as TestObriTra does.
 */
class BoschCoderTest {

    @Test
    void computesTheImaCodeOfTheValuesSet() throws Exception {
        try (ServerSocket device = CodingDevice.start(0)) {
            BoschCoder coder = new BoschCoder(3, 0.1, "127.0.0.1:" + device.getLocalPort());
            assertEquals(true, BoschCoder.setVL(-2.5));
            BoschCoder.setVE(-1.4);
            BoschCoder.setLL(-1.2);
            BoschCoder.setEM(-0.8);
            BoschCoder.setISA("I");
            // EM -8, LL -12, VL -25, VE -14 steps of 0.1, two characters each, the ISA, the check character.
            assertEquals("FQFLF7FJIK", BoschCoder.calculateCode());
            BoschCoder.shutdown();
        }
    }
}
