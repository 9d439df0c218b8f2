/*
 * Loads injectors and their test plans from a tab-separated cp1251 text file into the database,
 * then renumbers every test's item per injector. A row whose first field is Форсунка starts a new
 * Injector, which is saved and committed at once. The rows after it become TestPlan rows for that
 * injector, and each VL plan adds DL and LT copies. A failed row is logged and rolled back without
 * stopping the read. The second pass orders all tests by a name rank and writes each test's
 * position back as test_item. The database is then shut down twice and the process exits.
 */
package rentabex;

import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.TestPlan;

public class RentaBexOLD
{
  private final static Logger   logger = LoggerFactory.getLogger(RentaBexOLD.class);
  
  /**
   * Indexed by the duration code in column 3; a code of 3 gives durations[3] = 500, and a code
   * past the end throws, which the row's catch handles.
   */
  private static final int[] durations = new int[] { 0, 160, 250, 500, 560, 800, 1500, 200, 300, 400, 600, 700, 900, 1000, 1200, 1800, 350, 450, 1400, 1100, 205 };
  /**
   * Indexed by the plan number in column 0; number 1 gives VL, and a number above 5 throws, so the
   * row is rolled back.
   */
  private static final String[] planNames = new String[] { "-", "VL", "EM", "VE", "LL", "VE" };
  private static Connection         connection = SettingsDatabase.getConnection();
  
   
  /**
   * Raw type; each entry holds the six columns of a profile line plus the profile type index as
   * text.
   */
  private static TreeMap<String, ArrayList> profilesByName = new TreeMap<>();
  
  /** Loads actuation profiles from file, keyed by profile name */
  public RentaBexOLD()
  {
    // Each non-blank line needs at least six tab-separated fields; a shorter one throws an index
    // exception that the IOException catch does not handle, and a repeated name in column 1
    // replaces the earlier entry.
    try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream("C:\\Projects.J\\NewProj\\MonitorController\\doc\\new_actuation_profile.txt"), "cp1251")))
    {
      String curLine;
      while ((curLine = fileReader.readLine()) != null)
      {
        if (!curLine.trim().isEmpty())
        {
          String[] curLineData = curLine.split("\t");
          ArrayList profile = new ArrayList<>();
          profile.add(curLineData[0]);
          profile.add(curLineData[1]);
          profile.add(curLineData[2]);
          profile.add(curLineData[3]);
          profile.add(curLineData[4]);
          profile.add(curLineData[5]);
          profile.add(String.valueOf(Measurements.indexOf(Measurements.profileTypes, curLineData[5])));
          profilesByName.put(curLineData[1], profile);
        }
      }
    } catch (IOException e) {
      logger.error("{}", e);
    }
  }
  
  /**main*/  
  @SneakyThrows
  public static void main(String[] argv)
  {
    // Sequences restart above the highest id below 1000000000, as for the pump tables.
    connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_injector where id < 1000000000),0)+1; alter sequence sq_injector restart with @lastid;").execute();
    connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test where id < 1000000000),0)+1; alter sequence sq_test restart with @lastid;").execute();
    
    // File with injectors data
    String fileName = "DELPHI";
    String filePath = "C:\\Projects.J\\DieselCenter\\doc\\" + "DELPHI" + ".txt";
    Injector injector = null;
    
    if (true) {
    try (BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "cp1251"))) {
      String curLine;
      while ((curLine = fileReader.readLine()) != null)
      {
        if (!curLine.trim().isEmpty())
        {
          String[] curLineData = curLine.split("\t");
            try {
            // The injector is committed at once, so a rollback on a later failed row cannot undo
            // it.
            if (curLineData[0].trim().equalsIgnoreCase("Форсунка")) {
              injector = new Injector();
              injector.setNewID(SettingsDatabase.nextSequenceValue("SQ_INJECTOR"));  
              injector.setInjectorType(2);  
              injector.setOpenType("- - -");
              injector.setOpenTypeID(50);
              injector.setName(curLineData[1].trim() + "##");
              injector.setDescription(fileName);
              injector.save();
              SettingsDatabase.getConnection().commit();              
              continue;
            } else
              if (curLineData[0].trim().equalsIgnoreCase("№") || injector.getID() == null) continue;
              
            TestPlan testPlan = null;
            testPlan = new TestPlan(injector.getNewID());
              
            testPlan.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
              
            testPlan.setItem(Integer.valueOf(curLineData[0].trim()));
            // The number in column 0 sets the item and also picks the plan name.
            testPlan.setName(planNames[Integer.valueOf(curLineData[0].trim())]);
              
            if (!curLineData[2].trim().isEmpty())
              testPlan.setPressure(Integer.valueOf(curLineData[2].trim()));
            if (!curLineData[3].trim().isEmpty())
              testPlan.setDuration(durations[Integer.valueOf(curLineData[3].trim())]);
            curLineData[4].trim().isEmpty();
            if (!curLineData[5].trim().isEmpty()) {
              curLineData[5].trim().equals("-");
            }
            // Decimal commas become points; a min of 2,4 and a max of 6,0 give filling 4.2 and
            // variation 1.8, the midpoint and half the range. A dash in column 5 leaves both
            // unset.
            if (!curLineData[4].trim().isEmpty() && !curLineData[5].trim().isEmpty() &&
                    !curLineData[5].trim().equals("-")) {
              Double minV = Double.valueOf(curLineData[4].trim().replace(',', '.'));
              Double maxV = Double.valueOf(curLineData[5].trim().replace(',', '.'));
              testPlan.setFilling((minV + maxV) / 2);
              testPlan.setVariation(testPlan.getFilling() - minV);
            }
              
            // Names containing LT or DL get the outlet with valve 0; all others get valve 1
            // without outlet.
            if (testPlan.getName().contains("LT") || testPlan.getName().contains("DL")) {
              testPlan.setOutlet(true);
              testPlan.setValve(0);
              } else {
              testPlan.setOutlet(false);
              testPlan.setValve(1);
               }
              
            testPlan.setFrequency(1000);
            testPlan.save();
            SettingsDatabase.getConnection().commit();
            
            // A VL plan yields two more rows from the same object: DL with filling 32 and
            // variation 16, and LT with duration 60, filling 0 and variation 40. Clearing the ID
            // and drawing a new sequence value gives each copy its own id. Both copies keep the VL
            // row's item and pressure, and the second pass renumbers the items.
            if (testPlan.getName().contains("VL")) {
              testPlan.setOutlet(true);
              testPlan.setValve(0);
              testPlan.setID(null);
              testPlan.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
                
              testPlan.setFilling(32.0d);
              testPlan.setVariation(16.0d);
              testPlan.setName("DL");
              testPlan.save();
                
              testPlan.setID(null);
              testPlan.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
                
              testPlan.setDuration(60);
              testPlan.setFilling(0.0d);
              testPlan.setVariation(40.0d);
              testPlan.setName("LT");
              testPlan.save();
              
              SettingsDatabase.getConnection().commit();
            }
          } catch (Exception e) {
            logger.error("!!! {}\n{}", curLine, e);
            SettingsDatabase.getConnection().rollback();
          }
        }
      }
    } catch (IOException e) {
       logger.error("{}", e);
    }
  }
    
  // The first pattern that matches, in the listed order, decides the rank, so tests named LT, VL
  // and VE under one injector get items 1, 2 and 3.
  try {
    ResultSet rs2 = connection.createStatement().executeQuery(""
            + "select * \n" +
              "  from tb_test\n" +
              "order by injector_id,\n" +
              "         case \n" +
              "              when test_name like '%ST%' then -1 \n" +
              "              when test_name like '%BP%' then 0 \n" +
              "              when test_name like '%LT%' then 1 \n" +
              "              when test_name like '%DL%' then 2 \n" +
              "              when test_name like '%VL%' or test_name like '%TP%' then 3 \n" +
              "              when test_name like '%EM%' then 4 \n" +
              "              when test_name like '%TL%' then 5 \n" +
              "              when test_name like '%LL%' then 6\n" +
              "              when test_name like '%VE%' then 10 \n" +
              "         else 100 end,\n" +
              "         test_name," +
              "         pressure \n");
    
    NamedParamStatement pstmt = new NamedParamStatement("UPDATE tb_test " +
                                     "      SET test_item = :test_item WHERE id = :id", connection);
    long prevId = 0;
    int testItem = 0;
    
    while (rs2.next()) {
      // Rows arrive grouped by injector_id, so the counter restarts whenever the id changes.
      if (prevId != rs2.getLong("injector_id")) {
        prevId = rs2.getLong("injector_id");
        
        testItem = 0;
      }
      
      testItem++;
      long id = rs2.getLong("ID");
    
      pstmt.setObject("test_item", Integer.valueOf(testItem));
      pstmt.setObject("id", Long.valueOf(id));
      System.out.println(pstmt.executeUpdate());
    }
  } catch (Exception e) {
    // A failure stops the renumbering, but rows already updated are still committed below.
    e.printStackTrace();
  }   
    
    SettingsDatabase.getConnection().commit();
    
    // save all changes
    connection.prepareStatement("SHUTDOWN DEFRAG").execute();
    // The connection is closed after the defragmenting shutdown, and a fresh getConnection call
    // then serves the compacting shutdown.
    SettingsDatabase.closeConnection();
    SettingsDatabase.getConnection();
    SettingsDatabase.getConnection().prepareStatement("SHUTDOWN COMPACT").execute();
    SettingsDatabase.closeConnection();
    System.exit(0);
  }

  }
