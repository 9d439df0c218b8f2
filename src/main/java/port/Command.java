package port;

/**
 * One entry of the binary command table (CommandSet$1). The request goes out as request bytes,
 * parameter bytes and request end; the reply is response bytes, data.length data bytes and
 * response end. The nine-argument form also names the code the device answers with when it
 * refuses the request (0x1F, or 0x18 for the link check).
 */
public class Command {

    /** Receives the data bytes of an accepted reply. */
    public interface Handler {
        void handle(Command command, int[] data);
    }

    public final String label;
    public final int[] request;
    public final int[] params;
    public final int[] requestEnd;
    public final int[] response;
    public final int[] data;
    public final int[] responseEnd;
    public final int[] rejected;
    public final Handler handler;

    public Command(String label, int[] request, int[] params, int[] requestEnd, int[] response, int[] data,
            int[] responseEnd, Handler handler) {
        this(label, request, params, requestEnd, response, data, responseEnd, new int[0], handler);
    }

    public Command(String label, int[] request, int[] params, int[] requestEnd, int[] response, int[] data,
            int[] responseEnd, int[] rejected, Handler handler) {
        this.label = label;
        this.request = request;
        this.params = params;
        this.requestEnd = requestEnd;
        this.response = response;
        this.data = data;
        this.responseEnd = responseEnd;
        this.rejected = rejected;
        this.handler = handler;
    }

    /**
     * Takes one whole reply: if it has this command's response bytes, data length and response
     * end, the data is kept in data and handed to the handler. Any other reply, a refusal among
     * them, is refused.
     */
    public boolean receive(int[] reply) {
        int length = response.length + data.length + responseEnd.length;
        if (reply.length != length || !matchesAt(reply, response, 0)
                || !matchesAt(reply, responseEnd, response.length + data.length)) {
            return false;
        }
        System.arraycopy(reply, response.length, data, 0, data.length);
        if (handler != null) {
            handler.handle(this, data);
        }
        return true;
    }

    private static boolean matchesAt(int[] reply, int[] part, int from) {
        for (int i = 0; i < part.length; i++) {
            if (reply[from + i] != part[i]) {
                return false;
            }
        }
        return true;
    }
}
