/*
 * Runs a pump test sequence on a SwingWorker thread. doInBackground sets up the controller (check
 * mode, pump type, work mode, and optionally the booster and engine), calls runTest for each
 * selected row of PumpTest.data, and in its finally block brings the bench back to zero pressure
 * and stops it. runTest takes each test through speed, pressure and optional current stabilisation
 * waits, then a timed measuring window that turns the controller's counters into the row's two
 * results and can capture oscillogram buffers. The errors buffer is the shared stop signal: text
 * appended by setup, pollDevice or a timeout ends the waits and skips the remaining tests, and
 * done shows it in a dialog. smoothSamples clips spikes in a 500-sample buffer and plots it
 * through a Kalman filter whose state is static.
 */
package lanvaLio;

import app.db.Database;

import eu.hansolo.steelseries.tools.LedColor;

import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import port.V2.PumpController;

import app.injection.Measurements;
import app.injection.Pump;
import app.injection.PumpTest;
import ui.gaure.PressureMeterPanel;

public class PumpTestWorker extends SwingWorker<Object,Object>{
    private static final Logger log=LoggerFactory.getLogger(PumpTestWorker.class);
    private final PumpController device;
    private final JButton button;
    private final AbstractTableModel tableModel;
    private final Pump pump;
    /**
     * Both stay null when the MEASURE_DIVISOR settings cannot be parsed. In that case errors is
     * already non-empty, so runTest never divides by them.
     */
    private Double railDivisor,pumpDivisor;
    private final boolean collectOsc, hasBooster;
    private final PnChartPressure chart;
    private final int pumpTypeId;
    private final int eavMode;
    private final JProgressBar progressBar;
    private final JTable table;
    private final boolean engineControl;
    /**
     * Holds every failure message. Once it is non-empty, it stops the setup steps, the wait loops
     * and the test loop, and done shows its text instead of the success message.
     */
    final StringBuilder errors;
    
    /**
     * Reads the divisors and ENGINE_CONTROL from stored settings and derives the controller pump
     * type. Errors found here are kept and reported when the worker runs.
     */
    public PumpTestWorker(PumpController device, Pump pump, JButton btn, JTable table, PnChartPressure chart, boolean collectOsc, int eavMode, boolean hasBooster, JProgressBar progressBar){
        this.progressBar=progressBar;
        this.collectOsc=collectOsc;
        this.chart=chart;
        errors=new StringBuilder();
        this.device=device;
        this.pump=pump;
        this.eavMode=eavMode;
        this.hasBooster=hasBooster;
        this.button=btn;
        this.table=table;
        this.tableModel=(AbstractTableModel)table.getModel();
        

        // If either setting is missing or not a number, the stack trace is printed, that divisor
        // stays null and the run is refused with an error.
        try {
            pumpDivisor=Double.valueOf(Database.getSetting("MEASURE_DIVISOR_PUMP"));
            railDivisor=Double.valueOf(Database.getSetting("MEASURE_DIVISOR_RAIL"));
        } catch(Exception ex) {
            ex.printStackTrace();
            errors.append("Не задан делитель измерений!");
        }
        // A missing or empty ENGINE_CONTROL defaults to true, and any other value counts only if
        // it is exactly "1". The flag gates engine start, the booster and the extra 10 s shutdown
        // wait.
        if (Database.getSetting("ENGINE_CONTROL")!=null && !Database.getSetting("ENGINE_CONTROL").isEmpty())
            engineControl=Database.getSetting("ENGINE_CONTROL").equals("1");
        else
            engineControl=true;
        // Producer and type are 1-based, hence the -1 offsets: producer 1, type 1 reads
        // pumpTypeID[0][0]. The values 12 and 51 select special branches in doInBackground and
        // runTest.
        pumpTypeId=Pump.pumpTypeID[pump.getProducer()-1][pump.getType()-1];
    }
    /**
     * Initialised when the worker is constructed, so the elapsed time in done also counts any
     * delay before execute.
     */
    private long startTime=System.currentTimeMillis();
    @Override
    protected Object doInBackground(){
        // A construction error ends the run before any job record or device command. done still
        // runs and shows the error.
        if (errors.length()>0) return null;
        table.setEnabled(true);
        Database.insertJob(2, "PUMP "+pump.getName(), 1, pump.getID(), 1, "", 1, 1);
        try {
            button.setEnabled(false); //Блочим кнопку Старт

            // Blocks until the device's poll timer stops, so its periodic requests do not
            // interleave with the setup commands below. The busy flag it sets is cleared only in
            // done.
            waitWhileRunning();

            try {Thread.sleep(50);} catch(InterruptedException ex) {}

            try {Thread.sleep(20);} catch(InterruptedException ex) {}
            device.resetController();
            // Each setup step runs only while errors is empty, so the first failure skips the
            // rest. The two engine commands below append their errors even after an earlier
            // failure.
            if (errors.length()==0 && !device.setCheckMode())
                errors.append(("Не удалось установить режим проверки насосов!"));
            if (errors.length()==0 && !device.setPumpType(pumpTypeId))
                errors.append(("Не удалось установить тип насоса!"));

            // Pump type 12 uses work mode 0, type 51 uses mode 2, and every other type uses mode
            // 1.
            int workMode;
            if (pumpTypeId==12)
                workMode=0;
            else
                if (pumpTypeId==51)
                    workMode=2;
                else
                    workMode=1;
            if (errors.length()==0 && !device.setWorkMode(workMode)) //1 - обычный, 2 - ТНВД
                errors.append(("Не удалось установить режим работы для клапанов ТНВД!"));

            if (hasBooster && engineControl){
                // The booster is set to 3700 and given 500 ms before it is enabled, then 1 s to
                // build up. A failed enable adds an error and skips that second wait.
                device.setBooster(3700);
                try {Thread.sleep(500);} catch(InterruptedException ex) {}
                if (errors.length()==0 && !device.enableBooster())
                    errors.append("Не удалось включить подкачку!");
                else
                    try {Thread.sleep(1000);} catch(InterruptedException ex) {}
            }

            if (engineControl){
                try {Thread.sleep(20);} catch(InterruptedException ex) {}
                if (!device.setEngineSpeed(100))
                    errors.append("Не удалось установить обороты двигателя!");
                if (!device.startEngine(pump.getRotation()))//Запускаем двигатель
                    errors.append("Не удалось запустить двигатель!");
            }

            if (errors.length()==0 && !device.setPressure(0)) //сбрасываем давление
                errors.append("Не удалось установить давление!");

            try {Thread.sleep(100);} catch(InterruptedException ex) {}
            // Rows run in PumpTest.data order and unselected rows are skipped. The first
            // accumulated error ends the loop, so later rows are left untouched.
            for (PumpTest test: PumpTest.data){
                if (errors.length()>0)break;
                if (!test.isSelected())continue;
                if (test.isSelected()){
                    test.setWorking(true);
                    // Results are cleared to null and then set to 0, so the running row shows zero
                    // until a reading with more than three measurements arrives.
                    test.setResult1(null);
                    test.setResult2(null);
                    // The model index is converted to a view index because the table may be sorted
                    // or filtered.
                    table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(PumpTest.data.indexOf(test)),0,true));
                    progressBar.setIndeterminate(true);
                    progressBar.setString(test.getName());
                    test.setEav(eavMode);
                    int row1=PumpTest.data.indexOf(test);
                    row1=table.convertRowIndexToView(row1);

                    tableModel.fireTableDataChanged();
                    try{//Устанавливаем значения счетчиков
                        test.setResult1(0.);
                        test.setResult2(0.);
                    } catch(Exception ex) {
                        log.error("",ex);
                    }

                    // runTest's return value is ignored. A failed test shows up only through
                    // errors, which also ends the loop on the next pass.
                    if (errors.length()==0)
                        runTest(test);
                    test.setWorking(false);
                }
            }
        } catch(Exception e){
            log.error("",e);
            errors.append("Непредвиденная ошибка интерфейса!");
        } finally{
            // The finally block runs after success, an error or an exception, so working flags are
            // always cleared and the bench is brought to zero pressure and stopped.
            for(PumpTest test:PumpTest.data)
                test.setWorking(false);
            tableModel.fireTableDataChanged();

            device.setPressure(0);//сбрасываем давление
            device.stopPump();//останавливаем всасывающие клапана
            device.stopAll();//останавливаем запросы
            // With engine control, a still-busy device is polled for up to 10 s more, roughly
            // every 180 ms once pollDevice's own pauses are counted. Errors found here still reach
            // the dialog.
            if (engineControl && device.isBusy())
                for (long end=System.currentTimeMillis()+10000;end>System.currentTimeMillis();){ //ждем дополнительно 10с
                    pollDevice();
                    try {Thread.sleep(100);} catch(InterruptedException ex) {}
                }
            if (engineControl && hasBooster) {
                device.releaseBooster();
                device.setBooster(0);
            }
            PressureMeterPanel.turnOffUserLed();
            // Pairs with the insertJob at the start: the job is recorded with flag 1 there and 0
            // here, even after an exception.
            Database.insertJob(2, "PUMP "+pump.getName(), 0, pump.getID(), 1, "", 1,1);
        }
        return null;
    }
    @Override
    protected void done(){
        // Runs on the event dispatch thread after doInBackground returns. The elapsed milliseconds
        // are added to the FILTER_WORK total; if the stored value is missing or not a number, the
        // total restarts at this run's time.
        long time=System.currentTimeMillis()-startTime;//uptime
        try {
            Database.saveSetting("FILTER_WORK", String.valueOf(Long.parseLong(Database.getSetting("FILTER_WORK"))+time));
        } catch(Exception ex) {Database.saveSetting("FILTER_WORK", String.valueOf(time));log.error("",ex);}
        // Example: 3725042 ms gives 01:02:05.042, that is 1 h, 62 min mod 60 = 2, 3725 s mod 60 =
        // 5, and 42 ms.
        String hms=String.format("%02d:%02d:%02d.%03d",
                time/3600000,
                (time/60000)%60,
                (time/1000)%60,
                (time)%1000);// convert millis to hours min and sec
        log.warn("DONE {}",hms);
        progressBar.setString("");
        progressBar.setIndeterminate(false);
        // Clears the busy flag that waitWhileRunning set during the run.
        device.setBusy(false);
        if (errors.length()>0)
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()),"Тестирование помпы:"+hms, JOptionPane.ERROR_MESSAGE);
        else
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено!"),"Тестирование помпы:"+hms, JOptionPane.INFORMATION_MESSAGE);
        button.setEnabled(true);
        log.warn("DONE");
        super.done();
    }

    /**
     * Sleeps in 10 ms steps while the device's poll timer runs, setting the busy flag again on
     * each step. Any text already in errors ends the wait at once.
     */
    private void waitWhileRunning(){
        while (errors.length()==0 && device.pollTimer.isRunning()){
            device.setBusy(true);
            try {Thread.sleep(10);} catch(InterruptedException ex) {}
        }
    }

    /**
     * Returns false only on a speed or pressure timeout. An error from pollDevice ends the waits
     * early; the measuring body then still runs once, and the method returns true.
     */
    private boolean runTest(PumpTest test){
        int speedLimit, pressureLimit;
        double currentLimit;
        long pressureT=0,speedT=0,currentT=0,timeLimit;
        log.info("Запущено {} ...PumpID = {}",test.getName(),pumpTypeId);
        test.setOSCData(null);
        chart.clearData();

        // eavMode 0 stops the pump valves; any other mode sends command 571 instead.
        if (eavMode==0)
            device.stopPump();
        else
            if (device.isConnected())
                device.sendCommand(device.buildCommand("571", null), 2000);//ВКЛ ЭАВ

        if (pumpTypeId==12){
            device.setPowerMode(pump.getPower()==24?1:0,80);//12В - большой/малый клапана
            // DMV values are inverted, clamped to 1..99 and scaled by 10. For example, 3 becomes
            // 100, is clamped to 99 and is sent as 990, while 50 becomes 53 and is sent as 530.
            int dmv1=103-test.getDmv1().intValue();
            int dmv2=103-test.getDmv2().intValue();
            dmv1=Math.min(Math.max(dmv1, 1), 99);
            dmv2=Math.min(Math.max(dmv2, 1), 99);
            if (device.isConnected())
                device.sendCommand(device.buildCommand("544", String.format("=%s;%s",dmv1*10,dmv2*10)), 2000);//DMWS1;DMWS2
            // Each channel gets flag 1 when its DMV value is above 1, and 0 otherwise.
            if (device.isConnected())
                device.sendCommand(device.buildCommand("545", String.format("=%s;%s",test.getDmv1()>1?1:0,test.getDmv2()>1?1:0)), 2000);//DMQS1;DMQS2
        } else
        if (pumpTypeId==51){ //ТНВД
            // Type 51 sets power mode with a second argument of 0, then pauses 500 ms before
            // sending the angle (549) and the valve number (550).
            device.setPowerMode(pump.getPower()==24?1:0,0);//12В - большой/малый клапана
            try {Thread.sleep(500);} catch(InterruptedException ex) {} //Ожидаем
            if (device.isConnected())
                device.sendCommand(device.buildCommand("549", String.format("=%s",test.getAngle1())), 2000);
            if (device.isConnected())
                device.sendCommand(device.buildCommand("550", String.format("=%s",test.getValveNo())), 2000);
        } else
            if (test.getAmperage()!=null) {
                if (test.getFrequency()!=null) //Если для постоянной частоты задана своя амплитуда
                    device.setPowerMode(pump.getPower()==24?1:0,test.getFrequency());
                if (device.isConnected())
                    device.sendCommand(device.buildCommand("546", String.format("=%s",(int)(test.getAmperage()*100))), 2000);
                if (device.isConnected())
                    device.sendCommand(device.buildCommand("547", String.format("=%s",1)), 2000);
            }
        //устанавливаем давление на подкачке
        if (hasBooster && test.getPressureInlet()!=null && test.getPressureInlet()>0)
            device.setBooster((int)(test.getPressureInlet()*10));

        //устанавливаем обороты
        pressureLimit=test.getPressure()==null?0:test.getPressure().intValue();
        // A null pressure target becomes 0, and a null speed target is treated the same way below.
        device.setPressure(pressureLimit);

        speedLimit=test.getSpeed()==null?0:test.getSpeed().intValue();
        device.setEngineSpeed(speedLimit);

        //Ожидание выхода на заданные обороты
        speedT=System.currentTimeMillis()+60000;
        // The LED blinks cyan while the speed settles, turns yellow within ±50, and the wait ends
        // within ±20 (both bounds exclusive). With a 1000 target, 1030 only turns the LED yellow,
        // while 1015 ends the wait; setting speedT to 0 marks success.
        PressureMeterPanel.gauge.setLedColor(LedColor.CYAN_LED);
        PressureMeterPanel.gauge.setLedVisible(true);
        PressureMeterPanel.gauge.setLedBlinking(true);
        while (errors.length()==0 && speedT>System.currentTimeMillis()){
            pollDevice();
            if (device.currentSpeed>speedLimit-50 && speedLimit+50>device.currentSpeed)
                PressureMeterPanel.gauge.setLedColor(LedColor.YELLOW_LED);
            if (device.currentSpeed>speedLimit-20 && speedLimit+20>device.currentSpeed){
                speedT=0;
                break;
            }
        }
        PressureMeterPanel.gauge.setLedBlinking(false);
        PressureMeterPanel.gauge.setLedVisible(false);

        // A non-zero speedT means the 60 s deadline passed. The timeout is reported only when no
        // other error already explains the stop.
        if (speedT!=0 && errors.length()==0){
            log.error("Превышено время стабилизации оборотов двигателя");
            errors.append("Превышено время стабилизации оборотов двигателя");
            return false;
        }
        //Ожидание выхода на заданное давление
        pressureT=System.currentTimeMillis()+60000;
        // Targets under 100 get a 15 s wait instead of 60 s. They never count as a timeout,
        // because pressureT is zeroed after the loop.
        if (pressureLimit<100) pressureT=System.currentTimeMillis()+15000;
        PressureMeterPanel.gauge.setLedColor(LedColor.RED_LED);
        PressureMeterPanel.gauge.setLedVisible(true);
        PressureMeterPanel.gauge.setLedBlinking(true);
        while (errors.length()==0 && pressureT>System.currentTimeMillis()){
            pollDevice();
            // The LED turns yellow within ±100 of the target, and turns green and ends the wait
            // within ±20, both exclusive. For a 1500 target, 1450 is yellow and 1510 ends the
            // wait.
            if (device.currentPressure>pressureLimit-100 && pressureLimit+100>device.currentPressure)
                PressureMeterPanel.gauge.setLedColor(LedColor.YELLOW_LED);
            if (device.currentPressure>pressureLimit-20 && pressureLimit+20>device.currentPressure){
                PressureMeterPanel.gauge.setLedColor(LedColor.GREEN_LED);
                pressureT=0; //Если выскочим раньше то снимаем ограничение по времени
                break;
            }
        }
        if (pressureLimit<100) pressureT=0;//Не ждем стабилизации давления при заданном давлении <100 бар
        PressureMeterPanel.gauge.setLedBlinking(false);
        PressureMeterPanel.gauge.setLedVisible(false);

        if (pressureT!=0 && errors.length()==0){
            log.error("Превышено время стабилизации давления");
            errors.append("Превышено время стабилизации давления");
            return false;
        }

        // Current waits up to 30 s, with tighter bands for targets of 1 or less (±0.3 yellow, ±0.1
        // done) than above (±0.5, ±0.2). Running out of time here adds no error, and measuring
        // starts anyway.
        if (test.getAmperage()!=null){
            currentLimit=test.getAmperage();
            PressureMeterPanel.gauge.setLedColor(LedColor.RED_LED);
            PressureMeterPanel.gauge.setLedVisible(true);
            PressureMeterPanel.gauge.setLedBlinking(true);
            currentT=System.currentTimeMillis()+30000;//30 сек на стабилизацию выборки амперметра
            while (errors.length()==0 && currentT>System.currentTimeMillis()){
                pollDevice();
                if (test.getAmperage()<=1){
                    if (device.currentAmperage>currentLimit-0.3 && currentLimit+0.3>device.currentAmperage)
                        PressureMeterPanel.gauge.setLedColor(LedColor.YELLOW_LED);
                    if (device.currentAmperage>currentLimit-0.1 && currentLimit+0.1>device.currentAmperage){
                        PressureMeterPanel.gauge.setLedColor(LedColor.GREEN_LED);
                        break;
                    }
                } else {
                    if (device.currentAmperage>currentLimit-0.5 && currentLimit+0.5>device.currentAmperage)
                        PressureMeterPanel.gauge.setLedColor(LedColor.YELLOW_LED);
                    if (device.currentAmperage>currentLimit-0.2 && currentLimit+0.2>device.currentAmperage){
                        PressureMeterPanel.gauge.setLedColor(LedColor.GREEN_LED);
                        break;
                    }
                }
            }
            PressureMeterPanel.gauge.setLedBlinking(false);
            PressureMeterPanel.gauge.setLedVisible(false);
        }
        //Начинаем сбор данных в центральном контроллере
        if (device.isConnected())
            device.sendCommand(device.buildCommand("511", null), 2000);

        //Начинаем записывать данные для осциллограммы
        if (collectOsc){
            for(int i=0;i<500;i++)device.oscBuffer[i]=0; //Обнуляем буфер
            if (device.isConnected())
                device.sendCommand(device.buildCommand("561", null), 2000);//Включаем сбор данных
            // A fresh list is created for each test, and every pass of the measuring loop appends
            // a buffer snapshot to it.
            test.setOSCData(new ArrayList());
        }

        // The measuring window lasts 15 s, or 5 s when the test has neither a pump nor a rail
        // quantity. The body always runs at least once and ends early on an error.
        timeLimit=System.currentTimeMillis()+15000;
        if ((test.getQuantPump()==null && test.getQuantRail()==null)) timeLimit=System.currentTimeMillis()+5000;
        do{
            pollDevice();
            try {Thread.sleep(20);} catch(InterruptedException ex) {}

            device.updateMeasure();
            double cnnt=device.measureCount;
            double cntPump=device.pumpCounter;
            double cntRail=device.railCounter;
            // Results are rates scaled to an hour: count × 3600000 / (divisor × measureCount).
            // With pumpCounter 50, railDivisor 10 and measureCount 100, result1 is 50 × 3600000 /
            // 1000 = 180000. Three or fewer measurements leave the previous values in place.
            if (cnnt>3){
                test.setResult1(Measurements.roundTo(cntPump*3600000./(railDivisor*cnnt),1));
                test.setResult2(Measurements.roundTo(cntRail*3600000./(pumpDivisor*cnnt),1));
            }

            if (collectOsc){
                device.readOscData(); //Читаем данные с управляющего контроллера
                int[] buf=device.oscBuffer;
                // A clone is stored because oscBuffer belongs to the device; each copy stays
                // separate from later reads into that array.
                if (test.getOSCData()!=null)
                    ((ArrayList)test.getOSCData()).add(buf.clone());
                //Срезаем пики
                smoothSamples(chart,buf);
            }
            tableModel.fireTableDataChanged();
            table.repaint();
            // The time is checked before the 500 ms pause, so an expired window ends without
            // sleeping again.
            if (System.currentTimeMillis()>=timeLimit) break;
            try {Thread.sleep(500);} catch(InterruptedException ex) {}
        } while (errors.length()==0);
        device.stopMeasure();
        // After stopMeasure, this last update supplies the counters behind the reported results.
        device.updateMeasure();
        if (errors.length()==0){
            log.info("Завершено {} ...",test.getName());
            waitWhileRunning();
            double cnnt=device.measureCount;
            double cntPump=device.pumpCounter;
            double cntRail=device.railCounter;
            if (cnnt>3){
                test.setResult1(Measurements.roundTo(cntPump*3600000./(railDivisor*cnnt),1));
                test.setResult2(Measurements.roundTo(cntRail*3600000./(pumpDivisor*cnnt),1));
            }
            // Counters are zeroed so the next test's rates start fresh. After an error they are
            // left as they are.
            device.measureCount=0;
            device.pumpCounter=0;
            device.railCounter=0;
            tableModel.fireTableDataChanged();

            chart.clearData();
            device.clearMeasure();

            if (collectOsc){
                log.info("Сбор данных для диаграммы {} ...",test.getName());
                // The buffer read after measuring stops is appended as one more snapshot and
                // becomes the chart that stays on screen.
                device.readOscData(); //Читаем данные с управляющего контроллера
                int[] buf=device.oscBuffer;
                int[] buf1=buf.clone();
                ((ArrayList)test.getOSCData()).add(buf1.clone());
                smoothSamples(chart,buf);
            }
        }

        // Targets above 300 are brought down to 300 between tests. Lower targets stay set until
        // the next test or the final reset to 0.
        if (pressureLimit>300) device.setPressure(300);
        return true;
    }

    /**
     * Reads status and stops at once if the controller reports error text, which is appended to
     * errors and so ends every wait loop. Otherwise it reads status again and then pressure, with
     * about 80 ms of pauses in all.
     */
    private void pollDevice(){
        device.readStatus();

        if (!device.errorText.isEmpty()){
            errors.append(device.errorText);
            return;
        }
        //каждое чтение - 3 запроса
        try {Thread.sleep(20);} catch(InterruptedException ex) {}
        device.readStatus();

        try {Thread.sleep(20);} catch(InterruptedException ex) {}
        device.readPressure();

        try {Thread.sleep(20);} catch(InterruptedException ex) {}
        try {Thread.sleep(20);} catch(InterruptedException ex) {}
    }

    /**
     * Kalman state is static, so it is shared by every worker and carried from one call to the
     * next. KalmanPminus is never reset, so the gain keeps shrinking across charts. Only
     * `filtered` is re-seeded per call, from the first 20 samples. Starting from Pminus=1: kPminus=5,
     * kK=5/105≈0.048, and the new Pminus≈4.76.
     */
    private static double kR=100,kQ=4,kP=0,kK=0,KalmanPminus=1,KalmanTemp=0,KalmanPrevXhat=0;
    private static double filtered=127;

    /**
     * Works on a copy, so buf itself is not changed. It first measures the typical step between
     * neighbours, then clips spikes, then filters and plots 500 points.
     */
    public static void smoothSamples(PnChartPressure chartPressure,int[] buf){
        chartPressure.clearData();
        int[] raw=new int[buf.length];
        int differ=0,counter=0;
        int[] buf2=new int[buf.length];
        System.arraycopy(buf,0,buf2,0,buf2.length);

        // differ is the mean absolute step over neighbour pairs, starting at index 1, whose step
        // is under 10; for example, steps 2, 4 and 30 give (2+4)/2 = 3.
        for (int i=0; i<buf2.length;i++){//определяем степень отступа от корректной рисовки
            if (i>0 && i<buf2.length-1 && Math.abs(buf2[i]-buf2[i+1])<10){
                differ+=Math.abs(buf2[i]-buf2[i+1]);
                counter++;
            }
        }

        // Integer division: if no pair qualifies, counter is 0 and this throws
        // ArithmeticException.
        differ/=counter;

        // A sample more than differ above or below its next neighbour is replaced by the already
        // corrected previous sample plus or minus differ. The first two and last two samples are
        // left as they are. With differ 3 and samples 100, 130, 101, the 130 becomes 103.
        for (int i=0; i<buf2.length;i++){//корректируем пики
            // raw keeps the uncorrected values for the debug line printed below.
            raw[i]=buf2[i]; 
            if (i>1 && i<buf2.length-2){
                if (buf2[i]-buf2[i+1]>differ){
                    buf2[i]=buf2[i-1]+differ;
                }
                if (buf2[i]-buf2[i+1]<-differ){
                    buf2[i]=buf2[i-1]-differ;
                }
            }
        }
        // filtered restarts from the mean of the first 20 corrected samples, so buf must hold at
        // least 20 values.
        double filter=0;
        for(int i=0; i<20 ; i++)
            filter+=buf2[i];
        filtered=filter/20;//начальное давление

        // Exactly 500 samples are filtered, so buf must hold at least 500 values. The same holds
        // for the zeroing of the oscillogram buffer in runTest.
        for (int i=0; i<500;i++){

            //Одномерный фильтр Калмана: kR - шум измерения, kQ - шум процесса

            //KalmanPminus[k] = moduleKalmanP(k-1) + kQ
            int estimate=buf2[i];
            // Because kQ is added before each update, the gain grows from about 0.048 on a fresh
            // start toward a fixed point where kPminus = 2 + √404 ≈ 22.1, so kK settles near
            // 22.1/122.1 ≈ 0.18.
            double kPminus=KalmanPminus+kQ;
            kP=kPminus;

            //kK[k] = moduleKalmanPminus[k] / (moduleKalmanPminus[k] + kR)
            kK=kPminus/(kPminus+kR);

            //moduleKalmanP[k] = (1 - moduleKalmanK[k]) * moduleKalmanPminus[k]
            KalmanPminus=(1-kK)*kPminus;

            //moduleKalmanXhat = moduleKalmanK[k] * (kx[k] - moduleKalmanPrevXhat[k-1]) + moduleKalmanPrevXhat[k-1]
            KalmanPrevXhat=filtered;
            KalmanTemp=filtered;
            // Each output moves toward the sample by kK of the gap. With kK 0.18, filtered 127 and
            // sample 137, the next value is 128.8.
            filtered=filtered+kK*(estimate-KalmanPrevXhat);
            chartPressure.addPressureSample(i, filtered);
            // Prints the index, corrected, raw and filtered values, a ! when the sample was
            // clipped, the clip amount, and the step from the previous corrected sample.
            System.out.println(" "+i+"\t"+buf2[i]+"\t"+raw[i]+"\t"+filtered+" "+(buf2[i]!=raw[i]?"!":" ")+"\t"+(buf2[i]-raw[i])+"\t\t"+(i==0?0:buf2[i]-buf2[i-1]));

        }
    }
}
