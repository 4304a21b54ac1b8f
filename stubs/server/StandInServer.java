// Stand-in for the app's own server, which can't be had: a small in-memory HTTP server on 127.0.0.1 that
// answers the endpoints the app calls, in the reply shapes its models parse ({errorCode, description, result}).
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class StandInServer {

    /** One endpoint: form parameters in, reply object (serialised as JSON) out. */
    public interface Handler {
        Object handle(Map<String, String> params) throws Exception;
    }

    /** Thrown by a handler for a missing or unknown token: answered with errorCode -10002. */
    public static class SignedOut extends Exception {
    }

    /** A user of the app, as the server keeps it. */
    public static class User {
        public final int id;
        public String phone;
        public String email;
        public String passwordHash;
        public String name = "";
        public String gender = "1";
        public String headImg = "";
        public String description = "";
        public String openid;

        User(int id) {
            this.id = id;
        }

        /** The user as the app's UserInfoDetail reads it. */
        public Map<String, Object> info() {
            return map("id", id, "name", name, "gender", gender, "head_img", headImg, "phone", phone, "email", email,
                    "description", description, "hasPassword", passwordHash == null ? "0" : "1", "openid", openid);
        }
    }

    public final Map<Integer, User> users = new ConcurrentHashMap<>();
    private final Map<String, User> tokens = new ConcurrentHashMap<>();

    private static StandInServer instance;

    private final HttpServer http;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, String> settings = new ConcurrentHashMap<>();
    final List<Map<String, String>> statistics = new ArrayList<>();
    final List<Map<String, Object>> labels = new ArrayList<>();

    /**
     * Starts the stand-in once per process on the port of the app's portal setting ("linglong.portal",
     * 127.0.0.1:PORT), or on a free port that the setting is then pointed at.
     */
    public static synchronized StandInServer start() throws IOException {
        if (instance == null) {
            String portal = System.getProperty("linglong.portal", "");
            int port = portal.startsWith("127.0.0.1:") ? Integer.parseInt(portal.substring(10)) : 0;
            instance = new StandInServer(port);
            System.setProperty("linglong.portal", instance.address());
        }
        return instance;
    }

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        String[] names = {"娱乐", "文艺", "乐活", "旅行", "吃喝", "时尚", "美容", "情感", "三观", "其他"};
        int[] ids = {1, 4, 3, 8, 9, 6, 10, 5, 2, 7};
        for (int i = 0; i < names.length; i++) {
            labels.add(map("id", String.valueOf(ids[i]), "name", names[i], "img_url_big", "", "img_url_small", "",
                    "des", "", "sort", 100 - 10 * i, "delete_flag", 0));
        }
        route("/get_server", p -> {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("serverIp", address());
            r.put("pictureServer", address() + "/files");
            r.put("clientIp", "127.0.0.1");
            r.put("serverTimestamp", String.valueOf(System.currentTimeMillis()));
            return r;
        });
        api("util/setting", p -> ok(map("invitationCode", Integer.parseInt(settings.getOrDefault("invitationCode", "0")))));
        api("statistic/add", p -> {
            synchronized (statistics) {
                statistics.add(p);
            }
            return ok(null);
        });
        api("user/getUuid", p -> ok(map("uuid", "dui-" + p.get("uuid"))));
        CoreApi.register(this);
        AccountsApi.register(this);
        SalonsApi.register(this);
        PostsApi.register(this);
        DiscoverApi.register(this);
        MessagesApi.register(this);
        ShopApi.register(this);
        api("util/systime", p -> ok(map("systime", System.currentTimeMillis())));
        api("salon/labels", p -> {
            List<Map<String, Object>> main = new ArrayList<>();
            for (Map<String, Object> label : labels) {
                main.add(map("id", Integer.parseInt((String) label.get("id")), "name", label.get("name")));
            }
            return ok(map("labels", labels, "mainlabels", main));
        });
    }

    public synchronized User addUser() {
        User user = new User(users.size() + 1);
        users.put(user.id, user);
        return user;
    }

    /** Issues a new token for the user (a log-in). */
    public String signIn(User user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        return token;
    }

    public void signOut(String token) {
        tokens.remove(token);
    }

    /** The user whose token the request carries. */
    public User user(Map<String, String> params) throws SignedOut {
        User user = params.get("token") == null ? null : tokens.get(params.get("token"));
        if (user == null) {
            throw new SignedOut();
        }
        return user;
    }

    /** The user of the token if the request carries a valid one, else null (guests). */
    public User userOrNull(Map<String, String> params) {
        String token = params.get("token");
        return token == null ? null : tokens.get(token);
    }

    public String address() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** Registers a handler under the portal root. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Registers a handler under the API root (http://host/linglong/api/). */
    public void api(String path, Handler handler) {
        route("/linglong/api/" + path, handler);
    }

    public static Map<String, Object> ok(Object result) {
        return reply(0, "ok", result);
    }

    public static Map<String, Object> fail(int errorCode, String description) {
        return reply(errorCode, description, null);
    }

    private static Map<String, Object> reply(int errorCode, String description, Object result) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("errorCode", errorCode);
        r.put("description", description);
        if (result != null) {
            r.put("result", result);
        }
        return r;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** The request's page of the list: parameter "page" counts from 1, "size" rows a page (20 when not given). */
    public static <T> List<T> page(List<T> all, Map<String, String> p) {
        int page = positive(p, "page", 1), size = positive(p, "size", 20);
        return new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size)));
    }

    /** {current_page, total_page} of the request's page of the list; an empty list has one page. */
    public static Map<String, Object> pageInfo(List<?> all, Map<String, String> p) {
        int size = positive(p, "size", 20);
        return map("current_page", positive(p, "page", 1), "total_page", Math.max(1, (all.size() + size - 1) / size));
    }

    /** The items that pass, in the order given. */
    public static <T> List<T> select(Collection<T> all, Predicate<? super T> keep, Comparator<? super T> order) {
        List<T> list = new ArrayList<>();
        for (T item : all) {
            if (keep.test(item)) {
                list.add(item);
            }
        }
        list.sort(order);
        return list;
    }

    private static int positive(Map<String, String> p, String key, int dflt) {
        try {
            int value = Integer.parseInt(p.get(key));
            return value > 0 ? value : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        byte[] out;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            Handler handler = routes.get(path);
            if (handler != null) {
                Map<String, String> params = parseForm(new String(body, StandardCharsets.UTF_8));
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    params.putAll(parseForm(query));
                }
                Object reply;
                try {
                    reply = handler.handle(params);
                } catch (SignedOut e) {
                    reply = fail(-10002, "请重新登录");
                }
                out = (reply instanceof String ? (String) reply : gson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
                if (reply instanceof String && ((String) reply).startsWith("<")) {
                    type = "text/html; charset=utf-8"; // a web page the app shows in a WebView
                }
            } else if (path.startsWith("/files/") && files.containsKey(path.substring(7))) {
                out = files.get(path.substring(7));
                type = "image/png";
            } else {
                status = 404;
                out = gson.toJson(fail(-404, "no such endpoint: " + path)).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            status = 500;
            out = gson.toJson(fail(-500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }
}
