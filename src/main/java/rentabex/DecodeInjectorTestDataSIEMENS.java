/*
 * Imports tab-separated .txt test files from ./testData into the settings database as one injector
 * per file. The first usable line's first column must be a brand known to Measurements.brands; it
 * selects an OpenType from the catalog, and the injector is built and saved after any injector
 * with the same name and description is deleted along with its tests. Each later line becomes one
 * TestPlan for that injector, numbered by its line index. All work is committed and the database
 * is shut down with compaction at the end.
 */
package rentabex;

import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Scanner;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import app.injection.Injector;
import app.injection.Measurements;
import app.injection.OpenType;
import app.injection.TestPlan;

public class DecodeInjectorTestDataSIEMENS {

	private static final Logger logger = LoggerFactory.getLogger(DecodeInjectorTestDataSIEMENS.class);

	private static final Connection connection = SettingsDatabase.getConnection();
	
	@SneakyThrows
	public static void main(String[] args) {
		
		File dir = new File("./testData/");
		
		for(File file : dir.listFiles()) {
		
			if(file.getName().toLowerCase().endsWith(".txt")) {
				System.out.println(file.getName());
				
				try(Scanner sc = new Scanner(file)){

					int row = 0;
					int injectorTypeId = -1;

					Injector injector = null;
					
					while (sc.hasNextLine()) {

						String line = sc.nextLine();

						String[] parts = (line.split("\t"));

						// Lines with fewer than two columns are skipped without counting, so row 0
						// is the first line that has two or more.
						if(parts.length < 2) continue;

						String injectorType = parts[0].toUpperCase();

						if(row == 0) {
							injectorTypeId = Measurements.indexOf(Measurements.brands, injectorType);
						}

						// A first-line brand with an index of 0 or less stops reading the file.
						if(injectorTypeId <= 0) break;

						if(row == 0) {

							int openTypeID = 0;
							int injectorPower = 0;

							OpenType ot = null;
							
							if(parts[2].toUpperCase().contains("14V")) openTypeID = 12;
							if(parts[2].toUpperCase().contains("28V")) openTypeID = 24;

							if(openTypeID == 0) {
								try {
									openTypeID = Integer.parseInt(parts[2].replaceAll("V", ""));
								}catch (Exception ex) {
									logger.error("", ex);
								}
							}

							// Takes the first catalog entry whose injector type equals the brand.
							for(OpenType o : OpenType.catalog) {

								if( !o.injectorType.equals(parts[0].toUpperCase())) continue;

								if(o.injectorType.equals(parts[0].toUpperCase())) {
									ot = o;
									break;
								}
							}

							// As a fallback, the columns are logged and an entry whose type equals
							// the third column is tried; if none is found, the file ends with no
							// injector created.
							if(ot == null) {
								logger.error("{} {} {}", parts[2], parts.length > 3 ? parts[3] : "", parts.length > 5 ? parts[5] : "");

								for(OpenType o : OpenType.catalog) {

									if( !o.injectorType.equals(parts[2].toUpperCase())) continue;

									ot = o;
									break;
								}
							}

							if(ot == null) break;

							injector = new Injector();

							injector.setName(									parts[1]);
							injector.setOpenTypeID(							ot.openTypeId);
							injector.setOpenType(ot.openTypeName);
							injector.setPower(injectorPower = ot.injectorPower);
							injector.setPiezo(injectorPower == 1 ? 1 : 0);
							injector.setInjectorType(injectorTypeId);

							injector.setNewID(	SettingsDatabase.nextSequenceValue("SQ_INJECTOR"));

							// Name and this description together form the key for deleting earlier
							// imports.
							injector.setDescription(
									(parts.length > 3 ? parts[3] : "") +
									(parts.length > 3 ? " " + parts[3] : "") +
									(parts.length > 4 ? " " + parts[4] : "") +
									(parts.length > 5 ? " " + parts[5] : ""));

							String injectorName = injector.getName();
							String injectorDescription = injector.getDescription();

							try { 

								NamedParamStatement ns =
										new NamedParamStatement(
												"DELETE FROM tb_test       WHERE injector_id IN (SELECT x.id                              FROM tb_injector x                             WHERE x.injector_name = :injector_name                               AND x.description = :injector_description)", connection);

								ns.setObject("injector_name", injectorName);
								ns.setObject("injector_description", injectorDescription);

								logger.info("удалено тестов {}", ns.executeUpdate());

								connection.commit();
								ns.close();

								ns = new NamedParamStatement("DELETE FROM tb_injector      WHERE injector_name = :injector_name        AND description = :injector_description", connection);

								ns.setObject("injector_name", injectorName);
								ns.setObject("injector_description", injectorDescription);

								logger.info("удалено тест-планов {}", ns.executeUpdate());

								connection.commit();
								ns.close();
							} catch(SQLException ex) {
								logger.error("", ex);
								// Unlike the Denso import, a failed delete is rethrown and stops
								// the whole run.
								throw ex;
							}	

							injector.save();

							System.out.println(injector);

						} else {

							// Columns 0 to 5 give name, pressure, duration, frequency, filling and
							// variation. A comma decimal is accepted, and an empty filling or
							// variation stays 0.
							TestPlan tp = new TestPlan(injector.getID());

							tp.setNewID(SettingsDatabase.nextSequenceValue("SQ_TEST"));

							// Uses the line index, so the first test gets item 1.
							tp.setItem(row);

							tp.setName(parts[0]);
							tp.setPressure(Integer.valueOf(parts[1]));
							tp.setDuration(Integer.valueOf(parts[2]));

							double filling = 0;
							double variation = 0;

							if( ! parts[4].isEmpty()) filling = Double.valueOf(parts[4].replace(",", "."));
							if( ! parts[5].isEmpty()) variation = Double.valueOf(parts[5].replace(",", "."));

							tp.setOutlet(false);

							// Names containing LT or DL are marked as outlet tests.
							if(tp.getName().contains("LT")) {
								tp.setOutlet(true);
							}

							if(tp.getName().contains("DL")) {
								tp.setOutlet(true);
							}

							int freq =  Integer.valueOf(parts[3]);

							// A frequency missing from currentValuesExt is replaced by 1000.
							if(!Measurements.contains2(Measurements.currentValuesExt, freq)) {
								freq = 1000;
							}

							tp.setFrequency(freq);
							tp.setFilling(filling);
							tp.setVariation(variation);

							tp.save();
						}

						row++;
					}
				}
			}
		}
		
		connection.commit();
		
		PreparedStatement s = connection.prepareStatement("SHUTDOWN COMPACT");
		s.execute();
		
		connection.close();
	}
}
