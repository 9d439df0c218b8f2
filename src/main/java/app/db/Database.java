/*
 * Keeps one shared H2 connection to the base under ./data and runs the program's SQL through it:
 * settings with an in-memory cache, pump and injector history, jobs, sequence values and next test
 * numbers. getConnection opens the base on first use, builds the schema when the driver reports
 * error 90013, and migrates when the stored VERSION setting differs from 0.43. Every call to it
 * also stops the shutdown timer and restarts the backup timer. Two Swing timers share the static
 * connection: the backup timer fires after three hours without a getConnection call, shuts the
 * base down with defragmentation and copies its file into ./data/backup. Migration exports the old
 * base to a script, rebuilds the tables with createTables, reloads the INSERT lines and then calls
 * createIndexesAndConstraints, which must come last because it saves VERSION.
 */
package app.db;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.Pump;

public class Database {

    private static final Logger log = LoggerFactory.getLogger(Database.class);
    /**
     * Single connection used by every method and both timers; null until the first getConnection,
     * and after close or SHUTDOWN it still holds the closed object, which getConnection detects
     * through isClosed and replaces.
     */
    private static Connection connection;

    /**
     * Closes the shared connection and stops the backup timer so no backup fires afterward; the
     * field is not cleared, so a later getConnection reopens the base through its isClosed check.
     */
    public static void close() {
        log.info("close connection ...");
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException ex) {
                // A failing close is only logged; the timer is still stopped below.
                log.error("", ex);
            }
        }
        backupTimer.stop();
        backupTimer.stop();
    }

    //  +------------------------------------------------------------------------+
    //  | Таймер, который через определенный период неактивности                 |
    //  | закрывает соединение (завершает работу БД) для того, что бы           |
    //  | освобождать ресурсы                                                    |
    //  +------------------------------------------------------------------------+
    private static Timer shutdownTimer = new Timer(10000, new AbstractAction() {
        // Runs on the Swing event thread after 10 000 ms and stops itself, since a Swing Timer
        // repeats by default.
        @Override
        public final void actionPerformed(final ActionEvent event) {
            backupTimer.stop();
            log.info("Shutdown BASE database ...");
            try {
                // Calling getConnection here stops this timer and restarts the backup countdown;
                // SHUTDOWN then closes the base, and the field keeps the closed connection until
                // the next getConnection reopens it.
                Database.getConnection().prepareStatement("SHUTDOWN").execute();
            } catch (SQLException ex) {
                log.error("", ex);
            }
            shutdownTimer.stop();
            backupTimer.start();
        }
    });

    //  +--------------------------------------------------------------------------+
    //  | Таймер для создания бэкапа БД. Предпринимает попытку создать бэкап раз в |
    //  | 3 часа. Перед копированием БД останавливается и дефрагментируется.       |
    //  +--------------------------------------------------------------------------+
    private static Timer backupTimer = new Timer(1000 * 60 * 60 * 3, new AbstractAction() {
        // Fires 10 800 000 ms (1000 × 60 × 60 × 3) after its last restart; because getConnection
        // restarts it on every call, a backup only happens after three hours with no database
        // access.
        @Override
        public final void actionPerformed(final ActionEvent event) {
            boolean backupDirExists;
            // Without a ./data/backup directory nothing is copied and the tick only stops the
            // shutdown timer.
            if (backupDirExists = Files.isDirectory(Paths.get("./data/backup"))) {
                log.info("Backup BASE database ...");
                if (backupDirExists) {
                    try {
                        // SHUTDOWN DEFRAG closes the base so the file copied below is not being
                        // written while it is copied; the getConnection call here also restarts
                        // the backup countdown.
                        Database.getConnection().prepareStatement("SHUTDOWN DEFRAG").execute();
                        // The source must match the file H2 writes for the base path built by
                        // getDatabasePath.
                        Path source = Paths.get("./data/base.h2.db");
                        Path target = Paths.get("./data/backup/base.h2.db.bak");
                        try {
                            // REPLACE_EXISTING keeps a single backup: each run overwrites the
                            // previous .bak file.
                            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                            // After the shutdown the field holds a closed connection, so
                            // getConnection replaces it through its isClosed branch and runs the
                            // version check again.
                            connection = Database.getConnection();
                        } catch (Exception ex) {
                            // If the copy fails the reopen above is skipped and the base stays
                            // shut until the next getConnection.
                            log.error("", ex);
                        }

                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            }
            // Each tick stops the shutdown timer, whether or not a backup was made.
            shutdownTimer.stop();
        }
    });

    /**
     * Returns the shared connection, opening it on first use or after it was closed. The opening
     * block and version check run only when the field is null on entry, so the calls that
     * getSetting and createTables make while the base is being opened find the field set and skip
     * that block.
     */
    public static Connection getConnection() {
        // Any database access cancels a pending idle shutdown.
        shutdownTimer.stop();

        if (connection == null) {
            try {
                // Loads the H2 driver class so DriverManager can find it.
                Class.forName("org.h2.Driver");
                int errorCode = 0;
                try {
                    // IFEXISTS=TRUE makes the driver refuse to create a missing base. With
                    // getDatabasePath on Linux the URL is jdbc:h2:./data/base;IFEXISTS=TRUE.
                    connection = DriverManager.getConnection("jdbc:h2:" + getDatabasePath() + ";IFEXISTS=TRUE", "sa", "");
                } catch (SQLException ex) {
                    errorCode = ex.getErrorCode();
                    // For error 90013 the base is opened again with IFEXISTS=FALSE, which lets H2
                    // create it, and the full schema is built; createIndexesAndConstraints stores
                    // VERSION 0.43, so the check below then finds nothing to migrate.
                    if (ex.getErrorCode() == 90013) {
                        connection = DriverManager.getConnection("jdbc:h2:" + getDatabasePath() + ";IFEXISTS=FALSE;", "sa", "");
                        createTables();
                        createIndexesAndConstraints();
                    } else if (errorCode == 90020) {
                        // For error 90020 an error dialog is shown and the program exits before
                        // the timers below are touched.
                        JOptionPane.showMessageDialog(null, "Повторный запуск программы!", "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    } else {
                        // Any other connection error is logged, shown in a dialog and ends the
                        // program.
                        log.error("", ex);
                        JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
                        System.exit(0);
                    }
                }
                // версия БД не совпадает - нужно обновить структуру
                if (Double.parseDouble(getSetting("VERSION") == null || getSetting("VERSION").isEmpty() ? "0.000" : getSetting("VERSION")) != 0.43) {
                    Database.migrateDatabase();
                }
            } catch (Exception ex) {
                // Errors from the driver load, the schema build or the migration are logged and
                // shown, but the program keeps running.
                log.error("", ex);
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
            }
        }
        try {
            // Catches a connection closed by close, SHUTDOWN or migrateDatabase: the field is
            // cleared and the recursive call stores a fresh connection in it, going through the
            // same version check.
            if (connection.isClosed()) {
                connection = null;
                getConnection();
            }
        } catch (SQLException ex) {
            // If isClosed itself fails, the connection is closed and the backup timer stopped, and
            // the closed object is still returned.
            close();
            log.error("", ex);
        }
        // Stopping before starting restarts the three-hour countdown, since Timer.start has no
        // effect on a timer that is already running.
        backupTimer.stop();
        backupTimer.start();
        return connection;

    }

    private static String getDatabasePath() {
        // Uses the platform separator, giving ./data/base on Linux or ./data\base on Windows.
        return new StringBuilder("./").append("data").append(System.getProperty("file.separator")).append("base").toString();
    }

    // Сохранение настройки в БД
    public static void saveSetting(String name, String value) {
        // Updates the row whose id is the name and inserts one only when no row matched, so each
        // name keeps a single row; setting_name is always set to "--" and the value goes to
        // setting_value.
        try {
            NamedParamStatement query = new NamedParamStatement("UPDATE tb_setting SET setting_name = :setting_name, setting_value = :setting_value WHERE id = :id", true);
            query.setObject("id", name);
            query.setObject("setting_name", "--");
            query.setObject("setting_value", value);
            int rows = query.executeUpdate();
            if (rows == 0) {
                query.close();
                query = new NamedParamStatement("INSERT INTO tb_setting (id, setting_name, setting_value) VALUES (:id, :setting_name, :setting_value)", true);
                query.setObject("id", name);
                query.setObject("setting_name", "--");
                query.setObject("setting_value", value);
                query.execute();
            }
            // Commits on the shared field; the cache below is updated only after the write and
            // commit succeed, so a failed save leaves the cached value as it was.
            connection.commit();
            query.close();
            // getConnection depends on this entry: after a migration it reads VERSION back from
            // here.
            settingsCache.put(name, value);
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    /**
     * Settings by id, filled by saveSetting and by getSetting reads; a NULL setting_value is
     * cached as null too.
     */
    private static TreeMap<String, String> settingsCache = new TreeMap<>();

    /**
     * Returns the cached value when present, except for names containing FILTER_CHANGE, which are
     * read from the table every time. Otherwise it checks that TB_SETTING exists, in upper case as
     * H2 stores unquoted names, and returns "" when the table or the row is missing or a query
     * fails, and null when the row's setting_value is NULL. For example, when an old base without
     * the table is opened, VERSION reads "" and getConnection treats it as 0.000.
     */
    public static String getSetting(String name) {
        String value = "";
        if (settingsCache.containsKey(name) && !name.contains("FILTER_CHANGE")) {
            return settingsCache.get(name);
        }
        try {
            try (PreparedStatement statement = getConnection().prepareStatement("SELECT table_name FROM INFORMATION_SCHEMA.TABLES WHERE table_name = 'TB_SETTING'");
                    ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    // Returning here keeps the query below from failing on a base that has no
                    // settings table yet.
                    return value;
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        try {
            try (NamedParamStatement query = new NamedParamStatement("SELECT * FROM tb_setting WHERE id = :id", true)) {
                query.setObject("id", name);
                try (ResultSet resultSet = query.executeQuery()) {
                    if (resultSet.next()) {
                        value = resultSet.getString("setting_value");
                        settingsCache.put(name, value);
                    }
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return value;
    }

    public static void savePumpHistory(Pump pump, String message, String json) {
        // Inserts one history row through the connection field, not getConnection, so the base
        // must already be open and the backup countdown is not restarted; id and verstamp come
        // from the column defaults.
        try {
            NamedParamStatement query = new NamedParamStatement("INSERT INTO tb_pump_hist (local, description, key, value)"
                    + "                    VALUES (:local, :description, :key, :value)", connection);
            // The key joins producer, type and name with no separator, each replaced by 0 when
            // null: producer 3, type 1 and name "A" give "31A".
            String puKey = String.valueOf(pump.getProducer() == null ? 0 : pump.getProducer())
                    + String.valueOf(pump.getType() == null ? 0 : pump.getType())
                    + String.valueOf(pump.getName() == null ? 0 : pump.getName());
            // local is stored as 1 for a local pump and 0 otherwise.
            query.setObject("local", pump.isLocal() ? 1 : 0);
            query.setObject("key", puKey);
            query.setObject("description", message);
            query.setObject("value", json);
            query.execute();
            connection.commit();
            query.close();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    /**
     * Returns the value column of the row with this id, or null when no row matches or a query
     * fails.
     */
    public static String getPumpHistory(int id) {
        String value = null;
        try {
            try (NamedParamStatement query = new NamedParamStatement("SELECT * FROM tb_pump_hist WHERE id = :id", getConnection())) {
                query.setObject("id", id);
                try (ResultSet resultSet = query.executeQuery()) {
                    if (resultSet.next()) {
                        value = resultSet.getString("value");
                    }
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return value;
    }

    /**
     * Returns the value column of the injector history row with this id, or null when no row
     * matches or a query fails.
     */
    public static String getInjectorHistory(int id) {
        String value = null;
        try {
            try (NamedParamStatement query = new NamedParamStatement("SELECT * FROM tb_injector_hist WHERE id = :id", getConnection())) {
                query.setObject("id", id);
                try (ResultSet resultSet = query.executeQuery()) {
                    if (resultSet.next()) {
                        value = resultSet.getString("value");
                    }
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return value;
    }

    /**
     * Returns true only when the delete removed at least one row; errors are logged and give
     * false.
     */
    public static boolean deleteInjectorHistory(int id) {
        boolean result = false;
        try {
            try (NamedParamStatement query = new NamedParamStatement("DELETE FROM tb_injector_hist WHERE id = :id", getConnection())) {
                query.setObject("id", id);
                try {
                    int rows = query.executeUpdate();
                    result = rows > 0;
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return result;
    }

    /**
     * Returns true only when the delete removed at least one pump history row; errors are logged
     * and give false.
     */
    public static boolean deletePumpHistory(int id) {
        boolean result = false;
        try {
            try (NamedParamStatement query = new NamedParamStatement("DELETE FROM tb_pump_hist WHERE id = :id", getConnection())) {
                query.setObject("id", id);
                try {
                    int rows = query.executeUpdate();
                    result = rows > 0;
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return result;
    }

    /**
     * Refreshes the connection field through getConnection before inserting, then commits; the
     * eight arguments map one-to-one to tb_job columns, and id and verstamp come from the column
     * defaults.
     */
    public static void insertJob(int jobType, String jobDescription, int jobState, Long devId, int devEx, String devName, int count, int testCount) {
        try {
            connection = getConnection();
            NamedParamStatement query = new NamedParamStatement(
                    "INSERT INTO tb_job (type, description, state, dev_id, dev_ex, dev_name, dev_count, test_count)"
                    + "                    VALUES (:type, :description, :state, :dev_id, :dev_ex, :dev_name, :dev_count, :test_count)", connection);
            query.setObject("type", jobType);
            query.setObject("description", jobDescription);
            query.setObject("state", jobState);
            query.setObject("dev_id", devId);
            query.setObject("dev_ex", devEx);
            query.setObject("dev_name", devName);
            query.setObject("dev_count", count);
            query.setObject("test_count", testCount);
            query.execute();
            connection.commit();
            query.close();
        } catch (SQLException ex) {
            log.error("", ex);
        }
    }

    public static void saveInjectorHistory(Injector injector, String message, String json) {
        // Unlike savePumpHistory, this refreshes the field first, so it also works after an idle
        // shutdown.
        connection = getConnection();

        try {
            NamedParamStatement query = new NamedParamStatement("INSERT INTO tb_injector_hist (local, description, key, value, serial_numb)"
                    + "                    VALUES (:local, :description, :key, :value, :serial_numb)", connection);
            // The key is the injector type followed by the name, each 0 when null, so type 2 and
            // name "X" give "2X".
            String puKey = String.valueOf(injector.getInjectorType() == null ? 0 : injector.getInjectorType())
                    + String.valueOf(injector.getName() == null ? 0 : injector.getName());
            // local takes the injector's data type, the same value migrateDatabase derives from
            // "dataType" in the stored JSON.
            query.setObject("local", injector.getDataType());
            query.setObject("key", puKey);
            query.setObject("description", message);
            query.setObject("value", json);
            // Serial numbers 1 to 4 are joined with ';', giving text such as "a;b;c;d".
            query.setObject("serial_numb", injector.getSerialNumb(1) + ";" + injector.getSerialNumb(2) + ";"
                    + injector.getSerialNumb(3) + ";" + injector.getSerialNumb(4));
            query.execute();
            connection.commit();
            query.close();
        } catch (SQLException ex) {
            log.error("", ex);
        }

    }

    /**
     * Returns the next value of the named sequence, or null when the query fails or returns no
     * row. For example, "sq_job" runs SELECT NEXTVAL('sq_job'), and a null name becomes the text
     * "null" through String.valueOf.
     */
    public static Long nextSequenceValue(String sequenceName) {
        Long value = null;
        try {
            // имя последовательности подставляется в строковый литерал SQL, кавычки экранируются
            try (Statement statement = getConnection().createStatement();
                    ResultSet resultSet = statement.executeQuery(String.format("SELECT NEXTVAL('%s')", String.valueOf(sequenceName).replace("'", "''")))) {
                if (resultSet.next()) {
                    value = resultSet.getLong(1);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return value;

    }

    /**
     * Returns one more than the highest test_item of this injector in tb_test, or 1 when it has
     * none, since COALESCE turns the NULL maximum into 0; items 1, 2 and 5 give 6. Nothing is
     * reserved, so calls made before a row is inserted return the same number, and errors give
     * null.
     */
    public static Integer nextTestItem(Long injector) {
        Integer item = null;
        try {

            NamedParamStatement query = new NamedParamStatement("SELECT COALESCE(item, 0)+1 AS item FROM"
                    + " (SELECT MAX(test_item) AS item"
                    + " FROM tb_test"
                    + " WHERE injector_id = :injector) foo", true);
            try (NamedParamStatement query1 = query) {
                query1.setObject("injector", injector);
                try (ResultSet resultSet = query1.executeQuery()) {
                    if (resultSet.next()) {
                        item = resultSet.getInt("item");
                    }
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }
        } catch (SQLException ex) {
            log.error("", ex);
        }
        return item;
    }

    /**
     * Returns one more than the highest item of this pump in tb_test_pump, or 1 when it has none;
     * items 1 and 4 give 5. Nothing is reserved, and errors give null.
     */
    public static Integer nextTestPumpItem(Long pumpId) {
        Integer item = null;
        try {
            NamedParamStatement query = new NamedParamStatement("SELECT COALESCE(item, 0)+1 AS item FROM"
                    + " (SELECT MAX(item) AS item"
                    + " FROM tb_test_pump"
                    + " WHERE pump_id = :pump_id) foo", true);
            try (NamedParamStatement query1 = query) {
                query1.setObject("pump_id", pumpId);
                try (ResultSet resultSet = query1.executeQuery()) {
                    if (resultSet.next()) {
                        item = resultSet.getInt("item");
                    }
                } catch (SQLException ex) {
                    log.error("", ex);
                }
            }

        } catch (SQLException ex) {
            log.error("", ex);
        }
        return item;
    }

    /**
     * Drops and recreates every table and sequence, so all rows in them are lost; migrateDatabase
     * saves them to a script first. Tables are created without keys or indexes, which
     * createIndexesAndConstraints adds afterwards. The first failing statement ends the method
     * with a dialog, leaving the tables before it rebuilt and those after it untouched.
     */
    private static void createTables() {
        try {
            // Called while getConnection is opening the base, this call finds the field set and
            // gets the same connection back.
            connection = getConnection();
            // tb_setting is dropped too, so the stored VERSION is gone from the table until
            // createIndexesAndConstraints writes it again.
            connection.prepareStatement("DROP TABLE IF EXISTS tb_setting;").execute();
            connection.prepareStatement("CREATE TABLE IF NOT EXISTS tb_setting       ( id varchar not null, "
                    + "        setting_name varchar, "
                    + "        setting_value varchar);").execute();
            // сохраненные результаты тестов помп
            connection.prepareStatement("DROP TABLE IF EXISTS tb_pump_hist;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_pump_hist;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_pump_hist;").execute();
            connection.prepareStatement("CREATE TABLE IF NOT EXISTS tb_pump_hist "
                    + "      ( id           int8       default nextval('sq_pump_hist') not null, "
                    + "        local        int, "
                    + "        key          varchar,"
                    + "        description  varchar,"
                    + "        verstamp     timestamp  default now(), "
                    + "        value        varchar);").execute();
            // сохраненные результаты тестов форсунок
            connection.prepareStatement("DROP TABLE IF EXISTS tb_injector_hist;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_injector_hist;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_injector_hist;").execute();
            connection.prepareStatement("CREATE TABLE IF NOT EXISTS tb_injector_hist "
                    + "      ( id              int8            default nextval('sq_injector_hist') not null, "
                    + "        local           int, "
                    + "        key             varchar,"
                    + "        description     varchar,"
                    + "        serial_numb     varchar,"
                    + "        verstamp        timestamp default now(), "
                    + "        value           varchar);").execute();
            // задания
            connection.prepareStatement("DROP TABLE        IF EXISTS tb_job;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_job;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_job;").execute();
            connection.prepareStatement("CREATE TABLE IF NOT EXISTS tb_job "
                    + "      ( id          int8      default nextval('sq_job') not null, "
                    + "         verstamp    timestamp default now(), "
                    + "        type        int,"
                    + "        description varchar,"
                    + "        state       int, "
                    + "        dev_id      int8,"
                    + "        dev_ex      int,"
                    + "        dev_name    varchar,"
                    + "        dev_count   int,"
                    + "        test_count  int  );").execute();
            // насос
            connection.prepareStatement("DROP TABLE IF EXISTS tb_pump;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_pump;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_pump;").execute();
            connection.prepareStatement("CREATE TABLE tb_pump "
                    + "    (  id                    int default nextval('sq_pump') not null, "
                    + "       verstamp         timestamp default now(), "
                    + "       producer          int not null default 0, "
                    + "       power              int not null default 0, "
                    + "       type                 int not null default 0, "
                    + "       rotation            int not null default 1, "
                    + "      name               varchar not null,   "
                    + "      description       varchar);").execute();
            // насос для форсунок
            connection.prepareStatement("DROP TABLE IF EXISTS tb_pumpinjector;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_pumpinjector;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_pumpinjector;").execute();
            connection.prepareStatement("CREATE TABLE tb_pumpinjector "
                    + "    (  id                    int default nextval('sq_pump') not null, "
                    + "       verstamp         timestamp default now(), "
                    + "       producer          int not null default 0, "
                    + "       power              int not null default 0, "
                    + "       type                 int not null default 0, "
                    + "       rotation            int not null default 1, "
                    + "      name               varchar not null,   "
                    + "      description       varchar);").execute();
            // форсунка
            connection.prepareStatement("DROP TABLE IF EXISTS tb_injector;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_injector;").execute();
            connection.prepareStatement("CREATE SEQUENCE IF NOT EXISTS sq_injector;").execute();
            connection.prepareStatement("CREATE TABLE IF NOT EXISTS tb_injector "
                    + "    (  id                int default nextval('sq_injector') not null,"
                    + "        verstamp          timestamp default now(),"
                    + "        injector_type     int not null default 0,"
                    + "        actuator          int default 0,"
                    + "         is_piezo          int not null default 0,"
                    + "         resistance        int not null default 0,"
                    + "         open_type         varchar not null default '- - -',  /*тип открытия (V)*/"
                    + "       open_type_id      int not null default 0,               /*тип открытия (V)*/"
                    + "       power             int not null default 0,"
                    + "         actuation_profile int not null default 0,            /*Ansteuerprofil*/"
                    + "       injector_name     varchar not null,"
                    + "        isa               varchar,"
                    + "        ima_step          numeric,"
                    + "        ima_formula       int,"
                    + "        denso_link           varchar,"
                    + "        denso_calibration_id int,"
                    + "        denso_code_type      int,"
                    + "        siemens_link         varchar,"
                    + "        siemens_code_type    int,"
                    + "        siemens_voltage      varchar,"
                    + "        description       varchar);").execute();
            // результаты тестов форсунок
            connection.prepareStatement("DROP TABLE    IF EXISTS tb_test;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_test;").execute();
            connection.prepareStatement("CREATE SEQUENCE IF NOT EXISTS sq_test;").execute();
            connection.prepareStatement("CREATE TABLE tb_test ("
                    + "  id                               int                  default nextval('sq_test') not null,"
                    + "   verstamp                    timestamp     default now(),"
                    + "   injector_id                   int                 not null,"
                    + "   test_item                     int                  not null,        /*--№*/"
                    + "   test_name                   varchar(32)   not null,        /*--тест*/"
                    + "   frequency                    int,               /*Частота впрысков*/"
                    + "   idle                              int,               /*--Количество импульсов до шторки*/"
                    + "     idle_time                         int,               /*--Количество импульсов до шторки*/"
                    + "     outlet                          int,               /*--Замер обратки*/"
                    + "     valve                           int,               /*клапан давления 0 - всё выключено/1-подпор/2-пьезо*/"
                    + "     back_pressure           int,            /*клапан давления 0 - всё выключено/1-подпор/2-пьезо*/"
                    + "     pressure                      int,                           /*--давл*/"
                    + "   duration                      int,                  /*--длинна имп*/"
                    + "   filling                          numeric(12,2),                 /*--налив*/"
                    + "   variation                     numeric(12,2),                 /*--доп*/"
                    + "   actuator_filling                          numeric(12,2),                 /*--налив*/"
                    + "   actuator_variation                     numeric(12,2),                 /*--доп*/"
                    + "   q_min       numeric(12,2),                 /*--q_min*/"
                    + "   q_max       numeric(12,2),                 /*--q_min*/"
                    + "   test_time               int,            /*--время*/"
                    + "   actuator_time               int,            /*--время*/"
                    + "   actuator_shift               int,            /*--сдвиг*/"
                    + "   actuator_pressure               int,            /*--pressureг*/"
                    + "   denso_check_point       varchar(8),"
                    + "     denso_pulse_time        int,"
                    + "     denso_flow_range        numeric(12,2),"
                    + "     denso_max_correction     numeric(12,2),"
                    + "     siemens_check_point     varchar(8),"
                    + "     ima_check_point         varchar(32),"
                    + "     ima_absolute_value_min  numeric(12,2),"
                    + "   ima_check_base          numeric(12,2),"
                    + "   ima_check_value         numeric(12,2),"
                    + "   ima_check_value_min     numeric(12,2),"
                    + "   ima_check_value_max     numeric(12,2),"
                    + "   ima_setting_base        numeric(12,2),"
                    + "   ima_setting_value       numeric(12,2),"
                    + "   ima_setting_value_min   numeric(12,2),"
                    + "   ima_setting_value_max   numeric(12,2));").execute();
            // результаты тестов помп
            connection.prepareStatement("DROP TABLE    IF EXISTS tb_test_pump;").execute();
            connection.prepareStatement("DROP SEQUENCE IF EXISTS sq_test_pump;").execute();
            connection.prepareStatement("CREATE SEQUENCE sq_test_pump;").execute();
            connection.prepareStatement("CREATE TABLE tb_test_pump ("
                    + "  id                    int default nextval('sq_test_pump') not null,  "
                    + " verstamp              timestamp default now(),  "
                    + " pump_id               int not null,  "
                    + " item                  int not null,                   /*--№*/  "
                    + " name                  varchar  not null,              /*--тест*/  "
                    + " description           varchar,                        /*--описание*/  "
                    + " drv                   int not null  default 1,  "
                    + " quant                 numeric(12,2),                  /*--производительность (л/ч)*/  "
                    + " quant_var             numeric(12,2),                  /*--производительность (л/ч) - допуск*/  "
                    + " quant_outlet          numeric(12,2),                  /*--производительность на выходе (л/ч)*/  "
                    + " quant_outlet_var      numeric(12,2),                  /*--производительность на выходе (л/ч) - допуск*/  "
                    + " temp_inlet            numeric(12,2),                  /*--температура на входе*/  "
                    + " temp_inlet_var        numeric(12,2),                  /*--температура на входе - допуск*/  "
                    + " temp_outlet           numeric(12,2),                  /*--температура на выходе*/  "
                    + " temp_outlet_var       numeric(12,2),                  /*--температура на выходе - допуск*/  "
                    + " temp_tank             numeric(12,2),                  /*--температура в баке*/  "
                    + " temp_tank_var         numeric(12,2),                  /*--температура в баке - допуск*/  "
                    + " pressure_inlet        numeric(12,2),                  /*--давл на входе - допуск*/  "
                    + " pressure_inlet_var    numeric(12,2),                  /*--давл на входе - допуск*/  "
                    + " pressure_outlet       numeric(12,2),                  /*--давл на выходе - допуск*/  "
                    + " pressure_outlet_var   numeric(12,2),                  /*--давл на выходе - допуск*/  "
                    + " pressure              numeric(12,2),                  /*--давл рейла*/  "
                    + " pressure_var          numeric(12,2),                  /*--давл рейла - допуск*/  "
                    + " speed                 numeric(12,2),                  /*--скорость вращения*/  "
                    + " speed_var             numeric(12,2),                  /*--скорость вращения - допуск*/  "
                    + " eav                   int,                            /*--EAV*/  "
                    + " duty                  numeric(12,2),                  /*--скважность*/  "
                    + " amperage              numeric(12,2),                  /*--сила тока*/  "
                    + " frequency             numeric(12,2),                  /*--частота тока*/  "
                    + " valveNo               int,                            /*--номер клапана -1 всё отключено/0-всё включено/1-/2-*/  "
                    + " angle1                numeric(12,2),                  /*--угол налива мс*/  "
                    + " angle2                numeric(12,2),                   /*--угол налива град*/  "
                    + " dmv1                  numeric(12,2),                   /*--dmv1*/  "
                    + " dmv2                  numeric(12,2),                    /*--dmv2*/  "
                    + " swap_pressure        numeric(12,2),                    /*--swap_pressure*/  "
                    + " );").execute();
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage().toString(), "Ошибка инициализации базы данных!", JOptionPane.ERROR_MESSAGE);
            log.error("", ex);
        }

    }

    /**
     * Adds primary keys, foreign keys and indexes, then restarts each sequence after the highest
     * id in its table, and only then saves VERSION 0.43; it uses the connection field, so the base
     * must be open. The first failing statement skips everything after it, VERSION included, and
     * shows a dialog.
     */
    private static void createIndexesAndConstraints() {
        try {
            connection.prepareStatement("ALTER TABLE tb_setting   ADD CONSTRAINT pk_setting        PRIMARY KEY (id);").execute();
            connection.prepareStatement("ALTER TABLE tb_pump      ADD CONSTRAINT pk_pump           PRIMARY KEY (id);").execute();
            connection.prepareStatement("ALTER TABLE tb_injector  ADD CONSTRAINT pk_injector       PRIMARY KEY (id);").execute();
            connection.prepareStatement("ALTER TABLE tb_test      ADD CONSTRAINT pk_test           PRIMARY KEY (id);").execute();
            connection.prepareStatement("ALTER TABLE tb_test_pump ADD CONSTRAINT pk_test_pump      PRIMARY KEY (id);").execute();
            // These foreign keys are checked against rows already present, so every
            // tb_test.injector_id must exist in tb_injector and every tb_test_pump.pump_id in
            // tb_pump.
            connection.prepareStatement("ALTER TABLE tb_test      ADD CONSTRAINT fk_test_injector  FOREIGN KEY(injector_id) REFERENCES tb_injector (id);").execute();
            connection.prepareStatement("ALTER TABLE tb_test_pump ADD CONSTRAINT fk_test_pump_pump FOREIGN KEY(pump_id)     REFERENCES tb_pump     (id);").execute();

            connection.prepareStatement("CREATE INDEX idx_pump_producer_name          ON tb_pump (producer, name);").execute();
            connection.prepareStatement("CREATE INDEX idx_injector_injector_type_name ON tb_injector (injector_type, injector_name);").execute();
            connection.prepareStatement("CREATE INDEX idx_injector_injector_type           ON tb_injector (injector_type);").execute();
            connection.prepareStatement("CREATE INDEX idx_injector_injector_name         ON tb_injector (injector_name);").execute();
            // сохраненные результаты тестов помп
            connection.prepareStatement("ALTER TABLE tb_pump_hist   ADD CONSTRAINT pk_pump_hist        PRIMARY KEY (id);").execute();
            connection.prepareStatement("CREATE INDEX idx_pump_hist_local_key            ON tb_pump_hist (local, key);").execute();
            // сохраненные результаты тестов форсунок
            connection.prepareStatement("ALTER TABLE tb_injector_hist   ADD CONSTRAINT pk_injector_hist        PRIMARY KEY (id);").execute();
            connection.prepareStatement("CREATE INDEX idx_injector_hist_local_key            ON tb_injector_hist (local, key);").execute();

            // Each statement sets @lastid to the table's highest id plus one and restarts the
            // sequence there, so default ids continue after rows loaded by migrateDatabase; tb_job
            // ids up to 57 restart sq_job at 58, and an empty table restarts it at 1.
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_job),0)+1; alter sequence sq_job restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_pump),0)+1; alter sequence sq_pump restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_injector),0)+1; alter sequence sq_injector restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_pumpinjector),0)+1; alter sequence sq_pumpinjector restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test),0)+1; alter sequence sq_test restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test_pump),0)+1; alter sequence sq_test_pump restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_pump_hist),0)+1; alter sequence sq_pump_hist restart with @lastid;").execute();
            connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_injector_hist),0)+1; alter sequence sq_injector_hist restart with @lastid;").execute();
            // Written last, so VERSION 0.43 is stored only after every step above succeeded;
            // saveSetting also puts it in the cache that getConnection reads.
            saveSetting("VERSION", "0.43");
        } catch (SQLException ex) {
            log.error("", ex);
            JOptionPane.showMessageDialog(null, ex.getLocalizedMessage(), "Ошибка инициализации базы данных!", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Moves the data of an older base into the current schema: script export, createTables, a
     * line-by-line reload of the INSERT statements, data fixes, then keys and VERSION, and finally
     * two shutdowns that defragment and compact the file. It runs while getConnection is opening
     * the base and shows its progress in a ProgressWindow.
     */
    private static void migrateDatabase() {
        log.warn("BEGIN Update...");
        ProgressWindow pw = new ProgressWindow();
        pw.setVisible(true);
        try {
            pw.setStatusText("Создание копии базы ...");
            // сначала выгрузка данных
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            // The name is backup- followed by the current time as
            // year-month-day-hour-minute-second and .txt, written to the working directory, not to
            // ./data.
            final String filename = new StringBuilder("backup-").append(df.format(new Date())).append(".txt").toString();
            // Runs before the export so the script's INSERT lines already name idle, which the new
            // tb_test has; the empty catch lets bases without pulse_shutter go on.
            try {
                // колонка pulse_shutter переименована в idle
                connection.prepareStatement("ALTER TABLE tb_test ALTER COLUMN pulse_shutter RENAME TO idle").execute();
            } catch (Exception ex) {
            }
            // SCRIPT SIMPLE writes the whole old base, schema and rows, to the file; the reload
            // below reads it one line at a time, so each INSERT must fit on one line.
            connection.prepareStatement(new StringBuilder("SCRIPT SIMPLE TO './").append(filename).append("'").toString()).execute();
            // Rebuilds every table in the current layout, empty, before the rows are loaded back.
            createTables();
            // теперь считываем этот файл построчно и выполняем только строки INSERT
            pw.setStatusText("Подсчет количества записей ...");
            // The first pass only counts lines to set the progress maximum: a 1200-line script
            // gives a maximum of 1200, with one step per line read below, INSERT or not.
            Scanner sc = new Scanner(new File(new StringBuilder("./").append(filename).toString()));
            int count = 0;
            while (sc.hasNextLine()) {
                count++;
                sc.nextLine();
            }
            pw.setProgressMaximum(count);
            sc.close();
            // A new Scanner starts the second pass from the top of the file.
            sc = new Scanner(new File(new StringBuilder("./").append(filename).toString()));
            int k = 0;
            try (Scanner scanner = sc) {
                while (sc.hasNextLine()) {
                    k++;
                    pw.setProgress("Загрузка данных ... ", k);
                    String s = sc.nextLine();
                    // CREATE and other lines from the old schema are skipped, so the new tables from
                    // createTables stay. An INSERT naming a column the new tables lack throws and ends
                    // the load, and the catch below restores the script.
                    if (s.startsWith("INSERT")) {
                        // Each INSERT is prepared, run and closed on its own; rows arrive before
                        // any key or foreign key exists, so their order in the script does not
                        // matter.
                        try (PreparedStatement statement = connection.prepareStatement(s)) {
                            statement.execute();
                        }
                    }
                }
            } catch (SQLException ex) {
                // The rows are only in the script now: the base goes back to it as it was, and the
                // next connect migrates again.
                connection.createStatement().execute("DROP ALL OBJECTS");
                connection.createStatement().execute(new StringBuilder("RUNSCRIPT FROM './").append(filename).append("'").toString());
                throw ex;
            }
            // In LIKE each _ matches any one character, including the one inside INDEX_COL and
            // WITH_COL, so these patterns are wider than the literal text.
            connection.createStatement().execute("DELETE FROM tb_setting WHERE setting_name LIKE '%__INDEX_COL%' OR setting_name LIKE '%__WITH_COL'");
            connection.commit();
            // поле local в истории форсунок выставляется по атрибуту dataType из тела записи
            connection.createStatement().execute("update tb_injector_hist\n"
                    + "   set local = 2\n"
                    + " where substring(value, POSITION('\"dataType\" ', value), 14) = '\"dataType\" : 2'\n"
                    + "\n"
                    + ";update tb_injector_hist\n"
                    + "   set local = 1\n"
                    + " where substring(value, POSITION('\"dataType\" ', value), 14) = '\"dataType\" : 1'\n;");
            connection.commit();

            // Shows the final step at the last line count k.
            pw.setProgress("Заключительные операции ... ", k);
            // Adds keys, restarts sequences after the loaded ids, then stores VERSION 0.43 in both
            // the table and the cache.
            createIndexesAndConstraints();
            // SHUTDOWN DEFRAG closes the base; closing the field afterwards makes getConnection
            // see it as closed.
            connection.prepareStatement("SHUTDOWN DEFRAG").execute();
            connection.close();
            // The field still holds the closed connection, so getConnection reopens through its
            // isClosed branch; its version check finds 0.43 in the settings cache and does not
            // migrate again.
            getConnection();
            // The second shutdown compacts the reopened file; the getConnection call that started
            // this migration then finds the connection closed and opens it once more.
            connection.prepareStatement("SHUTDOWN COMPACT").execute();
            connection.close();
        } catch (SQLException | FileNotFoundException ex) {
            // A failed export, load or a missing script file lands here: the remaining steps are
            // skipped, the window still closes, and this method does not delete the script file.
            log.error("", ex);
        }
        log.warn("END Update...");
        pw.dispose();
    }
}
