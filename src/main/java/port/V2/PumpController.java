package port.V2;

/**
 * The test stand controller.
 */
public class PumpController {

    /** Denso check points are named P01..Pnn (true) rather than P1..Pn. */
    public static volatile boolean useDensoPointNames;
}
