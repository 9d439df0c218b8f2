/*
 * Builds a panel holding a JFreeChart line chart with two series, each in its own dataset with its
 * own renderer on one shared range axis. Pulse is drawn as a thin light red line and pressure as a
 * 3 px black line. Both series are static, so every panel instance draws the same data. Callers
 * clear the series, then add pulse and pressure points. Only pressure points widen the cached
 * range axis, to their minimum and maximum with a margin of 10.
 */
package lanvaLio;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class PnChartPressure extends JPanel implements ActionListener {

	private ValueAxis rangeAxis; // Cached for range updates.

	public PnChartPressure() {
		this.setLayout(new BorderLayout());

		// Set up two data sets
		XYSeriesCollection dataset1 = new XYSeriesCollection(pulseSeries);
		XYSeriesCollection dataset2 = new XYSeriesCollection(pressureSeries);

		// Set up a chart using the first data set
		JFreeChart chart = ChartFactory.createXYLineChart("", "", "", dataset1);
		chart.setAntiAlias(true);
		chart.setBackgroundPaint(null);

		XYPlot plot = (XYPlot) chart.getPlot();
		// Kept so addPressureSample can set the range directly.
		rangeAxis = plot.getRangeAxis();

		plot.getDomainAxis();
		int mapToAxis = 0;
		plot.mapDatasetToRangeAxis(0, mapToAxis);
		XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		plot.setRenderer(renderer);

		XYLineAndShapeRenderer lAndSrenderer = new XYLineAndShapeRenderer();
		lAndSrenderer.setSeriesPaint(0, Color.RED.brighter());
		lAndSrenderer.setSeriesPaint(1, Color.BLUE);
		lAndSrenderer.setSeriesShapesVisible(0, false);
		lAndSrenderer.setSeriesShapesVisible(1, false);

		XYLineAndShapeRenderer lAndSrendererPressureBackground = new XYLineAndShapeRenderer();
		lAndSrendererPressureBackground.setSeriesPaint(0, Color.BLACK);
		lAndSrendererPressureBackground.setSeriesPaint(1, Color.RED);
		lAndSrendererPressureBackground.setSeriesShapesVisible(0, false);
		lAndSrendererPressureBackground.setSeriesShapesVisible(1, false);
		lAndSrendererPressureBackground.setBaseStroke(new BasicStroke((float) 3.0));
		lAndSrendererPressureBackground.setSeriesStroke(0, new BasicStroke((float) 3.0));
		lAndSrendererPressureBackground.setSeriesStroke(1, new BasicStroke((float) 3.0));

		// Add the new data set and its renderer
		plot.setDataset(0, dataset1);
		plot.setRenderer(0, lAndSrenderer);
		// Each dataset index pairs with the renderer set at the same index.
		plot.setDataset(1, dataset2);
		plot.setRenderer(1, lAndSrendererPressureBackground);

		// Turn off the legends
		chart.removeLegend();
		ChartPanel chartPanel = new ChartPanel(chart);
		add(chartPanel);

		chartPanel.setPreferredSize(new java.awt.Dimension(500, 270));


	}

	/**
	 * Static, so created when the class loads, before any constructor wraps them, and shared by
	 * all instances. The false flags keep points in insertion order and make a repeated x value
	 * throw SeriesException, so clearData must run before the same x values are added again.
	 */
	private static XYSeries pulseSeries = new XYSeries("Pulse", false, false);
	private static XYSeries pressureSeries = new XYSeries("Pressure", false, false);

	private double value;

	/**
	 * Scales value by a random factor from 0.90 up to but not including 1.10. It adds value as
	 * pulse and value + 5 as pressure, both at the current time in milliseconds modulo 100000.
	 * These points leave minValue, maxValue and the axis range untouched.
	 */
	public void actionPerformed(ActionEvent e) {
		// Add a new value to each of the two data sets

		double factor = 0.90 + (0.2 * Math.random());
		value *= factor;

		pulseSeries.add(System.currentTimeMillis() % 100000, value);
		pressureSeries.add(System.currentTimeMillis() % 100000, value + 5);

	}

	// These values should track the range of the visible data
	private double minValue = Double.MAX_VALUE;
	private double maxValue = Double.MIN_VALUE;
	
	/**
	 * Resets the bounds so later pressure samples define the range afresh.
	 */
	public final void clearData(){
		pulseSeries.clear();
		pressureSeries.clear();
		minValue = Double.MAX_VALUE;
		maxValue = Double.MIN_VALUE;
	}
	
	/**
	 * Static and without range tracking, so pulse points outside the pressure-based range are not
	 * shown.
	 */
	public static void addPulseSample(int x, int y){
		pulseSeries.add(x, y);
	}

	public final void addPressureSample(int x, double y){
		pressureSeries.add(x, y);
		
		minValue = Math.min(minValue, y);
		maxValue = Math.max(maxValue, y);
		// The range only grows until clearData; e.g. pressures from 595 to 605 give an axis of 585
		// to 615.
		rangeAxis.setRange(minValue-10, maxValue+10);

	}

	/**
	 * Opens a chart frame; unlike FrChartPressure.main it loads no readings.
	 */
	public static void main(String[] args) {
		/* Set the Nimbus look and feel */
		/* If Nimbus is not available, stay with the default look and feel. */
		try {
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(FrChartPressure.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(FrChartPressure.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(FrChartPressure.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(FrChartPressure.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}

		/* Create and display the form */
		java.awt.EventQueue.invokeLater(new Runnable() {

			public void run() {
				FrChartPressure ap = new FrChartPressure();
				ap.setVisible(true);
			}
		});
	}
	
}
