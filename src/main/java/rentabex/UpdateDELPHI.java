/*
 * Sets the valve and outlet flags on every test of injectors with injector_type 2, chosen by test
 * name, then shuts the database down with defragmentation and again with compaction.
 */
package rentabex;

import app.db.SettingsDatabase;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class UpdateDELPHI
{
  private static Connection     connection;

  static
  {
    LoggerFactory.getLogger(UpdateDELPHI.class);
  }
  
  /**main*/  
  public static void main(String[] argv) throws SQLException
  {
    connection = SettingsDatabase.getConnection();
    
    connection.createStatement().execute("" +
      "UPDATE tb_test t" +
      "   SET valve = 0, outlet = 1" +
      " WHERE t.injector_id IN (SELECT i.id FROM tb_injector i WHERE injector_type = 2)" +
      "   AND t.test_name IN ('DL', 'LT', 'DL2')");
    
    // With the update above, this covers both sets of names, though rows with a null test_name
    // match neither IN nor NOT IN.
    connection.createStatement().execute("" +
      "UPDATE tb_test t" +
      "   SET valve = 1, outlet = 0" +
      " WHERE t.injector_id IN (SELECT i.id FROM tb_injector i WHERE injector_type = 2)" +
      "   AND t.test_name NOT IN ('DL', 'LT', 'DL2')");
    
    // save all changes
    connection.prepareStatement("SHUTDOWN DEFRAG").execute();
    SettingsDatabase.closeConnection();
    connection = SettingsDatabase.getConnection();
    connection.prepareStatement("SHUTDOWN COMPACT").execute();
    connection.close();
  }
}
