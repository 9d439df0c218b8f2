/*
 * Holds one injector family's parameters (family and injector references, target and source codes,
 * a method flag, pressure levels, T1/T2 and MDP bounds) together with a target file path, raw test
 * data lists and calculation tables keyed by integer. Most members are plain getters and setters.
 * The five-argument constructor picks the method flag from the family reference, and
 * loadTargetCalc rebuilds targetCalc from a tab-separated file. FrdC2I creates one instance per
 * target file with the no-arg constructor and copies the family settings into it.
 */
package jaldeRex;

import coding.TestData;
import coding.TestDataCalc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InjectorC2I {

    private static final Logger log = LoggerFactory.getLogger(InjectorC2I.class);

    private String P_INJ_REF;
    private String P_FAM_REF;
    private String P_TARGET_CODE;
    private String P_SOURCE_CODE;
    /**
     * Only 0 or 1 is assigned in the shown code, by the family-reference constructor or through
     * the setter.
     */
    private int P_FAM_METHODCK;
    private int P_FAM_T1;
    private int P_FAM_T2;
    private int P_FAM_MDP_MIN;
    private int P_FAM_MDP_MAX;
    /**
     * The getter returns this array itself and the setter stores the caller's array, so a change
     * made through either is seen by both sides.
     */
    private int[] P_FAM_PRESSURE;
    private String targetFile = "";
    private TreeMap<Integer, TestDataCalc[]> targetCalc;
    private TreeMap<Integer, TestDataCalc[]> sourceCalc;

    /**
     * Leaves P_TARGET_CODE, P_SOURCE_CODE, targetCalc and sourceCalc null and both MDP bounds at 0
     * until they are set.
     */
    public InjectorC2I() {
        this.P_INJ_REF = "";
        this.P_FAM_REF = "";
        this.P_FAM_T1 = 1200;
        this.P_FAM_T2 = 1600;
        this.P_FAM_PRESSURE = new int[] { 400, 800, 1200, 1600 };
        this.P_FAM_METHODCK = 0;
    }

    /**
     * prf must not be null, because equals is called on it; prs is stored as given.
     */
    public InjectorC2I(final String prf, final int[] prs, final String pir, final int t1, final int t2) {
        this.P_INJ_REF = pir;
        this.P_FAM_REF = prf;
        this.P_FAM_T1 = t1;
        this.P_FAM_T2 = t2;
        this.P_FAM_PRESSURE = prs;
        // This default of 0 also covers any reference outside F01 to F24.
        this.P_FAM_METHODCK = 0;
        if (prf.equals("F01")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F02")) {
            // The flag is 1 for F02, F03, F05, F06, F13, F14, F20 and F21, and 0 for every other
            // listed reference.
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F03")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F04")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F05")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F06")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F07")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F08")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F09")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F10")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F11")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F12")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F13")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F14")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F15")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F16")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F17")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F18")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F19")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F20")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F21")) {
            this.P_FAM_METHODCK = 1;
        }
        else if (prf.equals("F22")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F23")) {
            this.P_FAM_METHODCK = 0;
        }
        else if (prf.equals("F24")) {
            this.P_FAM_METHODCK = 0;
        }
    }


    public String getP_INJ_REF() {
        return this.P_INJ_REF;
    }

    public void setP_INJ_REF(final String p_INJ_REF) {
        this.P_INJ_REF = p_INJ_REF;
    }

    public String getP_FAM_REF() {
        return this.P_FAM_REF;
    }

    public void setP_FAM_REF(final String p_FAM_REF) {
        this.P_FAM_REF = p_FAM_REF;
    }

    public String getP_TARGET_CODE() {
        return this.P_TARGET_CODE;
    }

    public void setP_TARGET_CODE(final String p_TARGET_CODE) {
        this.P_TARGET_CODE = p_TARGET_CODE;
    }

    public String getP_SOURCE_CODE() {
        return this.P_SOURCE_CODE;
    }

    public void setP_SOURCE_CODE(final String p_SOURCE_CODE) {
        this.P_SOURCE_CODE = p_SOURCE_CODE;
    }

    public int getP_FAM_METHODCK() {
        return this.P_FAM_METHODCK;
    }

    public void setP_FAM_METHODCK(final int i) {
        this.P_FAM_METHODCK = i;
    }

    public int getP_FAM_T1() {
        return this.P_FAM_T1;
    }

    public void setP_FAM_T1(final int p_FAM_T1) {
        this.P_FAM_T1 = p_FAM_T1;
    }

    public int getP_FAM_T2() {
        return this.P_FAM_T2;
    }

    public void setP_FAM_T2(final int p_FAM_T2) {
        this.P_FAM_T2 = p_FAM_T2;
    }

    public int[] getP_FAM_PRESSURE() {
        return this.P_FAM_PRESSURE;
    }

    public void setP_FAM_PRESSURE(final int[] p_FAM_PRESSURE) {
        this.P_FAM_PRESSURE = p_FAM_PRESSURE;
    }


    public int getP_FAM_MDP_MIN() {
        return this.P_FAM_MDP_MIN;
    }

    public void setP_FAM_MDP_MIN(final int p_FAM_MDP_MIN) {
        this.P_FAM_MDP_MIN = p_FAM_MDP_MIN;
    }

    public int getP_FAM_MDP_MAX() {
        return this.P_FAM_MDP_MAX;
    }

    public void setP_FAM_MDP_MAX(final int p_FAM_MDP_MAX) {
        this.P_FAM_MDP_MAX = p_FAM_MDP_MAX;
    }

    /**
     * Exposed here only through its getter and setter.
     */
    private LinkedList<Integer> targetCode = new LinkedList<Integer>();




    private ArrayList<TestData> targetData = new ArrayList<>();
    private ArrayList<TestData> sourceData= new ArrayList<>();

    public ArrayList<TestData> getTargetData() {
        // Replaces a null stored by setTargetData, so this getter never returns null;
        // getSourceData follows the same rule.
        if (this.targetData == null) {
            this.targetData = new ArrayList<TestData>();
        }
        return this.targetData;
    }

    public void setTargetData(final ArrayList<TestData> arrayList) {
        this.targetData = arrayList;
    }

    public ArrayList<TestData> getSourceData() {
        if (this.sourceData == null) {
            this.sourceData = new ArrayList<TestData>();
        }
        return this.sourceData;
    }

    public void setSourceData(final ArrayList<TestData> arrayList) {
        this.sourceData = arrayList;
    }

    /**
     * Null until setTargetCalc or a successful loadTargetCalc sets it.
     */
    public TreeMap<Integer, TestDataCalc[]> getTargetCalc() {
        return this.targetCalc;
    }

    public void setTargetCalc(final TreeMap<Integer, TestDataCalc[]> targetCalc) {
        this.targetCalc = targetCalc;
    }

    public TreeMap<Integer, TestDataCalc[]> getSourceCalc() {
        return this.sourceCalc;
    }

    public void setSourceCalc(final TreeMap<Integer, TestDataCalc[]> sourceCalc) {
        this.sourceCalc = sourceCalc;
    }

    public LinkedList<Integer> getTargetCode() {
        return this.targetCode;
    }

    public void setTargetCode(final LinkedList<Integer> targetCode) {
        this.targetCode = targetCode;
    }


    public String getTargetFile() {
        return this.targetFile;
    }

    public void setTargetFile(final String targetFile) {
        this.targetFile = targetFile;
    }

    // Reads tab-separated lines (key, three values) and groups them by key
    public void loadTargetCalc(final String targetFile) {
        // A missing file prints a stack trace and returns, leaving targetCalc as it was.
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(targetFile);
        }
        catch (FileNotFoundException e2) {
            e2.printStackTrace();
        }
        if (fstream == null) {
            return;
        }
        // try-with-resources closes the reader and the stream under it. Text is decoded with the
        // platform default charset.
        try (final BufferedReader reader = new BufferedReader(new InputStreamReader(fstream))) {
            // Lines are collected in this local map first, so a bad line aborts the load before
            // targetCalc is touched.
            final TreeMap<Integer, LinkedList<TestDataCalc>> targetTextCode2TestDataCalculationMap = new TreeMap<Integer, LinkedList<TestDataCalc>>();
            String line = reader.readLine();
            while (line != null) {
                final String[] parts = line.split("\t");
                // Lines with fewer than four fields, or with non-numeric fields, throw and end the
                // load; extra fields are ignored. Integer.valueOf rejects surrounding spaces,
                // while Double.valueOf trims them.
                final int ti = Integer.valueOf(parts[0]);
                final double p1 = Double.valueOf(parts[1]);
                final double p2 = Double.valueOf(parts[2]);
                final double p3 = Double.valueOf(parts[3]);
                // Example: lines "5 1 2 3", "2 4 5 6" and "5 7 8 9" (tab-separated) give {2:
                // [(4,5,6)], 5: [(1,2,3), (7,8,9)]}. The TreeMap sorts the keys, and the values
                // under each key keep file order.
                if (targetTextCode2TestDataCalculationMap.get(ti) == null) {
                    targetTextCode2TestDataCalculationMap.put(ti, new LinkedList<TestDataCalc>());
                }
                targetTextCode2TestDataCalculationMap.get(ti).add(new TestDataCalc(p1, p2, p3));
                line = reader.readLine();
            }
            if (this.targetCalc != null) {
                // Clearing empties the old map for any caller still holding it from getTargetCalc,
                // before the field is replaced by a new map.
                this.targetCalc.clear();
            }
            this.targetCalc = new TreeMap<Integer, TestDataCalc[]>();
            for (final Map.Entry<Integer, LinkedList<TestDataCalc>> entry2 : targetTextCode2TestDataCalculationMap.entrySet()) {
                final int ti2 = entry2.getKey();
                final LinkedList<TestDataCalc> rslit = entry2.getValue();
                final TestDataCalc[] tps = new TestDataCalc[rslit.size()];
                // Copies each key's list into an array, keeping file order.
                for (int i = 0; i < tps.length; ++i) {
                    tps[i] = rslit.get(i);
                }
                this.targetCalc.put(ti2, tps);
            }
            this.setTargetCalc(this.targetCalc);
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }

}
