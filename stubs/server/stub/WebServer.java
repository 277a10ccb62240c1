// Stand-in for the provider's web server (stubs/, own code): the api.php paths the app calls, with
// codes and users from data/users.json, PHPSESSID sessions, and static files from a root folder.
// It also starts the FTP server that debug logs are uploaded to.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServer {

    /** One login: its code, and what app/acc last reported for it. */
    public static class Session {
        public final String code;
        public String name;
        public String dev;

        Session(String code) {
            this.code = code;
        }
    }

    public final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The api.php paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, String> latestSession = new ConcurrentHashMap<>();
    private final File data;
    private final File root;
    private final HttpServer http;

    public WebServer(int port, File data, File root) throws IOException {
        this.data = data;
        this.root = root.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/php/api.php", this::api);
        http.createContext("/", this::file);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + getPort() + "/" + path;
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = String.valueOf(params.get("path"));
            requests.add(path);
            String sid = sessionId(exchange);
            Session session = sid == null ? null : sessions.get(sid);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            switch (path) {
                case "user/login_box":
                    login(exchange, params.get("code"));
                    break;
                case "user/logout":
                    if (sid != null) {
                        sessions.remove(sid);
                    }
                    exchange.getResponseHeaders().add("Location", "/");
                    reply(exchange, 302, "");
                    break;
                case "app/dup":
                    if (session == null) {
                        reply(exchange, 403, "no session");
                    } else {
                        // A newer login with the same code makes this session a duplicate.
                        reply(exchange, 200, sid.equals(latestSession.get(session.code)) ? "ok" : "dup");
                    }
                    break;
                case "app/acc":
                    if (session == null) {
                        reply(exchange, 403, "no session");
                    } else {
                        session.name = params.get("name");
                        session.dev = params.get("dev");
                        reply(exchange, 200, "ok");
                    }
                    break;
                case "app/channels":
                    JSONArray channels = new JSONArray(read("channels.json"));
                    for (int i = 0; i < channels.length(); i++) {
                        absolute(channels.getJSONObject(i), base);
                    }
                    reply(exchange, 200, channels.toString());
                    break;
                case "app/recordings":
                    reply(exchange, 200, recordings(params.get("cid"), params.get("limit"), base).toString());
                    break;
                default:
                    reply(exchange, 404, "unknown path");
            }
        } catch (JSONException e) {
            reply(exchange, 500, e.getMessage());
        }
    }

    private void login(HttpExchange exchange, String code) throws IOException, JSONException {
        JSONObject users = new JSONObject(read("users.json"));
        if (code == null || !users.has(code)) {
            reply(exchange, 403, "unknown code");
            return;
        }
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, new Session(code));
        latestSession.put(code, sid);
        JSONObject user = users.getJSONObject(code);
        user.put("t", System.currentTimeMillis() / 1000);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; path=/");
        reply(exchange, 200, user.toString());
    }

    /**
     * The channel's days, with a limit above 0 keeping only that many of the newest ones.
     */
    private JSONObject recordings(String cid, String limit, String base) throws IOException, JSONException {
        JSONObject reply = new JSONObject();
        JSONObject days = new JSONObject(read("recordings.json")).optJSONObject(String.valueOf(cid));
        if (days == null) {
            return reply;
        }
        List<String> dates = new ArrayList<>();
        days.keys().forEachRemaining(dates::add);
        dates.sort(Collections.reverseOrder());
        int keep = limit == null ? 0 : Integer.parseInt(limit);
        JSONObject kept = new JSONObject();
        for (String date : keep > 0 && keep < dates.size() ? dates.subList(0, keep) : dates) {
            JSONArray broadcasts = days.getJSONArray(date);
            for (int i = 0; i < broadcasts.length(); i++) {
                absolute(broadcasts.getJSONObject(i), base);
            }
            kept.put(date, broadcasts);
        }
        return reply.put(cid, kept);
    }

    private static void absolute(JSONObject item, String base) throws JSONException {
        item.put("url", base + item.getString("url"));
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(root.getPath())) {
            reply(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String sessionId(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith("PHPSESSID=")) {
                return cookie.substring("PHPSESSID=".length());
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The FTP server that LogUploader uploads to, as the user and password it logs in with, storing
     * into the given folder.
     */
    public static FtpServer startFtp(int port, File folder) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("debug");
        user.setPassword("FTP_PASSWORD_PLACEHOLDER");
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    /**
     * Arguments: the HTTP port, the data folder, the root folder, the FTP port and its folder.
     */
    public static void main(String[] args) throws Exception {
        WebServer server = new WebServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        File ftp = new File(args[4]);
        ftp.mkdirs();
        startFtp(Integer.parseInt(args[3]), ftp);
        System.out.println("Stub web server on " + server.url("") + ", FTP on port " + args[3]);
    }
}
