package app.comm;

import coding.TestDataCalc;

import delphiC3i.C3I;
import delphiC3i.InjectorC3I;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.Port;
import port.PortList;
import port.TcpPort;

/**
 * Opens one device link and runs two pump threads over it. The port is static and shared by the
 * static send helpers, so only one session talks to a device at a time. saveResults and
 * sendCommand always close the port, so a session serves one of them.
 */
public class PortSession {
	private static final Logger log = LoggerFactory.getLogger(PortSession.class);
	public static Port port = null;
	private BlockingQueue<int[]> inQueue = new LinkedBlockingQueue<int[]>();
	private BlockingQueue<int[]> outQueue = new LinkedBlockingQueue<int[]>();
	private Thread outThread, inThread;
	private InjectorC3I injector;
	public String codeName, linkName;
	public TreeMap<Double, Double> curve1, curve2, curve3;
	private String portAddress;

	/**
	 * @param portAddress - наименование сомпорта, напр. COM3 или адрес TCP-переходника, напр. 127.0.0.1:5678
	 * @param injectorName - наименование шивника
	 */
	public PortSession(String portAddress, String injectorName) {
		this.portAddress = portAddress;
		//Поиск шивника
		for (InjectorC3I item : C3I.injectors) {
			final InjectorC3I i = item;
			if (i.getP_FAM_NAME().equalsIgnoreCase(injectorName)) {
				injector = i;
				break;
			};
		};
		if (injector != null) SharedState.injectorName = injectorName;

		try {
			//Потоки обработки данных
			outThread = new Thread(new QueuePump(outQueue, "Отправлено:", true), "OutComing");
			inThread = new Thread(new QueuePump(inQueue, "Принято:      ", false), "InComing");
			
			//Открываем порт
			if (portAddress.contains(":")) {
				port = new TcpPort(this.portAddress, inQueue);
				if (port.open()) {
					outThread.start();
					inThread.start();
				} else { // com port connect fault
					JOptionPane.showMessageDialog(null, 
							"Неудалось открыть порт устройства кодирования!",
							"Ошибка создания кода:",
							JOptionPane.ERROR_MESSAGE
					);
				}
			} else {
				port = new PortList(this.portAddress, inQueue);
				if (port.open()) {
					//Очищаем входной поток и запускаем потоки на обработку
					((PortList)port).clearInput();
					outThread.start();
					inThread.start();
				} else { // com port connect fault
					JOptionPane.showMessageDialog(null, 
							"Неудалось открыть порт устройства кодирования!",
							"Ошибка создания кода:",
							JOptionPane.ERROR_MESSAGE
					);
				}
				
			};
			//Отправляем команду exit
			PortSession.sendAndWait("exit", 1000);
		} catch (Exception e1) {
			e1.printStackTrace();
		};
		
	}

	/**
	 * Сохраняет результаты в текстовый файл в каталоге ./data/delphiTarget
	 */
	public final void saveResults() {
		try {
			SharedState.injector = injector;
			SharedState.codeName = codeName;
			SharedState.linkName = linkName;
			SharedState.curve1 = curve1;
			SharedState.curve2 = curve2;
			SharedState.curve3 = curve3;
			// closePort in finally runs on every path, including a closed port or a caught
			// exception.
			if (port.isOpen()) {
				sendAndWait("exit", 500);
				sendAndWait("version", 500).endsWith("\r\n");	// Версия прошивки
				sendAndWait("DelphiC3i", 500);
				SharedState.load();
				//Формирование имени файла для сохранения данных
				Date d = new Date();
				new File("./data/delphiTarget/tmp.txt").getParentFile().mkdirs();
				String fileInjectorName = 
						SharedState.injectorName + "_" + 
								SharedState.codeName + "_" +
								SharedState.linkName.toUpperCase();
				// The name follows <injector>_<code>_<LINK>-yyyyMMdd-HHmm.txt. Slashes and
				// backslashes become underscores so the injector name cannot point into
				// subdirectories. Two saves in the same minute get the same name, and the later
				// one overwrites the earlier.
				String filename = "./data/delphiTarget/" + 
							fileInjectorName
								.replaceAll("\\\\", "_")
								.replaceAll("/", "_") +
							"-" +
							new SimpleDateFormat("yyyyMMdd-HHmm").format(d) +
							".txt";
				//Сохранение данных в файл
				FileWriter out = new FileWriter(filename);
				//400
				for (TestDataCalc t : SharedState.results.get(400)) {
					// Keys 400, 800 and 1600 must all be present in results. Each row holds the
					// key, pulse, result and response time, separated by tabs.
					out.write(
							400 + "\t" +
							t.getPulse() + "\t" + 
							t.getResult() + "\t" +
							t.getResponseTime() + "\n"
					);
				};
				//800
				for (TestDataCalc t : SharedState.results.get(800)) {
					out.write(
							800 + "\t" +
							t.getPulse() + "\t" + 
							t.getResult() + "\t" +
							t.getResponseTime() + "\n"
					);
				};
				//1600
				for (TestDataCalc t : SharedState.results.get(1600)) {
					out.write(
							1600 + "\t" +
							t.getPulse() + "\t" + 
							t.getResult() + "\t" +
							t.getResponseTime() + "\n"
					);
				};
				//Закрытие файла
				out.flush();
				out.close();
				//Выходим из DelphiC3i
				sendAndWait("exit", 100);
			};

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closePort();
		};

	}

	/**
	 * Передает строку на обработку в DataProcessor
	 * @param s - строка для обработки
	 * @return - имя кода из DataProcessor
	 */
	public final String sendCommand(String s) {
		String result = null;
		try {
			if (port.isOpen()) {
				sendAndWait("exit", 100);
				sendAndWait("version", 100).endsWith("\r\n");	// Версия прошивки
				sendAndWait("DelphiC3i", 100);
				//Обновим данные
				DataProcessor.injector = injector;
				DataProcessor.codeName = codeName;
				DataProcessor.curve1 = curve1;
				DataProcessor.curve2 = curve2;
				DataProcessor.curve3 = curve3;
				DataProcessor.process(s);
				result = DataProcessor.codeName;
				//Выходим из DelphiC3i
				sendAndWait("exit", 100);
			};

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			//Закрытие порта
			closePort();
		};

		// Null is returned when the port was closed or an exception was caught.
		return result;

	}

	/**
	 * Закрывает порт
	 */
	public final void closePort() {
		try {
			// The port is closed before the pumps stop. join waits until each pump has seen the
			// interrupt in poll and returned.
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
	 * Both pumps update this whenever data passes, and sendAndWait when it writes. sendAndWait
	 * stops waiting once it is 2000 ms old.
	 */
	private static volatile long lastActivity = System.currentTimeMillis();
	private static final StringBuilder received = new StringBuilder();
	
	/**
	 * Обработка входящих и исходящих данных
	 */
	final class QueuePump implements Runnable {

		private final BlockingQueue<int[]> q;
		private final String prefix;
		private final boolean sendToDevice;
		private final StringBuilder line = new StringBuilder();

		public QueuePump(BlockingQueue q, String prefix, boolean sendToDevice) {
			this.q = q;
			this.prefix = prefix;
			this.sendToDevice = sendToDevice;
		}

		@Override
		public final void run() {
			while (true) {
				try {
					int[] data = null;
					if ((data = q.poll(10, TimeUnit.MILLISECONDS)) != null) {
						lastActivity = System.currentTimeMillis();
						// Only the outgoing pump writes to the device, but both pumps append to
						// received, so data taken from outQueue appears there next to replies.
						if (sendToDevice) {
							try {
								if (port != null)
									port.write(data);
							} catch (Exception e) {
								log.error("{}", e.getLocalizedMessage());
							}
						}
						synchronized (received) {
							log.info("{}", prefix);
							line.setLength(0);
							for(int ii : data){
								char ch = (char) ii;
								line.append(ch);
							}
							log.info("{}", line.toString());
							received.append(line.toString());
						}
					}
				} catch (InterruptedException e) {
					log.warn("Exit: {}", Thread.currentThread().getName());
					return;
				}
				if (port != null && ! port.isOpen()) {
				}
			}
		}
	}

	public static String send(String s) {
		return sendAndWait(s, 50);
	}
	
	/**
	 * Clears received, writes one int per char, then sleeps in steps of t ms until something
	 * arrives or lastActivity is 2000 ms old. The direct write refreshes lastActivity, so the wait
	 * lasts up to 2000 ms after sending. Example: with t = 500 and a reply at 700 ms, it
	 * returns at about 1000 ms. An empty result means no reply arrived.
	 */
	public static String sendAndWait(String s, int t) {
		try {
			synchronized (received) {
				received.setLength(0);
			}
		    int[] ia = new int[s.toCharArray().length];
		    for (int ii = 0; ii < ia.length; ii++) {
		        ia[ii] = s.toCharArray()[ii];
		    }
		    port.write(ia);
		    lastActivity = System.currentTimeMillis();

			long t0 = System.currentTimeMillis();
			
			long t1 = System.currentTimeMillis(); 
			
			do {
				Thread.sleep(t);
				t1 = System.currentTimeMillis();
			} while (receivedLength() == 0 && lastActivity + 2000 > t1);
			log.debug("waitBuffer: len {}, time {}", receivedLength(), System.currentTimeMillis() - t0);
		} catch (Exception e) {
			log.error("", e);
		}

		synchronized (received) {
			return received.toString();
		}

	}

	private static int receivedLength() {
		synchronized (received) {
			return received.length();
		}
	}

	/**
	 * Returns the live buffer itself, which the pumps append to under its lock.
	 */
	public static StringBuilder getReceived() {
		return received;
	}

}
