/*
 * Stand-in for the test stand's controller: the device that port.V2.PumpController and
 * ui.firmware.FrdDownloader talk to. It listens on 127.0.0.1 only, takes several connections at
 * once (all see the same bench), answers the V2 ASCII protocol CMD.nnn[=a;b...]\n with
 * COM.nnn[=v1;v2...]\n, and simulates the bench from what it is told: the rail pressure moves
 * towards the set point, the measuring levels rise with the injected cycles and fall when drained,
 * the tank warms and cools between the heater and fan limits, and the status bits show what runs.
 * On the pump bench the drive speed follows its set point, the pump's delivery and return (by its
 * type, speed, regulator and rail pressure) turn the flow meters, and the oscillogram records the
 * rail pressure once a millisecond.
 * It also plays the bootloader for FrdDownloader's firmware frames (CMD.100 probe, GetInfo,
 * packets, CRC, start of the application).
 *
 * On its own: mvn -q test-compile && java -cp target/test-classes stubs.StandController [port]
 * (port 5679 by default); then set LAST_PORT to 127.0.0.1:5679.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class StandController {

    /** Status bits. */
    public static final int RUNNING = 1, MOTOR = 2, FEED_PUMP = 4, BACK_VALVE = 8, VACUUM_VALVE = 16, DRAINING = 32,
            HEATER = 64, FAN = 128, ENGINE = 256;
    /** Status bits of the pump bench. */
    public static final int BOOSTER = 512, EAV = 1024, COUNTING = 2048, OSCILLOGRAM = 4096;

    private StandController() {
    }

    public static void main(String[] args) throws Exception {
        ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 5679);
        System.out.println("Stand controller stand-in on 127.0.0.1:" + server.getLocalPort());
        Thread.currentThread().join();
    }

    /** Starts a bench on the port (0 = any free one); closing the returned socket ends it and its links. */
    public static ServerSocket start(int port) throws IOException {
        Server server = new Server(port);
        Bench bench = new Bench();
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    server.links.add(socket);
                    Thread link = new Thread(() -> serve(socket, bench), "StandController link " + socket.getPort());
                    link.setDaemon(true);
                    link.start();
                } catch (IOException e) {
                    break;
                }
            }
        }, "StandController " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    static final class Server extends ServerSocket {
        final List<Socket> links = new CopyOnWriteArrayList<>();

        Server(int port) throws IOException {
            super(port, 50, InetAddress.getLoopbackAddress());
        }

        @Override
        public void close() throws IOException {
            super.close();
            for (Socket link : links) {
                link.close();
            }
        }
    }

    private static void serve(Socket socket, Bench bench) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            Consumer<byte[]> send = bytes -> write(out, bytes);
            int first;
            while ((first = in.read()) >= 0) {
                byte[] reply;
                if (first == 0) {
                    // A bootloader frame: cmdHi cmdLo ~cmdHi ~cmdLo lenHi lenLo data... crcHi crcLo.
                    int[] frame = new int[6];
                    frame[0] = first;
                    if (!read(in, frame, 1, 5)) {
                        break;
                    }
                    int length = (frame[4] << 8) | frame[5];
                    int[] whole = Arrays.copyOf(frame, length + 8);
                    if (!read(in, whole, 6, length + 2)) {
                        break;
                    }
                    reply = bench.bootloaderFrame(whole, send);
                } else {
                    StringBuilder line = new StringBuilder().append((char) first);
                    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
                        line.append((char) c);
                    }
                    reply = bench.text(line.toString().trim());
                }
                if (reply != null) {
                    send.accept(reply);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    private static boolean read(InputStream in, int[] into, int from, int count) throws IOException {
        for (int i = from; i < from + count; i++) {
            int b = in.read();
            if (b < 0) {
                return false;
            }
            into[i] = b;
        }
        return true;
    }

    private static void write(OutputStream out, byte[] bytes) {
        synchronized (out) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // the link is gone
            }
        }
    }

    /** CRC-16 of FrdDownloader's frames: low bit first, polynomial 0x8C8C, start 0. */
    static int crc(int[] frame, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            int x = frame[i];
            for (int j = 0; j < 8; j++) {
                crc = ((crc ^ x) & 1) != 0 ? (crc >> 1) ^ 0x8C8C : crc >> 1;
                x >>= 1;
            }
        }
        return crc;
    }

    static byte[] frame(int code, int... data) {
        int[] f = new int[data.length + 8];
        f[0] = (code >> 8) & 0xFF;
        f[1] = code & 0xFF;
        f[2] = (~code >> 8) & 0xFF;
        f[3] = ~code & 0xFF;
        f[4] = (data.length >> 8) & 0xFF;
        f[5] = data.length & 0xFF;
        System.arraycopy(data, 0, f, 6, data.length);
        int crc = crc(f, data.length + 6);
        f[data.length + 6] = (crc >> 8) & 0xFF;
        f[data.length + 7] = crc & 0xFF;
        byte[] bytes = new byte[f.length];
        for (int i = 0; i < f.length; i++) {
            bytes[i] = (byte) f[i];
        }
        return bytes;
    }

    /** One bench, shared by every link; all state changes under its lock. */
    static final class Bench {
        static final String CODE = "V204B";
        static final double AMBIENT = 22, INLET_UNITS_PER_MM3 = 0.148, OUTLET_UNITS_PER_MM3 = 0.130;

        // what the stand was told
        int minTemperature = 30, maxTemperature = 60, producer = 1, sensorPressure = 1800;
        double setPressure, warmLeft, programLeft, current;
        boolean motor, feedPump, backValve, vacuumValve, draining, testing, engine, booster, collecting, currentOn;
        int openType, channel, channels = 0x0F, pendingChannels = 0x0F, scale = 100;
        int mode, frequency, duration, power, workCycles, error;
        int engineSpeed, pumpType, workMode, boosterValue, actuatorLimit, actuatorImpulse, actuatorTime, actuatorShift;
        double idleLeft, workDone, actuatorPulses;
        // what it measures
        double pressure, tank = AMBIENT, inlet, outlet, speed, amperage, samples, pumpCounter, railCounter;
        boolean heater, fan;
        long last = System.nanoTime();
        // bootloader
        boolean bootloader, firmwareOk = true;
        int firmwareSize = 0x4000, uploaded, crcSum, version = 1;

        synchronized byte[] text(String line) {
            if (bootloader) {
                return frame(0x33);
            }
            if (!line.startsWith("CMD.")) {
                return null;
            }
            int eq = line.indexOf('=');
            String code = line.substring(4, eq < 0 ? line.length() : eq);
            double[] a = new double[0];
            try {
                if (eq >= 0) {
                    String[] parts = line.substring(eq + 1).split(";");
                    a = new double[parts.length];
                    for (int i = 0; i < parts.length; i++) {
                        a[i] = Double.parseDouble(parts[i]);
                    }
                }
                advance();
                String reply = command(Integer.parseInt(code), a);
                if (!code.matches("200|210|220|230|520|560")) {
                    System.out.println("stand: " + line + " -> " + (reply == null ? "(unknown)" : "COM." + code + reply));
                }
                return reply == null ? null : ("COM." + code + reply + "\n").getBytes(StandardCharsets.ISO_8859_1);
            } catch (RuntimeException e) {
                System.out.println("stand: " + line + " not understood");
                return null;
            }
        }

        /** Moves the bench on by the time since the last command. */
        private void advance() {
            long now = System.nanoTime();
            double dt = (now - last) / 1e9;
            last = now;
            pressure += Math.max(-500 * dt, Math.min(500 * dt, railTarget() - pressure));
            tank += dt * ((motor || engine ? 0.05 : 0) + (warmLeft > 0 ? 0.3 : 0) + (heater ? 0.5 : 0) - (fan ? 0.5 : 0)
                    - (tank - AMBIENT) * 0.002);
            heater = tank < minTemperature;
            fan = tank > maxTemperature;
            warmLeft = Math.max(0, warmLeft - dt * 1000);
            programLeft = Math.max(0, programLeft - dt);
            if (draining) {
                inlet = Math.max(0, inlet - DRAIN_RATE * dt);
                outlet = Math.max(0, outlet - DRAIN_RATE * dt);
                draining = inlet > 0 || outlet > 0;
            }
            if (testing) {
                double cycles = frequency / 60.0 * dt;
                double idle = Math.min(idleLeft, cycles);
                idleLeft -= idle;
                double work = Math.min(workCycles - workDone, cycles - idle);
                workDone += work;
                actuatorPulses += work;
                double delivery = delivery();
                inlet += work * delivery * INLET_UNITS_PER_MM3;
                if (mode != 0) {
                    outlet += work * delivery * 0.25 * OUTLET_UNITS_PER_MM3;
                }
                testing = workDone < workCycles;
            }
            advancePump(dt);
        }

        /** mm3 per injection of the selected injector: longer pulses and higher pressure give more. */
        private double delivery() {
            return Math.max(0, duration - openingLag()) / 1000.0 * 30 * Math.sqrt(Math.max(pressure, 0) / 1000) * scale / 100.0 * opening();
        }

        // ---- injector runs (InjectorTestTask, ISA detection and sweep, MDP, manual measure) ----

        /**
         * The share of its full delivery an injector gives at the drive voltage of the start (V).
         * Solenoid drives (up to 24 V) always open it; a piezo injector on channel c gives nothing up
         * to 80 + 5c V and all from 95 + 5c V, so the ISA detection finds a voltage per channel.
         */
        private double opening() {
            if (power <= 24) {
                return 1;
            }
            return Math.max(0, Math.min(1, (power - 80 - 5 * channel) / 15.0));
        }

        // ---- Denso injectors (TestRunWorker's check points and its correction pass) ----

        /**
         * us a pulse is lost before the injector opens: on the Denso solenoid drives (open types
         * 40-49 of the program) the injector on channel c opens 10c us late, so each channel needs
         * a correction of its own, and a pulse that long longer gives the nominal delivery.
         */
        private double openingLag() {
            return openType >= 40 && openType <= 49 ? 10 * channel : 0;
        }

        private int status() {
            return (testing || warmLeft > 0 || programLeft > 0 ? RUNNING : 0) | (motor ? MOTOR : 0) | (feedPump ? FEED_PUMP : 0)
                    | (backValve ? BACK_VALVE : 0) | (vacuumValve ? VACUUM_VALVE : 0) | (draining ? DRAINING : 0)
                    | (heater ? HEATER : 0) | (fan ? FAN : 0) | (engine ? ENGINE : 0) | pumpStatus();
        }

        private int responseTime() {
            return channel == 0 || workDone == 0 ? 0 : 150 + 24000 / Math.max(power, 1);
        }

        private static long r(double value) {
            return Math.round(value);
        }

        /** The reply after COM.nnn for a command, or null for a number the stand does not know. */
        private String command(int code, double[] a) {
            if (code / 100 == 5) {
                return pumpCommand(code, a);
            }
            switch (code) {
                case 100: return "";
                case 110: return "=" + CODE;
                case 150: return "=" + minTemperature + ";" + maxTemperature;
                case 151: minTemperature = (int) a[0]; maxTemperature = (int) a[1]; return "";
                case 160: return "=" + producer + ";" + sensorPressure;
                case 161: producer = (int) a[0]; sensorPressure = (int) a[1]; return "";
                case 200: return "=" + status() + ";" + error;
                case 210: return "=" + r(inlet) + ";" + r(outlet) + ";" + r(workCycles - workDone) + ";" + r(workCycles - workDone);
                case 220: return "=" + r(pressure) + ";" + r(pressure) + ";" + r(speed) + ";" + Math.round(amperage * 100) / 100.0;
                case 230: return "=" + Math.round(tank * 10) / 10.0;
                case 240: return "=" + responseTime() + ";" + (responseTime() == 0 ? 0 : power * 8 / 10);
                case 250: return "=" + (responseTime() == 0 ? 0 : responseTime() + duration / 10);
                case 260: return "=" + (int) Math.ceil(programLeft);
                case 300: testing = false; warmLeft = 0; programLeft = 0; error = 0; return "";
                case 301: error = 0; return "";
                case 310:
                    if (a[0] > sensorPressure) {
                        error = 1;
                    }
                    setPressure = Math.min(a[0], sensorPressure);
                    return "";
                case 320: motor = true; return "";
                case 321: motor = false; return "";
                case 322: feedPump = true; return "";
                case 323: feedPump = false; eav = false; return "";
                case 330: testing = false; warmLeft = 0; programLeft = 0; stopPumpBench(); return "";
                case 331: backValve = false; vacuumValve = false; return "";
                case 332: testing = false; programLeft = 0; return "";
                case 333: setPressure = 0; return "";
                case 400: openType = (int) a[0]; channel = (int) a[1]; return "";
                case 401: case 405: case 412: case 421:
                    return "";
                case 402: backValve = a[0] == 1; return "";
                case 403: vacuumValve = a[0] == 1; return "";
                case 404: draining = true; return "";
                case 406: scale = (int) a[0]; return "";
                case 410:
                    if (channel == 0 || (channels & (1 << (channel - 1))) == 0) {
                        error = 3;
                        return "";
                    }
                    mode = (int) a[0];
                    frequency = (int) a[1];
                    idleLeft = a[2];
                    workCycles = (int) a[3];
                    duration = (int) a[4];
                    power = (int) a[5];
                    workDone = 0;
                    testing = workCycles > 0;
                    return "";
                case 411: testing = false; return "";
                case 413: pendingChannels &= ~(1 << ((int) a[0] - 1)); return "";
                case 414: channels = pendingChannels; pendingChannels = 0x0F; return "";
                case 415: warmLeft = a[0]; return "";
                case 420: programLeft = 3; return "";
                case 700: return "";
                case 701: actuatorLimit = (int) a[0]; return "";
                case 702: actuatorImpulse = (int) a[0]; return "";
                case 703: return "";
                case 704: actuatorTime = (int) a[0]; actuatorShift = (int) a[1]; return "";
                case 710: return "=" + (actuatorPulses == 0 ? 0 : actuatorTime + actuatorShift) + ";" + r(actuatorPulses);
                case 711: return "=" + (actuatorLimit > 0 && actuatorImpulse > 0 ? 1 : 0);
                case 715: actuatorPulses = 0; return "";
                default: return null;
            }
        }

        /** A bootloader frame; the write result of a packet follows later as a frame of its own. */
        synchronized byte[] bootloaderFrame(int[] f, Consumer<byte[]> later) {
            int code = (f[0] << 8) | f[1];
            int length = (f[4] << 8) | f[5];
            int crc = (f[length + 6] << 8) | f[length + 7];
            if (!bootloader) {
                if (code == 0x14) {
                    bootloader = true;
                    System.out.println("stand: bootloader");
                    return frame(0x14);
                }
                return null;
            }
            if (crc(f, length + 6) != crc) {
                return frame(0x33);
            }
            switch (code) {
                case 0x16: {
                    int free = 0xF000 - firmwareSize;
                    return frame(0x16, 0xAA, 1, version, (free >> 8) & 0xFF, free & 0xFF, 0x01, 0x00);
                }
                case 0x26:
                    uploaded = 0;
                    crcSum = 0;
                    return frame(0x26);
                case 0x20:
                    uploaded += length;
                    crcSum += crc;
                    new Thread(() -> {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                        later.accept(frame(0x20));
                    }).start();
                    return frame(0x32);
                case 0x28:
                    firmwareOk = ((f[6] << 8) | f[7]) == (crcSum & 0xFFFF);
                    return frame(firmwareOk ? 0x28 : 0x33);
                case 0x1A:
                    if (!firmwareOk) {
                        return frame(0x1B);
                    }
                    if (uploaded > 0) {
                        firmwareSize = uploaded;
                        version++;
                    }
                    System.out.println("stand: application started, firmware " + firmwareSize + " bytes, version 1." + version);
                    bootloader = false;
                    return frame(0x1A);
                default:
                    return frame(code);
            }
        }

        // ---- the C2I coding run (TestRunner): many shots, the beakers drained between them ----

        /**
         * Meter units a second the beakers lose while they drain: from the measuring limit
         * (MEASURE_LIMIT_INLET, 3500 when unset) they are empty within the runs' runoff wait
         * (TEST_WAIT_RUNOFF, 5 s when unset), so the level read after it is the new baseline.
         */
        static final double DRAIN_RATE = 1000;

        // ---- pump bench (PumpTestWorker): drive, regulators, flow meters and oscillogram ----

        /** Pulses per litre of both flow meters: the delivery to the rail and the return. */
        static final double PULSES_PER_LITRE = 1000;
        boolean checkMode, eav, oscRecording;
        int rotation, voltage24, angle, valveNo, oscCount;
        final int[] dmvDuty = new int[2], osc = new int[500];
        final boolean[] dmvOn = new boolean[2];
        double powerValue, oscClock, oscPressure, phase;
        final java.util.Random noise = new java.util.Random();

        /** The commands 5nn. */
        private String pumpCommand(int code, double[] a) {
            switch (code) {
                case 500: stopPumpBench(); booster = false; currentOn = false; eav = false; error = 0; return "";
                case 501: checkMode = true; return "";
                case 502: pumpType = (int) a[0]; return "";
                case 503: workMode = (int) a[0]; return "";
                case 504: boosterValue = (int) a[0]; return "";
                case 505: booster = true; return "";
                case 506: booster = false; return "";
                case 507: engineSpeed = (int) a[0]; return "";
                case 508: engine = true; rotation = (int) a[0]; return "";
                case 509: voltage24 = (int) a[0]; powerValue = a[1]; return "";
                case 511: collecting = true; samples = 0; pumpCounter = 0; railCounter = 0; return "";
                case 520: return "=" + (long) samples + ";" + (long) pumpCounter + ";" + (long) railCounter;
                case 521: collecting = false; oscRecording = false; return "";
                case 522: samples = 0; pumpCounter = 0; railCounter = 0; return "";
                case 544: dmvDuty[0] = (int) a[0]; dmvDuty[1] = (int) a[1]; return "";
                case 545: dmvOn[0] = a[0] == 1; dmvOn[1] = a[1] == 1; return "";
                case 546: current = a[0] / 100; return "";
                case 547: currentOn = a[0] == 1; return "";
                case 549: angle = (int) a[0]; return "";
                case 550: valveNo = (int) a[0]; return "";
                case 560: {
                    // The recorded samples, oldest first; zeros where none is recorded yet.
                    StringBuilder values = new StringBuilder("=");
                    for (int i = 0; i < osc.length; i++) {
                        values.append(i == 0 ? "" : ";").append(osc[oscCount < osc.length ? i : (oscCount + i) % osc.length]);
                    }
                    return values.toString();
                }
                case 561: Arrays.fill(osc, 0); oscCount = 0; oscRecording = true; return "";
                case 571: eav = true; return "";
                default: return null;
            }
        }

        /** Stop of the test (330) or reset (500): the drive runs down, counting and recording end. */
        private void stopPumpBench() {
            engine = false;
            checkMode = false;
            collecting = false;
            oscRecording = false;
        }

        private int pumpStatus() {
            return (booster ? BOOSTER : 0) | (eav ? EAV : 0) | (collecting ? COUNTING : 0) | (oscRecording ? OSCILLOGRAM : 0);
        }

        /** In the pump check the rail holds pressure only while the pump delivers. */
        private double railTarget() {
            return checkMode && pumpDelivery() <= 0 ? 0 : setPressure;
        }

        /** l/h the pump takes in at its speed: cm3 per revolution by type (Pump.pumpTypeID), none without a type. */
        private double pumpIntake() {
            int type = pumpType / 10;
            double displacement = type == 1 ? 0.6 : type == 3 ? 0.5 : type == 5 ? 0.9 : type == 6 ? 0.7 : 0;
            return displacement * Math.max(speed, 0) * 60 / 1000;
        }

        /** The share its regulator lets through: CP2 its two DMV (544 duty x10, 545 on), HP0 the valve angle, others the metering current. */
        private double metered() {
            if (pumpType == 12) {
                return ((dmvOn[0] ? 1 - dmvDuty[0] / 1000.0 : 0) + (dmvOn[1] ? 1 - dmvDuty[1] / 1000.0 : 0)) / 2;
            }
            if (pumpType == 51) {
                return Math.min(Math.max(angle, 0), 90) / 90.0;
            }
            return currentOn ? Math.max(0, 1 - amperage / 2) : 1;
        }

        /** l/h to the rail: what is metered, less the leak that grows with the rail pressure. */
        private double pumpDelivery() {
            return pumpIntake() * metered() * Math.max(0, 1 - pressure / 6000);
        }

        /** l/h back to the tank: a fifth of the intake for lubrication, plus the leak. */
        private double pumpReturn() {
            return pumpIntake() * (0.2 + metered() * Math.min(1, Math.max(pressure, 0) / 6000));
        }

        private void advancePump(double dt) {
            speed += Math.max(-1500 * dt, Math.min(1500 * dt, (engine ? engineSpeed : 0) - speed));
            amperage += Math.max(-2 * dt, Math.min(2 * dt, (currentOn ? current : 0) - amperage));
            if (collecting) {
                samples += dt * 1000;
                pumpCounter += pumpDelivery() / 3600 * dt * PULSES_PER_LITRE;
                railCounter += pumpReturn() / 3600 * dt * PULSES_PER_LITRE;
            }
            // One sample a millisecond: the rail pressure with a stroke of each plunger (two on HP0, else three) and noise.
            oscClock += dt * 1000;
            int ms = (int) oscClock;
            oscClock -= ms;
            double step = Math.max(speed, 0) / 60 * (pumpType == 51 ? 2 : 3) * 2 * Math.PI / 1000;
            int from = Math.max(0, ms - osc.length);
            phase = (phase + step * from) % (2 * Math.PI);
            for (int i = from; i < ms; i++) {
                phase = (phase + step) % (2 * Math.PI);
                if (oscRecording) {
                    double p = oscPressure + (pressure - oscPressure) * (i + 1) / ms;
                    osc[oscCount++ % osc.length] = (int) Math.round(p * (1 + 0.03 * metered() * Math.sin(phase)) + noise.nextGaussian() * 2);
                }
            }
            oscPressure = pressure;
        }
    }
}
