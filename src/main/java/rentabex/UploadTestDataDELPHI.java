/*
 * Prints each injector of injector_type 2 in name order, with its power and with a family name
 * from C3I when one is found, followed by one tab-separated line per test.
 */
package rentabex;

import app.db.SettingsDatabase;

import delphiC3i.C3I;
import delphiC3i.InjectorC3I;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.LoggerFactory;

/**
 * Prints DELPHI injectors and their tests from the database
 *
 */
public class UploadTestDataDELPHI
{
  private static final Connection   connection;
  
  
  static
  {
    LoggerFactory.getLogger(UploadTestDataDELPHI.class);
    connection = SettingsDatabase.getConnection();
  }
  
  
  
  /**main*/  
  public static void main(String[] argv) throws SQLException
  {
    ResultSet injectors = connection.prepareStatement("" +
      "SELECT *" +
      "   FROM tb_injector WHERE injector_type = 2 ORDER BY injector_name")
      .executeQuery();
      
    while(injectors.next())
    {
      System.out.println("");
      System.out.println("");
      InjectorC3I injectorC3I = C3I.findByName(injectors.getString("injector_name"));
      String injectorSerial = "";
      if (injectorC3I != null)
      {
        // Only a match by name adds the family name in parentheses; otherwise nothing is appended.
        injectorSerial = new StringBuilder(" (").append(injectorC3I.getP_FAM_NAME()).append(")").toString();
      }
      // A power of 0 prints as PIESO and any other value with V; power must not be null, since
      // equals is called on it.
      System.out.println(injectors.getString("injector_name")
        + injectorSerial + " "
        + (injectors.getString("power").equals("0") ? " PIESO" : injectors.getString("power") + "V"));
      
      // One query runs per injector, with the id appended to the SQL text; tests come out ordered
      // by item, then by name.
      ResultSet tests = connection.prepareStatement(new StringBuilder("" +
        "SELECT *" +
        "   FROM tb_test WHERE injector_id = ")
        .append(injectors.getString("id"))
        .append(" ORDER BY test_item, test_name")
        .toString())
      .executeQuery();
        
      while(tests.next())
      {
        // A null filling prints as 0, while other null columns print as null through string
        // concatenation.
        System.out.println(tests.getString("test_item") + "\t"
          + tests.getString("test_name") + "\t"
          + tests.getString("outlet") + "\t"
          + tests.getString("pressure") + "\t"
          + tests.getString("duration") + "\t"
          + (tests.getString("filling") == null ? 0 : tests.getString("filling")) + "\t"
          + tests.getString("variation"));
      }
    }
    
    connection.close();
  }

}
