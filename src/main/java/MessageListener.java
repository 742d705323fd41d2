/**
 * Callback for results that arrive as an integer id plus raw bytes.
 */
public interface MessageListener {
    public void onMessage(int opcode, byte[] data);
}
