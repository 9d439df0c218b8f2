/*
 * Reads every .txt file in a fixed pump test folder, builds one Pump per file from "Key: value"
 * lines and one PumpTest per TEST: block, and writes them through saveAuto on a connection taken
 * once when the class loads. Before reading, the pump and pump test sequences are restarted above
 * the current highest ids. After all files, the work is committed and the database is shut down
 * with compaction. Within a file, the producer must be recognised first. The pump is saved before
 * each test is created so the test can take its ID, and each test is finished only when the next
 * TEST: line or the end of the file arrives.
 */
package rentabex;

import app.db.SettingsDatabase;

import java.io.File;
import java.sql.Connection;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.LoggerFactory;

import app.injection.Measurements;
import app.injection.Pump;
import app.injection.PumpTest;

/**
 * Decodes pump test data from text files and uploads it to the database
 *
 */
public class DecodePumpTXT
{
  private final static Connection   connection;
  
  static 
  {
    LoggerFactory.getLogger(DecodePumpTXT.class);
    
    connection = SettingsDatabase.getConnection();
  }

  /**
   * main procedure of program
   */
  @SneakyThrows
  public static void main(String[] argv)
  {
    int pumpProducer;
    int pumpType;
    Pump pump;
    PumpTest pumpTest;
    
    int lineNo;
    int itemNo;
    boolean firstTest;
    String testName;
    
    connection.commit();
    // Restarts the sequence at one past the highest id below 1000000000, so new rows follow the
    // existing ones; with a max id of 57 it restarts at 58, and on an empty range coalesce gives 0
    // and the restart is 1.
    connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_pump where id < 1000000000),0)+1; alter sequence sq_pump restart with @lastid;").execute();
    connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test_pump where id < 1000000000),0)+1; alter sequence sq_test_pump restart with @lastid;").execute();
    
    // listFiles returns null when the folder is absent, so the folder must exist; files other than
    // .txt are skipped below.
    for (File file : new File("./testData/Pump/Siemens").listFiles())
    {
      if (!file.getName().toLowerCase().endsWith(".txt"))
        continue;
      
      System.out.println(file.getName());
      // Item numbers restart for each file, so each file's first test gets item 1.
      itemNo = 0;
      try (Scanner scan = new Scanner(file))
      {
        System.out.println(file);
        
        lineNo = 0;
        pumpProducer = -1;
        pumpType = -1;
        pump = null;
        pumpTest = null;
        testName = "";
        firstTest = true;
        
        while (scan.hasNextLine()) {
          // Splitting on a single space means a value must follow its key after exactly one space;
          // extra spaces give empty tokens, and s[1] is then empty.
          String[] s = scan.nextLine().split(" ");
          
          if (lineNo == 0) {
            if (s.length > 1 && s[1].toUpperCase().contains("DENSO")) { pumpProducer = Measurements.indexOf(Pump.pumpProducer, "DENSO") + 1; }
            if (s.length > 1 && s[1].toUpperCase().contains("DELPHI")) { pumpProducer = Measurements.indexOf(Pump.pumpProducer, "DELPHI") + 1; }
            if (s.length > 1 && s[1].toUpperCase().contains("SIEMENS")) { pumpProducer = Measurements.indexOf(Pump.pumpProducer, "SIEMENS") + 1; }
          }
            
          // Lines before the producer line are ignored, and a file where no line names a producer
          // adds nothing.
          if (pumpProducer > 0) {
            if (lineNo == 0) {
              pump = new Pump();
              pump.setLocal(false);
              pump.setDescription("");
              pump.setPower(12);
                
              // The producer line may itself be the Model: line; a model ending in L gives
              // rotation 1, anything else gives 2.
              if (s[0].equals("Model:")) { pump.setRotation((s[1].trim().endsWith("L") ? 1 : 2)); }      
            } else {
              if (s[0].equals("PumpCode:")) { pump.setName(s[1]); pump.setDescription((pump.getDescription() + " " + s[1]).trim()); }
              if (s[0].equals("PumpType:")) { 
                // Producer 4 always gets type 1 without a lookup; others look up s[1] in that
                // producer's type list, and a result of 0 or less falls back to 1.
                if (pumpProducer == 4) {
                  pumpType = 1;
                } else {
                  pumpType = Measurements.indexOf(Pump.pumpType[pumpProducer - 1], s[1]) + 1;
                }
                pumpType = pumpType <= 0 ? 1 : pumpType;
                  
                if (!s[1].contains("STANDARD")) { pump.setDescription((pump.getDescription() + " " + s[1]).trim()); }
              }
              // Any exception from the lookup, such as a producer index past the type table or a
              // missing value, is caught; producer 3 then gets type 4, and others keep the type
              // from an earlier PumpType: line, or 1 after the clamp below.
              if (s[0].equals("N2:")) { 
                try {
                  pumpType = Measurements.indexOf(Pump.pumpType[pumpProducer - 1], s[1]) + 1; 
                } catch (Exception e) {
                  if (pumpProducer == 3) {
                    pumpType = 4;
                  }
                }
                pumpType = pumpType <= 0 ? 1 : pumpType;
                if (s.length > 1 && !s[1].contains("STANDARD")) { pump.setDescription((pump.getDescription() + " " + s[1]).trim()); }
                  
                // Type and producer are set only on an N2: line, so a file without one saves a
                // pump without them.
                pump.setType(pumpType);
                pump.setProducer(pumpProducer);
                  
                // HP0 in the value raises the default power of 12 to 24.
                if (s.length > 1 && s[1].contains("HP0")) { pump.setPower(24); }
                
              }
              if (s[0].equals("PumpDirection:")) { pump.setRotation((s[1].endsWith("LEFT") ? 1 : 2)); }
              if (s[0].equals("Model:")) { pump.setRotation((s[1].trim().endsWith("L") ? 1 : 2)); }
              // The test name persists and prefixes every later TEST: block until another
              // TEST_NAME: line replaces it.
              if (s[0].equals("TEST_NAME:")) { testName = s[1]; }
              
              if (s[0].equals("TEST:")) {
                // The pump is saved before each test so its ID can be passed to the new test
                // below.
                pump.saveAuto();
                
                if (!firstTest) {
                  // Result1/Result2 hold MinFlow/MaxFlow, and TempInlet/TempInletVar hold
                  // NominalFlow/FlowRange, only while a block is read. Min 2, max 4 gives
                  // QuantRail (2+4)*60/2 = 180 and variance |180-240| = 60. Min flow alone is
                  // treated as 1.5 times min, as for the last test.
                  if (pumpTest.getResult1() != null && pumpTest.getResult2() == null) {
                    pumpTest.setQuantRail(((pumpTest.getResult1() * 3d) * 60 / 2));
                    pumpTest.setQuantRailVar(Math.abs(pumpTest.getQuantRail() - pumpTest.getResult1() * 60));
                  }
                  if (pumpTest.getResult1() != null && pumpTest.getResult2() != null) {
                    pumpTest.setQuantRail(((pumpTest.getResult1() + pumpTest.getResult2()) * 60 / 2));
                    pumpTest.setQuantRailVar(Math.abs(pumpTest.getQuantRail() - pumpTest.getResult2() * 60));
                  }
                  // Nominal flow and range take precedence over min and max because this block
                  // runs last; nominal 3 with range 10 gives QuantRail 180 and QuantRailVar
                  // 3/100*10*60 = 18.
                  if (pumpTest.getTempInlet() != null && pumpTest.getTempInletVar() != null) {
                    pumpTest.setQuantRail(pumpTest.getTempInlet() * 60);
                    pumpTest.setQuantRailVar(pumpTest.getTempInlet() / 100 * pumpTest.getTempInletVar() * 60);
                  }
                    
                  // The four scratch fields are cleared so the saved row keeps only the derived
                  // QuantRail and QuantRailVar.
                  pumpTest.setResult1(null);
                  pumpTest.setResult2(null);
                  pumpTest.setTempInlet(null);
                  pumpTest.setTempInletVar(null);
                  pumpTest.saveAuto();
                  
                  // A test whose name contains TEST_100% is saved and then removed again.
                  if (pumpTest.getName().contains("TEST_100%")) { pumpTest.deleteAuto(); }
                }
                
                pumpTest = new PumpTest(pump.getID());
                pumpTest.setLocal(false);
                firstTest = false;
                pumpTest.setItem(++itemNo);
                pumpTest.setName(testName + " " + s[1]);
              }
              // These lines and the ones after them need a TEST: line earlier in the file, since
              // pumpTest stays null until the first one.
              if (s[0].equals("SCV1_Enable:") && s[1].equals("true")) { pumpTest.setValveNo(1); }
              if (s[0].equals("SCV2_Enable:") && s[1].equals("true")) { pumpTest.setValveNo(2); }
              // Only a duty cycle of exactly 100 sets angle 60; other values leave the angle
              // unset.
              if (s[0].equals("SCV_DutyCycle:") && s[1].equals("100")) { pumpTest.setAngle1(60); }
              
              // Integer.valueOf rejects decimal text, and that exception leaves main, ending the
              // whole run before the final commit.
              if (s[0].equals("MotorSpeed:")) { pumpTest.setSpeed(Integer.valueOf(s[1]).doubleValue()); }
              if (s[0].equals("MinPressure:")) { pumpTest.setPressure(Integer.valueOf(s[1]).doubleValue()); }
              // When both pressure keys appear, whichever comes later in the block wins.
              if (s[0].equals("SettedPressure:")) { pumpTest.setPressure(Integer.valueOf(s[1]).doubleValue()); }
              // A positive current also sets the frequency to 1000; a later Max_Is: line
              // overwrites the amperage.
              if (s[0].equals("I_RegulatorCurrent:")) { pumpTest.setAmperage(Double.valueOf(s[1])); if (pumpTest.getAmperage() > 0) { pumpTest.setFrequency(1000d); }}
              if (s[0].equals("Max_Is:")) { pumpTest.setAmperage(Double.valueOf(s[1])); if (pumpTest.getAmperage() > 0) { pumpTest.setFrequency(1000d); }}
              
              // Any value containing a dash, including a negative number, is stored as 0.
              if (s[0].equals("MinFlow:")) { if (s[1].contains("-")) { pumpTest.setResult1(0d); } else { pumpTest.setResult1(Double.valueOf(s[1])); }}
              if (s[0].equals("MaxFlow:")) { if (s[1].contains("-")) { pumpTest.setResult2(0d); } else { pumpTest.setResult2(Double.valueOf(s[1])); }}
              if (s[0].equals("NominalFlow:")) { if (s[1].contains("-")) { pumpTest.setTempInlet(0d); } else { pumpTest.setTempInlet(Double.valueOf(s[1])); }}
              if (s[0].equals("FlowRange:")) { if (s[1].contains("-")) { pumpTest.setTempInletVar(0d); } else { pumpTest.setTempInletVar(Double.valueOf(s[1])); }}
            }
          
            lineNo++;
          }
        }
        
        // A final save keeps any pump fields read after the last TEST: line, or the whole pump
        // when the file has no test.
        if (pump != null) {
          pump.saveAuto();
        }
        
        // The last test has no TEST: line after it, so it is finished here with the same steps as
        // in the loop.
        if (!firstTest && pumpTest != null) {
          if (pumpTest.getResult1() != null && pumpTest.getResult2() == null) {
            pumpTest.setQuantRail(((pumpTest.getResult1() * 3d) * 60 / 2));
            pumpTest.setQuantRailVar(Math.abs(pumpTest.getQuantRail() - pumpTest.getResult1() * 60));
          }
          if (pumpTest.getResult1() != null && pumpTest.getResult2() != null) {
            pumpTest.setQuantRail(((pumpTest.getResult1() + pumpTest.getResult2()) * 60 / 2));
            pumpTest.setQuantRailVar(Math.abs(pumpTest.getQuantRail() - pumpTest.getResult2() * 60));
          }
          if (pumpTest.getTempInlet() != null && pumpTest.getTempInletVar() != null) {
            pumpTest.setQuantRail(pumpTest.getTempInlet() * 60);
            pumpTest.setQuantRailVar(pumpTest.getTempInlet() / 100 * pumpTest.getTempInletVar() * 60);
          }
            
          pumpTest.setResult1(null);
          pumpTest.setResult2(null);
          pumpTest.setTempInlet(null);
          pumpTest.setTempInletVar(null);
          pumpTest.saveAuto();
          
          if (pumpTest.getName().contains("TEST_100%")) { pumpTest.deleteAuto(); }
        }
      }
    } 
    
    // One commit after the loop covers the rows written for all files.
    connection.commit();
    
    connection.prepareStatement("SHUTDOWN COMPACT").execute();
    connection.close();
  }

}
