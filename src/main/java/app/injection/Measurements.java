/*
 * Static helpers for the injector test screens, with no instance state. Fixed value lists fill
 * combo boxes through the setup methods, which also add autocompletion. Window, split-pane and
 * table layouts are saved to and restored from Database settings under keys that start with the
 * component's name, so components without a name are never persisted. ISA lookups read an
 * injector's plus-separated ISA string. queryCriClass reads tolerance tables through
 * SettingsDatabase, and buildReport uses it to write a plain-text report of TestPlan.data results,
 * which sanitizeReport can then reduce to a shorter form.
 */
package app.injection;

import app.db.Database;
import app.db.NamedParamStatement;
import app.db.SettingsDatabase;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;
import org.jdesktop.swingx.autocomplete.ObjectToStringConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Measurements {
	
	private static final Logger logger = LoggerFactory.getLogger(Measurements.class);
	
	   public static final Integer[] stepValues  = {0,50,100,200,500,1000};

	   /**
	    * Has 255 slots, filled in the static block and offered by setupIndexCombo.
	    */
	   private static Integer[] indexValues  = new Integer[0xff];
	   
	static {
		String[]  criCodes      = { "- - -", "CRIN1", "CRIN2", "CRIN3", "CRI1", "CRI1.6", "CRI2.0", "CRI2.1", "CRI2.2"};
		Integer[] criCodeValues = { 0, 1, 2, 3, 10, 16, 20, 21, 22};
		String[]  ohmValues     = { "AUTO", "> 2.5 Ω", "1.6 .. 2.5 Ω", "1 .. 1.5 Ω", "< 1 Ω"};
		// Writes each index 0..253 into its own slot. The four assignments below then overwrite
		// slots 251..254, so the list reads 0..250 followed by 500, 750, 1000, 1250.
		for(int i=0; i<0xfe;i++) {
			indexValues[i] = i;
		}
		indexValues[0xfb] = 500;
		indexValues[0xfc] = 750;
		indexValues[0xfd] = 1000;
		indexValues[0xfe] = 1250;
		Integer[] sideOff       = {-1, 0, 1, 2};
		String[]  sideOffLabels = {"Откл. Все", "Вкл. Все", "Вкл. №1", "Вкл. №2"};
	}
	
	   public static final Integer[] timingValues  = {50,100, 150, 200,250, 300,350, 400,450,500,550, 600,650, 700, 750, 800, 850, 900, 950, 1000, 2000, 3000, 4000, 5000};
	   public static final Integer[] currentValues = {500, 750, 900, 1000, 1100, 450, 400};
	   
	   public static final String[]  brands        = {"- - -", "BOSCH", "DELPHI", "SIEMENS", "DENSO"};

	   public static final String[]  typeCodes     = { "- - -", "LT", "DL", "VL", "EM", "LL", "VE", "TL", "TP", "ST", "KEM"};
	   public static final String[]  voltageClasses  = { "- - -", "14V", "14V-NKW",
		        "28V", "28V-01", "28V-02", "28V-03", "28V-04", "28V-05", "28V-06", "28V-07", "28V-08", "28V-09", "28V-10",
		        "28V-11", "28V-12", "28V-13", "28V-14", "28V-15", "28V-16", "28V-17", "28V-18", "28V-19", "28V-20", 
		        "28V-21", "28V-22", "28V-LH", "28V-NA", "28V-NAHH", "DFI-01", "GX-01", "GX-02"
		    };
	   public static final String[]  actuatorTypes = { "SOLENOID", "PIEZO"};
	   /** Actuation profile types; the index is the profile type (1 solenoid, 2 piezo). */
	   public static final String[]  profileTypes  = { "- - -", "SOLENOID", "PIEZO"};
	   
	   public static final Integer[] pressureValues = { 10, 40, 100, 250, 500, 1000, 2000, 5000};
	   public static final Integer[] currentValuesExt = { 500, 750, 900, 1000, 1100, 450, 400, 2000};
	   
	   /**
	    * Settings keys are the frame name plus a suffix. The extended state is always stored, but
	    * location and size only while the frame is NORMAL, so the bounds of a maximized frame
	    * never replace the saved normal bounds.
	    */
	   public static void saveFrameState(JFrame frame) {
		   
		   if( frame.getName() == null ) return;
		   Database.saveSetting(frame.getName() + "_ExtendedState", String.valueOf(frame.getExtendedState()));
		   if( frame.getExtendedState() != JFrame.NORMAL )
			   return;
		   Database.saveSetting(frame.getName() + "_Location_X", String.valueOf(frame.getLocation().x));
		   Database.saveSetting(frame.getName() + "_Location_Y", String.valueOf(frame.getLocation().y));
		   Database.saveSetting(frame.getName() + "_Size_WIDTH", String.valueOf(frame.getWidth()));
		   Database.saveSetting(frame.getName() + "_Size_HEIGHT", String.valueOf(frame.getHeight()));

	   }

	   /**
	    * Each step has its own try because a missing setting makes Integer.valueOf throw, and that
	    * should skip only that step. The extended state is applied last, after the normal bounds
	    * are set, so a restored maximized frame still keeps sensible bounds to return to.
	    */
	   public static void restoreFrameState(JFrame frame) {
		   if( frame.getName() == null ) return;
		   try {
			   frame.setLocation(Integer.valueOf(Database.getSetting(frame.getName() + "_Location_X")), Integer.valueOf((Database.getSetting(frame.getName() + "_Location_Y"))));
		   }catch(Exception e) {}
		   try {
			   frame.setSize(Integer.valueOf(Database.getSetting(frame.getName() + "_Size_WIDTH")), Integer.valueOf(Database.getSetting(frame.getName() + "_Size_HEIGHT")));
		   }catch(Exception e) {}
		   try {
			 
			   frame.setExtendedState(Integer.valueOf(Database.getSetting(frame.getName() + "_ExtendedState")));
		   }catch(Exception e) {}
		   
	   }

	   public static void saveSplitPane(JSplitPane pane) {
		   if( pane.getName() == null ) return;
		   Database.saveSetting(pane.getName() + "_DividerLocation", String.valueOf(pane.getDividerLocation()));
	   }
	   
	   /**
	    * A missing or empty setting falls back to a divider at 300 px and stores that at once. An
	    * unparsable value takes the same fallback and is also logged.
	    */
	   public static void restoreSplitPane(JSplitPane pane) {
		   if( pane.getName() == null ) return;
		   try {
			   if(Database.getSetting(pane.getName() + "_DividerLocation") == null || Database.getSetting(pane.getName() + "_DividerLocation").isEmpty()) {
				   pane.setDividerLocation(300);
				   saveSplitPane(pane);
			   }else
				   pane.setDividerLocation(Integer.valueOf(Database.getSetting(pane.getName() +  "_DividerLocation")));
		   }
		   catch(Exception e) {
			   pane.setDividerLocation(300);
			   saveSplitPane(pane);
			   logger.error("restoreSplitPane ", e.fillInStackTrace());
		   }
	   }
	   
	   /**
	    * Stores, for each view position i, the position under the key of the model index shown
	    * there, and the width under the key of the view position. For example, if model column 2
	    * is shown first, "__INDEX_COL2" becomes "0" and "__WITH_COL0" gets that column's width.
	    */
	   public static void saveColumnState(JTable tableView) {
		   if( tableView.getName() == null ) return;
		   for(int i=0; i< tableView.getColumnCount();i++) {
			   Database.saveSetting(tableView.getName() +  "__INDEX_COL" + tableView.convertColumnIndexToModel(i), String.valueOf(i));
			   Database.saveSetting(tableView.getName() +  "__WITH_COL"  + i, String.valueOf(tableView.getColumnModel().getColumn(i).getWidth()));
		   }
	   }
	   
	   /**
	    * Turning off automatic column creation keeps a later model change from rebuilding the
	    * columns and losing the order and widths restored here. Styling and row height apply even
	    * to unnamed tables; only the layout restore needs a name.
	    */
	   public static void restoreTable(JTable tableView) {
		   tableView.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		   
		   tableView.setAutoCreateColumnsFromModel(false);
		   tableView.setShowHorizontalLines(true);
		   tableView.setShowVerticalLines(true);
		   // getRGB is turned into a decimal string so Color.decode can read it back, which gives
		   // an opaque colour built from the theme's red, green and blue.
		   tableView.setGridColor(Color.decode(String.valueOf(UIManager.getColor("textInactiveText").getRGB())));
		   // Makes rows 1.5 times the font size, so a 12 pt font gives 18 px rows.
		   tableView.setRowHeight(tableView.getFont().getSize() + tableView.getFont().getSize()/2);
		   if( tableView.getName() == null ) return;

		   for(int i=0; i< tableView.getColumnModel().getColumnCount();i++) {
			   // Skips model columns that have no view column. Each one still shown is moved from
			   // where it sits now to its saved view position.
			   if( tableView.convertColumnIndexToView(i) < 0 ) continue;
			   if(Database.getSetting(tableView.getName() +  "__INDEX_COL" + i) != null && !Database.getSetting(tableView.getName() +  "__INDEX_COL" + i).isEmpty() ) { 
			       tableView.moveColumn(tableView.convertColumnIndexToView(i), Integer.parseInt(Database.getSetting(tableView.getName() + "__INDEX_COL" + i)));
			   }
		   }
		   // The width keys are indexed by view position, and getColumn(i) is also in view order,
		   // so widths follow the order restored above.
		   for(int i=0; i< tableView.getColumnModel().getColumnCount();i++) {
			   if(Database.getSetting(tableView.getName() +  "__WITH_COL" + i) != null && !Database.getSetting(tableView.getName() +  "__WITH_COL" + i).isEmpty()) {
				   tableView.getColumnModel().getColumn(i).setPreferredWidth(Integer.parseInt(Database.getSetting(tableView.getName() + "__WITH_COL" + i)));
				   // The maximum width is set to the saved width for a moment and lifted again in
				   // the next loop, so the columns stay resizable by the user.
				   tableView.getColumnModel().getColumn(i).setMaxWidth(Integer.parseInt(Database.getSetting(tableView.getName() + "__WITH_COL" + i)));
		       }
		   }
		   for(int i=0; i< tableView.getColumnModel().getColumnCount();i++) {
			   tableView.getColumnModel().getColumn(i).setMaxWidth(Integer.MAX_VALUE);
		   }
	   }
	   
		/**
		 * Keeps the combo's current model and only adds autocompletion, showing null items as
		 * "---". The old selection is put back only when it is one of the brands.
		 */
		public static void decorateBrandCombo(JComboBox comboBase) {
			Object itemTemp = comboBase.getSelectedItem();
			AutoCompleteDecorator.decorate(comboBase, new ObjectToStringConverter() {		
				@Override
				public String getPreferredStringForItem(Object item) {
					return item == null ? "---" : String.valueOf(item);
				}
			});
			if( contains2(brands, itemTemp) )
				comboBase.setSelectedItem(itemTemp);
		}

		 /**
		  * Installing a new DefaultComboBoxModel built from an array selects its first entry. The
		  * old selection is saved first and put back only when it is still one of the new values.
		  * The timing, step and index setups below follow the same pattern.
		  */
		 public static void setupPressureCombo(JComboBox comboBase)
		  {
		    Object itemTemp = comboBase.getSelectedItem();
		    comboBase.setModel(new DefaultComboBoxModel(pressureValues));
		    AutoCompleteDecorator.decorate(comboBase, new ObjectToStringConverter()
		    {
		      @Override
		      public String getPreferredStringForItem(Object item)
		      {
		        return String.valueOf(item);
		      }
		    });
		    if (contains2(pressureValues, itemTemp)) {
		      comboBase.setSelectedItem(itemTemp);
		    }
		  }
		   
		public static void setupTimingCombo(JComboBox spinner) {
			Object itemTemp = spinner.getSelectedItem();
			spinner.setModel(new DefaultComboBoxModel(timingValues));
			AutoCompleteDecorator.decorate(spinner, new ObjectToStringConverter() {		
				@Override
				public String getPreferredStringForItem(Object item) {
					return String.valueOf(item);
				}
				});
			if( contains2(timingValues , itemTemp) )
				spinner.setSelectedItem( itemTemp );
		}

		public static void setupStepCombo(JComboBox spinner) {
			Object itemTemp = spinner.getSelectedItem();
			spinner.setModel(new DefaultComboBoxModel(stepValues));
			AutoCompleteDecorator.decorate(spinner, new ObjectToStringConverter() {		
				@Override
				public String getPreferredStringForItem(Object item) {
					return String.valueOf(item);
				}
				});
			if( contains2(stepValues , itemTemp) )
				spinner.setSelectedItem( itemTemp );
		}

		public static void setupIndexCombo(JComboBox spinner) {
			Object itemTemp = spinner.getSelectedItem();
			spinner.setModel(new DefaultComboBoxModel(indexValues));
			AutoCompleteDecorator.decorate(spinner, new ObjectToStringConverter() {		
				@Override
				public String getPreferredStringForItem(Object item) {
					return String.valueOf(item);
				}
				});
			if( contains2(indexValues , itemTemp) )
				spinner.setSelectedItem( itemTemp );
		}
		   
		/**
		 * The selection is not kept here. The indexed list has (2000-100)/10 + 1 = 191 entries:
		 * 100, 110, ..., 2000.
		 */
		public static void setupCurrentCombo(JComboBox spinner, boolean indexed) {
			if( !indexed ) {
				spinner.setModel(new DefaultComboBoxModel(currentValues));
			}
			else {
				// 100 .. 2000 in steps of 10
				Integer[] values = new Integer[ (2000-100)/10 + 1 ];
				int k = 100;
				for(int i=0;i<values.length;i++) {
					values[i] = k;
					k += 10;
				}
				spinner.setModel(new DefaultComboBoxModel(values));
			}
			AutoCompleteDecorator.decorate(spinner, new ObjectToStringConverter() {		
				@Override
				public String getPreferredStringForItem(Object item) {
					return String.valueOf(item);
				}
				});
		}
		
		
		/**
		 * Compares by identity or equals, so boxed numbers above the Integer cache still match,
		 * and a null v matches a null element.
		 */
		public static  <T> boolean contains2(final T[] array, final T v) {
		    for (final T e : array)
		        if (e == v || v != null && v.equals(e))
		            return true;

		    return false;
		}
		
		/**
		 * Uses the same matching as contains2 and returns the first matching position, or -1.
		 */
		public static <T> int indexOf( T[] array, T v ) {
			for(int i=0; i<array.length;i++)
				if (array[i] == v || v != null && v.equals(array[i])) 
					return i;
			 return -1;
		}
		
		
		/**
		 * Looked up by a 1-based byte counter, so only positions 1..19 are used. Entries from 10
		 * upward are two subscript characters.
		 */
		static private String[] subscriptDigits = {"₀" , "₁" , "₂" , "₃" , "₄" , "₅" , "₆" , "₇" , "₈" , "₉", "₁₀", "₁₁", "₁₂", "₁₃", "₁₄", "₁₅", "₁₆", "₁₇", "₁₈", "₁₉"};
		
		/**
		 * Prints each byte as "0x" and uppercase hex without padding, so {10, 255} gives "0xA
		 * 0xFF". Buffers longer than four bytes get a subscript position after each of their first
		 * 19 bytes, e.g. "0x1₁ 0x2₂ ...". Later bytes get none. The final trim removes the leading
		 * space.
		 */
		public static String formatHexBytes(int[] buffer) {
			StringBuilder builder = new StringBuilder();
			int counter = 0;
			for(int b : buffer) {
				builder.append( " 0x" ).append(Integer.toHexString(0xff & b).toUpperCase());
				counter ++;
				if( buffer.length > 4 && counter < 20) {
					builder.append(subscriptDigits[counter]);
				}
			}
			return builder.toString().trim();
		}
		

		/**
		 * Same hex form as formatHexBytes, without subscripts. Each value is masked to its low
		 * byte first, so 0x1FF prints as "0xFF".
		 */
		public static String formatHexList(LinkedList<Integer> buffer) {
			StringBuilder builder = new StringBuilder();
			int[] tmp = new int[buffer.size()];
			for(int i=0; i<buffer.size();i++) {
				tmp[i] = buffer.get(i)& 0xff;
			}
					

			for(int b : tmp)
				builder.append( " 0x" ).append(Integer.toHexString(b).toUpperCase());
			return builder.toString().trim();
		}
		
		
   public static final boolean equalsNullSafe(Object o1, Object o2) {
	    if (o1 == o2) return true;

	    if ( o1 == null && o2 == null ) return true;

	    if ( o1 == null || o2 == null ) return false;

	    return o1.equals(o2);

	}
   
   
   public static String buildVersion() {
	   StringBuilder builder = new StringBuilder();
	   builder.append("v ");
	   Properties prop = new Properties();
	    try (InputStream in = ClassLoader.getSystemClassLoader().getResourceAsStream("resources/version.properties")) {
			prop.load( in );
			builder.append(prop.getProperty("Application.buildreliase")).append(prop.getProperty("Application.buildnumber")).append(" ").append(prop.getProperty("Application.builddate"));
		} catch (IOException | NullPointerException e) {
			logger.error("", e);
		}
	    return builder.toString();
   }
   
   /**
    * Changes only look-and-feels that define a "defaultFont" entry, replacing it with the same
    * font at the given point size.
    */
   public static void setDefaultFontSize( float size ) {
	   if( UIManager.getLookAndFeelDefaults().getFont("defaultFont") != null )
		   UIManager.getLookAndFeelDefaults().put( "defaultFont", UIManager.getLookAndFeelDefaults().getFont("defaultFont").deriveFont(size));
   }
   
   
   /**
    * Scales by 10^places, rounds half up to a long, then scales back, so 2.36 with one place
    * becomes 23.6, then 24, then 2.4. A negative place count is rejected.
    */
   public static double roundTo( double value, int places)
   {
       if (places < 0) throw new IllegalArgumentException();

       long factor = (long) Math.pow(10, places);
       return (double) Math.round(value * factor) / factor;
   }
   
	/**
	 * Each column gets the widest preferred width among its rendered cells plus 8 px, and never
	 * less than 64 px. The header is not measured, so an empty table gives every column 64 px.
	 */
	public static void fitColumnWidths(JTable table) {
		TableColumnModel columnModel = table.getColumnModel();
		for (int col = 0; col < table.getColumnCount(); col++) {
			int maxwidth = 64;
			for (int row = 0; row < table.getRowCount(); row++) {
				TableCellRenderer renderer = table.getCellRenderer(row, col);
				Component comp = table.prepareRenderer(renderer, row, col);
				maxwidth = Math.max(comp.getPreferredSize().width + 8, maxwidth);
			}
			columnModel.getColumn(col).setPreferredWidth(maxwidth);
		}
	}
   
    /**
     * Selection is posted with invokeLater so it runs after the rest of the focus event is
     * handled, which could otherwise replace the selection. Components that are not JTextField are
     * ignored.
     */
    public static void selectAllOnFocus(FocusEvent evt) {
        
        if(evt.getComponent() instanceof JTextField) {
          	Component field= evt.getComponent();
          	SwingUtilities.invokeLater(new Runnable() {
        	@Override
        	public void run() {
        		((JTextField)field).selectAll();
        	}});
        	
        }
    }
    
    /**
     * alpha runs from 0 to 1 and is scaled to 0..255 with rounding, so 0.5 gives 128. Values
     * outside that range make the Color constructor throw.
     */
    public static Color withAlpha(Color c, float alpha) {
    	int r = c.getRed();
    	int g = c.getGreen();
    	int b = c.getBlue();
    	return new Color(r, g, b, (int)(alpha * 0xff + 0.5));
    }
    
    
	/**
	 * The ISA string is split on "+". Segment 1 holds ";"-separated keys and segment 2 the
	 * matching classes, at the same index. For example, with "x+10;20;30+A;B;C" and value "20",
	 * the result is "B". An unknown key gives "-", and missing input or fewer than three segments
	 * gives "".
	 */
	public static String lookupIsaClass(Injector injector, String value) {
		String result = "";
			if( injector == null || injector.getIsa() == null || injector.getIsa().isEmpty() || 
					value == null || value.isEmpty() ) return result;
    		String[] tmp = injector.getIsa().split("\\+");
    		if( tmp.length < 3 ) return result;
    		String[] from = tmp[1].split("\\;");
    		String[] to = tmp[2].split("\\;");
    		int index = indexOf(from, value );
    		if(  index >= 0 ) {
    			result = to[index];
    		}else 
    			result = "-";
			return result;
	}
	
	/**
	 * Same layout as lookupIsaClass, but the index is clamped to the range of keys that parse as
	 * positive integers. With keys "0;5;10;15", min is 1 and max is 3. So "0" maps to index 1,
	 * "15" to 3, and an unknown key (index -1) to min. If no key is positive, the result is "-".
	 */
	public static String lookupIsaClassBounded(Injector injector, String value) {
		String result = "";
		if( injector == null || injector.getIsa() == null || injector.getIsa().isEmpty() || 
				value == null || value.isEmpty() ) return result;
		String[] tmp = injector.getIsa().split("\\+");
		if( tmp.length < 3 ) return result;
		String[] from = tmp[1].split("\\;");
		String[] to = tmp[2].split("\\;");
		int index = -1;
		// 16 is only a starting value above any real index; the loop replaces it whenever max is
		// set.
		int min = 16;
		int max = -1;
		for(int i=0;i<from.length;i++) {
			try {
				if( Integer.valueOf(from[i]) > 0 ) {
					min = Math.min(i, min);
					max = Math.max(i, max);
				}
			}catch(Exception e) {}
			
		}
		if( max < 0 ) return "-";
		if( (index = indexOf(from, value )) >= max ) {
			index = max;
		}
		
		if( index <= min ) {
			index = min;
		}
				
		// After clamping, index is at least min, which is not negative, so this test passes once
		// some key is positive.
		if(  index >= 0 ) {
			result = to[index];
		}else 
			result = "-";
		return result;
	}
    
	/**
	 * Looks the number up as text among the segment-1 keys and returns the integer at the same
	 * index in segment 3, so the ISA string needs at least four segments. A non-positive value, an
	 * unknown key or an unparsable target gives 0.
	 */
	public static int lookupIsaValue(Injector injector, int value) {
		int result = 0;
			if( injector == null || injector.getIsa() == null || injector.getIsa().isEmpty() || value <= 0 ) return result;
    		String[] tmp = injector.getIsa().split("\\+");
    		if( tmp.length <= 3 ) return result;
    		String[] from = tmp[1].split("\\;");
    		String[] to = tmp[3].split("\\;");
    		int index = indexOf(from, String.valueOf(value) );
    		if(  index >= 0 ) {
    			try {
				result = Integer.valueOf(to[index]);
    			}catch(Exception e) {logger.error("", e); }
    		}else 
    			result = 0;
			return result;
	}
	
	/**
	 * Reads only the first four entries, so the array needs at least four. Zeros are skipped and
	 * the first non-zero value starts the minimum, e.g. {0, 3, 1.5, 2} gives 1.5. If all four are
	 * zero, the result is 0.
	 */
	public static double minNonZero( double values[] ) {
		double result = 0;
		for(int i=0; i<4;i++)
			if( values[i] != 0 ) {
				if(result == 0) 
					result = Math.max(values[i], result);
				else
					result = Math.min(values[i], result);
				}
		return result;
	}
	
	/**
	 * One test's measured result with, for each of three classes, a nominal value and two
	 * tolerances. queryCriClass uses Min as the tolerance for the first row and Max for every
	 * later one.
	 */
	static final class CriRow {
		Double result;
		double class01Val;
		double class01Min;
		double class01Max;
		double class02Val;
		double class02Min;
		double class02Max;
		double class03Val;
		double class03Min;
		double class03Max;
		
		public CriRow(Double result, double class01Val, double class01Min, double class01Max, double class02Val, double class02Min, double class02Max, double class03Val, double class03Min, double class03Max) {
			this.result = result;
			this.class01Val = class01Val;
			this.class01Min = class01Min;
			this.class01Max = class01Max;
			this.class02Val = class02Val;
			this.class02Min = class02Min;
			this.class02Max = class02Max;
			this.class03Val = class03Val;
			this.class03Min = class03Min;
			this.class03Max = class03Max;
		}
		
		
	}
	
	/**
	 * The class names come from the CRI row of the injector of the first TestPlan. For each plan,
	 * only the first tb_test_cri row is used, and a null result for the given position counts as
	 * 0.0. A class passes when every row lies within val±tolerance. The first passing class, in
	 * order 01, 02, 03, is returned, or "" when none passes. With no rows, the class01 name is
	 * returned.
	 */
	public static String queryCriClass( int index ) {
		String result = "";
		
		String[]  classes = new String[] {"", "", ""};
		Long injector = TestPlan.data.get(0).getInjector();
		try( NamedParamStatement stmt = new NamedParamStatement("SELECT * FROM tb_injector_cri WHERE injector_id = :id", SettingsDatabase.getConnection()) ) {
			stmt.setLong("id", injector);
			try(
				ResultSet res = stmt.executeQuery();) {
				if( res.next() ) {
					classes[0] = res.getString("class01");
					classes[1] = res.getString("class02");
					classes[2] = res.getString("class03");
				}
				
			} catch (SQLException e) {logger.error("", e);}
			
		} catch (SQLException e) { logger.error("", e);
		}		
		
		ArrayList<CriRow> rows = new ArrayList<CriRow>();
		// One statement is reused for all plans; only its id parameter is changed before each
		// query.
		try( NamedParamStatement stmt = new NamedParamStatement("SELECT * FROM tb_test_cri WHERE test_id = :id", SettingsDatabase.getConnection()) ) {
			for(TestPlan plan : TestPlan.data ) {
				stmt.setLong("id", plan.getID());
				try(
					ResultSet res = stmt.executeQuery();) {
					if( res.next() ) {
						
						rows.add(new CriRow(plan.getResult(index) == null ? 0.0 : plan.getResult(index), 
								 res.getDouble("class01_val"), res.getDouble("class01_min"), res.getDouble("class01_max"),
								 res.getDouble("class02_val"), res.getDouble("class02_min"), res.getDouble("class02_max"),
								 res.getDouble("class03_val"), res.getDouble("class03_min"), res.getDouble("class03_max")));
					}
					
				} catch (SQLException e) {logger.error("", e);}
			}
			
		} catch (SQLException e) { logger.error("", e);
		}

		int[] classCheck  = new int[] {0,0,0};
		for(int i=0; i< rows.size();i++) {
			CriRow row  = rows.get(i);
			if( i==0 ) {
				// Example: with class01Val 10 and class01Min 1, a result of 10.5 lies in [9, 11]
				// and counts for class 1.
				if( row.class01Val - row.class01Min <= row.result && row.result <= row.class01Val + row.class01Min ) classCheck[0]++;
				if( row.class02Val - row.class02Min <= row.result && row.result <= row.class02Val + row.class02Min ) classCheck[1]++;
				if( row.class03Val - row.class03Min <= row.result && row.result <= row.class03Val + row.class03Min ) classCheck[2]++;
			}else {
				if( row.class01Val - row.class01Max <= row.result && row.result <= row.class01Val + row.class01Max ) classCheck[0]++;
				if( row.class02Val - row.class02Max <= row.result && row.result <= row.class02Val + row.class02Max ) classCheck[1]++;
				if( row.class03Val - row.class03Max <= row.result && row.result <= row.class03Val + row.class03Max ) classCheck[2]++;
			}
		}
		for( int i=0;i<3;i++) {
			if( classCheck[i] == rows.size() ) {
				result = classes[i];
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * If either setting is missing or empty, both are reset together, to 50 and 0.
	 */
	public static void ensureFilterDefaults(){
        if(Database.getSetting("FILTER_LIMIT") == null || Database.getSetting("FILTER_LIMIT").isEmpty()
        || Database.getSetting("FILTER_WORK") == null || Database.getSetting("FILTER_WORK").isEmpty()) {
        	Database.saveSetting("FILTER_LIMIT", "50");
        	Database.saveSetting("FILTER_WORK", "0");
        }
           
	}

	/**
	 * Only runs when TestPlan.data is not empty and has results; otherwise the builder comes back
	 * empty. Any exception is logged, and the text built up to that point is still returned.
	 */
	public static StringBuilder buildReport(Injector injector, boolean[] selection, Long time ){
		StringBuilder builder = new StringBuilder();
		if(!TestPlan.data.isEmpty() && TestPlan.isExistsResult())
			try {
				StringBuilder logBuilder = new StringBuilder();
				int sn = 0;
				// sn is counted before the skip, so it stays the 1-based injector position even
				// when earlier positions are not selected.
				for(boolean v : selection ) {
					sn++;
					if( !v ) continue;
				builder.append(Database.getSetting("COMPANY_NAME"));
				builder.append("\n");
				builder.append("Оператор: ").append( Database.getSetting("OPER_NAME")).append("\n");
				builder.append("Телефон: ").append( Database.getSetting("COMPANY_PHONE")).append("\n");
				Date date;
				// A null or zero time means the current time is printed.
				if(time != null && time != 0)
					 date = new Date(time);
				else
					 date = new Date();
	            builder.append("Дата: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)).append("\n");
				builder.append("Форсунка: ").append(injector.getName()).append("\n");
				// Each call queries the database again for one position. Only the result for the
				// current sn is printed.
				String cri1class = queryCriClass(1);
				String cri2class = queryCriClass(2);
				String cri3class = queryCriClass(3);
				String cri4class = queryCriClass(4);
				builder.append("# ").append(sn).append("    :S/N: ")
				.append( sn == 4 ? injector.getSerialNumb4()+(cri4class.isEmpty() ? "" : " (Класс: "+cri4class+")") :
					     sn == 3 ? injector.getSerialNumb3()+(cri3class.isEmpty() ? "" : " (Класс: "+cri3class+")") :
					     sn == 2 ? injector.getSerialNumb2()+(cri2class.isEmpty() ? "" : " (Класс: "+cri2class+")") :
					     injector.getSerialNumb1()+(cri1class.isEmpty() ? "" : " (Класс: "+cri1class+")"));
				builder.append("\n");
					builder.append("  -------------------------  ").append("\n");;
					for( TestPlan test : TestPlan.data ) {
						if(!test.isSelected()) continue;
						// Code tests (IMA, ISA, QR, IIC, C2I, C3I) go to logBuilder and are
						// printed after the measurement lines. Names containing "C2I-" or "C3I-"
						// are left out entirely.
						if( test.getName().equals("IMA") ) {
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getIMACode(sn) ).append("\n");
						}else
						if( test.getName().equals("ISA") ) {
							// ISA is left out for a position that already has an IMA code. Without
							// an ISA power, the injector's general power is printed with "V".
							// Otherwise the class looked up by lookupIsaClass is printed in
							// parentheses.
							if( injector.getIMACode(sn) != null && !injector.getIMACode(sn).isEmpty() ) continue;
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getISAPower(sn) == null ? injector.getPower()+"V" : injector.getISAPower(sn)+"("+lookupIsaClass(injector, String.valueOf( injector.getISAPower(sn)))+")" ).append("\n");
						}else
						if( test.getName().equals("QR") ) {
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getDensoCode(sn) ).append("\n");
						}else
						if( test.getName().equals("IIC") ) {
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getSiemensCode(sn) ).append("\n");
						}else
						if( test.getName().equals("C2I") ) {
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getC2iCode(sn) ).append("\n");
						}else
						if( test.getName().equals("C3I") ) {
							logBuilder.append(String.format("%3s", test.getName())).append(" ").append( injector.getC3iCode(sn) ).append("\n");
						}else
						if( test.getName().contains("C3I-") || test.getName().contains("C2I-") ) {
							continue;  // пропускаем вывод тестов C2I-/C3I-
						}else {
						builder.append(String.format("%3s", test.getName())).append(" ");
						if(test.getResult(sn) != null) {
							Double value = roundTo(test.getResult(sn), 1);
							Double fill = roundTo(test.getFilling(), 1);
							Double var  = roundTo(test.getVariation(), 1);
							// Commas are replaced by dots so locales with a comma decimal
							// separator print the same text.
							builder.append(String.format("%5.1f ±% 5.1f = %5.1f", fill, var, value).replaceAll(",", "."));
							// Marks results outside nominal ± variation, using the rounded values.
							// For example, fill 10.0 with var 2.0 and value 12.5 gives 12.5 >
							// 12.0, so "[X]" is printed.
							if (value > (fill + var)) {
								builder.append("[X]");
							}else
							if (value < (fill - var) ) {
								builder.append("[X]");
							}
							
						}
						builder.append("\n");
						}
					}
				if(logBuilder.length() > 0) {
					builder.append("  -------------------------  ").append("\n");
					builder.append(logBuilder);
				}
				if( injector != null && injector.getNote(sn) != null  && !injector.getNote(sn).isEmpty()) {
					builder.append("  -------------------------  ").append("\n");
					builder.append("  ").append("Примечание:").append("\n");
					builder.append(injector.getNote(sn));
				}	
				builder.append("\n  -------------------------  ").append("\n");
				}
			} catch (Exception e) {
				logger.error("", e);
			}

		return builder;
	}
	
	/**
	 * Decodes the whole file as CP1251. Returns null when the file does not exist or cannot be
	 * read.
	 */
	public static String readFileCp1251(String path) {
		String text=null;
		if (new File(path).exists())
			try {
				text = new String (Files.readAllBytes( Paths.get(path) ), "CP1251"); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		return text;
	}


	/**
	 * Output starts with a NUL char. The first three lines are always dropped whatever they hold,
	 * as are blank lines and the operator, phone and date lines. Failing measurement lines (with
	 * "=" and "[X]") get char 0x05 after each "=". A null input throws inside the try, so the
	 * method returns null.
	 */
	public static String sanitizeReport(String s) {
		try {
			String[] arr = s.replaceAll("\r", "").split("\n");
			StringBuilder builder = new StringBuilder();
			builder.append((char)0);
			for(int i=0; i<arr.length;i++) {
				String line = arr[i];
				if( i < 3) continue;
				if( line.isEmpty()) continue;
				if( line.contains("Оператор:" )) continue;
				if( line.contains("Телефон:" )) continue;
				if( line.contains("Дата:" )) continue;
				
				if( line.contains("±") ) line = line.replaceAll("±", "~");
				if( line.contains("Форсунка:") ) line = line.replaceAll("Форсунка:", "Injector:");
				if( line.contains("=") && line.contains("[X]") ) line = line.replaceAll("=", "="+(char)0x05);
				builder.append(line.trim()).append("\n");
			}
			
			return builder.toString();
					
		}catch(Exception e ) {
			e.printStackTrace();
		}
		return null;
	}

	
	
}
