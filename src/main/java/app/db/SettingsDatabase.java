/*
 * Holds one static H2 connection to a settings database and builds, versions and migrates its
 * schema. buildJdbcUrl picks where the database lives: a read-only copy inside the running .jar or
 * .exe, or a "db" resource directory. getConnection opens that URL lazily and builds the tables
 * and constraints when H2 reports the database missing. It then compares the stored VERSION
 * setting with 0.43 and, on a mismatch, runs migrateDatabase, which dumps the rows to a script,
 * rebuilds the tables, reloads the INSERT lines and calls createConstraints. A Swing timer issues
 * SHUTDOWN when it fires.
 */
package app.db;

import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsDatabase
{
    private static final Logger logger = LoggerFactory.getLogger(SettingsDatabase.class);
    
    /**
     * Shared by every method here. It can be non-null yet closed (after closeConnection, a
     * SHUTDOWN or migrateDatabase); getConnection detects that and reopens it.
     */
    private static Connection connection = null;
    
    /**
     * Closes the connection but leaves the field set, so the next getConnection finds it closed
     * and opens a new one. A close failure is only logged.
     */
    public static void closeConnection()
    {
        logger.info("close connection ...");
        if(connection!=null)
            try {
                connection.close();
        } catch (SQLException e) { logger.error("", e);  }
    }
    
    /**
     * Fires 10000 ms after it is started, on the Swing event thread, and shuts the database down.
     * getConnection stops it on every call, so asking for the connection cancels a pending
     * shutdown.
     */
    private static Timer shutdownTimer =
    new Timer(10000, new AbstractAction()
    {
        @Override public final void actionPerformed(ActionEvent e)
        {
            logger.info("Shutdown SETTINGS database ...");
            try {
                // getConnection here reopens the connection if it was closed in the meantime.
                // SHUTDOWN then closes the database and this connection with it, so the next
                // getConnection opens a fresh one.
                getConnection().prepareStatement("SHUTDOWN").execute();
            } catch (SQLException ex) { logger.error("", ex);  }
            // A Swing Timer repeats by default, so it is stopped here to shut down only once per
            // start.
            shutdownTimer.stop();
        }
    });
        
    /**
     * Returns the shared connection, opening it on first use or after it was closed. For a missing
     * local database, the URL with IFEXISTS=TRUE fails with 90013 and the retry creates an empty
     * database. createTables and createConstraints then store VERSION 0.43, so the version check
     * matches. A stored VERSION of 0.42, or none (read as "0.000", which is 0.0), is not 0.43 and
     * triggers migrateDatabase. Returns null if the driver class is missing or the retry fails,
     * because the schema steps and the version check all skip a null connection.
     */
    public static Connection getConnection()
    {
        // Cancels any pending timed shutdown before the connection is handed out.
        shutdownTimer.stop();
        if(connection == null) try {
    	    // Loads the H2 driver class. If it is absent, the ClassNotFoundException jumps to the
    	    // dialog below and the connection stays null.
    	    Class.forName("org.h2.Driver");
            try{
                connection = DriverManager.getConnection(SettingsDatabase.buildJdbcUrl(), "sa", "");
        } catch (SQLException e) {
        	// H2 reports a missing database with 90013, which the local URL provokes through
        	// IFEXISTS=TRUE. The connection is still null here, so it is opened without IFEXISTS.
        	if(e.getErrorCode()==90013)
        	{
                try {
                    // Example: "/app/classes/db/settings;IFEXISTS=TRUE;CACHE_SIZE=131072;" becomes
                    // "/app/classes/db/settings;CACHE_SIZE=131072;", which lets H2 create the
                    // file. The read-only zip URL has no IFEXISTS part, so for it the replace
                    // changes nothing.
                    connection = DriverManager.getConnection(SettingsDatabase.buildJdbcUrl().replace("IFEXISTS=TRUE;", ""), "sa", "");
                } catch (SQLException ex) { logger.error("", ex); }
                // A new database has no tables, so the schema is built before anything reads
                // VERSION. Both methods return at once if the retry left the connection null.
                createTables();
                createConstraints();
        	} else
        	if(e.getErrorCode()==90020)
        	{
                // 90020 is H2's error for a database already in use by another process, so a
                // second running copy of the program reports it and exits.
                JOptionPane.showMessageDialog(null, "Повторный запуск программы!", "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
        		System.exit(0);
        	} else
        	{
        		// Any other open error is printed, shown in a dialog and ends the program with
        		// status 0.
        		e.printStackTrace();
                JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
        		System.exit(0);
        	}
        }
            // A stored version other than the current one triggers a schema rebuild
            if(connection!=null && Double.parseDouble(readSetting("VERSION")==null?"0.000":readSetting("VERSION"))!=0.43)
                migrateDatabase();
            
        } catch (ClassNotFoundException | HeadlessException | NumberFormatException e) { logger.error("", e);
                // Reached for a missing driver or a VERSION value that Double.parseDouble cannot
                // read. Only a dialog and a log entry result, and a connection that was already
                // opened is kept without migrating.
                JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка при подключении к базе данных!", JOptionPane.ERROR_MESSAGE);
        }
        
        // Covers a connection closed by closeConnection, the shutdown timer or migrateDatabase.
        // The field is cleared and getConnection recurses to open a fresh connection and run the
        // version check again.
        try {
			if (connection != null && connection.isClosed())
			{
                connection = null;
                getConnection();
			}
		} catch (SQLException e) { 
			// If isClosed itself fails, the connection is closed and the still-set field is
			// returned. The next call then finds it closed and reopens it.
			SettingsDatabase.closeConnection();
			logger.error("", e);  
		}
        
        return connection;
    }

    /**
     * Builds the H2 URL from where this class was loaded. From an archive the result looks like
     * jdbc:h2:zip:/app/tool.jar!/db/settings;ACCESS_MODE_DATA=r;CACHE_SIZE=131072; and reads the
     * database straight out of the archive. Otherwise, with the resource directory at
     * /app/classes/db, it is jdbc:h2:/app/classes/db/settings;IFEXISTS=TRUE;CACHE_SIZE=131072; so
     * H2 refuses to create a missing file and getConnection can react to 90013.
     */
    private static String buildJdbcUrl()
    {
        String jarName = "";
        try {
            // Path of the jar, exe or class directory this class came from. A URISyntaxException
            // leaves it empty, which selects the directory branch.
            jarName = SettingsDatabase.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            // Case-insensitive suffix test. Any location that is not a .jar or .exe clears the
            // name, so the resource path is used instead.
            if(!jarName.toLowerCase().endsWith(".jar") &&
                    !jarName.toLowerCase().endsWith(".exe"))
                jarName = "";
        } catch (URISyntaxException ex) {
            java.util.logging.Logger.getLogger(SettingsDatabase.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        StringBuilder strB;
        
        (strB = new StringBuilder()).append("jdbc:h2:");
        if(!jarName.isEmpty())
        {
            strB.append("zip:").append(jarName);
            // The platform separator is appended with each backslash turned into a slash, so on
            // Windows the URL still uses "/" like on other systems.
            strB.append("!").append(System.getProperty("file.separator").replaceAll("\\\\", "/"));
            // ACCESS_MODE_DATA=r opens the data read-only, since the database sits inside the
            // archive.
            strB.append("db").append(System.getProperty("file.separator").replaceAll("\\\\", "/")).append("settings").append(";ACCESS_MODE_DATA=r;CACHE_SIZE=131072;");        
        } else {
            String dbPath = "";
            try {
                // Resolves the db directory through the class loader and keeps the URI path form
                // of it.
                dbPath = SettingsDatabase.class.getClassLoader().getResource("db").toURI().getPath();
            } catch (URISyntaxException ex) { logger.error("", ex); }
            strB.append(dbPath.replaceAll("\\\\", "/"));
            strB.append(System.getProperty("file.separator").replaceAll("\\\\", "/"));
            strB.append("settings");
            // IFEXISTS=TRUE must keep exactly this spelling with its trailing semicolon, because
            // getConnection removes it by text replacement to create a missing database.
            strB.append(";IFEXISTS=TRUE;CACHE_SIZE=131072;");
        }
        return strB.toString();
    }

    /**
     * Returns setting_value of the tb_setting row whose id matches, or null when no row matches or
     * a query fails. Errors are only logged.
     */
    private static String readSetting(String SettingID)
    {
        String Result=null;

        try (NamedParamStatement stmt = new NamedParamStatement("SELECT * FROM tb_setting WHERE id = :id"))
        {
            stmt.setString("id", SettingID);
            try(ResultSet rs=stmt.executeQuery();)
            {
                if(rs.next()) Result=rs.getString("setting_value");
            } catch (SQLException e) { logger.error("", e); }
        } catch (SQLException   e) { logger.error("", e); }
        return Result;
    }
    
    /**
     * Advances the named sequence through NEXTVAL and returns the new value, or null on error or
     * when no row comes back. The name is placed verbatim between the quotes, so it must be a
     * plain sequence name such as sq_test. Each call uses up a value even if the caller discards
     * it.
     */
    public static Long nextSequenceValue(String sequence)
    {
        Long value=null;
        
        // Goes through getConnection, which also cancels a pending timed shutdown.
        try (Statement st = getConnection().createStatement();
             ResultSet rs = st.executeQuery(String.format("SELECT NEXTVAL('%s')", sequence))) {
            if (rs.next() == true)
            {
                value=rs.getLong(1);
            }
        } catch (SQLException   e) { logger.error("", e);  }
        return value;
    }
    
    /**
     * Gives the next test_item number for an injector: the largest existing number plus one. With
     * items 1, 2 and 4 it returns 5. With no tests, MAX is NULL and COALESCE turns it into 0,
     * giving 1. Returns null on a query error.
     */
    public static Integer nextItemNumber(Long InjectorID)
    {
        Integer Result=null;
        
        try (NamedParamStatement stmt = new NamedParamStatement("SELECT COALESCE(item, 0)+1 AS item FROM (SELECT MAX(test_item) AS item FROM tb_test WHERE injector_id = :injector) foo"))
        {
            stmt.setLong("injector", InjectorID);
            try(ResultSet rs=stmt.executeQuery();)
            {
                if(rs.next()) Result=rs.getInt("item");
            } catch (SQLException   e) { logger.error("", e); }
        } catch (SQLException   e) { logger.error("", e);  }
        
        return Result;
    }
    
    /**
     * Drops and recreates every table and sequence, so existing rows are lost; migrateDatabase
     * therefore writes its script first. For each table the order is drop table, drop sequence,
     * create sequence, create table. Keys and indexes are left to createConstraints. The first
     * failing statement skips all later ones and shows a dialog.
     */
    private static void createTables()
    {
        PreparedStatement stmt;
        if(connection == null) return;        
        try{        
        stmt = connection.prepareStatement(
          "DROP TABLE IF EXISTS tb_setting;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_setting "+
          "      ( id varchar not null, "+
          "        setting_name varchar, "+
          "        setting_value varchar);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
          "DROP TABLE IF EXISTS tb_pump;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_pump;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_pump;");
        stmt.execute();
                
        // id defaults to the next sq_pump value. Rows inserted with their own id leave the
        // sequence behind, which createConstraints corrects by restarting it.
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_pump "+
          "    (  id                    int default nextval('sq_pump') not null, "+
          "       verstamp         timestamp default now(), "+
          "       producer          int not null default 0, "+
          "       power              int not null default 0, "+  
          "       type                 int not null default 0, "+  
          "       rotation            int not null default 1, "+
          "       name               varchar not null, "+
          "       description       varchar);");  
        stmt.execute();
        
        stmt = connection.prepareStatement(
          "DROP TABLE IF EXISTS tb_pumpinjector;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_pumpinjector;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_pumpinjector;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_pumpinjector "+
          "    (  id                    int default nextval('sq_pump') not null, "+
          "       verstamp         timestamp default now(), "+
          "       producer          int not null default 0, "+
          "       power              int not null default 0, "+  
          "       type                 int not null default 0, "+  
          "       rotation            int not null default 1, "+
          "       name               varchar not null, "+
          "       description       varchar);");  
        stmt.execute();

        stmt = connection.prepareStatement(
          "DROP TABLE IF EXISTS tb_injector;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_injector;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_injector;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_injector "+
          "    (  id                   int default nextval('sq_injector') not null, "+
          "       verstamp             timestamp default now(), "+
          "       injector_type        int not null default 0, "+
          "       actuator             int default 0, "+
          "        is_piezo             int not null default 0, "+
          "        resistance           int not null default 0, "+
          "        open_type            varchar not null default '- - -',  /*тип открытия (V)*/ "+
          "        open_type_id         int not null default 0,               /*тип открытия (V)*/ "+
          "        power                int not null default 0,         actuation_profile    int not null default 0,                /*Ansteuerprofil*/ "+
          "       injector_name        varchar not null, "+
          "       isa                  varchar, "+
          "       ima_step             numeric, "+
          "       ima_formula          int, "+
          "       denso_link           varchar, "+
          "       denso_calibration_id int, "+
          "       denso_code_type      int, "+
          "       siemens_link         varchar, "+
          "       siemens_code_type    int, "+
          "       siemens_voltage      varchar, "+
          "       description          varchar);");
        stmt.execute();

        stmt = connection.prepareStatement(
          "DROP TABLE    IF EXISTS tb_test;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_test;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_test;");
        stmt.execute();
                
        // Each tb_test row belongs to an injector through injector_id, and test_item is the
        // per-injector number that nextItemNumber computes.
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_test ("+
          "    id                      int             default nextval('sq_test') not null, "+
          "    verstamp                timestamp       default now(), "+
          "    injector_id             int             not null, "+
          "    test_item               int             not null,        /*--№*/ "+
          "    test_name               varchar(32)     not null,        /*--тест*/ "+
          "    frequency               int,            /*Частота впрысков*/ "+
          "    idle                    int,            /*--Количество импульсов до шторки*/ "+
          "    idle_time               int,               /*--Количество импульсов до шторки*/ "+
          "    outlet                  int,            /*--Замер обратки*/ "+
          "    valve                   int,            /*клапан давления 0 - всё выключено/1-подпор/2-пьезо*/ "+
          "    back_pressure           int,            /*клапан давления 0 - всё выключено/1-подпор/2-пьезо*/ "+
          "    pressure                int,            /*--давл*/ "+
          "    duration                int,            /*--длинна имп*/ "+
          "    filling                 numeric(12,2),  /*--налив*/ "+
          "    variation               numeric(12,2),  /*--доп*/ "+
          "    actuator_filling                          numeric(12,2),                 /*--налив*/ "+
          "    actuator_variation                     numeric(12,2),                 /*--доп*/ "+
          "    q_min                   numeric(12,2),  /*--q_min*/ "+
          "    q_max                   numeric(12,2),  /*--q_min*/ "+
          "    test_time               int,            /*--время*/ "+
          "    actuator_time               int,            /*--время*/ "+
          "    actuator_shift               int,            /*--сдвиг*/ "+
          "    actuator_pressure               int,            /*--pressureг*/ "+
          "    denso_check_point       varchar(8), "+
          "    denso_pulse_time        int, "+
          "    denso_flow_range        numeric(12,2), "+
          "    denso_max_correction    numeric(12,2), "+
          "    siemens_check_point     varchar(8), "+
          "    ima_check_point         varchar(32), "+
          "    ima_absolute_value_min  numeric(12,2),"+
          "    ima_check_base          numeric(12,2),"+
          "    ima_check_value         numeric(12,2),"+
          "    ima_check_value_min     numeric(12,2),"+
          "    ima_check_value_max     numeric(12,2),"+
          "    ima_setting_base        numeric(12,2),"+
          "    ima_setting_value       numeric(12,2),"+
          "    ima_setting_value_min   numeric(12,2),"+
          "    ima_setting_value_max   numeric(12,2));");
        stmt.execute();

        stmt = connection.prepareStatement(
          "DROP TABLE IF EXISTS tb_injector_cri;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_injector_cri;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_injector_cri;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_injector_cri "+
          "    (  id                       int default nextval('sq_injector_cri') not null, "+
          "       verstamp            timestamp default now(), "+
          "       injector_id           int                 not null,"+
          "       class01                varchar,"+
          "       class02                varchar,"+
          "       class03                varchar);");
        stmt.execute();

        stmt = connection.prepareStatement(
          "DROP TABLE    IF EXISTS tb_test_cri;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_test_cri;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_test_cri;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_test_cri ("+
          "    id                          int                  default nextval('sq_test_cri') not null, "+
          "    verstamp               timestamp     default now(), "+
          "    test_id                   int                 not null, "+
          "    class01_val            numeric(12,2), "+
          "    class01_min           numeric(12,2), "+
          "    class01_max          numeric(12,2), "+
          "    class02_val            numeric(12,2), "+
          "    class02_min           numeric(12,2), "+
          "    class02_max          numeric(12,2), "+
          "    class03_val            numeric(12,2), "+
          "    class03_min           numeric(12,2), "+
          "    class03_max          numeric(12,2));");
        stmt.execute();

        stmt = connection.prepareStatement(
          "DROP TABLE    IF EXISTS tb_test_pump;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "DROP SEQUENCE IF EXISTS sq_test_pump;");
        stmt.execute();
        stmt = connection.prepareStatement(
          "CREATE SEQUENCE sq_test_pump;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "CREATE TABLE tb_test_pump ("+
          "    id                   int                   default nextval('sq_test_pump') not null, "+
          "    verstamp             timestamp      default now(), "+
          "    pump_id              int                   not null, "+
          "    item                 int                   not null,       /*--№*/ "+
          "    name                 varchar            not null,       /*--тест*/ "+
          "    description          varchar ,                             /*--описание*/ "+
          "    drv                  int  not null      default 1, "+
          "    quant                numeric(12,2),                   /*--производительность (л/ч)*/ "+
          "    quant_var            numeric(12,2),                   /*--производительность (л/ч) - допуск*/ "+
          "    quant_outlet         numeric(12,2),                   /*--производительность на выходе (л/ч)*/ "+
          "    quant_outlet_var     numeric(12,2),                   /*--производительность на выходе (л/ч) - допуск*/ "+
          "    temp_inlet           numeric(12,2),                   /*--температура на входе*/ "+
          "    temp_inlet_var       numeric(12,2),                   /*--температура на входе - допуск*/ "+
          "    temp_outlet          numeric(12,2),                   /*--температура на выходе*/ "+
          "    temp_outlet_var      numeric(12,2),                   /*--температура на выходе - допуск*/ "+
          "    temp_tank            numeric(12,2),                   /*--температура в баке*/ "+
          "    temp_tank_var        numeric(12,2),                   /*--температура в баке - допуск*/ "+
          "    pressure_inlet       numeric(12,2),                   /*--давл на входе - допуск*/ "+
          "    pressure_inlet_var   numeric(12,2),                   /*--давл на входе - допуск*/ "+
          "    pressure_outlet      numeric(12,2),                   /*--давл на выходе - допуск*/ "+
          "    pressure_outlet_var  numeric(12,2),                   /*--давл на выходе - допуск*/ "+
          "    pressure             numeric(12,2),                   /*--давл рейла*/ "+
          "    pressure_var         numeric(12,2),                   /*--давл рейла - допуск*/ "+
          "    speed                numeric(12,2),                   /*--скорость вращения*/ "+
          "    speed_var            numeric(12,2),                   /*--скорость вращения - допуск*/ "+
          "    eav                  int,                             /*--EAV*/ "+ 
          "    duty                 numeric(12,2),                   /*--скважность*/ "+
          "    amperage             numeric(12,2),                   /*--сила тока*/           "+        
          "    frequency            numeric(12,2),                   /*--частота тока*/ "+          
          "    valveNo              int,                             /*--номер клапана -1 всё отключено/0-всё включено/1-/2-*/ "+           
          "    angle1               numeric(12,2),                   /*--угол налива мс*/"+            
          "    angle2               numeric(12,2),                   /*--угол налива град*/"+
          "    dmv1                 numeric(12,2),                   /*--dmv1*/ "+
          "    dmv2                 numeric(12,2),                    /*--dmv2*/ "+
          "    swap_pressure        numeric(12,2),                    /*--swap_pressure*/" +
          "    );");
        stmt.execute();
            
        } catch (SQLException e) {
            // Shows the failing statement's message. The tables after it in the sequence are not
            // created.
            JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка инициализации базы данных!", JOptionPane.ERROR_MESSAGE);
            logger.error("", e);
            
        }
   }

    /**
     * Adds primary keys, foreign keys and indexes, restarts each sequence past the highest
     * existing id, and stores VERSION 0.43. It runs only after the tables are filled, both for a
     * new database and in migrateDatabase, so reloaded rows need no particular table order for the
     * foreign keys.
     */
    private static void createConstraints()
    {
        PreparedStatement stmt;
        
        if(connection == null) return;
        
        try{
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_setting   ADD CONSTRAINT pk_setting        PRIMARY KEY (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_pump      ADD CONSTRAINT pk_pump           PRIMARY KEY (id);");
        stmt.execute();
                
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_injector  ADD CONSTRAINT pk_injector       PRIMARY KEY (id);");
        stmt.execute();
        
        // Existing rows must already satisfy this key. An injector_id without a matching injector
        // makes the statement fail and skips everything after it, including the VERSION write.
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_injector_cri      ADD CONSTRAINT fk_injector_cri_injector  FOREIGN KEY(injector_id) REFERENCES tb_injector (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_test      ADD CONSTRAINT pk_test           PRIMARY KEY (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_test_pump ADD CONSTRAINT pk_test_pump      PRIMARY KEY (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_test      ADD CONSTRAINT fk_test_injector  FOREIGN KEY(injector_id) REFERENCES tb_injector (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_test_cri      ADD CONSTRAINT fk_test_cri_test  FOREIGN KEY(test_id) REFERENCES tb_test (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
            "ALTER TABLE tb_test_pump ADD CONSTRAINT fk_test_pump_pump FOREIGN KEY(pump_id)     REFERENCES tb_pump     (id);");
        stmt.execute();
        
        stmt = connection.prepareStatement(
           "CREATE INDEX idx_pump_producer_name          ON tb_pump (producer, name);");
        stmt.execute();
        stmt = connection.prepareStatement(
           "CREATE INDEX idx_injector_injector_type_name ON tb_injector (injector_type, injector_name);");
        stmt.execute();
        stmt = connection.prepareStatement(
           "CREATE INDEX idx_injector_injector_type      ON tb_injector (injector_type);");
        stmt.execute();
        stmt = connection.prepareStatement(
           "CREATE INDEX idx_injector_injector_name      ON tb_injector (injector_name);");
        stmt.execute();
                
        // Restarts the sequence at the current maximum id plus one, so the next default id cannot
        // collide with loaded rows. With ids up to 57 it restarts at 58; with an empty table, at
        // 1. The same step follows for each table with its own sequence.
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_pump),0)+1; alter sequence sq_pump restart with @lastid;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_injector),0)+1; alter sequence sq_injector restart with @lastid;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_injector_cri),0)+1; alter sequence sq_injector_cri restart with @lastid;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_test),0)+1; alter sequence sq_test restart with @lastid;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_test_cri),0)+1; alter sequence sq_test_cri restart with @lastid;");
        stmt.execute();
                
        stmt = connection.prepareStatement(
          "set @lastid select coalesce((select max(id) from tb_test_pump),0)+1; alter sequence sq_test_pump restart with @lastid;");
        stmt.execute();

        // getConnection compares against the same value. Changing one without the other makes
        // every start migrate again.
        String Version      = "0.43";
        String VersionParam = "VERSION";
        
        // Updates the VERSION row if it exists, as after a migration that reloaded the old
        // tb_setting rows, and otherwise inserts it.
        try(NamedParamStatement    Version_upd = new NamedParamStatement("UPDATE tb_setting SET setting_name = :setting_name, setting_value = :setting_value WHERE id = :id");)
        {
            Version_upd.setString("id", VersionParam);
            Version_upd.setString("setting_name", "--");
            Version_upd.setString("setting_value", Version);
            
            if (Version_upd.executeUpdate()==0)
            {
                Version_upd.close();
            
                try(NamedParamStatement    Version_incert = new NamedParamStatement("INSERT INTO tb_setting (id, setting_name, setting_value) VALUES (:id, :setting_name, :setting_value)");)
                {            
                    Version_incert.setString("id", VersionParam);
                    Version_incert.setString("setting_name", "--");
                    Version_incert.setString("setting_value", Version);
                                
                    Version_incert.execute();
                }
            }
            connection.commit();
        } catch (SQLException   Error) { logger.error("", Error); }
        
        } catch (SQLException e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка инициализации базы данных!", JOptionPane.ERROR_MESSAGE);
            logger.error("", e);
            
        }
   }
    
    // Backs up the data to a script, recreates the schema and reloads the INSERT statements
    private static void migrateDatabase()
    {
        logger.warn("BEGIN Update...");
        // Shows the status texts and line progress below. It is disposed at the end, also after a
        // logged SQL or file error.
        ProgressWindow dlg = new ProgressWindow();
        dlg.setVisible(true);
        try {
            // Tables that createTables builds later in this session use H2's MEMORY table type.
            connection.createStatement().execute("SET DEFAULT_TABLE_TYPE MEMORY;");
                
            // The recreated tables do not have these columns, so they are removed before the dump
            // and the script's INSERT lines carry no values for them.
            connection.prepareStatement("ALTER TABLE tb_test_pump DROP COLUMN IF EXISTS duty_dmv1").execute();
            connection.prepareStatement("ALTER TABLE tb_test_pump DROP COLUMN IF EXISTS duty_dmv2").execute();
            
            connection.prepareStatement("ALTER TABLE tb_test DROP COLUMN IF EXISTS pulse").execute();
                  
            connection.prepareStatement("ALTER TABLE tb_injector DROP COLUMN IF EXISTS isa_class").execute();

            connection.prepareStatement("ALTER TABLE tb_injector DROP COLUMN IF EXISTS isa_char").execute();

            connection.prepareStatement("ALTER TABLE tb_injector DROP COLUMN IF EXISTS isa_code").execute();
            dlg.setStatusText("Создание копии базы ...");
            SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
            
            // The backup name holds the current time as year-month-day-hour-minute-second. It is
            // written into the working directory and stays there after the migration.
            String ScriptFile="backup-"+dateFormater.format(new Date())+".txt";
            // Must run before createTables, which drops every table; from here on the rows exist
            // only in this script. SIMPLE writes one plain INSERT per row.
            connection.prepareStatement("SCRIPT SIMPLE TO './"+ScriptFile+"'").execute();
            createTables();
            dlg.setStatusText("Подсчет количества записей ...");
            // The script is read twice. This pass only counts its lines to set the progress
            // maximum.
            Scanner loader = new Scanner(new File("./"+ScriptFile));
            int maxLines=0;
            try {
            while(loader.hasNextLine())
            {
                maxLines++;
                loader.nextLine();
            }
            } finally {
                loader.close();
            }
            dlg.setProgressMaximum(maxLines);
            loader = new Scanner(new File("./"+ScriptFile));
            int nextLine=0;
            String insert;
            try {
            while(loader.hasNextLine())
            {
                nextLine++;
                dlg.setProgress("Загрузка данных ... ", nextLine);
                // Only INSERT lines run. The script's CREATE and other statements are skipped
                // because createTables has already built the new schema. nextLine counts every
                // line, so the progress reaches maxLines.
                if((insert=loader.nextLine()).startsWith("INSERT"))
                    try (PreparedStatement row = connection.prepareStatement(insert)) { row.execute(); }
            }
            } catch (SQLException e) {
                // The rows are only in the script now: the tables go back to it as they were, and
                // the next start migrates again.
                connection.createStatement().execute("DROP ALL OBJECTS");
                connection.createStatement().execute("RUNSCRIPT FROM './"+ScriptFile+"'");
                throw e;
            } finally {
                loader.close();
            }
            // In LIKE each underscore matches any one character. These patterns remove tb_setting
            // rows whose names contain any two characters followed by INDEX_COL, or end with any
            // two characters followed by WITH_COL.
            connection.createStatement().execute(
            "DELETE FROM tb_setting WHERE setting_name LIKE '%__INDEX_COL%' OR setting_name LIKE '%__WITH_COL'");
            connection.commit();
            dlg.setProgress("Заключительные операции ... ", nextLine);
            // Keys are added only now, after all rows are back. This also restarts the sequences
            // past the loaded ids and overwrites the restored VERSION with 0.43, so the next
            // version check passes.
            createConstraints();
            // Closes the database with defragmentation, then releases the handle, which leaves the
            // field set but closed.
            connection.prepareStatement("SHUTDOWN DEFRAG").execute();
            connection.close();
            // With the field closed, getConnection clears it and opens a new connection. VERSION
            // is now 0.43, so no second migration starts.
            getConnection();
            // A second shutdown compacts the file. The connection closed here is reopened by the
            // getConnection call that started the migration, through its closed-connection check.
            connection.prepareStatement("SHUTDOWN COMPACT").execute();
            connection.close();
        } catch (SQLException e) {
            // A failed migration is only logged. The calling getConnection continues with whatever
            // connection state is left.
            logger.error("", e);
        } catch (FileNotFoundException e) {
            logger.error("", e);
        }
        logger.warn("END Update...");
        dlg.dispose();
    }
    

}
