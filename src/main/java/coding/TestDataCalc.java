package coding;

/**
 * One point of a Delphi target: pulse duration, the result measured or computed for it, and the
 * response time. Target files hold it as "pressure\tpulse\tresult\tresponseTime".
 */
public class TestDataCalc {

    private final double pulse;
    private final double result;
    private final double responseTime;

    public TestDataCalc(double pulse, double result, double responseTime) {
        this.pulse = pulse;
        this.result = result;
        this.responseTime = responseTime;
    }

    public double getPulse() {
        return pulse;
    }

    public double getResult() {
        return result;
    }

    public double getResponseTime() {
        return responseTime;
    }
}
