// Part of the server stand-in (see StandInServer): the endpoints of the start: advert, message and push settings, uploads.
// Uploads: Qiniu's upload host (multipart form: token, key, x:... params, file) answered on its own loopback port,
// named by the setting "linglong.upload"; files are kept in the server's files map (served at /files/<key>).
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the app's advert, settings and upload-token endpoints from in-memory maps, and starts a
 * loopback HTTP server on a free port that imitates Qiniu's form upload, putting its address in
 * the system property "linglong.upload"; register also points the shared static fields at the
 * server's collections.
 */
public final class CoreApi {

    /** The adverts util/getAdvert lists ({url, img, start_time, stop_time}, times in ms). */
    public static final List<Map<String, Object>> adverts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Per user: push settings (util/getPushConfig) and message settings (message/getConfig), keys "0".."7". */
    public static final Map<Integer, Map<String, Integer>> pushConfig = new ConcurrentHashMap<>();
    public static final Map<Integer, Map<String, Integer>> messageConfig = new ConcurrentHashMap<>();
    /** Upload tokens issued by user/getQiNiuToken; the upload host takes no other. */
    static final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
    /** The core's data, for reading: uploaded files by key, statistic/add calls, settings (invitationCode), labels. */
    public static Map<String, byte[]> files;
    public static List<Map<String, String>> statistics;
    public static Map<String, String> settings;
    public static List<Map<String, Object>> labels;

    private CoreApi() {
    }

    static void register(StandInServer server) {
        files = server.files;
        statistics = server.statistics;
        settings = server.settings;
        labels = server.labels;
        server.api("util/getAdvert", p -> StandInServer.ok(StandInServer.map("ads", adverts)));
        server.api("util/getPushConfig", p -> StandInServer.ok(settings(pushConfig, server.user(p).id)));
        server.api("message/getConfig", p -> StandInServer.ok(settings(messageConfig, server.user(p).id)));
        server.api("user/getQiNiuToken", p -> StandInServer.ok(StandInServer.map("token", uploadToken("linglong"),
                "log_token", uploadToken("linglong-log"))));
        try {
            HttpServer up = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            up.createContext("/", exchange -> {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                Map<String, Object> reply = new LinkedHashMap<>();
                int status = 200;
                Map<String, byte[]> parts = multipart(read(exchange.getRequestBody()), type.replaceAll(".*boundary=\"?([^\";]+).*", "$1"));
                String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
                if (!uploadTokens.contains(token) || !parts.containsKey("file")) {
                    status = 401;
                    reply.put("error", "bad token");
                } else {
                    byte[] file = parts.get("file");
                    String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8)
                            : Integer.toHexString(java.util.Arrays.hashCode(file));
                    if (server.files.containsKey(key)) {
                        status = 614;
                        reply.put("error", "file exists");
                    } else {
                        server.files.put(key, file);
                        reply.put("key", key);
                        // Qiniu returns its SHA-1-based etag as "hash"; here it is the 32-bit
                        // Arrays.hashCode in hex, so the values differ from the real service.
                        reply.put("hash", Integer.toHexString(java.util.Arrays.hashCode(file)));
                        for (Map.Entry<String, byte[]> part : parts.entrySet()) {
                            if (part.getKey().startsWith("x:")) {
                                reply.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
                byte[] out = new com.google.gson.Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
                exchange.sendResponseHeaders(status, out.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            });
            up.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-upload");
                t.setDaemon(true);
                return t;
            }));
            up.start();
            System.setProperty("linglong.upload", "127.0.0.1:" + up.getAddress().getPort());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Integer> settings(Map<Integer, Map<String, Integer>> all, int userId) {
        return all.computeIfAbsent(userId, id -> {
            Map<String, Integer> m = new LinkedHashMap<>();
            for (int i = 0; i < 8; i++) {
                m.put(String.valueOf(i), 1);
            }
            return m;
        });
    }

    /** A token in Qiniu's form (access key : signature : url-safe base64 of the put policy). */
    private static String uploadToken(String scope) {
        // Unlike a Qiniu token, this one carries no HMAC signature, and the upload host only
        // checks that it was issued here, ignoring its scope and deadline.
        String policy = "{\"scope\":\"" + scope + "\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        String token = "standin:" + Long.toHexString(System.nanoTime()) + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        uploadTokens.add(token);
        return token;
    }

    /** The parts of a multipart/form-data body by field name (bytes as sent). */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
            int headerEnd = text.indexOf("\r\n\r\n", start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = text.substring(start, headerEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, text.substring(headerEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
        return parts;
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
