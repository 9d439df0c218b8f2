/*
 * Opens a window holding the pressure chart, and in main replays 500 recorded readings into it.
 * The readings are cleaned first. The mean of the small steps between neighbours becomes a limit,
 * and larger jumps are clipped to it in place while an untouched copy is kept. A one-dimensional
 * Kalman filter then smooths the clipped readings; it is seeded with the mean of the first 20 of
 * them and keeps its state in static fields. Each clipped reading is plotted as pulse and each
 * filter output as pressure, and both are printed.
 */
package lanvaLio;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class FrChartPressure extends JFrame {
	/**
	 * Reassigned by every constructor call; main reads it only after building the frame, so it
	 * refers to that frame's panel.
	 */
	private static PnChartPressure chartPanel;

	/**
	 * The ratio to processNoise fixes where the gain settles: with 100 and 4 the predicted
	 * variance converges to about 22.1 and the gain to about 0.18, so each reading moves the
	 * estimate by roughly a fifth of its error.
	 */
	private static double measureNoise = 100;
	private static double processNoise = 4;
	private static double predictedVariance=0; //predicted error variance
	private static double kalmanGain=0;  //between zero and one, 0 effectively ignores new reading
	private static double variance=1;  //starts high
	private static double priorEstimate=0;  //first guess
	private static double lastEstimate=0;  //last known value

	/**
	 * main overwrites this with the mean of the first 20 clipped readings before the first filter
	 * step.
	 */
	private static double estimate=127; //initial guess

	public FrChartPressure() {
		chartPanel = new PnChartPressure();

		// Closing disposes only this window; nothing here ends the process explicitly.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Add the main panel
		getContentPane().setLayout(new GridBagLayout());
		// A single cell filling both ways with weight 1, so the chart takes the whole frame less a
		// 3 px margin.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.insets = new Insets(3, 3, 3, 3);
		getContentPane().add(chartPanel, gbc);
		// Set main panel size
		setSize(new Dimension(818, 647));
		// Set position on screen
		setLocationRelativeTo(null);
	}

	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) {
		/* Set the Nimbus look and feel */
		/*
		 * If Nimbus is not available, stay with the
		 * default look and feel.
		 */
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

				// The point this adds to each series is removed again by clearData, which also
				// resets the range tracking, so plotting starts from empty series.
				chartPanel.actionPerformed(null);
				chartPanel.clearData();

				int max = 500;
				int shortData[] = { 597, 596, 610, 594, 593, 599, 599, 593, 599, 597, 617, 597, 604, 593, 595, 601, 602, 593,
						593, 603, 601, 602, 609, 613, 607, 602, 609, 608, 607, 611, 600, 611, 603, 598, 600, 609, 610,
						606, 604, 600, 604, 595, 595, 600, 602, 597, 597, 599, 591, 595, 592, 590, 599, 597, 593, 594,
						593, 595, 589, 592, 592, 596, 589, 598, 585, 601, 598, 597, 603, 602, 597, 580, 599, 598, 598,
						596, 595, 602, 600, 594, 617, 617, 603, 602, 604, 606, 604, 600, 613, 605, 608, 611, 603, 609,
						647, 612, 604, 608, 610, 608, 600, 608, 609, 610, 605, 609, 602, 599, 601, 599, 643, 596, 592,
						608, 603, 598, 602, 607, 595, 600, 597, 600, 597, 597, 596, 590, 593, 595, 595, 595, 593, 596,
						592, 647, 589, 599, 597, 601, 593, 600, 603, 592, 594, 597, 597, 597, 597, 599, 589, 599, 599,
						596, 596, 599, 600, 603, 606, 603, 597, 595, 611, 605, 604, 613, 606, 601, 608, 603, 608, 609,
						598, 622, 605, 615, 613, 610, 610, 606, 607, 649, 610, 607, 607, 612, 602, 601, 599, 602, 601,
						599, 594, 598, 594, 594, 586, 588, 581, 584, 588, 586, 586, 583, 576, 586, 574, 582, 585, 585,
						583, 580, 581, 585, 584, 589, 585, 579, 587, 570, 585, 590, 589, 590, 590, 591, 591, 578, 592,
						601, 591, 594, 596, 598, 601, 608, 602, 606, 606, 602, 604, 613, 609, 629, 611, 610, 609, 608,
						609, 605, 644, 614, 613, 617, 615, 614, 610, 612, 616, 608, 600, 601, 604, 602, 600, 598, 594,
						598, 592, 590, 592, 586, 585, 593, 596, 585, 590, 595, 589, 587, 584, 594, 589, 590, 589, 598,
						592, 591, 583, 609, 589, 593, 591, 597, 595, 592, 583, 584, 601, 601, 599, 594, 593, 589, 590,
						587, 594, 584, 590, 589, 584, 597, 586, 597, 600, 595, 595, 599, 597, 597, 606, 596, 608, 601,
						602, 608, 598, 611, 610, 620, 611, 617, 606, 613, 610, 606, 606, 606, 606, 607, 606, 597, 597,
						613, 600, 589, 594, 593, 589, 594, 582, 594, 593, 590, 588, 597, 592, 597, 584, 590, 591, 589,
						595, 598, 598, 596, 602, 590, 596, 598, 602, 604, 598, 599, 596, 600, 594, 606, 597, 604, 598,
						598, 600, 604, 602, 599, 602, 602, 603, 607, 604, 608, 605, 607, 605, 605, 604, 607, 605, 606,
						606, 600, 606, 609, 604, 597, 609, 598, 608, 603, 613, 608, 607, 601, 599, 602, 595, 603, 610,
						601, 617, 604, 611, 607, 602, 604, 608, 617, 604, 607, 610, 612, 613, 596, 607, 608, 607, 607,
						613, 608, 604, 612, 609, 609, 608, 605, 603, 603, 612, 610, 614, 610, 604, 609, 612, 607, 608,
						603, 609, 602, 603, 610, 601, 604, 598, 601, 605, 607, 606, 602, 605, 604, 602, 605, 608, 604,
						603, 602, 599, 602, 601, 600, 604, 600, 597, 596, 602, 596, 595, 612, 601, 596, 587, 591, 592,
						594, 592, 586, 600, 598, 593, 594 };

				// .. load a series from the data set
				int data[] = new int[max];
				int sum = 0;
				int count = 0;

				// Average size of the small steps between neighbouring samples
				for (int sample = 0; sample < 500; sample++) {
					// Covers indices 1 to 498, so sample + 1 stays in range; steps of 10 or more
					// are left out, e.g. 596 to 610 is skipped while 594 to 593 adds 1.
					if (sample > 0 && sample < max - 1) {
						int val = shortData[sample] - shortData[sample + 1];
						if (Math.abs(val) < 10) {
							sum += Math.abs(shortData[sample] - shortData[sample + 1]);
							count++;
						}
					}
				}

				// Integer division truncates the mean; count must be above zero or this throws
				// ArithmeticException.
				int avg = sum / count;

				// Clip steps larger than the average step
				for (int sample = 0; sample < 500; sample++) {
					// data keeps each reading as it was before this iteration may rewrite it; the
					// printout uses it to flag and measure changes.
					data[sample] = shortData[sample];

					// Works in place on indices 2 to 497, so the previous sample may already be
					// clipped. With avg 4 and readings 600, 620, 601, the middle gives 620 - 601 =
					// 19 > 4 and becomes 600 + 4 = 604.
					if (sample > 1 && sample < max - 2) {
						if (shortData[sample] - shortData[sample + 1] > avg) {
							shortData[sample] = shortData[sample - 1] + avg;
						}
						// Tests the possibly rewritten value, so a sample lowered by the first
						// check can still be raised by this one.
						if (shortData[sample] - shortData[sample + 1] < -avg) {
							shortData[sample] = shortData[sample - 1] - avg;
						}
					}
				}
				
				sum=0;
				for (int sample = 0; sample < 20; sample++) {
					sum += shortData[sample];
				}
				estimate =  sum / 20.0;

				for (int sample = 0; sample < 500; sample++) {
					chartPanel.addPulseSample(sample, shortData[sample]);
					// Kalman filter step
					predictedVariance = variance + processNoise;
					// First step: variance 1 + 4 = 5, gain 5 / 105 ≈ 0.048, new variance ≈ 4.76;
					// with estimate 600 and reading 610 the estimate moves to about 600.48.
					kalmanGain = predictedVariance / (predictedVariance + measureNoise);
					variance = (1 - kalmanGain) * predictedVariance;
					priorEstimate = estimate;
					lastEstimate = priorEstimate;
					estimate= kalmanGain*(shortData[sample]-lastEstimate)+priorEstimate;
					double smooth = estimate;

					chartPanel.addPressureSample(sample, smooth);
					// Columns: index, clipped reading, original reading, smoothed value, '!' when
					// clipping changed the reading, clipped minus original, and the step from the
					// previous clipped reading (0 for the first).
					System.out.println(
							" " 
							+ sample 
							+ "\t" 
							+ shortData[sample] 
							+ "\t" 
							+ data[sample]
							+ "\t" 
							+ smooth 
							+ " " 
							+ (shortData[sample] != data[sample] ? "!" : " ") 
							+ "\t" 
							+ (shortData[sample] - data[sample]) 
							+ "\t\t"
							+ (sample == 0 ? 0 : (shortData[sample] - shortData[sample - 1])));
				}
			}
		});
	}
}
