/*
 * Each test seeds the settings database and the working folder, runs one rentabex tool as a
 * separate java process, then compares the rows the tool left in the injector, test and pump
 * tables. Each row is flattened to its columns joined by spaces. The expected rows carry the
 * conversion rules: some pressures scaled, flow ranges turned into tolerances, leak and backflow
 * plans added, and test items renumbered by test name. The database is rebuilt before every test,
 * so ids from one test never meet another's.
 */
package rentabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.h2.tools.RunScript;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each import tool runs from its own main in a child JVM, in a working folder holding the
 * input this test writes, against a fresh reference database db/settings (made from
 * src/main/db/settings.sql) that comes first on the child's classpath. The rows are then read back.
 */
class ImportToolsTest {

    /**
     * JUnit's temporary folder holds cp/db/settings, the work folder and the captured output of
     * each tool.
     */
    @TempDir
    Path dir;
    Path work;

    @BeforeEach
    void freshSettingsDatabase() throws Exception {
        work = Files.createDirectories(dir.resolve("work"));
        Files.createDirectories(dir.resolve("cp").resolve("db"));
        // RunScript fills a new database from settings.sql. The project root is taken from the
        // basedir property when set, otherwise "..".
        RunScript.execute(url(), "sa", "", Paths.get(System.getProperty("basedir", ".."), "src", "main", "db", "settings.sql").toString(),
                StandardCharsets.UTF_8, false);
    }

    /**
     * The H2 URL uses the absolute path, so the test and the child process, whose working folder
     * is work, open the same database.
     */
    private String url() {
        return "jdbc:h2:" + dir.resolve("cp").resolve("db").resolve("settings").toAbsolutePath();
    }

    /** Runs rentabex.<tool> and returns what it printed. */
    private String run(String tool) throws Exception {
        // surefire.test.class.path is used when set, java.class.path otherwise.
        String classPath = dir.resolve("cp") + File.pathSeparator
                + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        File out = dir.resolve(tool + ".out").toFile();
        // The child runs on the same JDK as the test with java.awt.headless=true. stdout and
        // stderr are merged into one file, read back in the platform charset.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", classPath, "rentabex." + tool)
                .directory(work.toFile()).redirectErrorStream(true).redirectOutput(out).start();
        // A tool that has not ended within 120 s fails the test.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), tool + " did not end");
        return Files.readString(out.toPath(), Charset.defaultCharset());
    }

    /** Runs the statement on the tools' database; each row of its result is its columns joined by spaces. */
    private List<String> sql(String sql, Object... values) throws Exception {
        List<String> rows = new ArrayList<>();
        // IFEXISTS=TRUE makes the connection fail rather than create an empty database when the
        // path is wrong.
        try (Connection connection = DriverManager.getConnection(url() + ";IFEXISTS=TRUE", "sa", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are 1-based, so values[0] binds to the first ?.
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            // execute returns false for INSERT and UPDATE, which yield an update count and no
            // rows, so the list comes back empty.
            if (!statement.execute()) {
                return rows;
            }
            ResultSet rs = statement.getResultSet();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    // A null column appends as "null", which is how the expected rows show unset
                    // values.
                    row.append(c > 1 ? " " : "").append(rs.getString(c));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Writes each line followed by the platform line separator, creating any missing folders under
     * work first.
     */
    private void write(String path, Charset charset, String... lines) throws Exception {
        Path file = work.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, List.of(lines), charset);
    }

    /** An .xls whose sheets hold text cells, as the EPS 945 export does; null leaves a cell out. */
    private void xls(String name, String[][]... sheets) throws Exception {
        // HSSFWorkbook writes the binary .xls format. Each String[][] becomes one sheet, with row
        // r and column c mapping straight to cells.
        try (HSSFWorkbook workbook = new HSSFWorkbook(); OutputStream out = Files.newOutputStream(work.resolve(name))) {
            for (String[][] rows : sheets) {
                Sheet sheet = workbook.createSheet();
                for (int r = 0; r < rows.length; r++) {
                    Row row = sheet.createRow(r);
                    for (int c = 0; c < rows[r].length; c++) {
                        if (rows[r][c] != null) {
                            row.createCell(c).setCellValue(rows[r][c]);
                        }
                    }
                }
            }
            workbook.write(out);
        }
    }

    private void injector(long id, int type, String name) throws Exception {
        sql("INSERT INTO tb_injector (id, injector_type, injector_name) VALUES (?, ?, ?)", id, type, name);
    }

    /**
     * Every plan made here has pressure 1000, duration 500, filling 10 and variation 2; only
     * outlet and valve vary.
     */
    private void plan(long id, long injectorId, int item, String name, Integer outlet, Integer valve) throws Exception {
        sql("INSERT INTO tb_test (id, injector_id, test_item, test_name, outlet, valve, pressure, duration, filling, variation)"
                + " VALUES (?, ?, ?, ?, ?, ?, 1000, 500, 10, 2)", id, injectorId, item, name, outlet, valve);
    }

    /**
     * Builds a new array holding head followed by tail.
     */
    private static String[] concat(String[] head, String[] tail) {
        String[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    // BOSCH ----------------------------------------------------------------------------------------

    @Test
    void boschImportsInjectorsTestsAndCriClassesFromTheEps945Files() throws Exception {
        // no ISA data: all 16 U_CHAR values are -9999
        String[] noIsa = Collections.nCopies(16, "-9999").toArray(new String[0]);
        // On the first sheet, the P02_ID 6 rows become injectors 101 and 102, while the P02_ID 3
        // row 501 leaves no injector.
        String[] head = {"P02_ID", "S01_ID", "S01_TYP_FORMEL", "S01_TYP_TEILE_NR", "S01_TYP_TEILE_NR_EX",
                "S01_CRI_IMA_SCHRITTWEITE", "S01_CRI_IMA_FORMEL"};
        String[][] injectors = {
                concat(head, IntStream.range(0, 16).mapToObj(i -> "S01_CRI_ISA_U_CHAR_" + i).toArray(String[]::new)),
                concat(new String[]{"6", "101", "CRI 2.0 - FD", "0445110101", "--", "", ""}, noIsa),
                concat(new String[]{"6", "102", "CRIN 3-18", "0445120102", "0986435", "0.5", "3"}, noIsa),
                concat(new String[]{"3", "501", "CP1", "0445010001", "--", "", ""}, noIsa)};
        // Rail pressure is stored ×10 (100 → 1000, 160 → 1600, 25 → 250). P01_CRI_ANSTEUERANZAHL
        // becomes the duration and P01_CRI_ANSTEUERDAUER the frequency. Q_QUER and its tolerance
        // become filling and variation. The leak test instead takes its 60 from P01_WARTEZEIT and
        // its 10 ± 10 from Q_UEBERLAUF.
        String[] tests = {"S01_ID", "P01_ID", "P01_NUMMER", "P01_NAME", "P01_BEMERKUNG", "P01_MESSZEIT", "P01_DRUCK_RAIL",
                "P01_DRUCK_UEBERLAUF", "P01_CRI_ANSTEUERANZAHL", "P01_CRI_ANSTEUERDAUER", "P01_WARTEZEIT",
                "P01_CRI_Q_UEBERLAUF", "P01_CRI_Q_UEBERLAUF_TOL", "P01_CRI_Q_QUER", "P01_CRI_Q_QUER_TOL",
                "P01_CRI_PIEZO_DRUCK_RUECKLAUF", "P01_CRI_Q_QUER_KLASSE_1", "P01_CRI_Q_QUER_KLASSE_2",
                "P01_CRI_Q_QUER_KLASSE_3", "P01_CRI_IMA_PRUEFPUNKT"};
        // The Conditioning row 1002 leaves no plan: no row with id 1002 is expected.
        xls("eps945-cdw_cp-0.xls", injectors, new String[][]{tests,
                // a leak test with an overflow quantity gives two equal LT plans, one of them removed
                {"101", "1001", "1", "Leak test", "", "0", "100", "0", "0", "1000", "60", "10", "10", "0", "0", "", "", "", "", ""},
                {"101", "1002", "2", "Conditioning", "", "30", "30", "0", "0", "1000", "0", "0", "0", "0", "0", "", "", "", "", ""},
                {"101", "1003", "3", "VL", "", "0", "160", "0", "800", "1000", "0", "30", "15", "45", "5", "", "", "", "", ""},
                {"101", "1004", "4", "LL", "Measure point", "0", "25", "0", "300", "1000", "0", "0", "0", "2", "1", "", "", "", "", ""},
                {"102", "2001", "1", "EM", "", "0", "80", "0", "500", "1500", "0", "0", "0", "20", "3", "", "", "", "", ""},
                // an empty S01_ID is reported and the row skipped
                {"", "2002", "2", "VE", "", "0", "80", "0", "150", "1500", "0", "0", "0", "2", "1", "", "", "", "", ""}});
        // The second file gives the CRI class letters per injector and, per test, class values
        // with their ET and UT tolerances.
        xls("eps945-cdw_cp.xls", new String[][]{{"P02_ID", "S01_ID", "S01_CRI_KLASSE_1", "S01_CRI_KLASSE_2", "S01_CRI_KLASSE_3"},
                        {"6", "101", "A", "B", "C"}},
                new String[][]{{"S01_ID", "P01_ID", "P01_CRI_Q_QUER_KLASSE_1", "P01_CRI_Q_QUER_KLASSE_2", "P01_CRI_Q_QUER_KLASSE_3",
                        "P01_CRI_Q_QUER_TOL_ET_KLASSE_1", "P01_CRI_Q_QUER_TOL_ET_KLASSE_2", "P01_CRI_Q_QUER_TOL_ET_KLASSE_3",
                        "P01_CRI_Q_QUER_TOL_UT_KLASSE_1", "P01_CRI_Q_QUER_TOL_UT_KLASSE_2", "P01_CRI_Q_QUER_TOL_UT_KLASSE_3"},
                        {"101", "1003", "44", "46", "48", "2", "2", "2", "3", "3", "3"}});

        String out = run("DecodeInjectorTestDataBOSCH");

        // RECNO counts sheet rows from 1 with the header as row 1, so the empty-S01_ID row is row
        // 7.
        assertTrue(out.contains("EMPTY S01_ID RECNO: 7"), out);
        // The formula is cut at " - " ("CRI 2.0 - FD" → "CRI 2.0"). A part number other than "--"
        // is appended in parentheses. An empty IMA step and formula stay null, while 0.5 and 3 are
        // kept.
        assertEquals(List.of("101 1 CRI 2.0 12 12 0445110101 null null", "102 1 CRIN 3-18 3318 24 0445120102 (0986435) 0.5 3"),
                sql("SELECT id, injector_type, open_type, open_type_id, power, injector_name, ima_step, ima_formula FROM tb_injector ORDER BY id"));
        // VL row 1003 also yields a DL plan with the negated id -1003, outlet 1 and the overflow
        // quantity 30 ± 15 as filling and variation. Items then run LT, DL, VL, LL, and idle is 50
        // on every row.
        assertEquals(List.of("101 1 1001 LT 1 0 1000 60 10.00 10.00 1000 50 0", "101 2 -1003 DL 1 0 1600 800 30.00 15.00 1000 50 0",
                        "101 3 1003 VL 0 0 1600 800 45.00 5.00 1000 50 30", "101 4 1004 LL 0 0 250 300 2.00 1.00 1000 50 0",
                        "102 1 2001 EM 0 0 800 500 20.00 3.00 1500 50 0"),
                sql("SELECT injector_id, test_item, id, test_name, outlet, valve, pressure, duration, filling, variation, frequency, idle, idle_time"
                        + " FROM tb_test ORDER BY injector_id, test_item"));
        assertEquals(List.of("101 A B C"), sql("SELECT injector_id, class01, class02, class03 FROM tb_injector_cri"));
        // Test 1003 class 1 is 44, with ET tolerance 2 as min and UT tolerance 3 as max; class 3
        // is 48.
        assertEquals(List.of("1003 44.00 2.00 3.00 48.00"), sql("SELECT test_id, class01_val, class01_min, class01_max, class03_val FROM tb_test_cri"));
    }
    // DENSO ----------------------------------------------------------------------------------------

    @Test
    void densoImportsInjFilesRenamingPTestsAndAddingLeakTests() throws Exception {
        // Denso_0.6ohm gives open type 41 and piezo 0, and Denso_2.8uF gives 70 and 1. The link is
        // the number in N1 before ".inj", or the injector code when N1 is absent. CodeType 1 is
        // stored as 2 and Calibration_Id 1A as 26, which is 0x1A. Both the .inj and the .inj# file
        // are read.
        write("testData/d1.inj", StandardCharsets.US_ASCII, "File: Denso_0.6ohm.pil", "InjectorCode: 23670-0L010", "SerialNumber: 1001",
                "Model: G2", "CodeType: 1", "Calibration_Id: 1A", "N1: Auto generated from 095000-5600.inj#",
                "TEST_NAME: BackFlow", "Measurement: BACK_FLOW", "NominalFlow: 35", "FlowRange: 40", "SettedPressure: 1600", "TotalPulseTime: 998,7",
                "TEST_NAME: P01", "NominalFlow: 60", "FlowRange: 10", "SettedPressure: 1600", "TotalPulseTime: 900",
                "TEST_NAME: P02", "NominalFlow: 20", "FlowRange: 10", "SettedPressure: 300", "TotalPulseTime: 500");
        // the pressure "-" reads as 0, so that plan is never saved; LowSpeed has no flow range
        write("testData/d2.inj#", StandardCharsets.US_ASCII, "File: Denso_2.8uF.pil", "InjectorCode: 23670-30400", "CodeType: x",
                "TEST_NAME: MaximumValue", "NominalFlow: 70", "FlowRange: 10", "SettedPressure: 1800", "TotalPulseTime: 1000",
                "TEST_NAME: LowSpeed", "NominalFlow: 4", "SettedPressure: 300", "TotalPulseTime: 350",
                "TEST_NAME: P04", "NominalFlow: 8", "FlowRange: 10", "SettedPressure: -", "TotalPulseTime: 400");

        run("DecodeInjectorTestDataDENSO_SPB");

        // The description joins "S/N", SerialNumber and Model; without them it is null, as are
        // CodeType "x" and a missing calibration.
        assertEquals(List.of("4 41 0 23670-0L010 095000-5600 2 26 S/N 1001 G2", "4 70 1 23670-30400 23670-30400 null null null"),
                sql("SELECT injector_type, open_type_id, is_piezo, injector_name, denso_link, denso_code_type, denso_calibration_id, description"
                        + " FROM tb_injector ORDER BY id"));
        // Two LT plans come first: one at 300 and one at the highest set pressure (1600, or 1800
        // for d2), each 60 long with variation 40. FlowRange is a percentage of NominalFlow: 35 ×
        // 40% = 14, 60 × 10% = 6. BackFlow becomes DL with outlet 1. Here P01 becomes VL and P02
        // LL, with the P name kept as check point. TotalPulseTime 998,7 is stored as 1000.
        assertEquals(List.of("23670-0L010 1 LT 1 300 60 null 40.00 null", "23670-0L010 2 LT 1 1600 60 null 40.00 null",
                        "23670-0L010 3 DL 1 1600 1000 35.00 14.00 null", "23670-0L010 4 VL 0 1600 900 60.00 6.00 P01",
                        "23670-0L010 5 LL 0 300 500 20.00 2.00 P02",
                        "23670-30400 1 LT 1 300 60 null 40.00 null", "23670-30400 2 LT 1 1800 60 null 40.00 null",
                        "23670-30400 3 VL 0 1800 1000 70.00 7.00 null", "23670-30400 4 LL 0 300 350 4.00 null null"),
                sql("SELECT i.injector_name, t.test_item, t.test_name, t.outlet, t.pressure, t.duration, t.filling, t.variation, t.denso_check_point"
                        + " FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id ORDER BY i.id, t.test_item"));
    }

    @Test
    void densoReimportReplacesTheInjectorOfTheSameName() throws Exception {
        injector(7, 4, "23670-0L010");
        plan(70, 7, 1, "VL", 0, 0);
        write("testData/d1.inj", StandardCharsets.US_ASCII, "File: Denso_1ohm.pil", "InjectorCode: 23670-0L010",
                "TEST_NAME: MaximumValue", "NominalFlow: 60", "FlowRange: 10", "SettedPressure: 1600", "TotalPulseTime: 900");

        run("DecodeInjectorTestDataDENSO_SPB");

        // The injector named 23670-0L010 is removed with its plan 70 and saved again as id 8, with
        // Denso_1ohm giving open type 42.
        assertEquals(List.of("8 42 23670-0L010"), sql("SELECT id, open_type_id, injector_name FROM tb_injector"));
        // Even with a single 1600 test, LT plans at 300 and 1600 are added.
        assertEquals(List.of("8 LT 300", "8 LT 1600", "8 VL 1600"), sql("SELECT injector_id, test_name, pressure FROM tb_test ORDER BY test_item"));
    }

    @Test
    void sqlSeedReplacesInjectorMinus101AndItsFourteenTests() throws Exception {
        injector(-101, 4, "old");
        plan(-999, -101, 1, "VL", 0, 0);

        // No input file is written. The tool deletes injector -101 and its plans, -999 included,
        // and inserts them afresh.
        run("DecodeInjectorTestDataSQL");

        assertEquals(List.of("4 1465A439(#) 1 129"), sql("SELECT injector_type, injector_name, denso_code_type, denso_calibration_id FROM tb_injector"));
        // The ids -258 to -245 are exactly 14 consecutive numbers, one per plan.
        assertEquals(List.of("14 -258 -245"), sql("SELECT COUNT(*), MIN(id), MAX(id) FROM tb_test WHERE injector_id = -101"));
    }

    // SIEMENS --------------------------------------------------------------------------------------

    @Test
    void siemensImportsTabSeparatedTxtFiles() throws Exception {
        // an empty filling field leaves the filling unset
        write("testData/a.txt", StandardCharsets.US_ASCII, "Siemens\tA2C59511612\t14V\tVDO\tPSA", "LT\t300\t60\t1000\t0\t40",
                "VL\t1600\t1200\t1000\t55,5\t5,5", "EM\t800\t700\t2000\t\t3");
        // The first header field matches in any case ("Siemens", "SIEMENS"). Each later line holds
        // name, pressure, duration, frequency, filling and variation, with decimal commas read as
        // points (55,5 → 55.50).
        write("testData/b.txt", StandardCharsets.US_ASCII, "SIEMENS\t5WS40000\t28V\tVDO\tFord", "VL\t1600\t1000\t1234\t60\t6");

        run("DecodeInjectorTestDataSIEMENS");

        // Both injectors get type 3 and open type 60; ordering by name puts 5WS40000 first.
        assertEquals(List.of("3 60 5WS40000 VDO VDO Ford", "3 60 A2C59511612 VDO VDO PSA"),
                sql("SELECT injector_type, open_type_id, injector_name, description FROM tb_injector ORDER BY injector_name"));
        // LT gets outlet 1, and its filling 0 is also stored as null; VL and EM keep outlet 0.
        assertEquals(List.of("5WS40000 1 VL 0 1600 1000 1000 60.00 6.00", "A2C59511612 1 LT 1 300 60 1000 null 40.00",
                        "A2C59511612 2 VL 0 1600 1200 1000 55.50 5.50", "A2C59511612 3 EM 0 800 700 2000 null 3.00"),
                sql("SELECT i.injector_name, t.test_item, t.test_name, t.outlet, t.pressure, t.duration, t.frequency, t.filling, t.variation"
                        + " FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id ORDER BY i.injector_name, t.test_item"));
    }

    @Test
    void siemensSpbImportsInjFiles() throws Exception {
        // HighVoltage 140 becomes siemens_voltage, CodeType 1 stays 1 and "-" gives -1. The
        // description is "S/N" with SerialNumber and Model. BackFlow becomes DL with outlet 1 and
        // variation 50% of 30 = 15. P1, P2 and P3 become VL, VE and LL with their names as check
        // points, taking FlowRange as a percentage: 55,5 × 10% = 5.55, 2 × 25% = 0.50.
        // TotalPulseTime 902 is stored as 905.
        write("testData/a.inj", StandardCharsets.US_ASCII, "File: Siemens_PCR2.pil", "InjectorCode: A2C59511612", "SerialNumber: 0001",
                "Model: PCR2", "CodeType: 1", "HighVoltage: 140",
                "TEST_NAME: BackFlow", "NominalFlow: 30", "FlowRange: 50", "SettedPressure: 1600", "TotalPulseTime: 1000",
                "TEST_NAME: P1", "Position: 1", "NominalFlow: 55,5", "FlowRange: 10", "SettedPressure: 1600", "TotalPulseTime: 902",
                "TEST_NAME: P2", "Position: 2", "NominalFlow: 20", "FlowRange: 10", "SettedPressure: 800", "TotalPulseTime: 500",
                "TEST_NAME: P3", "Position: 3", "NominalFlow: 2", "FlowRange: 25", "SettedPressure: 300", "TotalPulseTime: 250");
        // P5 has no pressure, so it is never saved
        write("testData/b.inj#.txt", StandardCharsets.US_ASCII, "File: Siemens_VDO.pil", "InjectorCode: 5WS40156", "CodeType: -",
                "TEST_NAME: Leakage", "SettedPressure: 1000",
                "TEST_NAME: MaximumValue", "NominalFlow: 60", "FlowRange: 10", "SettedPressure: 1600", "TotalPulseTime: 1200",
                "TEST_NAME: P5", "NominalFlow: 3", "FlowRange: 20", "TotalPulseTime: 300");

        run("DecodeInjectorTestDataSIEMENS_SPB");

        assertEquals(List.of("3 A2C59511612 A2C59511612 1 140 S/N 0001 PCR2", "3 5WS40156 5WS40156 -1 null null"),
                sql("SELECT injector_type, injector_name, siemens_link, siemens_code_type, siemens_voltage, description FROM tb_injector ORDER BY id"));
        // Items are renumbered by name, so VE from P2 comes after LL from P3. Leakage becomes LT
        // with 21 as filling and variation though its file gives no flow, and MaximumValue becomes
        // VL.
        assertEquals(List.of("A2C59511612 1 DL 1 1600 1000 30.00 15.00 null", "A2C59511612 2 VL 0 1600 905 55.50 5.55 P1",
                        "A2C59511612 3 LL 0 300 250 2.00 0.50 P3", "A2C59511612 4 VE 0 800 500 20.00 2.00 P2",
                        "5WS40156 1 LT 1 1000 60 21.00 21.00 null", "5WS40156 2 VL 0 1600 1200 60.00 6.00 null"),
                sql("SELECT i.injector_name, t.test_item, t.test_name, t.outlet, t.pressure, t.duration, t.filling, t.variation, t.siemens_check_point"
                        + " FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id ORDER BY i.id, t.test_item"));
    }

    @Test
    void importRenumbersEveryTestByItsName() throws Exception {
        // Injector 1's plans are made in a scrambled order, and importing an unrelated file must
        // still renumber them.
        injector(1, 2, "other");
        String[] names = {"X", "VE", "DL2", "LL", "TL", "EM", "TP", "DL", "LT", "BP", "ST"};
        for (int i = 0; i < names.length; i++) {
            plan(10 + i, 1, i + 1, names[i], 0, 0);
        }
        write("testData/a.inj", StandardCharsets.US_ASCII, "File: Siemens_PCR2.pil", "InjectorCode: A2C59511612");

        run("DecodeInjectorTestDataSIEMENS_SPB");

        // Items follow the order ST, BP, LT, DL, TP, EM, TL, LL, VE, DL2, and the unlisted name X
        // goes last.
        assertEquals(List.of("1 ST", "2 BP", "3 LT", "4 DL", "5 TP", "6 EM", "7 TL", "8 LL", "9 VE", "10 DL2", "11 X"),
                sql("SELECT test_item, test_name FROM tb_test WHERE injector_id = 1 ORDER BY test_item"));
    }

    // DELPHI ---------------------------------------------------------------------------------------

    @Test
    void rentaBexOldImportsTheDelphiList() throws Exception {
        // the last row lacks its max column: it is logged and skipped
        write("C:\\Projects.J\\DieselCenter\\doc\\DELPHI.txt", Charset.forName("cp1251"), "Форсунка\tEJBR04601D",
                "№\tТест\tДавление\tИмпульс\tМин\tМакс", "1\tx\t1600\t5\t40\t50", "2\tx\t800\t2\t10,5\t14,5",
                "Форсунка\tEJBR02201Z", "4\tx\t300\t1\t1\t3", "3\tx\t1000\t1\t2");

        // Each "Форсунка" line starts an injector, stored with "##" appended, type 2, open type 50
        // and description DELPHI. Lines are read in cp1251 with tab-separated columns.
        String out = run("RentaBexOLD");

        assertTrue(out.contains("!!! 3\tx\t1000\t1\t2"), out);
        assertEquals(List.of("2 50 EJBR04601D## DELPHI", "2 50 EJBR02201Z## DELPHI"),
                sql("SELECT injector_type, open_type_id, injector_name, description FROM tb_injector ORDER BY id"));
        // № 1 yields LT, DL and VL at 1600. VL takes the midpoint of min and max as filling and
        // half their gap as variation: (40 + 50) / 2 = 45 and (50 − 40) / 2 = 5, or 12.50 and 2.00
        // for 10,5 to 14,5. № 2 becomes EM and № 4 LL. Pulses 5, 2 and 1 become durations 800, 250
        // and 160. LT and DL get outlet 1, the others valve 1.
        assertEquals(List.of("EJBR04601D## 1 LT 1 0 1600 60 null 40.00", "EJBR04601D## 2 DL 1 0 1600 800 32.00 16.00",
                        "EJBR04601D## 3 VL 0 1 1600 800 45.00 5.00", "EJBR04601D## 4 EM 0 1 800 250 12.50 2.00",
                        "EJBR02201Z## 1 LL 0 1 300 160 2.00 1.00"),
                sql("SELECT i.injector_name, t.test_item, t.test_name, t.outlet, t.valve, t.pressure, t.duration, t.filling, t.variation"
                        + " FROM tb_test t JOIN tb_injector i ON i.id = t.injector_id ORDER BY i.id, t.test_item"));
    }

    @Test
    void updateDelphiSetsValveAndOutletOfDelphiTests() throws Exception {
        // Injector 1 has type 2 and injector 2 type 4. The plans start with outlet and valve the
        // opposite of what the tool writes.
        injector(1, 2, "EJBR04601D");
        injector(2, 4, "23670-0L010");
        plan(1, 1, 1, "DL", 0, 1);
        plan(2, 1, 2, "VL", 1, 0);
        plan(3, 2, 1, "DL", 0, 1);

        run("UpdateDELPHI");

        // Only the type-2 injector's plans change: DL gets outlet 1 and valve 0, VL outlet 0 and
        // valve 1. Plan 3 of the type-4 injector keeps 0 1.
        assertEquals(List.of("1 1 0", "2 0 1", "3 0 1"), sql("SELECT id, outlet, valve FROM tb_test ORDER BY id"));
    }

    @Test
    void uploadTestDataDelphiPrintsTheDelphiInjectorsWithTheirTests() throws Exception {
        injector(1, 2, "EJBR04601D");
        injector(2, 4, "23670-0L010");
        plan(1, 1, 2, "VL", 0, 1);
        plan(2, 1, 1, "DL", 1, 0);
        plan(3, 2, 1, "EM", 0, 0);

        // Carriage returns are dropped so the expected text can use bare newlines whatever line
        // ends the tool prints.
        String out = run("UploadTestDataDELPHI").replace("\r", "");

        // The header line is the name, two spaces and PIESO. Each plan line is item, name, outlet,
        // pressure, duration, filling and variation, tab-separated and in item order, though item
        // 1 was inserted second. 1000, 500, 10.00 and 2.00 are plan()'s fixed values.
        assertTrue(out.contains("EJBR04601D  PIESO\n1\tDL\t1\t1000\t500\t10.00\t2.00\n2\tVL\t0\t1000\t500\t10.00\t2.00\n"), out);
        assertTrue(!out.contains("23670-0L010"), out);
    }

    // Pumps ----------------------------------------------------------------------------------------

    @Test
    void decodePumpImportsBoschPumpsAndTheirTests() throws Exception {
        String[] values = {"P01_Q_SUMME", "P01_Q_SUMME_TOL", "P01_UEBERLAUF", "P01_UEBERLAUF_TOL", "P01_TEMP_ZULAUF", "P01_TEMP_ZULAUF_TOL",
                "P01_TEMP_UEBERLAUF", "P01_TEMP_UEBERLAUF_TOL", "P01_TEMP_TANK", "P01_TEMP_TANK_TOL", "P01_ZULAUF", "P01_ZULAUF_TOL",
                "P01_DRUCK_UEBERLAUF", "P01_DRUCK_UEBERLAUF_TOL", "P01_DRUCK_RAIL", "P01_DRUCK_RAIL_TOL", "P01_DREHZAHL", "P01_VERSTELL_DREHZAHL",
                "P01_MPROP_CP3_STROM", "P01_MPROP_CP3_FREQUENZ", "P01_DMV_2_CP2_STROM", "P01_DMV_2_CP2_FREQUENZ", "P01_DMV_2_CP2_TASTVER",
                "P01_DMV_1_CP2_TASTVER", "P01_DRV_CP1_STROM", "P01_DRV_CP1_FREQUENZ"};
        // The P02_ID 3 and 5 rows become pumps; the P02_ID 6 injector row and its test 1001 do
        // not. On the test sheet, -1 leaves a value null.
        xls("eps945-cdw_cp.xls",
                new String[][]{{"P02_ID", "S01_ID", "V01_ID", "D01_ID", "S01_TYP_TEILE_NR", "S01_TYP_TEILE_NR_EX", "S01_TYP_FORMEL"},
                        {"3", "501", "1", "1", "0445010001", "--", "CP1"},
                        {"5", "502", "2", "2", "0445020002", "0986437", "CP3"},
                        {"6", "101", "1", "1", "0445110101", "--", "CRI 2.0"}},
                new String[][]{concat(new String[]{"S01_ID", "P01_ID", "P01_NUMMER", "P01_NAME", "P01_BEMERKUNG"}, values),
                        // -1 marks a value that is not set
                        concat(new String[]{"501", "5001", "1", "Leak", null}, "10 2 -1 -1 40 5 -1 -1 -1 -1 2 1 -1 -1 100 5 1000 -1 -1 -1 -1 -1 -1 -1 1.5 100".split(" ")),
                        concat(new String[]{"502", "5002", "1", "1", "Full"}, "50 5 20 4 40 5 -1 -1 -1 -1 -1 -1 -1 -1 160 5 2000 -1 1.2 200 -1 -1 -1 -1 -1 -1".split(" ")),
                        concat(new String[]{"101", "1001", "1", "VL", null}, "1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1 1".split(" "))});

        run("DecodePump");

        // Pump 501 (CP1) gets type 1 and power 12, and pump 502 (CP3) type 3 and power 24. A part
        // number other than "--" is appended in parentheses.
        assertEquals(List.of("501 1 1 12 1 0445010001 CP1", "502 1 3 24 2 0445020002 (0986437) CP3"),
                sql("SELECT id, producer, type, power, rotation, name, description FROM tb_pump ORDER BY id"));
        // Rail pressure is stored ×10 (100 → 1000, 160 → 1600) and P01_ZULAUF becomes
        // pressure_inlet. Test 5001 has a DRV_CP1 current, so it gets drv 1 with 1.5 and 100 as
        // amperage and frequency. 5002 has none, so it gets drv 0 and the MPROP values 1.2 and
        // 200. With P01_BEMERKUNG set, as in 5002, the name is that remark and P01_NAME becomes
        // the description.
        assertEquals(List.of("5001 501 1 Leak null 1 10.00 null 1000.00 2.00 1.50 100.00", "5002 502 1 Full 1 0 50.00 20.00 1600.00 null 1.20 200.00"),
                sql("SELECT id, pump_id, item, name, description, drv, quant, quant_outlet, pressure, pressure_inlet, amperage, frequency"
                        + " FROM tb_test_pump ORDER BY id"));
    }

    @Test
    void decodePumpTxtImportsPumpFiles() throws Exception {
        // PumpCode is the name and, joined with N2, the description. The HP3 pump gets producer 3
        // and type 4, the VDO pump producer 4 and type 1, and LEFT and RIGHT give rotation 1 and
        // 2.
        write("testData/Pump/Siemens/hp3.txt", StandardCharsets.US_ASCII, "Pump: DENSO_HP3.pil", "PumpCode: 294000-0039", "PumpType: STANDARD",
                "N2: HP3", "TEST_NAME: Leak", "TEST: 1", "MotorSpeed: 1000", "SettedPressure: 1000", "I_RegulatorCurrent: 1.2",
                "MinFlow: 2", "MaxFlow: 4", "TEST_NAME: Full", "TEST: 2", "SCV1_Enable: true", "SCV_DutyCycle: 100", "MotorSpeed: 2000",
                "SettedPressure: 1600", "NominalFlow: 10", "FlowRange: 5",
                // read after the pump was first saved: the last save stores it
                "PumpDirection: LEFT");
        // a min flow alone is taken 1.5 times; a min flow "-" reads as 0
        write("testData/Pump/Siemens/vdo.txt", StandardCharsets.US_ASCII, "Pump: SIEMENS_VDO.pil", "PumpCode: 5WS40157", "N2: S#",
                "PumpDirection: RIGHT", "TEST_NAME: Min", "TEST: 1", "MotorSpeed: 500", "SettedPressure: 300", "MinFlow: 2",
                "TEST_NAME: Max", "TEST: 2", "MotorSpeed: 3000", "SettedPressure: 1600", "MinFlow: -", "MaxFlow: 9");

        run("DecodePumpTXT");

        assertEquals(List.of("3 4 12 1 294000-0039 294000-0039 HP3", "4 1 12 2 5WS40157 5WS40157 S#"),
                sql("SELECT producer, type, power, rotation, name, description FROM tb_pump ORDER BY name"));
        // Flows are multiplied by 60: NominalFlow 10 gives 600, with FlowRange 5% giving 30.
        // MinFlow 2 and MaxFlow 4 give (2 + 4) / 2 × 60 = 180 and (4 − 2) / 2 × 60 = 60. MinFlow 2
        // alone also gives 180 = 2 × 1.5 × 60. MinFlow "-" with MaxFlow 9 gives 4.5 × 60 = 270 for
        // both. SCV1_Enable sets valveno 1, and I_RegulatorCurrent becomes the amperage.
        assertEquals(List.of("294000-0039 1 Leak 1 180.00 60.00 1000.00 1000.00 1.20 null null",
                        "294000-0039 2 Full 2 600.00 30.00 1600.00 2000.00 null 1 60.00", "5WS40157 1 Min 1 180.00 60.00 300.00 500.00 null null null",
                        "5WS40157 2 Max 2 270.00 270.00 1600.00 3000.00 null null null"),
                sql("SELECT p.name, t.item, t.name, t.quant, t.quant_var, t.pressure, t.speed, t.amperage, t.valveno, t.angle1"
                        + " FROM tb_test_pump t JOIN tb_pump p ON p.id = t.pump_id ORDER BY p.name, t.item"));
    }
}
