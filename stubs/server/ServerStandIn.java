// Stand-in for the app's server, which cannot be had: a small HTTP server on 127.0.0.1 (JDK only).
// Run: java stubs/server/ServerStandIn.java <port>   (the app's res/values/server.xml names port 8765)
// Files beside this source (or in -Dstandin.dir=DIR): config.json (server config), update.json
// (newest app version). Recorded data goes to -Dstandin.data=DIR (default: data/ beside this file).
//   POST /config            -> config.json, the {"data":{...}} that ServerConfigManager.parseConfig reads
//   POST /report/retention  -> appends the report to retention.log, answers 0
//   POST /report/activity   -> appends the report to activity.log, answers 0
//   POST /upload            -> appends the batch to uploads.log, adds its md5s to uploaded_hashes.txt
//   GET|POST /update        -> update.json, the newest version for the Updater stand-in
//   GET /report/retention, GET /report/activity, GET /upload -> what was recorded (for checks)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStandIn {
    private static final Pattern MD5 = Pattern.compile("\"md5\"\\s*:\\s*\"([0-9a-fA-F]{32})\"");

    private final Path dir;
    private final Path dataDir;

    ServerStandIn(Path dir, Path dataDir) {
        this.dir = dir;
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dir = findDir();
        Path dataDir = Paths.get(System.getProperty("standin.data", dir.resolve("data").toString()));
        Files.createDirectories(dataDir);
        new ServerStandIn(dir, dataDir).start(port);
        System.out.println("ServerStandIn on http://127.0.0.1:" + port + " files " + dir.toAbsolutePath()
                + " data " + dataDir.toAbsolutePath());
    }

    /** The folder of config.json and update.json: -Dstandin.dir, else beside the launched source. */
    private static Path findDir() {
        String property = System.getProperty("standin.dir");
        if (property != null) {
            return Paths.get(property);
        }
        Optional<String[]> args = ProcessHandle.current().info().arguments();
        if (args.isPresent()) {
            for (String arg : args.get()) {
                if (arg.endsWith("ServerStandIn.java")) {
                    Path parent = Paths.get(arg).toAbsolutePath().getParent();
                    if (Files.exists(parent.resolve("config.json"))) {
                        return parent;
                    }
                }
            }
        }
        Path inTree = Paths.get("stubs", "server");
        return Files.exists(inTree.resolve("config.json")) ? inTree : Paths.get(".");
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", ex -> handle(ex, () -> fileAnswer("config.json")));
        server.createContext("/update", ex -> handle(ex, () -> fileAnswer("update.json")));
        server.createContext("/report/retention", ex -> handle(ex, () -> report(ex, "retention.log")));
        server.createContext("/report/activity", ex -> handle(ex, () -> report(ex, "activity.log")));
        server.createContext("/upload", ex -> handle(ex, () -> upload(ex)));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    private interface Answer {
        String[] get() throws IOException; // {status, content type, body}
    }

    private void handle(HttpExchange ex, Answer answer) throws IOException {
        String[] a;
        try {
            a = answer.get();
        } catch (IOException e) {
            a = new String[] {"500", "text/plain", String.valueOf(e)};
        }
        log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + a[0]);
        byte[] body = a[2].getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", a[1] + "; charset=utf-8");
        ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Re-read on every request, so an edit of the file changes what the app gets next. */
    private String[] fileAnswer(String name) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.exists(file)) {
            return new String[] {"404", "text/plain", name + " missing"};
        }
        return new String[] {"200", "application/json", new String(Files.readAllBytes(file), StandardCharsets.UTF_8)};
    }

    private String[] report(HttpExchange ex, String logName) throws IOException {
        Path log = dataDir.resolve(logName);
        if ("GET".equals(ex.getRequestMethod())) {
            return new String[] {"200", "text/plain", Files.exists(log) ? read(log) : ""};
        }
        String body = readBody(ex).replace('\n', ' ');
        append(log, Instant.now() + " " + body + "\n");
        return new String[] {"200", "text/plain", "0"};
    }

    private String[] upload(HttpExchange ex) throws IOException {
        Path hashes = dataDir.resolve("uploaded_hashes.txt");
        if ("GET".equals(ex.getRequestMethod())) {
            return new String[] {"200", "text/plain", Files.exists(hashes) ? read(hashes) : ""};
        }
        String body = readBody(ex);
        append(dataDir.resolve("uploads.log"), Instant.now() + " " + body.replace('\n', ' ') + "\n");
        int added = 0;
        synchronized (this) {
            Set<String> known = new LinkedHashSet<>();
            if (Files.exists(hashes)) {
                known.addAll(Files.readAllLines(hashes, StandardCharsets.UTF_8));
            }
            StringBuilder fresh = new StringBuilder();
            Matcher m = MD5.matcher(body);
            while (m.find()) {
                String md5 = m.group(1).toLowerCase();
                if (known.add(md5)) {
                    fresh.append(md5).append('\n');
                    added++;
                }
            }
            append(hashes, fresh.toString());
        }
        return new String[] {"200", "application/json", "{\"code\":0,\"stored\":" + added + "}"};
    }

    private synchronized void append(Path file, String text) throws IOException {
        Files.write(file, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static void log(String line) {
        System.out.println(Instant.now() + " " + line);
    }
}
