package talsaTo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import stubs.CodingDevice;

/** The rules of a C2I target: the curves' interpolation, the closed needle and the points the spline does not reach. */
class TargetCreatorTest {

    @Test
    void curvesAreLinearBetweenTheirPointsAndExtendedAlongTheirEndSegments() {
        double[] pulses = {200, 400, 600};
        double[] deliveries = {1, 3, 4};
        assertEquals(2, CurveMath.interpolate(300, pulses, deliveries), 1e-9);
        assertEquals(0, CurveMath.interpolate(100, pulses, deliveries), 1e-9);
        assertEquals(5, CurveMath.interpolate(800, pulses, deliveries), 1e-9);
        // TargetCreator gives its lowest two points highest first.
        assertEquals(0, CurveMath.interpolate(100, new double[]{400, 200}, new double[]{3, 1}), 1e-9);
    }

    @Test
    void theTargetIsZeroWhereTheNeedleStaysClosedAndFollowsTheCurvesLineBeyondTheSpline() throws Exception {
        ServerSocket coder = CodingDevice.start(0);
        try {
            DelphiCodeC2i c2i = new DelphiCodeC2i("127.0.0.1:" + coder.getLocalPort(), "F01", null);
            // 0.05 mm3 a us from 200 us on, at every pressure.
            TreeMap<Double, Double> curve = new TreeMap<>();
            for (double pulse = 300; pulse <= 1100; pulse += 200) {
                curve.put(pulse, (pulse - 200) * 0.05);
            }
            DelphiCodeC2i.setCoeffTable1(new TreeMap<>(curve));
            DelphiCodeC2i.setCoeffTable2(new TreeMap<>(curve));
            DelphiCodeC2i.setCoeffTable3(new TreeMap<>(curve));
            DelphiCodeC2i.setCoeffTable4(new TreeMap<>(curve));
            DelphiCodeC2i.key = "GGGGGGGGGGGGGGG0";
            c2i.familyRef = "RULE" + System.nanoTime();
            c2i.saveTestData();
            DelphiCodeC2i.shutdown();

            File target = new File("data/delphiTarget").listFiles((dir, name) -> name.startsWith("F01_GGGGGGGGGGGGGGG0_" + c2i.familyRef))[0];
            List<String> rows = Files.readAllLines(target.toPath());
            assertEquals("400\t100.0\t0.0\t0.0", rows.get(2));
            assertEquals("400\t700.0\t25.0\t0.0", rows.get(14));
            // The spline ends at the anchor of 1800 us; beyond it the line of its last segment.
            assertEquals("400\t1800.0\t80.0\t0.0", rows.get(36));
            assertEquals("1600\t2000.0\t90.0\t0.0", rows.get(163));
        } finally {
            coder.close();
        }
    }
}
