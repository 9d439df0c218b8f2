package coding;

/**
 * One Delphi C2I measuring point: ind 0 is a search point refined until the delivery lands in
 * (delivery, delivery + deliveryVar]; ind above 0 is measured once. The last three constructor
 * values are read by nothing.
 */
public class TestData {

    private final int ind;
    private final int pressure;
    private final double pulse;
    private final double delivery;
    private final double deliveryVar;

    public TestData(int ind, int pressure, double pulse, double delivery, double deliveryVar, double extra1, double extra2, double extra3) {
        this.ind = ind;
        this.pressure = pressure;
        this.pulse = pulse;
        this.delivery = delivery;
        this.deliveryVar = deliveryVar;
    }

    public int getInd() {
        return ind;
    }

    public int getPressure() {
        return pressure;
    }

    public double getPulse() {
        return pulse;
    }

    public double getDelivery() {
        return delivery;
    }

    public double getDelivery_var() {
        return deliveryVar;
    }
}
