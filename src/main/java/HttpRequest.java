/*
 * Builds one POST request from its fields, sends it on a thread that the constructor starts, and
 * reports the reply through the listener. The fields are written in a fixed order (type, game,
 * name, info, score, difficulty, version, then the params), so the server must read them in that
 * same order. Run ends with exactly one onMessage call, after the connection is closed, whether
 * the exchange worked or not.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the online score server, in its own thread. Type 1 sends a score, type 2 asks
 * for the records. The fields are POSTed with a DataOutputStream; the reply's first byte is the
 * opcode handed to the listener with the rest of the reply. Any failure gives opcode 0.
 */
public class HttpRequest implements Runnable {
    public MessageListener listener;
    public String url;
    public String game;
    public String name;
    public String info;
    public int score;
    public int difficulty;
    public int type;
    public int version;
    public String[] params;

    /**
     * Every field is assigned before the thread is started, because run reads them on that thread.
     * The caller gets the object back at once, and the reply comes later on the worker thread.
     */
    public HttpRequest(MessageListener listener, String url, String game, String name, String info, int score, int difficulty, int type, int version, String[] params) {
        this.listener = listener;
        this.url = url;
        this.game = game;
        this.name = name;
        this.info = info;
        this.score = score;
        this.difficulty = difficulty;
        this.type = type;
        this.version = version;
        this.params = params;
        (new Thread(this)).start();
    }

    /**
     * A null params makes params.length throw, and that ends the same way as a network failure:
     * opcode 0 and null data.
     */
    public void run() {
        HttpConnection connection = null;
        int opcode = 0;
        byte[] data = null;
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            DataOutputStream out = connection.openDataOutputStream();
            out.writeInt(type);
            out.writeUTF(game);
            out.writeUTF(name);
            out.writeUTF(info);
            out.writeInt(score);
            out.writeInt(difficulty);
            out.writeInt(version);
            // The count is written ahead of the strings, so the reader knows how many writeUTF
            // values follow.
            out.writeInt(params.length);
            for (int i = 0; i < params.length; i++) {
                out.writeUTF(params[i]);
            }
            out.close();

            // Any reply other than 200 leaves opcode 0 and data null, without reading the body.
            if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
                DataInputStream in = connection.openDataInputStream();
                // The body is split into its first byte and the rest. For example, the bytes 2, 5,
                // 9 give opcode 2 and data {5, 9}.
                int first = in.read();
                ByteArrayOutputStream rest = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    rest.write(b);
                }
                in.close();
                // An empty body gives first == -1, which keeps opcode 0 and data null.
                if (first != -1) {
                    opcode = first;
                    data = rest.toByteArray();
                }
            }
        } catch (Exception e) {
            // The stack trace is the only record of the failure, because the listener sees just
            // opcode 0.
            e.printStackTrace();
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
        }
        // This call is outside the try, so it runs after the connection is closed and on every
        // path through run.
        listener.onMessage(opcode, data);
    }
}
