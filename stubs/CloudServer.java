/*
 * Stand-in for the cloud server, which can't be reached here: a small working replacement
 * built on the JDK's HTTP server. It answers the app version of the service APK that it was
 * given, serves that file, and takes the game server's close call.
 *
 * Run: java stubs/CloudServer.java PORT APK_FILE [VERSION_NAME]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudServer {
    static final String SERVICE_PKG = "com.pelnonix.cloudvr.mjservice";

    private final HttpServer server;
    private final File apk;
    private final String versionName;
    /** Every /game/close request: its headers deviceName, deviceSn, token, and its body. */
    public final List<Map<String, String>> closeRequests = new CopyOnWriteArrayList<>();

    public CloudServer(int port, File apk, String versionName) throws IOException {
        this.apk = apk;
        this.versionName = versionName;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/appVersion/getAppByPkgName", this::appVersion);
        server.createContext("/download/", this::download);
        server.createContext("/game/close", this::closeGame);
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void appVersion(HttpExchange ex) throws IOException {
        String pkg = query(ex).get("pkgName");
        if (!SERVICE_PKG.equals(pkg)) {
            send(ex, 200, "{\"retCode\":404,\"retMsg\":\"unknown package " + pkg + "\"}");
            return;
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + apk.getName();
        send(ex, 200, String.format("{\"retCode\":0,\"retMsg\":\"ok\",\"data\":{\"fileName\":\"%s\","
                + "\"fileSize\":\"%d\",\"md5\":\"%s\",\"url\":\"%s\",\"versionName\":\"%s\"}}",
                apk.getName(), apk.length(), md5(), url, versionName));
    }

    private void download(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/download/" + apk.getName())) {
            send(ex, 404, "not found");
            return;
        }
        ex.sendResponseHeaders(200, apk.length());
        try (OutputStream os = ex.getResponseBody()) {
            Files.copy(apk.toPath(), os);
        }
    }

    private void closeGame(HttpExchange ex) throws IOException {
        Map<String, String> req = new TreeMap<>();
        for (String h : new String[]{"deviceName", "deviceSn", "token"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null) req.put(h, v);
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        req.put("body", body);
        closeRequests.add(req);
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "{\"retCode\":405,\"retMsg\":\"POST only\"}");
        } else if (req.get("token") == null || req.get("token").isEmpty()) {
            send(ex, 401, "{\"retCode\":401,\"retMsg\":\"token missing\"}");
        } else {
            send(ex, 200, "{\"retCode\":0,\"retMsg\":\"closed\",\"data\":" + body + "}");
        }
    }

    private String md5() throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CloudServer s = new CloudServer(Integer.parseInt(args[0]), new File(args[1]),
                args.length > 2 ? args[2] : "1.0.0").start();
        System.out.println("cloud server stand-in at " + s.address());
    }
}
