/*
 * A command-line routine that reloads a fixed set of rows for one injector with id -101 and its
 * tests into the settings database, then commits, shuts the database down and closes the shared
 * connection. The old rows are deleted first, so the routine can be run more than once without
 * colliding on its fixed ids.
 */
package rentabex;

import app.db.SettingsDatabase;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class DecodeInjectorTestDataSQL {
    /**
     * The single connection for the run, obtained once when the class loads; main uses it for
     * every statement and closes it at the end, so main can run only once per class load.
     */
    private static final Connection connection;
    
    static {
        LoggerFactory.getLogger(DecodeInjectorTestDataSQL.class);
        // Opened during class initialisation, so a failure to connect surfaces as a class
        // initialisation error before main runs.
        connection = SettingsDatabase.getConnection();
    }
    
    /**
     * Runs three steps in a fixed order: clear the old rows, insert the new ones, then commit and
     * shut down. Any SQLException is thrown out of main and stops the steps that follow.
     */
    public static void main(String[] args) throws SQLException {
        // Test rows that point at injector -101 are removed before the injector row itself, so
        // nothing is left referring to a deleted injector. Because every test inserted below
        // carries INJECTOR_ID -101, this also clears the tests from a previous run.
        connection.prepareStatement(
                "DELETE FROM tb_test WHERE INJECTOR_ID = -101;\n" +
                        "DELETE FROM tb_injector WHERE ID = -101;\n"
        ).execute();
        // Inserts one injector row and fourteen test rows with ids -245 to -258, all linked by
        // INJECTOR_ID -101. TEST_ITEM runs 1, 2, 3, then 5 to 15, with 4 skipped. The three rows
        // named LT and DL leave the last two columns null. Each row from P01 to P11 repeats its
        // TEST_NAME as the check point and its DURATION as the pulse time; for example, P01 has
        // DURATION 790 and pulse time 790.
        connection.prepareStatement(
                "INSERT INTO PUBLIC.TB_INJECTOR(ID, VERSTAMP, INJECTOR_TYPE, IS_PIEZO, RESISTANCE, OPEN_TYPE, OPEN_TYPE_ID, POWER, ACTUATION_PROFILE, INJECTOR_NAME, ISA, DESCRIPTION, denso_code_type, denso_calibration_id) VALUES(-101, TIMESTAMP '2016-08-03 17:08:32.385', 4, 0, 0, 'SOLENOID', 41, 12, 0, '1465A439(#)', NULL, '1465A439, 295050-176#', 1, 0x81);              \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-245, TIMESTAMP '2017-03-27 09:13:26.698', -101,   1, 'LT', 1000, 50, 1, 0, 300, 0, 30.0, 30.00, NULL, NULL, NULL, null, null);           \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-246, TIMESTAMP '2017-03-27 09:14:18.470', -101,   2, 'LT', 1000, 50, 1, 0, 1600, 0, 30.00, 30.00, NULL, NULL, NULL, null, null);           \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-247, TIMESTAMP '2017-03-27 09:15:56.782', -101,   3, 'DL', 1000, 50, 1, 0, 1800, 650, 35.0, 25.0, NULL, NULL, NULL, null, null);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-248, TIMESTAMP '2017-03-27 09:15:56.782', -101,  5, 'P01', 1000, 50, 0, 0, 1750, 790, 74.9, 12.0, NULL, NULL, NULL, 'P01', 790);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-249, TIMESTAMP '2017-03-27 09:15:56.782', -101,  6, 'P02', 1000, 50, 0, 0, 1500, 745, 58.9, 10.0, NULL, NULL, NULL, 'P02', 745);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-250, TIMESTAMP '2017-03-27 09:15:56.782', -101,  7, 'P03', 1000, 50, 0, 0, 1500, 595, 39.9, 8.5, NULL, NULL, NULL, 'P03', 595);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-251, TIMESTAMP '2017-03-27 09:15:56.782', -101,  8, 'P04', 1000, 50, 0, 0, 1500, 345, 8.3, 3.1, NULL, NULL, NULL, 'P04',  345);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-252, TIMESTAMP '2017-03-27 09:15:56.782', -101,  9, 'P05', 1000, 50, 0, 0, 1200, 715, 42.8, 7.6, NULL, NULL, NULL, 'P05', 715);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-253, TIMESTAMP '2017-03-27 09:15:56.782', -101, 10, 'P06', 1000, 50, 0, 0, 1200, 375, 7.8, 2.6, NULL, NULL, NULL, 'P06', 375);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-254, TIMESTAMP '2017-03-27 09:15:56.782', -101, 11, 'P07', 1000, 50, 0, 0, 900, 1065, 72.2, 8.6, NULL, NULL, NULL, 'P07', 1065);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-255, TIMESTAMP '2017-03-27 09:15:56.782', -101, 12, 'P08', 1000, 50, 0, 0, 900,  800, 41.2, 6.5, NULL, NULL, NULL, 'P08', 800);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-256, TIMESTAMP '2017-03-27 09:15:56.782', -101, 13, 'P09', 1000, 50, 0, 0, 900,  415, 8.3,  2.5, NULL, NULL, NULL, 'P09', 415);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-257, TIMESTAMP '2017-03-27 09:15:56.782', -101, 14, 'P10', 1000, 50, 0, 0, 600, 990, 44.5, 5.7, NULL, NULL, NULL, 'P10',  990);             \n" +
                        "INSERT INTO PUBLIC.TB_TEST(ID, VERSTAMP, INJECTOR_ID, TEST_ITEM, TEST_NAME, FREQUENCY, IDLE, OUTLET, VALVE, PRESSURE, DURATION, FILLING, VARIATION, Q_MIN, Q_MAX, TEST_TIME,denso_check_point, denso_pulse_time) VALUES(-258, TIMESTAMP '2017-03-27 09:15:56.782', -101, 15, 'P11', 1000, 50, 0, 0, 300, 1105, 21.3, 2.4, NULL, NULL, NULL, 'P11', 1105);             \n"
        ).execute();
        // Commits the deletes and inserts before the shutdown statement runs, so the shutdown sees
        // the new rows as committed.
        connection.commit();
        // The shutdown statement is sent over the same connection after the commit. The connection
        // is closed only after this statement has executed.
        connection.prepareStatement("SHUTDOWN COMPACT").execute();
        connection.close();
        
    }
    
}
