/*
 * Stand-in for the update file server and the report endpoints, which are not reachable here: an
 * HTTP server on 127.0.0.1 that serves a folder (GET, with Range as the patch downloader asks)
 * and keeps the bodies posted to /api/info and /api/exception. A run may hold the files' answers back
 * (chunkDelayMs before each 16 KB; 0 lets them go at once) to watch the update's progress, send
 * them without Content-Length (chunked), and fail ranged requests (each entry of failing, "name
 * bytes=a-b" as in ranges, answers one of them 500; it is static, so a run can fill it before the
 * server starts).
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final File root;
    public final List<String> hardwareReports = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> exceptionReports = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> failing = Collections.synchronizedList(new ArrayList<String>());
    public volatile int chunkDelayMs;
    public volatile boolean chunked;

    public UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/api/info", exchange -> keep(exchange, hardwareReports));
        server.createContext("/api/exception", exchange -> keep(exchange, exceptionReports));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void keep(HttpExchange exchange, List<String> into) throws IOException {
        into.add(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        reply(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            reply(exchange, 404, "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m != null && m.matches()) {
            ranges.add(file.getName() + " " + range);
            if (failing.remove(file.getName() + " " + range)) {
                reply(exchange, 500, "Server Error".getBytes(StandardCharsets.UTF_8));
                return;
            }
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(m.group(2)));
            }
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                reply(exchange, 416, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.sendResponseHeaders(m != null && m.matches() ? 206 : 200, chunked ? 0 : end - start + 1);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[16 * 1024];
            for (long left = end - start + 1; left > 0; ) {
                for (long waited = System.currentTimeMillis(); System.currentTimeMillis() - waited < chunkDelayMs; ) {
                    Thread.sleep(5);
                }
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException | InterruptedException e) {
            // the client closed the connection early, as the downloader's size probe does
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
