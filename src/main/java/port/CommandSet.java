/*
 * Keeps the stand controller's command list and the last value each reply reported. CommandSet$1
 * builds the list with this instance, so each command's handler can be an inner class that writes
 * into this object's fields. When Command.receive accepts a reply, it passes the data bytes to the
 * handler, and the handler overwrites its fields. No history is kept, and a field holds its last
 * value until the next reply of its kind. engineRunning is static and is written by static nested
 * handlers, so every instance shares it.
 */
package port;

import java.util.List;

/**
 * The binary command table of the stand controller (built by CommandSet$1) and what its replies
 * last said. Each handler decodes the data of its reply into the fields below; values of two or
 * more bytes come high byte first.
 */
public class CommandSet {

    public final List<Command> commands = new CommandSet$1(this);

    /** Label of the last request the controller acknowledged. */
    public String acknowledged;
    /**
     * Only the link check handler sets this, and only ever to true.
     */
    public boolean linkOk;
    public String firmwareVersion;
    public boolean testRunning;
    /**
     * This field is static, so an engine start or stop seen by any instance is visible through
     * every instance.
     */
    public static boolean engineRunning;
    public int voltage;
    public boolean echoBeepReady;
    public final int[] echoBeep = new int[4];
    public int level;
    public int timer;
    public int inletLevel;
    public int outletLevel;
    public int tankTemperature;
    public int secondTankTemperature;
    public final int[] injectorTemperature = new int[4];
    public int meterTemperature;
    public final int[] inductance = new int[4];
    public int pressure;
    public final int[] connectionAnalysis = new int[5];
    public final int[] lastErrors = new int[8];
    /**
     * 500 samples, made of 50 segments of ten samples each.
     */
    public final int[] oscBuffer = new int[500];
    public int oscLevel;
    public int turbineCounterLow;
    public long turbineCounter;
    public int captureTime;
    public final int[] telemetry = new int[4];
    public int sensorProducer;
    public int sensorPressure;
    public int connections;
    public int heaterOffTemperature;
    public int fanOnTemperature;
    public int rotation120;
    public int rotation1;
    public int rotation360;
    public int drvDuty;
    public int zmeDuty;
    public int eavDuty;
    public int drvFrequency;
    public int zmeFrequency;
    public int eavFrequency;
    public int zmeCurrent;
    public int eavCurrent;
    public int rpmRegister;

    /**
     * Reads two bytes high byte first, and expects each int to hold one byte from 0 to 255. For
     * example, {0x01, 0x2C} gives 256 + 44 = 300.
     */
    static int u16(int[] data, int from) {
        return (data[from] << 8) | data[from + 1];
    }

    /**
     * Reads two u16 values as the high and low halves. For example, {0x00, 0x01, 0x86, 0xA0} gives
     * 65536 + 34464 = 100000. The result is a long, so a set top bit does not make it negative.
     */
    static long u32(int[] data, int from) {
        return ((long) u16(data, from) << 16) | u16(data, from + 2);
    }

    class AckHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Records which request was acknowledged by storing the command's label.
            acknowledged = command.label;
        }
    }

    class LinkCheckHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            linkOk = true;
        }
    }

    /** Five ASCII characters; the fifth tells one channel ('0', 'A') from two ('B', 'C', 'D'). */
    class FirmwareVersionHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            StringBuilder text = new StringBuilder();
            for (int b : data) {
                // Each data byte becomes one character, as in ASCII.
                text.append((char) b);
            }
            firmwareVersion = text.toString();
        }
    }

    /** Test, warm-up and blow start alike. */
    class StartHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Any start reply sets this, whatever was started.
            testRunning = true;
        }
    }

    class StopHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            testRunning = false;
        }
    }

    static class EngineStart implements Command.Handler {
        public void handle(Command command, int[] data) {
            engineRunning = true;
        }
    }

    static class EngineStop implements Command.Handler {
        public void handle(Command command, int[] data) {
            engineRunning = false;
        }
    }

    class VoltageHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // A single data byte.
            voltage = data[0];
        }
    }

    class EchoBeepFlagHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Any non-zero byte means ready.
            echoBeepReady = data[0] != 0;
        }
    }

    /** One value per injector position. */
    class EchoBeepResultHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Copies the first four data bytes, one for each position.
            System.arraycopy(data, 0, echoBeep, 0, 4);
        }
    }

    class LevelAndTimerHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Level from bytes 0–1 and timer from bytes 2–3.
            level = u16(data, 0);
            timer = u16(data, 2);
        }
    }

    class FluidLevelHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Inlet level from bytes 0–1 and outlet level from bytes 2–3.
            inletLevel = u16(data, 0);
            outletLevel = u16(data, 2);
        }
    }

    class TankTemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            tankTemperature = data[0];
        }
    }

    class SecondTankTemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            secondTankTemperature = data[0];
        }
    }

    class Injector1TemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            injectorTemperature[0] = data[0];
        }
    }

    class Injector2TemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            injectorTemperature[1] = data[0];
        }
    }

    class Injector3TemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            injectorTemperature[2] = data[0];
        }
    }

    class Injector4TemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            injectorTemperature[3] = data[0];
        }
    }

    class MeterTemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            meterTemperature = data[0];
        }
    }

    /** Four bytes per injector. */
    class InductanceHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            for (int i = 0; i < 4; i++) {
                // Injector i reads bytes i*4 to i*4+3, so injector 2 reads bytes 4–7. The value is
                // kept as an int.
                inductance[i] = (int) u32(data, i * 4);
            }
        }
    }

    class PressureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            pressure = u16(data, 0);
        }
    }

    class ConnectionAnalysisHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Copies the first five data bytes as they are.
            System.arraycopy(data, 0, connectionAnalysis, 0, 5);
        }
    }

    /** Eight error codes, 0 for none. */
    class LastErrorsHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            System.arraycopy(data, 0, lastErrors, 0, 8);
        }
    }

    /** Segment n (the second request byte, 1 to 50) holds ten samples from oscBuffer[(n - 1) * 10]. */
    class OscillogramSegmentHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            for (int i = 0; i < 10; i++) {
                // The segment number comes from the command's second request byte. Segment 3 fills
                // oscBuffer[20] to oscBuffer[29], each sample from two data bytes.
                oscBuffer[(command.request[1] - 1) * 10 + i] = u16(data, i * 2);
            }
        }
    }

    /** 0 is the automatic level, 1 to 7 the set ones. */
    class OscillogramLevelHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            oscLevel = data[0];
        }
    }

    class TurbineCounterLowHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            turbineCounterLow = u16(data, 0);
        }
    }

    class TurbineCounterHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // The full 32-bit count, kept in a long.
            turbineCounter = u32(data, 0);
        }
    }

    class CaptureTimeHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            captureTime = u16(data, 0);
        }
    }

    /** One value per injector. */
    class TelemetryHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            for (int i = 0; i < 4; i++) {
                // Injector i reads bytes i*2 and i*2+1.
                telemetry[i] = u16(data, i * 2);
            }
        }
    }

    /** The producer (1 BOSCH, 2 DELPHI, 3 DENSO, 4 other) and the pressure class. */
    class PressureSensorModelHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Byte 0 is the producer code and byte 1 the pressure class.
            sensorProducer = data[0];
            sensorPressure = data[1];
        }
    }

    class ConnectionsHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            connections = data[0];
        }
    }

    class HeaterFanTemperatureHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // Byte 0 is the heater-off temperature and byte 1 the fan-on temperature.
            heaterOffTemperature = data[0];
            fanOnTemperature = data[1];
        }
    }

    class Rotation120Handler implements Command.Handler {
        public void handle(Command command, int[] data) {
            rotation120 = u16(data, 0);
        }
    }

    class Rotation1Handler implements Command.Handler {
        public void handle(Command command, int[] data) {
            rotation1 = u16(data, 0);
        }
    }

    /** The first data byte repeats the subcode; the time follows it. */
    class Rotation360Handler implements Command.Handler {
        public void handle(Command command, int[] data) {
            // The time is read from bytes 1–2, after the repeated subcode.
            rotation360 = u16(data, 1);
        }
    }

    class DrvDutyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            drvDuty = u16(data, 0);
        }
    }

    class ZmeDutyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            zmeDuty = u16(data, 0);
        }
    }

    class EavDutyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            eavDuty = u16(data, 0);
        }
    }

    class DrvFrequencyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            drvFrequency = u16(data, 0);
        }
    }

    class ZmeFrequencyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            zmeFrequency = u16(data, 0);
        }
    }

    class EavFrequencyHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            eavFrequency = u16(data, 0);
        }
    }

    class ZmeCurrentHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            zmeCurrent = u16(data, 0);
        }
    }

    class EavCurrentHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            eavCurrent = u16(data, 0);
        }
    }

    class RpmRegisterHandler implements Command.Handler {
        public void handle(Command command, int[] data) {
            rpmRegister = u16(data, 0);
        }
    }
}
