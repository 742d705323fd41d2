import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online score server, on loopback at the port and path of text 45.
 * It keeps the scores sent to it (type 1) in memory and answers a records request (type 2) with
 * the best scores of that game and difficulty, highest first, at most as many as asked.
 */
public class ScoreServer implements HttpHandler {
    private static class Entry {
        String game;
        int difficulty;
        String name;
        int score;
        String info;
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    public static HttpServer start() throws Exception {
        TextResources.loadTexts("/lang.dat");
        URL url = new URL(TextResources.getText(45));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("score server stand-in at " + TextResources.getText(45));
    }

    public void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        Entry sent = new Entry();
        int type = in.readInt();
        sent.game = in.readUTF();
        sent.name = in.readUTF();
        sent.info = in.readUTF();
        sent.score = in.readInt();
        sent.difficulty = in.readInt();
        in.readInt(); // version
        String[] params = new String[in.readInt()];
        for (int i = 0; i < params.length; i++) {
            params[i] = in.readUTF();
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (entries) {
            if (type == 1) {
                entries.add(sent);
                out.writeByte(1);
            } else {
                List<Entry> best = new ArrayList<Entry>();
                for (Entry e : entries) {
                    if (e.game.equals(sent.game) && e.difficulty == sent.difficulty) {
                        best.add(e);
                    }
                }
                best.sort((a, b) -> Integer.compare(b.score, a.score));
                best = best.subList(0, Math.min(best.size(), Integer.parseInt(params[0])));
                out.writeByte(2);
                out.writeByte(best.size());
                for (Entry e : best) {
                    out.writeUTF(e.name);
                    out.writeInt(e.score);
                    out.writeUTF(e.info);
                }
            }
        }
        byte[] reply = bytes.toByteArray();
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream body = exchange.getResponseBody();
        body.write(reply);
        body.close();
    }
}
