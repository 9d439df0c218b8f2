/*
 * Imports Denso injector test plans from the .inj and .inj# text files in ./testData into the
 * settings database, then reworks the stored tests with SQL. It first clears the Denso calibration
 * columns on every injector and restarts the injector and test sequences just past the highest id
 * below 1000000000. Each file is read line by line, split on spaces. The first line picks an
 * opening type and builds an Injector, and keyed lines fill in its name, description and Denso
 * codes. Each TEST_NAME: line saves the injector and starts a TestPlan, which later keys fill in
 * and which is saved whenever a recognised key arrives after its duration, filling and non-zero
 * pressure are set. After all files are read, SQL passes add LT tests, rename P-named tests to LL,
 * VE or EM, and renumber test_item per injector before the database is shut down.
 */
package rentabex;

import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.OpenType;
import app.injection.TestPlan;

public class DecodeInjectorTestDataDENSO_SPB {

	private static final Logger logger = LoggerFactory.getLogger(DecodeInjectorTestDataDENSO_SPB.class);

	/**
	 * One connection, opened when the class loads, is shared by every statement and commit below.
	 */
	private static final Connection connection = SettingsDatabase.getConnection();
	
	@SneakyThrows
	public static void main(String[] args) {
		
		// Every injector loses its Denso calibration id and code type, so only the files processed
		// below set them again.
		PreparedStatement s = connection.prepareStatement("update tb_injector set denso_calibration_id = null, denso_code_type = null");
		s.execute();
		
		// Restarts sq_injector at one past the largest id below 1000000000, or at 1 when there is
		// none; a max id of 57 gives 58.
		s = connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_injector where id < 1000000000),0)+1; alter sequence sq_injector restart with @lastid;");
		s.execute();
		
		s = connection.prepareStatement("set @lastid select coalesce((select max(id) from tb_test where id < 1000000000),0)+1; alter sequence sq_test restart with @lastid;");
		s.execute();
	
		// Kept across files, so a file that repeats the previous file's InjectorCode does not
		// delete the tests just imported for it.
		String lastInjectorName = "";
		
		File dir = new File("./testData/");
		
		// listFiles returns files in no guaranteed order, and the deletion check above depends on
		// that order.
		for(File file : dir.listFiles()) {
		
			if(file.getName().toLowerCase().endsWith(".inj")
					|| file.getName().toLowerCase().endsWith(".inj#")) {
				
				System.out.println(file.getName());
				
				try(Scanner sc = new Scanner(file)){

					int row = 0;
					int injectorTypeId = -1;

					Injector injector = null;
					
					TestPlan tp = null;

					// flow and pressure end up holding the duration and pressure of the file's
					// first complete DL test, which serve as thresholds for VL renaming.
					double flow = 0;
					double pressure = 0;
					
					// Cleared once a CodeType: value parses; gates Calibration_Id: and the
					// check-point copy.
					boolean codeTypeEmpty = true;
					
					while (sc.hasNextLine()) {

						String line = sc.nextLine();

						String[] parts = (line.split(" "));

						// Only the first line decides the brand. If its second token lacks
						// "Denso", injectorTypeId stays -1 and the next check stops reading the
						// file.
						if(row == 0 && parts.length > 1 && parts[1].contains("Denso")) {
							injectorTypeId = Measurements.indexOf(Measurements.brands, "DENSO");
						}
						
						if(injectorTypeId <= 0) break;
						
						if(row == 0) {

							pressure = 0;
							flow = 0;
							
							int openTypeID = 0;

							OpenType ot = null;
							
							// Checks run in order and the first match wins. A "Denso_0." name
							// ending in "_1ohm.pil" also ends in "ohm.pil", so it gets 41, not 42;
							// "Denso_3ohm.pil" gives 44.
							if(parts[1].contains("Denso_0.")
								&& ( parts[1].endsWith("ohm.pil") ||  parts[1].endsWith("ohm_H.pil") || parts[1].endsWith("ohm_C.pil"))) {
								openTypeID = 41;
							} else
							if(parts[1].endsWith("_1ohm.pil")) {
								openTypeID = 42;
							} else
							if(parts[1].equals("Denso_3ohm.pil")) {
								openTypeID = 44;
							} else
							if(parts[1].equals("Denso_2.8uF.pil")) {
								openTypeID = 70;
							} else {
								// An unmatched name is only reported and leaves openTypeID at 0.
								System.err.println("ERROR: " + file + " " + parts[1]);
							}

							// Picks the catalog entry with DENSO type and the chosen id; ot stays
							// null if none matches.
							for(OpenType o : OpenType.catalog) {

								if( !o.injectorType.equals("DENSO")) continue;

								if(o.openTypeId == openTypeID) {
									ot = o;
									break;
								}
							}

							injector = new Injector();

							injector.setName(	parts[1]);
							injector.setOpenTypeID(	ot.openTypeId);
							injector.setOpenType(ot.openTypeName);
							injector.setPower(ot.injectorPower);
							// Piezo is set when the catalog power equals 1, and type 70 forces it
							// on below.
							injector.setPiezo(ot.injectorPower == 1 ? 1 : 0);
							injector.setInjectorType(injectorTypeId);
							
							if(openTypeID == 70) {
								injector.setPiezo(1);
							}

							injector.setNewID(	SettingsDatabase.nextSequenceValue("SQ_INJECTOR"));

							injector.setDescription("");														

						} else {
							
							// The code from the file replaces the .pil name as both injector name
							// and Denso link.
							if(parts[0].equals("InjectorCode:")) {
								injector.setName(parts[1]);
								injector.setDensoLink(parts[1]);
								
								// Old rows are deleted only when the code differs,
								// case-insensitively, from the last one handled.
								if(!lastInjectorName.equalsIgnoreCase(injector.getName())) {
									
									String injectorName = injector.getName();
									String injectorDescription = injector.getDescription();
									
									try { 

										// Deletes the tests of every injector with this name, then
										// those injectors; the description filter is commented
										// out, so matching uses the name alone. Each delete is
										// committed separately.
										NamedParamStatement ns =
												new NamedParamStatement(
														"DELETE FROM tb_test       WHERE injector_id IN (SELECT x.id                              FROM tb_injector x                             WHERE x.injector_name = :injector_name                               /*AND x.description = :injector_description*/)", connection);

										ns.setObject("injector_name",			injectorName);

										logger.info("удалено тестов {}",		ns.executeUpdate());

										connection.commit();
										ns.close();

										ns = new NamedParamStatement("DELETE FROM tb_injector      WHERE injector_name = :injector_name        /*AND description = :injector_description*/", connection);

										ns.setObject("injector_name",			injectorName);

										logger.info("удалено тест-планов {}",	ns.executeUpdate());

										connection.commit();
										ns.close();
									} catch(SQLException ex) {
										logger.error("", ex);
									}	
									
									lastInjectorName = injector.getName();
								}
								
							}
							
							if(parts[0].equals("SerialNumber:")) {
								injector.setDescription(injector.getDescription() + "S/N " + parts[1]);
							}

							if(parts[0].equals("Model:")) {
								injector.setDescription(injector.getDescription() + " " + parts[1]);
							}
							
							if(parts[0].equals("CodeType:")) {
								
								try {
									// Stored as the file value plus one, so 0 becomes 1; an
									// unparseable value is ignored and leaves codeTypeEmpty set.
									injector.setDensoCodeType(Integer.parseInt(parts[1]) + 1);
									codeTypeEmpty = false;
								} catch(Exception ex) {
								}
							}
							
							if(parts[0].equals("Calibration_Id:")  && codeTypeEmpty == false) {
								// Parsed as hexadecimal: "1A" gives 26.
								injector.setDensoCalibrationID(Integer.parseInt(parts[1], 16));
							}
							
							// The remaining tokens are rejoined with spaces. Because replaceAll
							// takes a regex, "." matches any character. "Auto generated from
							// ABC.inj#" becomes "ABC".
							if(parts[0].equals("N1:") && parts.length > 1) {
								String codeType = "";
								for (int i = 1; i < parts.length; i++) {
									codeType += parts[i];
									codeType += " ";
								}
								
								codeType = codeType.replaceAll(".inj#", "");
								codeType = codeType.replaceAll("Auto generated from", "");

								injector.setDensoLink(codeType.trim());
							}
						
							if(parts[0].equals("TEST_NAME:")) {
								// The injector is saved again for every test in the file, and each
								// test then gets the next item number and a fresh sequence id.
								injector.save();
								
								tp = new TestPlan(injector.getID());
								tp.setItem(SettingsDatabase.nextItemNumber(injector.getID()));
								tp.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
								
								System.out.println(injector);
								
								tp.setName(parts[1]);
								
								// A name shorter than 8 characters is kept as the Denso check
								// point, but only when a code type was read.
								if(codeTypeEmpty == false && parts[1].length() < 8) {
									tp.setDensoCheckPoint(parts[1]);
								}
								
								if(tp.getName().equals("MaximumValue")) 	{tp.setName("VL");}
								if(tp.getName().equals("LowSpeed")) 		{tp.setName("LL");}
								if(tp.getName().equals("PreInjection")) 	{tp.setName("VE");}
								if(tp.getName().equals("BackFlow")) 		{tp.setName("DL");}
								if(tp.getName().equals("MediumValue")) 		{tp.setName("EM");}										
							} else 
							if(parts[0].equals("Info:")){
								// Info: lines change nothing, but as a known key they still reach
								// the save check below.
								if(parts[1].length() == 2) {
									parts[1].length();
								}
							} else 
							if(parts[0].equals("NominalFlow:")){
								// Commas become points and dashes become zeros, then the value is
								// rounded to one decimal place: "12,34" gives 12.3.
								tp.setFilling(Measurements.roundTo(Double.valueOf(parts[1].replace(",", ".").replace("-", "0")), 1));
							} else
							if(parts[0].equals("FlowRange:")){
								// The range is a percentage of the filling already read: filling
								// 20.0 and "5" give a variation of 1.0.
								tp.setVariation(Measurements.roundTo((tp.getFilling() / 100) *  Double.valueOf(parts[1].replace(",", ".").replace("-", "0")), 1));
							} else
							if(parts[0].equals("DirectNominalFlow:")){
								tp.setFilling(Measurements.roundTo(Double.valueOf(parts[1].replace(",", ".").replace("-", "0")), 1));
							} else
							if(parts[0].equals("DirectFlowRange:")){
								tp.setVariation(Measurements.roundTo((tp.getFilling() / 100) *  Double.valueOf(parts[1].replace(",", ".").replace("-", "0")), 1));
							} else
							if(parts[0].equals("SettedPressure:")){
								tp.setPressure(Integer.valueOf(parts[1].replace(",", ".").replace("-", "0")));
							} else
							if(parts[0].equals("TotalPulseTime:")){
								// A fractional pulse time is truncated: "1250,7" gives 1250 for
								// both duration and Denso pulse time.
								tp.setDuration(Double.valueOf(parts[1].replace(",", ".").replace("-", "0")).intValue());
								tp.setDensoPulseTime(Double.valueOf(parts[1].replace(",", ".").replace("-", "0")).intValue());
							} else
							if(parts[0].equals("Measurement:")) {
								// A BACK_FLOW measurement marks the test as outlet and renames it
								// DL.
								tp.setOutlet(parts[1].equals("BACK_FLOW"));
								if(tp.isOutlet()) {
									tp.setName("DL");
								}
							} else
							if(parts[0].equals("CodingFlowRange:")){
								tp.setDensoFlowRange(Double.parseDouble(parts[1]));
							} else
							if(parts[0].equals("MaxCorrection:")){
								tp.setDensoMaxCorrection(Double.parseDouble(parts[1]));
							} else
								continue;
							
							// Any other key skips the save check, so a plan is saved only once
							// duration, filling and a non-zero pressure are all present.
							if(tp != null
									&& tp.getDuration() != null
									&& tp.getFilling() != null
									&& tp.getPressure() != 0) {
								
								System.out.println(tp);
								
								tp.setValve(0);
								
								// округляем длительность вверх до кратной 5
								while(tp.getDuration() % 5 != 0) {
									// For example, a duration of 1252 becomes 1255.
									tp.setDuration(tp.getDuration() + 1);
								}
								
								// Only the first complete DL test in the file sets the thresholds.
								if(pressure == 0 && flow == 0 && tp.getName().equals("DL")) {
									pressure = tp.getPressure();
									flow = tp.getDuration();
								}
								
								if(injector.getPiezo() == 1) {
									tp.setValve(0);
								}
								
								// Given a DL test at pressure 1000 and duration 1500, a later test
								// named "P1" at 1200 and 1400 becomes VL.
								if(pressure > 0 && flow > 0 && ! tp.getName().equals("DL") && tp.getName().contains("P")
									&& tp.getPressure() >= pressure 
									&& tp.getDuration() >= flow - 200) {
									tp.setName("VL");
								}
								
								// The same plan can be saved several times as later keys arrive.
								tp.save();
							}
						}
						row++;
					}
				}
			}
		}
		
		// Imported rows are committed before the SQL passes read them back.
		connection.commit();

		try {
			
			ResultSet rs = null;
			
			// Each type-4 injector with VL or DL tests and no LT yet gets two LT outlet tests of
			// duration 60, filling 0 and variation 40. One uses its lowest VL/DL pressure and the
			// other uses 300, and both get item 1 until renumbering.
			rs = connection.createStatement().executeQuery(""
					+ " SELECT t.injector_id, MIN(pressure) AS pressure "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id "
					+ "WHERE i.injector_type IN (4) "
					+ "     AND (t.test_name = 'VL' OR t.test_name = 'DL') "
					+ "     AND t.injector_id NOT IN (select injector_id FROM tb_test WHERE test_name = 'LT')"
					+ "GROUP BY t.injector_id");
			
			while(rs.next()) {
				
				TestPlan t = null;
				
				t = new TestPlan(rs.getLong("injector_id"));		//injector_id
				t.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
				t.setItem(1);
				t.setName("LT");
				t.setPressure(rs.getInt("pressure"));
				t.setDuration(60);
				t.setFilling(0.0);
				t.setVariation(40.0);
				t.setOutlet(true);
				t.save();
				
				t = new TestPlan(rs.getLong("injector_id"));		//injector_id
				t.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));
				t.setItem(1);
				t.setName("LT");
				t.setPressure(300);
				t.setDuration(60);
				t.setFilling(0.0);
				t.setVariation(40.0);
				t.setOutlet(true);
				t.save();
			}
			
			rs.close();
		
			// For each injector not of type 1, P-named tests at its lowest P-test pressure become
			// LL.
			rs = connection.createStatement().executeQuery(""
					+ " SELECT t.injector_id, MIN(pressure) AS pressure "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id "
					+ "WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id");
			
			NamedParamStatement nps = new NamedParamStatement(""
					+ "UPDATE tb_test "
					+ "      SET test_name = 'LL'"
					+ " WHERE injector_id = :id "
					+ "AND pressure = :pressure "
					+ "AND test_name LIKE 'P%'", connection);
			
			while(rs.next()) {
				nps.setObject("pressure",	rs.getInt("pressure"));
				nps.setObject("id", 		rs.getLong("injector_id"));
				
				nps.executeUpdate();
			}
			
			rs.close();
			
			// Runs after the LL pass, so only the still P-named tests with the lowest remaining
			// duration become VE.
			rs = connection.createStatement().executeQuery(""
					+ " SELECT t.injector_id, MIN(duration) AS duration "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id "
					+ "WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id");
			
			nps = new NamedParamStatement(""
					+ "UPDATE tb_test "
					+ "      SET test_name = 'VE'"
					+ " WHERE injector_id = :id "
					+ "AND duration = :duration "
					+ "AND test_name LIKE 'P%'", connection);
			
			while(rs.next()) {
				nps.setObject(		"duration",	rs.getInt("duration"));
				nps.setObject(	"id", 		rs.getLong("injector_id"));
				
				nps.executeUpdate();
			}
			
			rs.close();	
			
			// Any P-named test left after the two passes above becomes EM.
			rs = connection.createStatement().executeQuery(""
					+ " SELECT t.injector_id "
					+ "  FROM tb_test t JOIN tb_injector i on t.injector_id = i.id "
					+ "WHERE i.injector_type NOT IN (1) "
					+ "     AND (t.test_name LIKE 'P%')"
					+ "GROUP BY t.injector_id");
			
			nps = new NamedParamStatement(""
					+ "UPDATE tb_test "
					+ "      SET test_name = 'EM'"
					+ "WHERE injector_id = :id "
					+ "AND test_name LIKE 'P%'", connection);
			
			while(rs.next()) {
				nps.setObject(	"id", 				rs.getLong("injector_id"));
				
				nps.executeUpdate();
			}				
			
			rs.close();
			
			// Tests are ordered by injector, then by a rank from the name pattern (ST first, then
			// BP, LT, DL, VL/TP, EM, TL, LL, VE, and all others last), then by name, pressure and
			// duration.
			rs = connection.createStatement().executeQuery(""
					+ "select * \n"
					+ "  from tb_test\n"
					+ "order by injector_id,\n         "
					+ "case \n              "
					+ "when test_name like '%ST%' then -1 \n              "
					+ "when test_name like '%BP%' then 0 \n              "
					+ "when test_name like '%LT%' then 1 \n              "
					+ "when test_name like '%DL%' then 2 \n              "
					+ "when test_name like '%VL%' or test_name like '%TP%' then 3 \n              "
					+ "when test_name like '%EM%' then 4 \n              "
					+ "when test_name like '%TL%' then 5 \n              "
					+ "when test_name like '%LL%' then 6\n              "
					+ "when test_name like '%VE%' then 10 \n         "
					+ "else 100 end,\n         "
					+ "test_name,"
					+ "         pressure, duration \n");
			
			nps = new NamedParamStatement(""
					+ "UPDATE tb_test "
					+ "      SET test_item = :test_item"
					+ " WHERE id = :id", connection);
			
			long injectorID = 0;
			
			int i = 0;
			
			while(rs.next()) {
				
				// The counter restarts when the injector changes, so rows for injectors A, A, B
				// get items 1, 2, 1.
				if(injectorID != rs.getLong("injector_id")) {
					injectorID = rs.getLong("injector_id");
					i = 0;
				}
				
				i++;
				
				long id			= rs.getLong("ID");
				
				nps.setObject("test_item",			i);
				nps.setObject("id", 				id);
				
				nps.executeUpdate();
			}
		
		} catch (Exception ex) {
			// Errors in the SQL passes are only printed, and the commit and shutdown below still
			// run.
			ex.printStackTrace();
		}
		
		SettingsDatabase.getConnection().commit();
		
		// The database is shut down with compaction only after everything is committed, and the
		// connection is closed afterwards.
		s = connection.prepareStatement("SHUTDOWN COMPACT");
		s.execute();
		
		connection.close();
	}
}
