/*
 * Stand-in for the speech vendor's server (usc.server), which can't be had here: it answers on
 * localhost what the speech engine stand-in and FileUpload send. It recognises no words: /asr
 * answers with the length of the audio it got. Plain code written for this project, not the
 * vendor's code.
 */
package cn.gardario.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Serves on localhost, port 8790 unless the first argument names another; main returns once the
 * server is started.
 */
public class SpeechServer {

    private static final int DEFAULT_PORT = 8790;

    /** Bytes of one second of the recorded PCM: 16 kHz, mono, 16-bit. */
    private static final int BYTES_PER_SECOND = 32000;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", SpeechServer::handle);
        server.start();
        System.out.println("Speech server stand-in on http://localhost:" + port);
    }

    /**
     * /asr answers the audio's length as its text (e.g. 语音1.3秒) with a new X-Request-Id;
     * /words, /asrtext and /asrerror print what they got; other paths answer 404.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String reply = "";
        switch (path) {
            case "/asr":
                reply = String.format(Locale.ROOT, "语音%.1f秒",
                        body.length / (double) BYTES_PER_SECOND);
                exchange.getResponseHeaders().add("X-Request-Id", UUID.randomUUID().toString());
                break;
            case "/words":
                System.out.println(path + " " + query);
                System.out.print(new String(body, "UTF-8"));
                break;
            case "/asrtext":
            case "/asrerror":
                System.out.println(path);
                for (String field : new String(body, "UTF-8").split("&")) {
                    System.out.println("  " + URLDecoder.decode(field, "UTF-8"));
                }
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        return body.toByteArray();
    }
}
