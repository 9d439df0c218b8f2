/*
 * Drives an external coding device over a serial or TCP port by sending ASCII text commands and
 * reading back text replies. The constructor opens the port, starts two pump threads and sends the
 * setup commands. After that, static setters send one value each and calculateCode requests the
 * result. Received chunks flow from the port into inQueue; a pump thread logs each one and appends
 * it to the shared response buffer, which sendCommand clears before every write and reads after
 * waiting. All port, thread and buffer state is static, so the constructor must run before any
 * static method, and shutdown ends the session.
 */
package obriTra;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.Port;
import port.PortList;
import port.TcpPort;

public class BoschCoder {

	private static final Logger log = LoggerFactory.getLogger(BoschCoder.class);
	public static Port port = null;

	/**
	 * The port object is handed this queue in the constructor, and the InComing pump drains it
	 * into the response buffer.
	 */
	private static BlockingQueue<int[]> inQueue = new LinkedBlockingQueue<int[]>();
	/**
	 * Drained by the OutComing pump, which writes each chunk to the port; sendCommand writes to
	 * the port directly instead of through this queue.
	 */
	private static BlockingQueue<int[]> outQueue = new LinkedBlockingQueue<int[]>();

	private static Thread outThread;
	private static Thread inThread;

	private static String portName;
	private int formula;
	private double step;

	public BoschCoder(int formula, double step, String portname) {
		log.info("TRY CODING BOSCH");
		this.formula = formula;
		this.step = step;
		portName = portname;
		try {
			outThread = new Thread(new QueuePump(outQueue,
					"Отправлено:", true), "OutComing");

			inThread = new Thread(new QueuePump(inQueue,
					"Принято:      ", false), "InComing");
			// A colon in the name selects TCP, as in host:port; any other name, such as COM8, is
			// opened as a serial port.
			if (portName.contains(":")) { // TCP Port
				port = new TcpPort(portName, inQueue);
				if (port.open()) {
					outThread.start();
					inThread.start();
				} else {

					JOptionPane.showMessageDialog(null,
							"Неудалось открыть порт устройства кодирования!",
							"Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
				}
			} else {

				port = new PortList(portName, inQueue);

				if (port.open()) { // Serial Port
					((PortList) port).clearInput();
					outThread.start();
					inThread.start();
				} else {

					JOptionPane.showMessageDialog(null,
							"Неудалось открыть порт устройства кодирования!",
							"Ошибка создания кода:", JOptionPane.ERROR_MESSAGE);
				}
			}
			sendCommand("exit", 1000);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Setup commands are sent only when the port opened; otherwise shutdown closes the port
		// and stops the pumps, leaving the device unconfigured.
		if (port.isOpen()) {
			sendCommand("exit", 1000);
			String cmd = "version";
			String resp = sendCommand(cmd, 500);
			if (resp.endsWith("\r\n")) {
			}

			cmd = "BoschIMA";
			sendCommand(cmd, 500);

			// SET_FORMULA
			cmd = String.format("SET_FORMULA: %f", formula * 1000.0);
			// %f follows the default locale, so formula 3 gives 3000.000000 or 3000,000000;
			// replacing the comma means the device receives a dot either way.
			cmd = cmd.replaceAll(",", ".");
			sendCommand(cmd, 500);
			String str = response.toString();
			// The whole buffered reply must equal Ok plus CRLF exactly. A reply split into chunks
			// still matches because the pump appends each chunk, but any extra text fails the
			// check.
			if (!str.equals("Ok\r\n")) {

				JOptionPane.showMessageDialog(null,
						"Не удалось указать формулу!", "Ошибка:",
						JOptionPane.ERROR_MESSAGE);
				shutdown();
				return;
			}

			//	SET_STEP
			cmd = String.format("SET_STEP: %f", step * 1000);
			cmd = cmd.replaceAll(",", ".");
			sendCommand(cmd, 500);
			str = response.toString();
			if (!(str.equals("Ok\r\n"))) {
				JOptionPane.showMessageDialog(null,
						"Не удалось указать шаг!", "Ошибка:",
						JOptionPane.ERROR_MESSAGE);
				shutdown();
			}

		} else
			shutdown();
	}

	/**
	 * Both pumps update this on every chunk, and sendCommand when it writes, so sent and received
	 * traffic both extend the wait in sendCommand.
	 */
	private static volatile long lastRxTime = System.currentTimeMillis();
	/**
	 * Collects every chunk either pump handles since sendCommand last cleared it; it is also the
	 * lock that guards its own reads and writes.
	 */
	private final static StringBuilder response = new StringBuilder();

	/**
	 * Closes the port first, then interrupts and joins each pump. The interrupt makes the pump's
	 * poll throw, which ends its loop, so join returns. Threads that were never started join at
	 * once.
	 */
	public static void shutdown() {
		try {
			port.close();
			outThread.interrupt();
			outThread.join();
			inThread.interrupt();
			inThread.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves int arrays from a queue to the log and the response buffer; when toPort is set, each
	 * array is also written to the port first.
	 */
	static final class QueuePump implements Runnable {
		private final BlockingQueue<int[]> queue;
		private final String caption;
		private final boolean toPort;
		private final StringBuilder line = new StringBuilder();

		public QueuePump(BlockingQueue<int[]> queue, String caption,
				boolean toPort) {
			this.queue = queue;
			this.caption = caption;
			this.toPort = toPort;

		}

		@Override
		public final void run() {
			int[] rx;
			while (true) {
				try {
					// The timed poll keeps the thread in an interruptible call, so the interrupt
					// from shutdown is caught here and breaks the loop.
					if ((rx = queue.poll(10, TimeUnit.MILLISECONDS)) != null) {
						lastRxTime = System.currentTimeMillis();
						if (toPort) {
							try {
								if (port != null)
									port.write(rx);
							} catch (Exception e) {
								log.error("{}", e.getLocalizedMessage());
							}
						}
						// Logging and appending under the response lock keep sendCommand from
						// clearing or measuring the buffer in the middle of a chunk.
						synchronized (response) {
							log.info("{}", caption);
							line.setLength(0);
							// Each int is cast to one char, so the buffer holds the chunk as text.
							for (int b : rx)
								line.append((char) b);
							log.info("{}", line.toString());
							response.append(line.toString());
						}
					}
				} catch (InterruptedException e) {
					log.warn("Exit: {}", Thread.currentThread().getName());
					break;
				}
				// the port state is queried but not acted upon
				if (port != null && !port.isOpen()) {
				}
			}
		}
	}

	/**
	 * Clears the buffer, writes the command, then sleeps in waitTime steps until some reply is
	 * buffered or two seconds pass with no traffic, and returns whatever is buffered, possibly
	 * empty. With waitTime 500 and no reply it sleeps four times, about 2000 ms; with 10000 the
	 * window has already run out after the first sleep.
	 */
	private static String sendCommand(String command, int waitTime) {
		try {
			synchronized (response) {
				response.setLength(0);
			}
			// Each char becomes one int and no line terminator is added, so the command goes out
			// exactly as given.
			int bytes[] = new int[command.toCharArray().length];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] = command.toCharArray()[i];
			}
			port.write(bytes);
			// Resetting the idle clock here makes the two-second window count from this write
			// rather than from earlier traffic.
			lastRxTime = System.currentTimeMillis();

			long endTime;
			int len;
			do {
				Thread.sleep(waitTime);
				endTime = System.currentTimeMillis();
				synchronized (response) {
					len = response.length();
				}
			} while (len == 0 && lastRxTime + 2000 > endTime);
			log.debug("len waitBuffer: {}", len);
		} catch (Exception ex) {
			log.error("", ex);
		}
		synchronized (response) {
			return response.toString();
		}

	}

	/**
	 * Sends formula and step, polls up to 500 ms more after each for a reply ending in Ok plus
	 * CRLF, then sends CALC_CODE. It returns true whatever the replies were.
	 */
	public boolean configure() {

		// Formula 3 formats as 3000. Step 0.1 times 1000 is 100.00000000000001, which %4.0f rounds
		// and pads to a space followed by 100.
		String cmd = String.format("SET_FORMULA: %4.0f", formula * 1000.0).replaceAll(",",
				".");
		long endTime;
		sendCommand(cmd, 500);
		endTime = System.currentTimeMillis() + 500;
		while (!response.toString().endsWith("Ok\r\n") && endTime > System.currentTimeMillis()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				log.error("", e);
			}
		}
		cmd = String.format("SET_STEP: %4.0f", step * 1000).replaceAll(",", ".");
		sendCommand(cmd, 500);
		endTime = System.currentTimeMillis() + 500;
		while (!response.toString().endsWith("Ok\r\n") && endTime > System.currentTimeMillis())	{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				log.error("", e);
			}

		}
		cmd = "CALC_CODE";
		sendCommand(cmd, 500);
		return true;
	}

	/**
	 * Scales by 1000 and rounds with %4.0f, so -1.2 becomes -1200. An exact Ok reply returns true;
	 * anything else shows an error dialog, calls shutdown and returns false. The setters below
	 * follow the same pattern.
	 */
	public static boolean setKL(double value) {
		String cmd = String.format("SET_VALUE KL: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {

			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение KL!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setEM(double value) {

		String cmd = String.format("SET_VALUE EM: %4.0f", value * 1000)
				.replaceAll(",", ".");
		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {

			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение EM!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setLL(double value) {
		String cmd = String.format("SET_VALUE LL: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение LL!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setVL(double value) {
		// Two spaces follow the colon in this command, unlike the other setters.
		String cmd = String.format("SET_VALUE VL:  %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение VL!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setVE(double value) {
		String cmd = String.format("SET_VALUE VE: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение VE!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setVE2(double value) {
		String cmd = String.format("SET_VALUE VE2: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение VE2!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setKEM(double value) {
		String cmd = String.format("SET_VALUE KEM: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение KEM!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setVE3(double value) {
		String cmd = String.format("SET_VALUE VE3: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение VE3!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setBP5(double value) {
		String cmd = String.format("SET_VALUE BP5: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение BP5!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setBP6(double value) {
		String cmd = String.format("SET_VALUE BP6: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение BP6!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	public static boolean setBP7(double value) {
		String cmd = String.format("SET_VALUE BP7: %4.0f", value * 1000)
				.replaceAll(",", ".");

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать значение BP7!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	/**
	 * The string is sent unchanged, with no scaling or formatting.
	 */
	public static boolean setISA(String value) {
		String cmd = String.format("SET_VALUE ISA: %s", value);

		sendCommand(cmd, 500);
		String str = response.toString();
		if (!(str.equals("Ok\r\n"))) {
			JOptionPane.showMessageDialog(null,
					"Не удалось указать код ISA!", "Ошибка:",
					JOptionPane.ERROR_MESSAGE);
			shutdown();
			return false;
		}
		return true;
	}

	/**
	 * Sleeps once for 10 s, then polls up to 90 s more until the buffer ends in CRLF. The CRLF is
	 * stripped, so a reply ABC plus CRLF returns ABC. On timeout or exception it returns an empty
	 * string.
	 */
	public static String calculateCode() {
		try {
			sendCommand("CALC_CODE", 10000);
			long endTime = System.currentTimeMillis() + 90000;
			while (!response.toString().endsWith("\r\n") && endTime > System.currentTimeMillis()) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					log.error("", e);
				}
			}

			if (response.toString().endsWith("\r\n")) {
				return response.toString().substring(0,
						response.toString().length() - 2);
			} else {
				JOptionPane.showMessageDialog(null,
						"Не удалось рассчитать код!", "Ошибка:",
						JOptionPane.ERROR_MESSAGE);
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Always false; this class has no simulated path.
	 */
	public static boolean isSimulated() {
		return false;
	}
}
