/*
 * Holds one pump test row of table tb_test_pump as a mutable object, and keeps the loaded rows in
 * the shared static observable list data. reload fills data through the 35-argument constructor,
 * reading from Database or SettingsDatabase depending on its local flag. save and delete work on
 * Database, while saveAuto and deleteAuto run matching statements on SettingsDatabase. A save with
 * no ID inserts the row under a fresh sequence key and appends the object to data; a save with an
 * ID updates that row; a delete removes both the row and the object. result1, result2, OSCData,
 * working and the change flag live only in memory.
 */
package app.injection;

import app.db.Database;
import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import org.jdesktop.observablecollections.ObservableCollections;
import org.jdesktop.observablecollections.ObservableList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * equals and hashCode are not overridden, so list lookups such as data.remove match only this
 * exact instance, never another object with the same ID.
 */
public class PumpTest {

  private static final Logger log = LoggerFactory.getLogger( PumpTest.class );
  //данные
  public static ObservableList<PumpTest> data = ObservableCollections.observableListHelper( new ArrayList<PumpTest>() ).getObservableList();

  /**
   * Returns at the first element whose selected is true; an empty list gives false. Both
   * constructors start selected at true, so a freshly reloaded, non-empty list answers true until
   * setSelected clears every element.
   */
  public static boolean isExistsSelected() {
    for( PumpTest el : data ) {
      if( el.selected )
        return true;
    }
    return false;
  }

  /**
   * Database key. Null means the row has not been stored yet: save and saveAuto then take the
   * INSERT path, and getExistsChanges reports true.
   */
  private Long         ID;
  private Long         pumpID;
  private String       name;
  private String       description;
  private boolean      drv;
  private boolean      working     = false;
  /**
   * Primary sort key of reload, which orders by item and then by name. A null item is written as
   * 0.
   */
  private Integer      item;
  /**
   * Stored only when it is 0 or 1; any other value, such as 2, is written as NULL.
   */
  private Integer      eav;
  private Integer      valveNo;
  private Integer      angle1;
  private Integer      angle2;
  private Double       quantRail;
  private Double       quantRailVar;
  private Double       quantPump;
  private Double       quantPumpVar;
  private Double       tempInlet;
  private Double       tempInletVar;
  private Double       tempOutlet;
  private Double       tempOutletVar;
  private Double       tempTank;
  private Double       tempTankVar;
  private Double       pressureInlet;
  private Double       pressureInletVar;
  private Double       pressureOutlet;
  private Double       pressureOutletVar;
  /**
   * result1 and result2 are neither read from nor written to the table. They change only through
   * their setters and are what isExistsResult checks.
   */
  private Double       result1;
  private Double       result2;
  private Double       swapPressure;
  private Double       pressure;
  private Double       pressureVar;
  private Double       speed;
  private Double       speedVar;
  private Double       duty;
  private Double       amperage;
  private Double       frequency;
  private Double       dmv1;
  private Double       dmv2;
  /**
   * Not persisted. setOSCData keeps the caller's list reference itself, so later changes the
   * caller makes to that list show up here.
   */
  private ArrayList<int[]> OSCData;
  /**
   * Not a table column. Every constructor starts it at true.
   */
  private Boolean          selected;

  // не из БД
  private Boolean existsChanges = false;

  /**
   * Delegates with a null pumpID, so the new object has no pump and getExistsChanges returns true
   * for it.
   */
  public PumpTest() {
    this( null );
  }

  public PumpTest( final Long pumpID ) {
    // Field initializers run before this body, including the local = false declared further down,
    // so this assignment wins and the object starts as local. Fields not assigned here, such as
    // pressure, speed, eav or result1, keep their default null.
    local = true;
    selected = true;
    this.ID = null;
    this.pumpID = pumpID;
    this.drv = false;
    this.item = null;
    this.name = null;
    this.description = null;
    this.quantRail = null;
    this.quantRailVar = null;
    this.quantPump = null;
    this.quantPumpVar = null;
    this.tempInlet = null;
    this.tempInletVar = null;
    this.tempOutlet = null;
    this.tempOutletVar = null;
    this.tempTank = null;
    this.tempTankVar = null;
    this.pressureInlet = null;
    this.pressureInletVar = null;
    this.pressureOutlet = null;
    this.pressureOutletVar = null;
  }

  /**
   * Called once per row by reload. Parameters follow column names, not field names: quant and
   * quantVar fill quantRail and quantRailVar, and quantOutlet and quantOutletVar fill quantPump
   * and quantPumpVar. result1, result2 and OSCData are left null, and selected starts at true.
   */
  public PumpTest( Long ID, boolean local, Long pump_id, boolean drv, Integer item, String name, String description, Double quant, Double quantVar, Double quantOutlet,
      Double quantOutletVar, Double tempInlet, Double tempInletVar, Double tempOutlet, Double tempOutletVar, Double tempTank, Double tempTankVar, Double pressureInlet,
      Double pressureInletVar, Double pressureOutlet, Double pressureOutletVar, Double pressure, Double pressureVar, Double speed, Double speedVar, Integer eav, Double duty,
      Double amperage, Double frequency, Integer valveNo, Integer angle1, Integer angle2, Double dmv1, Double dmv2, Double swapPressure ) {
    this.local = local;
    this.tempInlet = tempInlet;
    this.tempInletVar = tempInletVar;
    this.tempOutlet = tempOutlet;
    this.tempOutletVar = tempOutletVar;
    this.tempTank = tempTank;
    this.tempTankVar = tempTankVar;
    this.pressureInlet = pressureInlet;
    this.pressureInletVar = pressureInletVar;
    this.pressureOutlet = pressureOutlet;
    this.pressureOutletVar = pressureOutletVar;
    this.selected = true;
    this.ID = ID;
    this.pumpID = pump_id;
    this.drv = drv;
    this.item = item;
    this.name = name;
    this.description = description;
    this.quantRail = quant;
    this.quantRailVar = quantVar;
    this.quantPump = quantOutlet;
    this.quantPumpVar = quantOutletVar;
    this.pressure = pressure;
    this.pressureVar = pressureVar;
    this.speed = speed;
    this.speedVar = speedVar;
    this.eav = eav;
    this.duty = duty;
    this.amperage = amperage;
    this.frequency = frequency;
    this.valveNo = valveNo;
    this.angle1 = angle1;
    this.angle2 = angle2;
    this.dmv1 = dmv1;
    this.dmv2 = dmv2;
    this.swapPressure = swapPressure;
  }

  //востановить данные
  public static void reload( boolean local, Long pumpId ) {
    // Declared outside the try block so the finally block can close it, whichever branch created
    // it and whether or not the query failed.
    NamedParamStatement ns = null;
    try {
      // Both branches run the same query and differ only in the connection: local true reads from
      // Database, false reads from SettingsDatabase. The same flag is stored in every object built
      // below.
      if( local )
        ns = new NamedParamStatement( "  SELECT *\n" + "  FROM tb_test_pump\n" + " WHERE pump_id = :pump_id\n" + " ORDER BY item, name", Database.getConnection() );
      else
        ns = new NamedParamStatement( "  SELECT *\n" + "  FROM tb_test_pump\n" + " WHERE pump_id = :pump_id\n" + " ORDER BY item, name", SettingsDatabase.getConnection() );
      // Only rows for this one pump are returned, sorted by item and then name, and data takes
      // that order.
      ns.setLong( "pump_id", pumpId );
      ResultSet rs = ns.executeQuery();
      // The list is cleared only after executeQuery has returned. A query that fails therefore
      // leaves the previous contents of data in place, while a failure partway through the loop
      // leaves only the rows read so far.
      PumpTest.data.clear();
      while( rs.next() ) {
        // JDBC getLong, getInt and getDouble return 0 for SQL NULL, so every nullable column
        // arrives here as 0 and never as null. drv is true only when the column holds exactly 1.
        PumpTest.data.add( new PumpTest( rs.getLong( "id" ), local, rs.getLong( "pump_id" ), rs.getInt( "drv" ) == 1, rs.getInt( "item" ), rs.getString( "name" ),
            rs.getString( "description" ), rs.getDouble( "quant" ), rs.getDouble( "quant_var" ), rs.getDouble( "quant_outlet" ), rs.getDouble( "quant_outlet_var" ),
            rs.getDouble( "temp_inlet" ), rs.getDouble( "temp_inlet_var" ), rs.getDouble( "temp_outlet" ), rs.getDouble( "temp_outlet_var" ), rs.getDouble( "temp_tank" ),
            rs.getDouble( "temp_tank_var" ), rs.getDouble( "pressure_inlet" ), rs.getDouble( "pressure_inlet_var" ), rs.getDouble( "pressure_outlet" ),
            rs.getDouble( "pressure_outlet_var" ), rs.getDouble( "pressure" ), rs.getDouble( "pressure_var" ), rs.getDouble( "speed" ), rs.getDouble( "speed_var" ),
            rs.getInt( "eav" ), rs.getDouble( "duty" ), rs.getDouble( "amperage" ), rs.getDouble( "frequency" ), rs.getInt( "valveNo" ), rs.getInt( "angle1" ),
            rs.getInt( "angle2" ), rs.getDouble( "dmv1" ), rs.getDouble( "dmv2" ), rs.getDouble( "swap_pressure" ) ) );
      }
    } catch( SQLException e ) {
      // The error is only logged here; no dialog is shown, unlike in the save and delete methods.
      // A caller cannot tell a failed reload from a pump that has no tests.
      log.error( "{}", e );
    } finally {
      try {
        // Only the statement is closed here; the ResultSet gets no separate close call in this
        // method.
        if( null != ns )
          ns.close();
      } catch( SQLException e ) {
        log.error( "{}", e );
      }
    }
  }

  /**
   * Returns true as soon as one element has result1 or result2 set, even when the other one is
   * null. An empty list gives false. reload never fills these fields, so right after a reload this
   * returns false until a setter runs.
   */
  public static boolean isExistsResult() {
    boolean b = false;
    for( PumpTest el : data ) {
      if( el.result1 != null || el.result2 != null ) {
        b = true;
        break;
      }
    }
    return b;
  }

  public ArrayList<int[]> getOSCData() {
    return OSCData;
  }

  public void setOSCData( ArrayList<int[]> al ) {
    OSCData = al;
  }

  /** ПЕРЕМЕННЫЕ, сохраняемые в БД и их геттеры и сеттеры */
  private boolean local = false;

  public boolean isLocal() {
    return local;
  }

  public void setLocal( boolean local ) {
    this.local = local;
  }

  /**
   * isSelected and getSelected return the same field, so either accessor name reaches it.
   */
  public Boolean isSelected() {
    return selected;
  }

  public void setSelected( Boolean selected ) {
    this.selected = selected;
  }

  public Boolean getSelected() {
    return selected;
  }

  public Long getID() {
    return ID;
  }

  public Long getPumpID() {
    return pumpID;
  }

  public boolean isDrv() {
    return drv;
  }

  public void setDrv( boolean drv ) {
    this.drv = drv;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription( String description ) {
    this.description = description;
  }

  public Integer getItem() {
    return item;
  }

  public void setItem( Integer item ) {
    this.item = item;
  }

  public Double getQuantRail() {
    return quantRail;
  }

  public void setQuantRail( Double quantRail ) {
    this.quantRail = quantRail;
  }

  public Double getQuantRailVar() {
    return quantRailVar;
  }

  public void setQuantRailVar( Double quantRailVar ) {
    this.quantRailVar = quantRailVar;
  }

  public Double getQuantPump() {
    return quantPump;
  }

  public void setQuantPump( Double quantPump ) {
    this.quantPump = quantPump;
  }

  public Double getQuantPumpVar() {
    return quantPumpVar;
  }

  public void setQuantPumpVar( Double quantPumpVar ) {
    this.quantPumpVar = quantPumpVar;
  }

  public Double getTempInlet() {
    return tempInlet;
  }

  public Double getTempInletVar() {
    return tempInletVar;
  }

  public Double getTempOutlet() {
    return tempOutlet;
  }

  public Double getTempOutletVar() {
    return tempOutletVar;
  }

  public Double getTempTank() {
    return tempTank;
  }

  public Double getTempTankVar() {
    return tempTankVar;
  }

  public Double getPressureInlet() {
    return pressureInlet;
  }

  public Double getPressureInletVar() {
    return pressureInletVar;
  }

  public Double getPressureOutlet() {
    return pressureOutlet;
  }

  public Double getPressureOutletVar() {
    return pressureOutletVar;
  }

  public Double getPressure() {
    return pressure;
  }

  public Double getPressureVar() {
    return pressureVar;
  }

  public Double getSpeed() {
    return speed;
  }

  public Double getSpeedVar() {
    return speedVar;
  }

  public Double getAmperage() {
    return amperage;
  }

  public Double getFrequency() {
    return frequency;
  }

  public void setPressure( Double pressure ) {
    this.pressure = pressure;
  }

  public void setPressureVar( Double pressureVar ) {
    this.pressureVar = pressureVar;
  }

  public void setSpeed( Double speed ) {
    this.speed = speed;
  }

  public void setSpeedVar( Double speedVar ) {
    this.speedVar = speedVar;
  }

  public void setAmperage( Double amperage ) {
    this.amperage = amperage;
  }

  public void setFrequency( Double frequency ) {
    this.frequency = frequency;
  }

  public Double getDuty() {
    return duty;
  }

  public void setDuty( Double duty ) {
    this.duty = duty;
  }

  public Integer getEav() {
    return eav;
  }

  public void setEav( Integer eav ) {
    this.eav = eav;
  }

  public Integer getValveNo() {
    return valveNo;
  }

  public void setValveNo( Integer valveNo ) {
    this.valveNo = valveNo;
  }

  public Integer getAngle1() {
    return angle1;
  }

  public void setAngle1( Integer angle1 ) {
    this.angle1 = angle1;
  }

  public Integer getAngle2() {
    return angle2;
  }

  public void setAngle2( Integer angle2 ) {
    this.angle2 = angle2;
  }

  public Double getResult1() {
    return result1;
  }

  public void setResult1( Double r ) {
    result1 = r;
  }

  public Double getResult2() {
    return result2;
  }

  public void setResult2( Double r ) {
    result2 = r;
  }

  public Double getDmv1() {
    return dmv1;
  }

  public void setDmv1( Double dmv1 ) {
    this.dmv1 = dmv1;
  }

  public Double getDmv2() {
    return dmv2;
  }

  public void setDmv2( Double dmv2 ) {
    this.dmv2 = dmv2;
  }

  public void setTempInlet( Double tempInlet ) {
    this.tempInlet = tempInlet;
  }

  public void setTempInletVar( Double tempInletVar ) {
    this.tempInletVar = tempInletVar;
  }

  public void setTempOutlet( Double tempOutlet ) {
    this.tempOutlet = tempOutlet;
  }

  public void setTempOutletVar( Double tempOutletVar ) {
    this.tempOutletVar = tempOutletVar;
  }

  public void setTempTank( Double tempTank ) {
    this.tempTank = tempTank;
  }

  public void setTempTankVar( Double tempTankVar ) {
    this.tempTankVar = tempTankVar;
  }

  public void setPressureInlet( Double pressureInlet ) {
    this.pressureInlet = pressureInlet;
  }

  public void setPressureInletVar( Double pressureInletVar ) {
    this.pressureInletVar = pressureInletVar;
  }

  public void setPressureOutlet( Double pressureOutlet ) {
    this.pressureOutlet = pressureOutlet;
  }

  public void setPressureOutletVar( Double pressureOutletVar ) {
    this.pressureOutletVar = pressureOutletVar;
  }

  public Double getSwapPressure() {
    return swapPressure;
  }

  public void setSwapPressure( Double swapPressure ) {
    this.swapPressure = swapPressure;
  }

  @Override
  public String toString() {
    // Labels each value with its column name, so quantRail appears as quant. drv, swapPressure,
    // result1, result2, local, working and OSCData are left out.
    return new StringBuilder( "Test{SELECTED=" ).append( selected ).append( ", ID=" ).append( ID ).append( ", pump_id=" ).append( pumpID ).append( ", item=" ).append( item ).append( ", name=" )
        .append( name ).append( ", description=" ).append( description ).append( ", quant=" ).append( quantRail ).append( ", quant_var=" ).append( quantRailVar ).append( ", quant_outlet=" )
        .append( quantPump ).append( ", quant_outlet_var=" ).append( quantPumpVar ).append( ", temp_inlet=" ).append( tempInlet ).append( ", temp_inlet_var=" ).append( tempInletVar )
        .append( ", temp_outlet=" ).append( tempOutlet ).append( ", temp_outlet_var=" ).append( tempOutletVar ).append( ", temp_tank=" ).append( tempTank ).append( ", temp_tank_var=" )
        .append( tempTankVar ).append( ", pressure_inlet=" ).append( pressureInlet ).append( ", pressure_inlet_var=" ).append( pressureInletVar ).append( ", pressure_outlet=" )
        .append( pressureOutlet ).append( ", pressure_outlet_var=" ).append( pressureOutletVar ).append( ", pressure=" ).append( pressure ).append( ", pressure_var=" ).append( pressureVar )
        .append( ", speed=" ).append( speed ).append( ", speed_var=" ).append( speedVar ).append( ", eav=" ).append( eav ).append( ", duty=" ).append( duty ).append( ", amperage=" )
        .append( amperage ).append( ", frequency=" ).append( frequency ).append( ", valveNo=" ).append( valveNo ).append( ", angle1=" ).append( angle1 ).append( ", angle2=" ).append( angle2 )
        .append( ", dmv1=" ).append( dmv1 ).append( ", dmv2=" ).append( dmv2 ).append( '}' ).toString();
  }

  /**
   * Writes this object to tb_test_pump on SettingsDatabase and returns true when the statement
   * ran. insert is 1 for an update and 0 for an insert. That flag decides both whether the object
   * is appended to data after success and whether ID is reset after a failure.
   */
  public boolean saveAuto() {
    boolean b = false;
    int insert = 1;
    NamedParamStatement ns = null;
    try {
      if( ID == null ) {
        insert = 0;
        ns = new NamedParamStatement(
            "INSERT INTO tb_test_pump (id, pump_id, item, name, description, drv, quant, quant_var, quant_outlet, quant_outlet_var, temp_inlet, temp_inlet_var, temp_outlet, temp_outlet_var, temp_tank, temp_tank_var, pressure_inlet, pressure_inlet_var, pressure_outlet, pressure_outlet_var, pressure, pressure_var, speed, speed_var, eav, duty, amperage, frequency, valveno, angle1, angle2, dmv1, dmv2, swap_pressure)                 VALUES (:id, :pump_id, :item, :name, :description, :drv, :quant, :quant_var, :quant_outlet, :quant_outlet_var, :temp_inlet, :temp_inlet_var, :temp_outlet, :temp_outlet_var, :temp_tank, :temp_tank_var, :pressure_inlet, :pressure_inlet_var, :pressure_outlet, :pressure_outlet_var, :pressure, :pressure_var, :speed, :speed_var, :eav, :duty, :amperage, :frequency, :valveno, :angle1, :angle2, :dmv1, :dmv2, :swap_pressure)",
            SettingsDatabase.getConnection() );
        // The key comes from SQ_TEST_PUMP in the same database the row goes to, and ID holds it
        // from here on unless the INSERT fails. Later saves of this object therefore take the UPDATE path.
        ID = SettingsDatabase.nextSequenceValue( "SQ_TEST_PUMP" );
      } else
        ns = new NamedParamStatement(
            " UPDATE tb_test_pump    SET pump_id             = :pump_id,        item                = :item,        name                = :name,        description         = :description,        drv                 = :drv,        quant               = :quant,        quant_var           = :quant_var,        quant_outlet        = :quant_outlet,        quant_outlet_var    = :quant_outlet_var,        temp_inlet          = :temp_inlet,        temp_inlet_var      = :temp_inlet_var,         temp_outlet         = :temp_outlet,         temp_outlet_var     = :temp_outlet_var,         temp_tank           = :temp_tank,         temp_tank_var       = :temp_tank_var,         pressure_inlet      = :pressure_inlet,         pressure_inlet_var  = :pressure_inlet_var,         pressure_outlet     = :pressure_outlet,         pressure_outlet_var = :pressure_outlet_var,        pressure            = :pressure,        pressure_var        = :pressure_var,        speed               = :speed,        speed_var           = :speed_var,        eav                 = :eav,        duty                = :duty,        amperage            = :amperage,        frequency           = :frequency,        valveno             = :valveno,        angle1              = :angle1,        angle2              = :angle2,        dmv1                = :dmv1,        dmv2                = :dmv2,        swap_pressure       = :swap_pressure  WHERE id                  = :id",
            SettingsDatabase.getConnection() );
      // Both statements use the same parameter names, so this one block of bindings serves the
      // INSERT and the UPDATE alike. In the UPDATE, :id is the WHERE key.
      ns.setLong( "id", ID );
      ns.setLong( "pump_id", pumpID );
      // A null item is stored as 0, so a reload brings it back as 0 rather than null.
      ns.setInt( "item", item == null ? 0 : item );
      // drv is written as 1 or 0, which matches reload, where only exactly 1 reads back as true.
      ns.setInt( "drv", drv ? 1 : 0 );
      // Names are trimmed, and blank names become NULL: "  A1 " is stored as "A1", and "   " is
      // stored as NULL. The description is treated the same way.
      ns.setString( "name", name != null && !name.trim().isEmpty() ? name.trim() : null );
      ns.setString( "description", description != null && !description.trim().isEmpty() ? description.trim() : null );
      // This and every numeric field below store zero as NULL, just as they store null. After a
      // reload both cases come back as 0, so a saved 0.0 and an unset field cannot be told apart.
      ns.setDouble( "temp_inlet", tempInlet != null && tempInlet != 0 ? tempInlet : null );
      ns.setDouble( "temp_inlet_var", tempInletVar != null && tempInletVar != 0 ? tempInletVar : null );
      ns.setDouble( "temp_outlet", tempOutlet != null && tempOutlet != 0 ? tempOutlet : null );
      ns.setDouble( "temp_outlet_var", tempOutletVar != null && tempOutletVar != 0 ? tempOutletVar : null );
      ns.setDouble( "temp_tank", tempTank != null && tempTank != 0 ? tempTank : null );
      ns.setDouble( "temp_tank_var", tempTankVar != null && tempTankVar != 0 ? tempTankVar : null );
      ns.setDouble( "pressure_inlet", pressureInlet != null && pressureInlet != 0 ? pressureInlet : null );
      ns.setDouble( "pressure_inlet_var", pressureInletVar != null && pressureInletVar != 0 ? pressureInletVar : null );
      ns.setDouble( "pressure_outlet", pressureOutlet != null && pressureOutlet != 0 ? pressureOutlet : null );
      ns.setDouble( "pressure_outlet_var", pressureOutletVar != null && pressureOutletVar != 0 ? pressureOutletVar : null );
      ns.setDouble( "pressure", pressure != null && pressure != 0 ? pressure : null );
      ns.setDouble( "pressure_var", pressureVar != null && pressureVar != 0 ? pressureVar : null );
      ns.setDouble( "speed", speed != null && speed != 0 ? speed : null );
      ns.setDouble( "speed_var", speedVar != null && speedVar != 0 ? speedVar : null );
      // Unlike the other numbers, zero is kept here: eav = 0 stores 0 and eav = 1 stores 1, but
      // eav = 2 or null store NULL.
      ns.setInt( "eav", eav != null && ( eav == 0 || eav == 1 ) ? eav : null );
      ns.setDouble( "duty", duty != null && duty != 0 ? duty : null );
      ns.setDouble( "amperage", amperage != null && amperage != 0 ? amperage : null );
      ns.setDouble( "frequency", frequency != null && frequency != 0 ? frequency : null );
      ns.setInt( "valveno", valveNo != null && valveNo != 0 ? valveNo : null );
      ns.setInt( "angle1", angle1 != null && angle1 != 0 ? angle1 : null );
      ns.setInt( "angle2", angle2 != null && angle2 != 0 ? angle2 : null );
      ns.setDouble( "dmv1", dmv1 != null && dmv1 != 0 ? dmv1 : null );
      ns.setDouble( "dmv2", dmv2 != null && dmv2 != 0 ? dmv2 : null );
      // swap_pressure appears in both statements of this method. save has no such parameter and no
      // such column.
      ns.setDouble( "swap_pressure", swapPressure != null && swapPressure != 0 ? swapPressure : null );
      ns.setDouble( "quant", quantRail != null && quantRail != 0 ? quantRail : null );
      ns.setDouble( "quant_var", quantRailVar != null && quantRailVar != 0 ? quantRailVar : null );
      ns.setDouble( "quant_outlet", quantPump != null && quantPump != 0 ? quantPump : null );
      ns.setDouble( "quant_outlet_var", quantPumpVar != null && quantPumpVar != 0 ? quantPumpVar : null );
      // Runs only after every parameter is bound. The sequence value was already drawn, so a
      // failed INSERT still uses up one key.
      ns.executeUpdate();
      // Only a new insert adds the object to data. An update expects the object to be listed
      // already.
      if( insert == 0 )
        data.add( this );
      b = true;
    } catch( SQLException e ) {
      log.error( "{}", e );
      // Shows a modal error dialog telling the user to contact the developer, with the SQL error
      // code in its title. The call blocks the calling thread until the user dismisses it.
      JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      // Puts ID back to null after a failed insert, so the next save tries a fresh INSERT under a
      // new key rather than an UPDATE of a row that was never stored.
      if( insert == 0 )
        ID = null;
    } finally {
      try {
        if( null != ns )
          ns.close();
      } catch( SQLException e ) {
        log.error( "{}", e );
      }
    }
    // True only when executeUpdate finished without an exception. The count of affected rows is
    // not checked, so updating an id that matches no row still returns true.
    return b;
  }

  /**
   * Follows the same flow as saveAuto, but the statements and the sequence both use Database.
   * Neither statement names swap_pressure, so an update leaves that column unchanged and an insert
   * does not set it.
   */
  public boolean save() {
    boolean b = false;
    int insert = 1;
    NamedParamStatement ns = null;
    try {
      if( ID == null ) {
        insert = 0;
        ns = new NamedParamStatement(
            "INSERT INTO tb_test_pump (id, pump_id, item, name, description, drv, quant, quant_var, quant_outlet, quant_outlet_var, temp_inlet, temp_inlet_var, temp_outlet, temp_outlet_var, temp_tank, temp_tank_var, pressure_inlet, pressure_inlet_var, pressure_outlet, pressure_outlet_var, pressure, pressure_var, speed, speed_var, eav, duty, amperage, frequency, valveno, angle1, angle2, dmv1, dmv2)                 VALUES (:id, :pump_id, :item, :name, :description, :drv, :quant, :quant_var, :quant_outlet, :quant_outlet_var, :temp_inlet, :temp_inlet_var, :temp_outlet, :temp_outlet_var, :temp_tank, :temp_tank_var, :pressure_inlet, :pressure_inlet_var, :pressure_outlet, :pressure_outlet_var, :pressure, :pressure_var, :speed, :speed_var, :eav, :duty, :amperage, :frequency, :valveno, :angle1, :angle2, :dmv1, :dmv2)",
            Database.getConnection() );
        // Draws the key from SQ_TEST_PUMP on Database, the same database the INSERT runs on. ID
        // keeps this value unless the INSERT fails, after which the catch block clears it.
        ID = Database.nextSequenceValue( "SQ_TEST_PUMP" );
      } else
        ns = new NamedParamStatement(
            " UPDATE tb_test_pump    SET pump_id             = :pump_id,        item                = :item,        name                = :name,        description         = :description,        drv                 = :drv,        quant               = :quant,        quant_var           = :quant_var,        quant_outlet        = :quant_outlet,        quant_outlet_var    = :quant_outlet_var,        temp_inlet          = :temp_inlet,        temp_inlet_var      = :temp_inlet_var,         temp_outlet         = :temp_outlet,         temp_outlet_var     = :temp_outlet_var,         temp_tank           = :temp_tank,         temp_tank_var       = :temp_tank_var,         pressure_inlet      = :pressure_inlet,         pressure_inlet_var  = :pressure_inlet_var,         pressure_outlet     = :pressure_outlet,         pressure_outlet_var = :pressure_outlet_var,        pressure            = :pressure,        pressure_var        = :pressure_var,        speed               = :speed,        speed_var           = :speed_var,        eav                 = :eav,        duty                = :duty,        amperage            = :amperage,        frequency           = :frequency,        valveno             = :valveno,        angle1              = :angle1,        angle2              = :angle2,        dmv1                = :dmv1,        dmv2                = :dmv2  WHERE id                  = :id",
            Database.getConnection() );
      // One binding block covers both statements; :id is the new key for an insert and the WHERE
      // key for an update.
      ns.setLong( "id", ID );
      ns.setLong( "pump_id", pumpID );
      ns.setInt( "item", item == null ? 0 : item );
      ns.setInt( "drv", drv ? 1 : 0 );
      ns.setString( "name", name != null && !name.trim().isEmpty() ? name.trim() : null );
      ns.setString( "description", description != null && !description.trim().isEmpty() ? description.trim() : null );
      ns.setDouble( "temp_inlet", tempInlet != null && tempInlet != 0 ? tempInlet : null );
      ns.setDouble( "temp_inlet_var", tempInletVar != null && tempInletVar != 0 ? tempInletVar : null );
      ns.setDouble( "temp_outlet", tempOutlet != null && tempOutlet != 0 ? tempOutlet : null );
      ns.setDouble( "temp_outlet_var", tempOutletVar != null && tempOutletVar != 0 ? tempOutletVar : null );
      ns.setDouble( "temp_tank", tempTank != null && tempTank != 0 ? tempTank : null );
      ns.setDouble( "temp_tank_var", tempTankVar != null && tempTankVar != 0 ? tempTankVar : null );
      ns.setDouble( "pressure_inlet", pressureInlet != null && pressureInlet != 0 ? pressureInlet : null );
      ns.setDouble( "pressure_inlet_var", pressureInletVar != null && pressureInletVar != 0 ? pressureInletVar : null );
      ns.setDouble( "pressure_outlet", pressureOutlet != null && pressureOutlet != 0 ? pressureOutlet : null );
      ns.setDouble( "pressure_outlet_var", pressureOutletVar != null && pressureOutletVar != 0 ? pressureOutletVar : null );
      ns.setDouble( "pressure", pressure != null && pressure != 0 ? pressure : null );
      ns.setDouble( "pressure_var", pressureVar != null && pressureVar != 0 ? pressureVar : null );
      ns.setDouble( "speed", speed != null && speed != 0 ? speed : null );
      ns.setDouble( "speed_var", speedVar != null && speedVar != 0 ? speedVar : null );
      // The same rule as in saveAuto applies: only 0 and 1 survive, and any other eav value goes
      // out as NULL.
      ns.setInt( "eav", eav != null && ( eav == 0 || eav == 1 ) ? eav : null );
      ns.setDouble( "duty", duty != null && duty != 0 ? duty : null );
      ns.setDouble( "amperage", amperage != null && amperage != 0 ? amperage : null );
      ns.setDouble( "frequency", frequency != null && frequency != 0 ? frequency : null );
      ns.setInt( "valveno", valveNo != null && valveNo != 0 ? valveNo : null );
      ns.setInt( "angle1", angle1 != null && angle1 != 0 ? angle1 : null );
      ns.setInt( "angle2", angle2 != null && angle2 != 0 ? angle2 : null );
      ns.setDouble( "dmv1", dmv1 != null && dmv1 != 0 ? dmv1 : null );
      ns.setDouble( "dmv2", dmv2 != null && dmv2 != 0 ? dmv2 : null );
      ns.setDouble( "quant", quantRail != null && quantRail != 0 ? quantRail : null );
      ns.setDouble( "quant_var", quantRailVar != null && quantRailVar != 0 ? quantRailVar : null );
      ns.setDouble( "quant_outlet", quantPump != null && quantPump != 0 ? quantPump : null );
      ns.setDouble( "quant_outlet_var", quantPumpVar != null && quantPumpVar != 0 ? quantPumpVar : null );
      ns.executeUpdate();
      // A newly inserted object joins data here; an updated one is not added a second time.
      if( insert == 0 )
        data.add( this );
      b = true;
    } catch( SQLException e ) {
      log.error( "{}", e );
      JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      // Clearing ID here means a retry does a new INSERT and does not update a row that was never
      // written.
      if( insert == 0 )
        ID = null;
    } finally {
      try {
        if( null != ns )
          ns.close();
      } catch( SQLException e ) {
        log.error( "{}", e );
      }
    }
    return b;
  }

  /**
   * Deletes the row on SettingsDatabase and removes this object from data. An object without an ID
   * was never stored, so for it only the removal from the list happens.
   */
  public boolean deleteAuto() {
    boolean b = false;
    NamedParamStatement ns = null;
    try {
      if( ID != null ) {
        ns = new NamedParamStatement( " DELETE FROM tb_test_pump       WHERE id = :id", SettingsDatabase.getConnection() );
        ns.setLong( "id", ID );
        ns.executeUpdate();
      }
      // Not reached if the DELETE throws, so a failed delete leaves the object in data and returns
      // false. b also stays false when the object was not in data, even if the row was deleted.
      b = data.remove( this );
    } catch( SQLException e ) {
      log.error( "{}", e );
      // Error code 23503 gets the dialog saying dependent records exist; every other code gets the
      // generic dialog asking the user to contact the developer.
      if( e.getErrorCode() == 23503 )
        JOptionPane.showMessageDialog( null, "Существуют зависимые записи!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      else
        JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
    } finally {
      try {
        if( null != ns )
          ns.close();
      } catch( SQLException e ) {
        log.error( "{}", e );
        // A failure while closing also shows the generic dialog, although b may already be true by
        // then.
        JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      }
    }
    return b;
  }

  /**
   * Same flow as deleteAuto, but the DELETE runs on Database.
   */
  public boolean delete() {
    boolean b = false;
    NamedParamStatement ns = null;
    try {
      if( ID != null ) {
        ns = new NamedParamStatement( " DELETE FROM tb_test_pump       WHERE id = :id", Database.getConnection() );
        ns.setLong( "id", ID );
        ns.executeUpdate();
      }
      // Removal is by identity and happens only after the DELETE succeeded or was skipped because
      // ID is null; the result reports whether this instance was actually in data.
      b = data.remove( this );
    } catch( SQLException e ) {
      log.error( "{}", e );
      // Error code 23503 shows the dependent-records message; any other code shows the generic
      // one. In both cases the object stays in data.
      if( e.getErrorCode() == 23503 )
        JOptionPane.showMessageDialog( null, "Существуют зависимые записи!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      else
        JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
    } finally {
      try {
        if( null != ns )
          ns.close();
      } catch( SQLException e ) {
        log.error( "{}", e );
        JOptionPane.showMessageDialog( null, "Непредвиденная ошибка, обратитесь к разработчику!", e.getErrorCode() + "-Ошибка:", JOptionPane.ERROR_MESSAGE );
      }
    }
    return b;
  }

  /** ПЕРЕМЕННЫЕ, НЕ сохраняемые в БД и их геттеры и сеттеры */
  public Boolean getExistsChanges() {
    // Reports a change whenever the flag is set or the object lacks a pumpID or an ID. For
    // example, setExistsChanges(false) on an unsaved object still gives true here.
    return existsChanges || pumpID == null || ID == null;
  }

  public void setExistsChanges( Boolean existsChanges ) {
    // Nothing in this class clears the flag after a save. Objects built by reload start with it
    // set to false.
    this.existsChanges = existsChanges;
  }

  public void setID( Long iD ) {
    // Changing ID changes what the next save does: null makes it INSERT under a new key and append
    // the object to data, while a value makes it UPDATE the row with that id.
    ID = iD;
  }

  public void setPumpID( Long pumpID ) {
    // pumpID is written by every save and is the value reload filters on, so changing it moves the
    // row to another pump's list after the next save.
    this.pumpID = pumpID;
  }

  public boolean isWorking() {
    return working;
  }

  public void setWorking( boolean working ) {
    // Memory only: it starts at false, and no statement in this class reads or writes it.
    this.working = working;
  }

}
