/*
 * Manual run on serial COM8: formula 3, step 0.1, four values and ISA set, then prints the
 * calculated code.
 */
package obriTra;

public class TestObriTra {

	public static void main(String[] args) {
		System.out.println(Math.round(2.8));
		BoschCoder coder = new BoschCoder(3, 0.1, "COM8");
		coder.setVL(-2.5);
		coder.setVE(-1.4);
		coder.setLL(-1.2);
		coder.setEM(-0.8);
		coder.setISA("I");
		coder.isSimulated();
		System.out.println("CODE: " + coder.calculateCode());
		coder.shutdown();
	}
}
