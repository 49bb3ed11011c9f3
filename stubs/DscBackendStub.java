/*
 * STAND-IN for the DSC backend server, for machines that cannot reach the real one; not part
 * of the product. A small HTTP JSON server on the JDK's com.sun.net.httpserver, listening on
 * 127.0.0.1, that answers the three calls ApiService makes:
 *
 *   POST <base>/user/verify           {"userid","password"}  checked against stubs/users.properties
 *   POST <base>/user/enroll           certificate JSON       remembers the user's thumbprint and serial
 *   POST <base>/user/dscverification  certificate JSON       compares them with the enrolled ones
 *
 * Usage, from the project root: java -cp target/stubs DscBackendStub [port] [base path]
 * Defaults are those of the bundled app.properties: 8081 and /bsksm/dsc.
 * Enrollments are kept in memory for as long as the server runs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DscBackendStub {

    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Properties users = new Properties();
    /** userId -> {thumbprint, serialNumber} of the enrolled DSC */
    private final Map<String, String[]> enrolled = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int    port  = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String base  = args.length > 1 ? args[1] : "/bsksm/dsc";
        new DscBackendStub(Path.of("stubs/users.properties")).start(port, base);
        System.out.println("DSC backend stand-in on http://127.0.0.1:" + port + base);
    }

    DscBackendStub(Path usersFile) throws IOException {
        try (Reader r = Files.newBufferedReader(usersFile)) {
            users.load(r);
        }
    }

    void start(int port, String base) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(base + "/user/verify",          ex -> handle(ex, this::verifyUser));
        server.createContext(base + "/user/enroll",          ex -> handle(ex, this::enroll));
        server.createContext(base + "/user/dscverification", ex -> handle(ex, this::verifyDsc));
        server.start();
    }

    /** An answer: HTTP status and the "status"/"message" JSON body. */
    private record Reply(int code, boolean ok, String message) { }

    private interface Call { Reply answer(Map<String, String> request); }

    private void handle(HttpExchange ex, Call call) throws IOException {
        Reply r;
        if (!"POST".equals(ex.getRequestMethod())) {
            r = new Reply(405, false, "Only POST is allowed");
        } else {
            r = call.answer(fields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        byte[] body = ("{\"status\":\"" + (r.ok ? "SUCCESS" : "FAILED") + "\",\"message\":\""
                + r.message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(r.code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(ex.getRequestURI().getPath() + " -> " + r.code + " " + r.message);
    }

    /** The string fields of a flat JSON object, unescaped. */
    private static Map<String, String> fields(String json) {
        Map<String, String> m = new HashMap<>();
        Matcher f = FIELD.matcher(json);
        while (f.find()) m.put(f.group(1), f.group(2).replaceAll("\\\\(.)", "$1"));
        return m;
    }

    // ── The three calls ──────────────────────────────────────────────────────

    private Reply verifyUser(Map<String, String> req) {
        String userId = req.getOrDefault("userid", "");
        String password = users.getProperty(userId);
        if (password == null || !password.equals(req.get("password"))) {
            return new Reply(401, false, "Invalid User ID or password");
        }
        return new Reply(200, true, "User " + userId + " verified");
    }

    private Reply enroll(Map<String, String> req) {
        String userId = req.getOrDefault("userId", "");
        if (users.getProperty(userId) == null) return new Reply(404, false, "Unknown user " + userId);
        enrolled.put(userId, new String[]{req.get("thumbprint"), req.getOrDefault("serialNumber", "")});
        return new Reply(200, true, "DSC " + req.get("serialNumber") + " enrolled for " + userId);
    }

    private Reply verifyDsc(Map<String, String> req) {
        String userId = req.getOrDefault("userId", "");
        String[] dsc = enrolled.get(userId);
        if (dsc == null) return new Reply(404, false, "No DSC enrolled for user " + userId);
        if (!dsc[0].equalsIgnoreCase(req.getOrDefault("thumbprint", ""))
                || !dsc[1].equalsIgnoreCase(req.getOrDefault("serialNumber", ""))) {
            return new Reply(403, false, "DSC does not match the certificate enrolled for " + userId);
        }
        String validTo = req.getOrDefault("validTo", "");
        if (validTo.isEmpty() || LocalDateTime.parse(validTo).isBefore(LocalDateTime.now())) {
            return new Reply(403, false, "DSC has expired");
        }
        return new Reply(200, true, "DSC verified for " + userId);
    }
}
