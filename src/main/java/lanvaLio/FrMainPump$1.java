/*
 * Shuts down the shared FrMainPump connection when it is open: stop everything, pause 50 ms,
 * close, pause again; interruptions are ignored.
 */
package lanvaLio;

final class FrMainPump$1 implements Runnable {
    public final void run() {
        if (FrMainPump.connection.isOpen()) {
            FrMainPump.connection.stopAll();

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }

            FrMainPump.connection.close();

            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }

    }
}
