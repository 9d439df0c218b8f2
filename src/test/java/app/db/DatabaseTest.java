/*
 * Exercises Database against its file under ./data: a new base reports version 0.43 and records a
 * job, and a base marked 0.42 is upgraded on the next connect with a saved pump row kept. Each
 * upgrade is forced the same way: write VERSION, close, then call getConnection again. The last
 * test first adds a column to tb_pump, and the reconnect leaves both VERSION at 0.42 and the row
 * in place. After the column is dropped, a further reconnect moves the base to 0.43.
 */
package app.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

import app.injection.Pump;

/** ./data/base is created, logs jobs and is migrated from an older version with its rows. */
class DatabaseTest {

    /**
     * Returns the first column of the first row, so it suits single-value queries such as
     * COUNT(*).
     */
    private static int count(String sql) throws Exception {
        try (ResultSet rs = Database.getConnection().createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void createsTheBaseAndLogsJobs() throws Exception {
        // Closing and deleting base.h2.db before the first getSetting makes Database build a new
        // base, so VERSION reads the current 0.43.
        Database.close();
        Files.deleteIfExists(Paths.get("data", "base.h2.db"));
        assertEquals("0.43", Database.getSetting("VERSION"));
        // The count then checks that dev_name, dev_count and test_count took the sixth to eighth
        // arguments.
        Database.insertJob(1, "TEST", 0, 7L, 0, "BASE", 4, 2);
        assertEquals(1, count("SELECT COUNT(*) FROM tb_job WHERE dev_name = 'BASE' AND dev_count = 4 AND test_count = 2"));
    }

    @Test
    void migratesAnOlderBaseKeepingItsRows() throws Exception {
        // The name carries nanoTime so repeated runs on the same base file do not reuse a pump
        // name.
        Pump pump = new Pump(null, true, 1, 1, 12, 1, "BASE-" + System.nanoTime(), null);
        pump.save();
        // Writing the older version back is what sends the next getConnection through the upgrade.
        Database.saveSetting("VERSION", "0.42");
        Database.close();
        Database.getConnection();
        assertEquals("0.43", Database.getSetting("VERSION"));
        assertEquals(1, count("SELECT COUNT(*) FROM tb_pump WHERE id = " + pump.getID()));
    }

    @Test
    void anOlderBaseWhoseRowsDoNotFitTheNewTablesKeepsThem() throws Exception {
        Pump pump = new Pump(null, true, 1, 1, 12, 1, "KEPT-" + System.nanoTime(), null);
        pump.save();
        // The extra column makes tb_pump differ from the new tables, which is the case where the
        // reconnect below keeps version 0.42.
        Database.getConnection().createStatement().execute("ALTER TABLE tb_pump ADD COLUMN retired INT");
        Database.saveSetting("VERSION", "0.42");
        Database.close();
        Database.getConnection();
        assertEquals("0.42", Database.getSetting("VERSION"));
        assertEquals(1, count("SELECT COUNT(*) FROM tb_pump WHERE id = " + pump.getID()));
        // Once the rows fit, the next connect migrates them.
        Database.getConnection().createStatement().execute("ALTER TABLE tb_pump DROP COLUMN retired");
        Database.close();
        Database.getConnection();
        assertEquals("0.43", Database.getSetting("VERSION"));
        assertEquals(1, count("SELECT COUNT(*) FROM tb_pump WHERE id = " + pump.getID()));
    }
}
