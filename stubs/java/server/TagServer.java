// Stand-in for the app's server: a small HTTP server on the JDK that serves every request
// network.NetworkManager sends, with accounts given when it starts.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagServer {
    public final Map<String, Map<String, Object>> tags = new ConcurrentHashMap<String, Map<String, Object>>();
    public final List<Map<String, Object>> positions =
            Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    public final Map<String, Object> batteries = new ConcurrentHashMap<String, Object>();
    public final Map<String, String> gcmTokens = new ConcurrentHashMap<String, String>();

    // email -> {password, firstname, lastname, userKey}; userKey -> email; sessionKey -> userKey
    private final Map<String, String[]> accounts = new ConcurrentHashMap<String, String[]>();
    private final Map<String, String> emails = new ConcurrentHashMap<String, String>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;

    private TagServer(int port, String[] accountList) throws IOException {
        for (String account : accountList) {
            String[] p = account.split(":", -1);
            if (p.length < 4) {
                throw new IllegalArgumentException("account must be email:password:Firstname:Lastname: " + account);
            }
            String userKey = UUID.randomUUID().toString();
            String password = String.join(":", Arrays.copyOfRange(p, 1, p.length - 2));
            accounts.put(p[0], new String[] {password, p[p.length - 2], p[p.length - 1], userKey});
            emails.put(userKey, p[0]);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    public static TagServer start(int port, String... accounts) throws IOException {
        TagServer server = new TagServer(port, accounts);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        TagServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("TagServer serving http://127.0.0.1:" + server.http.getAddress().getPort() + "/api/");
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        int status;
        String path = ex.getRequestURI().getPath();
        if (!"POST".equals(ex.getRequestMethod())) {
            status = reply(out, 405, "Only POST is allowed");
        } else if (!path.startsWith("/api/")) {
            status = reply(out, 404, "Unknown path " + path);
        } else {
            Map<String, Object> in = null;
            try {
                in = parse(readAll(ex.getRequestBody()));
            } catch (RuntimeException e) {
                reply(out, 400, "Bad JSON body: " + e.getMessage());
            }
            status = in == null ? 400 : answer(path.substring(5), in, out);
        }
        byte[] bytes = write(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private int answer(String call, Map<String, Object> in, Map<String, Object> out) {
        if (call.equals("login") || call.equals("resendActivation")) {
            String email = str(in.get("authUserId"));
            String[] acc = accounts.get(email);
            if (acc == null || !acc[0].equals(str(in.get("authKey")))) {
                return reply(out, 401, "Wrong e-mail or password");
            }
            if (call.equals("resendActivation")) {
                System.out.println("activation e-mail would be sent to " + email);
                return reply(out, 200, "Activation e-mail sent");
            }
            String sessionKey = UUID.randomUUID().toString();
            sessions.put(sessionKey, acc[3]);
            saveGcmToken(email, str(in.get("gcmToken")));
            out.put("userKey", acc[3]);
            out.put("sessionKey", sessionKey);
            out.put("firstname", acc[1]);
            out.put("lastname", acc[2]);
            return 200;
        }
        if (call.equals("forgotPassword")) {
            String email = str(in.get("emailAddress"));
            if (email.isEmpty()) {
                return reply(out, 400, "No e-mail address given");
            } else if (!accounts.containsKey(email)) {
                return reply(out, 404, "Unknown e-mail address");
            }
            System.out.println("password reminder would be mailed to " + email);
            return reply(out, 200, "A password reminder has been sent");
        }
        if (!Arrays.asList("updateUser", "saveTag", "savePosition", "saveBattery").contains(call)) {
            return reply(out, 404, "Unknown path /api/" + call);
        }
        String userKey = str(in.get("userKey"));
        if (userKey.isEmpty() || !userKey.equals(sessions.get(str(in.get("sessionKey"))))) {
            return reply(out, 401, "Invalid session");
        }
        if (call.equals("updateUser")) {
            saveGcmToken(emails.get(userKey), str(in.get("gcmToken")));
            return reply(out, 200, "User updated");
        }
        String tagId = str(in.get("tagId"));
        if (tagId.isEmpty()) {
            return reply(out, 400, "No tagId given");
        }
        Map<String, Object> record = new LinkedHashMap<String, Object>(in);
        record.remove("sessionKey");
        if (call.equals("saveTag")) {
            tags.put(tagId, record);
            log("tag " + tagId, record);
            return reply(out, 200, "Tag saved");
        } else if (call.equals("savePosition")) {
            positions.add(record);
            log("position " + tagId, record);
            return reply(out, 200, "Position saved");
        }
        batteries.put(tagId, in.get("batteryLevel") == null ? "" : in.get("batteryLevel"));
        log("battery " + tagId, in.get("batteryLevel"));
        return reply(out, 200, "Battery saved");
    }

    private void saveGcmToken(String email, String token) {
        if (!token.isEmpty()) {
            gcmTokens.put(email, token);
            log("gcmToken " + email, token);
        }
    }

    private static void log(String what, Object item) {
        System.out.println(("saved " + what + " " + item).replace("\n", "\\n").replace("\r", "\\r"));
    }

    private static int reply(Map<String, Object> out, int status, String message) {
        out.put("message", message);
        return status;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n = in.read(b); n > 0; n = in.read(b)) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String write(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            sb.append(sb.length() == 0 ? "{" : ",").append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            boolean bare = v == null || v instanceof Number || v instanceof Boolean;
            sb.append(bare ? String.valueOf(v) : quote(v.toString()));
        }
        return sb.length() == 0 ? "{}" : sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else {
                sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    // One "key": value member of a flat JSON object, followed by ',' or '}'.
    private static final String STRING = "\"(?:[^\"\\\\\\u0000-\\u001f]++|\\\\(?:[\"\\\\/bfnrt]|u[0-9a-fA-F]{4}))*+\"";
    private static final Pattern MEMBER = Pattern.compile("\\s*(" + STRING + ")\\s*:\\s*(" + STRING
            + "|-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?|true|false|null)\\s*([,}])");

    // Parses a flat JSON object: string, number (Long or Double), true/false and null values.
    private static Map<String, Object> parse(String text) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        String s = text.trim();
        if (!s.startsWith("{") || !s.endsWith("}")) {
            throw new IllegalArgumentException("not a JSON object");
        }
        Matcher m = MEMBER.matcher(s);
        int at = s.substring(1).trim().equals("}") ? s.length() : 1;
        while (at < s.length()) {
            if (!m.region(at, s.length()).lookingAt() || (m.group(3).equals("}") && m.end() != s.length())) {
                throw new IllegalArgumentException("unexpected text at " + at);
            }
            map.put(unquote(m.group(1)), value(m.group(2)));
            at = m.group(3).equals("}") ? s.length() : m.end();
        }
        return map;
    }

    private static Object value(String v) {
        if (v.startsWith("\"")) {
            return unquote(v);
        } else if (v.equals("null")) {
            return null;
        } else if (v.equals("true") || v.equals("false")) {
            return Boolean.valueOf(v);
        }
        return v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : (Object) Double.valueOf(v);
    }

    private static String unquote(String q) {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < q.length() - 1; i++) {
            char c = q.charAt(i);
            if (c != '\\') {
                sb.append(c);
            } else if (q.charAt(++i) == 'u') {
                sb.append((char) Integer.parseInt(q.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(q.charAt(i))));
            }
        }
        return sb.toString();
    }
}
