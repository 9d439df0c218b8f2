/*
 * Stand-in for the coding device (the "external port" that BoschCoder, DensoCoder, SiemensCodeIIC,
 * DelphiCodeC2i/TargetCreator and PortSession talk to). It listens on 127.0.0.1 and plays the
 * device's text protocol: a command is the text that arrives in one piece (no terminator), an
 * answer is text ending in "\r\n", success is "Ok\r\n", a command it cannot take gets "Error\r\n".
 * "exit" leaves a mode; BoschIMA, DensoQR, SiemensVDO, DelphiC3i and JaldeRex enter one. Codes are
 * computed from the values set in the mode, and CHECK_CRC checks the code that was set: the last
 * character is a check character over the others (a CRC-8 byte for Denso's hex codes).
 */
package stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import jaldeRex.ArrayMath;

public class CodingDevice {

    static final String DIGITS = "0123456789ABCDEFGHJKLMNPQRSTUVWX";
    static final String OK = "Ok\r\n";
    static final String ERROR = "Error\r\n";
    static final String[] BOSCH_VALUES = {"KL", "EM", "LL", "VL", "VE", "VE2", "KEM", "VE3", "BP5", "BP6", "BP7"};

    /** Listens on 127.0.0.1 (port 0: any free port); each connection is a session of its own. */
    public static ServerSocket start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread session = new Thread(() -> serve(socket), "CodingDevice " + socket.getPort());
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "CodingDevice");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void serve(Socket socket) {
        Session session = new Session();
        try (socket) {
            socket.setTcpNoDelay(true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] buffer = new byte[65536];
            int length;
            while ((length = in.read(buffer)) > 0) {
                // What follows within 20 ms belongs to the same command.
                socket.setSoTimeout(20);
                try {
                    int more;
                    while ((more = in.read(buffer, length, buffer.length - length)) > 0) {
                        length += more;
                    }
                } catch (SocketTimeoutException e) {
                    // the command is complete
                }
                socket.setSoTimeout(0);
                String command = new String(buffer, 0, length, StandardCharsets.ISO_8859_1).trim();
                out.write(session.answer(command).getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        } catch (IOException e) {
            // the coder closed the link
        }
    }

    /** The state of one connection: the mode and what was set in it. */
    static class Session {
        String mode = "";
        String code = "";
        String isa = "";
        int type;
        String calibration = "00";
        final Map<String, Double> values = new TreeMap<>();
        final Map<Integer, Double> results = new TreeMap<>();
        final Map<Integer, Double> filings = new TreeMap<>();
        final List<Integer> pressures = new ArrayList<>();

        String answer(String command) {
            // "SET_CODE: X", "SET_VALUE: P01 5" and "SET_VALUE KL: 800" alike: the name, then the rest.
            String name = command.split("[:\\s]", 2)[0];
            String argument = command.substring(name.length()).replaceFirst("^[:\\s]+", "");
            switch (name) {
                case "version":
                    return "CODING STAND-IN 1.0\r\n";
                case "exit":
                case "BoschIMA":
                case "DensoQR":
                case "SiemensVDO":
                case "DelphiC3i":
                case "JaldeRex":
                    mode = name.equals("exit") ? "" : name;
                    code = "";
                    isa = "";
                    type = 0;
                    calibration = "00";
                    values.clear();
                    results.clear();
                    filings.clear();
                    pressures.clear();
                    return OK;
                default:
            }
            try {
                switch (mode) {
                    case "BoschIMA":
                        return bosch(name, argument);
                    case "DensoQR":
                        return denso(name, argument);
                    case "SiemensVDO":
                        return siemens(name, argument);
                    case "DelphiC3i":
                    case "JaldeRex":
                        return delphi(name, argument);
                    default:
                        return ERROR;
                }
            } catch (RuntimeException e) {
                return ERROR;
            }
        }

        /** IMA: two characters per value set (value / step), the ISA text, then the check character. */
        String bosch(String name, String argument) {
            switch (name) {
                case "SET_FORMULA":
                    values.put("FORMULA", number(argument));
                    return OK;
                case "SET_STEP":
                    if (number(argument) <= 0) {
                        return ERROR;
                    }
                    values.put("STEP", number(argument));
                    return OK;
                case "SET_VALUE":
                    String key = argument.substring(0, argument.indexOf(':')).trim();
                    String value = argument.substring(argument.indexOf(':') + 1).trim();
                    if (key.equals("ISA")) {
                        isa = value.toUpperCase(Locale.ROOT);
                    } else if (List.of(BOSCH_VALUES).contains(key)) {
                        values.put(key, number(value));
                    } else {
                        return ERROR;
                    }
                    return OK;
                case "CALC_CODE":
                    if (!values.containsKey("STEP") || !values.containsKey("FORMULA")) {
                        return ERROR;
                    }
                    StringBuilder ima = new StringBuilder();
                    for (String k : BOSCH_VALUES) {
                        if (values.containsKey(k)) {
                            int steps = ((int) Math.round(values.get(k) / values.get("STEP")) + 512) & 1023;
                            ima.append(DIGITS.charAt(steps >> 5)).append(DIGITS.charAt(steps & 31));
                        }
                    }
                    ima.append(isa);
                    return ima.append(check(ima, Math.round(values.get("FORMULA")))).append("\r\n").toString();
                default:
                    return ERROR;
            }
        }

        /** Hex code: calibration ID, one byte per point (its correction: the pulse the injector needs past the target's), CRC-8. */
        String denso(String name, String argument) {
            switch (name) {
                case "SET_TYPE":
                    type = Integer.parseInt(argument);
                    return OK;
                case "SET_CODE":
                    code = argument;
                    return OK;
                case "SET_CALIBRATION_ID":
                    calibration = String.format("%02X", Integer.parseInt(argument, 16));
                    return OK;
                case "SET_VALUE":
                    String[] point = argument.split("\\s+");
                    values.put(point[0], number(point[1]));
                    return OK;
                case "CHECK_CRC":
                    int[] bytes = hex(code);
                    return bytes.length > 1 && crc8(bytes, bytes.length - 1) == bytes[bytes.length - 1] ? OK : ERROR;
                case "CALC_CODE":
                    int points = (new int[]{30, 16, 24}[type] - 4) / 2;
                    int[] out = new int[points + 2];
                    out[0] = Integer.parseInt(calibration, 16);
                    for (int i = 1; i <= points; i++) {
                        out[i] = values.getOrDefault(String.format("P%02d", i), 0.0).intValue() & 0xFF;
                    }
                    out[points + 1] = crc8(out, points + 1);
                    StringBuilder text = new StringBuilder();
                    for (int b : out) {
                        text.append(String.format("%02X", b));
                    }
                    return text.append("\r\n").toString();
                default:
                    return ERROR;
            }
        }

        /**
         * One character per point P1..P6, the deviation of the result from the filling in eighths
         * of the variation, then the check character. The target moves each filling by what the
         * code set (or last computed) says.
         */
        String siemens(String name, String argument) {
            switch (name) {
                case "SET_TYPE":
                    return OK;
                case "SET_CODE":
                    code = argument;
                    return OK;
                case "CHECK_CRC":
                    return checks(code) ? OK : ERROR;
                case "SET_FILING":
                case "SET_VARIATION":
                case "SET_RESULT":
                    String[] point = argument.split("\\s+");
                    values.put(name + " " + point[0], number(point[1]));
                    return OK;
                case "CALC_CODE":
                    StringBuilder chars = new StringBuilder();
                    for (int p = 1; p <= 6; p++) {
                        Double filling = values.get("SET_FILING P" + p);
                        Double variation = values.get("SET_VARIATION P" + p);
                        Double result = values.get("SET_RESULT P" + p);
                        long eighths = filling == null || variation == null || result == null || variation <= 0
                                ? 0 : Math.max(-16, Math.min(15, Math.round((result - filling) / variation * 8)));
                        chars.append(DIGITS.charAt((int) eighths + 16));
                    }
                    code = chars.append(check(chars, 0)).toString();
                    return code + "\r\n";
                case "CREATE_TARGET":
                case "GET_DATA":
                    if (!checks(code)) {
                        return ERROR;
                    }
                    StringBuilder target = new StringBuilder();
                    for (int p = 1; p <= Math.min(6, code.length() - 1); p++) {
                        Double filling = values.get("SET_FILING P" + p);
                        Double variation = values.get("SET_VARIATION P" + p);
                        if (filling != null && variation != null) {
                            double moved = filling + (DIGITS.indexOf(code.charAt(p - 1)) - 16) * variation / 8;
                            target.append(String.format(Locale.ROOT, "P%d\t%.3f\t%.3f\r\n", p, moved / 1000, variation / 1000));
                        }
                    }
                    return target.append(OK).toString();
                default:
                    return ERROR;
            }
        }

        /**
         * Delphi C2I (JaldeRex) and C3I: the code is echoed when set; CALC_CODE folds the results
         * into 15 characters and a check character, or, when a target was set as filings, gives the
         * code whose scale brings the results to it; the target data is the results, each pressure
         * scaled by what its code character says (in percent).
         */
        String delphi(String name, String argument) {
            switch (name) {
                case "SET_CODE":
                    code = argument;
                    return code + "\r\n";
                case "CHECK_CRC":
                    return checks(code) ? OK : ERROR;
                case "SET_PRESSURE":
                    pressures.clear();
                    for (String p : argument.split(",")) {
                        if (!p.isBlank()) {
                            pressures.add(Integer.parseInt(p.trim()));
                        }
                    }
                    return OK;
                case "SET_RESULT":
                    String[] row = argument.split("\\s+");
                    results.put(Integer.parseInt(row[0]), number(row[1]));
                    return OK;
                case "SET_FILING":
                    String[] filing = argument.split("\\s+");
                    filings.put(Integer.parseInt(filing[0]), number(filing[1]));
                    return OK;
                case "SET_TARGET":
                case "SET_VARIATION":
                    return OK;
                case "CREATE_TARGET":
                    return checks(code) && !results.isEmpty() ? OK : ERROR;
                case "GET_DATA":
                    if (!checks(code) || pressures.isEmpty()) {
                        return ERROR;
                    }
                    StringBuilder data = new StringBuilder();
                    int perPressure = results.size() / pressures.size();
                    for (int j = 0; j < pressures.size(); j++) {
                        double scale = 1 + (DIGITS.indexOf(code.charAt(j % 15)) - 16) / 100.0;
                        for (int k = 1; k <= perPressure; k++) {
                            double flow = results.getOrDefault(j * perPressure + k, 0.0) * scale;
                            data.append(String.format(Locale.ROOT, "%d\t%d\t%c\t%d\t%.0f\r\n", pressures.get(j), k, code.charAt(j % 15), x(k), flow));
                        }
                    }
                    return data.append(OK).toString();
                case "CALC_CODE":
                    if (!filings.isEmpty() && !pressures.isEmpty()) {
                        return correction();
                    }
                    long[] sums = new long[15];
                    for (Map.Entry<Integer, Double> result : results.entrySet()) {
                        sums[result.getKey() % 15] += Math.round(result.getValue() / 1000);
                    }
                    StringBuilder chars = new StringBuilder();
                    for (long sum : sums) {
                        chars.append(DIGITS.charAt((int) Math.floorMod(sum, 32)));
                    }
                    code = chars.append(check(chars, 0)).toString();
                    return code + "\r\n";
                case "GET_COEFFS":
                    if (!checks(code)) {
                        return ERROR;
                    }
                    StringBuilder coefficients = new StringBuilder();
                    for (int i = 0; i < code.length() - 1; i++) {
                        coefficients.append(i == 0 ? "" : ";").append(DIGITS.indexOf(code.charAt(i)) - 16);
                    }
                    return coefficients.append("\r\n").toString();
                default:
                    return ERROR;
            }
        }

        /**
         * The code that brings the results to the target set as filings: per pressure, the percent
         * by which the target's sum exceeds the results' sum (the scale GET_DATA applies), 'G' (0)
         * for the other characters.
         */
        String correction() {
            int perPressure = results.size() / pressures.size();
            StringBuilder chars = new StringBuilder();
            for (int j = 0; j < 15; j++) {
                double target = 0, measured = 0;
                for (int k = 1; j < pressures.size() && k <= perPressure; k++) {
                    target += filings.getOrDefault(j * perPressure + k, 0.0);
                    measured += results.getOrDefault(j * perPressure + k, 0.0);
                }
                long percent = measured > 0 ? Math.round((target / measured - 1) * 100) : 0;
                chars.append(DIGITS.charAt((int) Math.max(0, Math.min(31, 16 + percent))));
            }
            code = chars.append(check(chars, 0)).toString();
            return code + "\r\n";
        }

        // ---- JaldeRex (Delphi C2I): the rows of a pressure are the points of the C2I pulse grid ----

        /**
         * The fourth field of GET_DATA's row k of a pressure, x 1000: in JaldeRex mode the pulse (us)
         * of the grid's k-th point (jaldeRex.ArrayMath.getPoints, on which TargetCreator sends its
         * rows); in DelphiC3i mode k itself.
         */
        long x(int k) {
            return mode.equals("JaldeRex") ? Math.round(ArrayMath.getPoints()[k - 1] * 1000) : k * 1000L;
        }

        static double number(String text) {
            return Double.parseDouble(text.trim().replace(',', '.'));
        }
    }

    /** The check character over the characters of a code (and a number set with it). */
    static char check(CharSequence chars, long salt) {
        long sum = salt;
        for (int i = 0; i < chars.length(); i++) {
            int value = DIGITS.indexOf(chars.charAt(i));
            sum += (i + 1) * (value < 0 ? chars.charAt(i) : value);
        }
        return DIGITS.charAt((int) Math.floorMod(sum, 32));
    }

    static boolean checks(String code) {
        return code.length() > 1 && code.charAt(code.length() - 1) == check(code.substring(0, code.length() - 1), 0);
    }

    static int[] hex(String text) {
        int[] bytes = new int[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** CRC-8, polynomial 0x07, over the first length bytes. */
    static int crc8(int[] bytes, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= bytes[i];
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return crc;
    }
}
