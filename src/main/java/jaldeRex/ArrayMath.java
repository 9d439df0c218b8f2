package jaldeRex;

import java.util.ArrayList;

/**
 * The Delphi C2I family catalogue and the pulse grid on which a C2I target is sampled.
 *
 * The families are the ones InjectorC2I's METHODCK table names, F01 to F24. Their pressures, T1,
 * T2, MDP limits and injector references are the maker's data, which the project does not hold:
 * every family carries InjectorC2I's defaults (400, 800, 1200 and 1600 bar, T1 1200 us, T2 1600 us),
 * no injector reference and no MDP limits.
 */
public class ArrayMath {

    public static final ArrayList<InjectorC2I> injectors = new ArrayList<InjectorC2I>();

    static {
        for (int family = 1; family <= 24; family++) {
            final InjectorC2I defaults = new InjectorC2I();
            injectors.add(new InjectorC2I(String.format("F%02d", family), defaults.getP_FAM_PRESSURE(), defaults.getP_INJ_REF(),
                    defaults.getP_FAM_T1(), defaults.getP_FAM_T2()));
        }
    }

    /**
     * The pulses (us) of a target's rows, ascending: from 0, the boundary of the closed needle, past
     * TargetCreator's top anchor of 1800 us to 2000 us, in steps of 50 us (the spacing of the
     * runner's search pulses 250, 300 and 350). The device's own grid is not in the project.
     */
    public static double[] getPoints() {
        final double[] points = new double[41];
        for (int i = 0; i < points.length; i++) {
            points[i] = i * 50;
        }
        return points;
    }
}
