/*
 * Sends JSON POST requests to three backend endpoints (credential check, certificate enrollment
 * and certificate verification) and turns each reply into an ApiResult. Each public method builds
 * its body by string concatenation with escapeJson, the two certificate calls sharing
 * buildCertJson, and hands it to post, which takes URLs and timeouts from the shared AppConfig.
 * post reads the reply from the error stream for status 400 and above and decides success with
 * isSuccessResponse. Network exceptions become an ApiResult with status -1 and a readable message
 * instead of being thrown, and displayMessage extracts text for the UI.
 */
package com.teltarex.dsc.service;

import com.teltarex.dsc.config.AppConfig;
import com.teltarex.dsc.model.CertificateParseResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP client service for the DSC backend.
 *
 * API paths (defaults):
 *   POST /user/verify                {"userid":"...", "password":"..."}
 *   POST /user/enroll                {userId, commonName, organizationName, email, ...}
 *   POST /user/dscverification       {userId, thumbprint, serialNumber, ...}
 */
public class ApiService {

    private static final Logger log = Logger.getLogger(ApiService.class.getName());
    /**
     * Shared formatter for validFrom and validTo; it writes the JVM's default-zone local time with
     * no offset, as four-digit year, month, day, a literal T, then 24-hour hours, minutes and
     * seconds.
     */
    private static final SimpleDateFormat ISO_FMT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Used on the upper-cased body: SUCCESS counts only when not preceded by a letter or by "NOT
     * ", so "SUCCESSFUL" matches while "UNSUCCESSFUL" (preceded by N) and "NOT SUCCESSFUL" do not.
     */
    private static final Pattern SUCCESS_WORD = Pattern.compile("(?<![A-Z])(?<!NOT )SUCCESS");
    /**
     * Captures the value of a "success" key, quoted or not, so both {"success": true} and
     * {"success":"false"} yield a TRUE or FALSE group.
     */
    private static final Pattern SUCCESS_FLAG = Pattern.compile("\"SUCCESS\"\\s*:\\s*\"?(TRUE|FALSE)");

    private final AppConfig config;

    public ApiService() {
        this.config = AppConfig.getInstance();
    }

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Verifies the user's credentials.
     *
     * Endpoint: POST /user/verify
     * Request : {"userid":"...", "password":"..."}
     */
    public ApiResult verifyUser(String userId, String password) {
        // The key here is lower-case "userid", while the certificate payloads from buildCertJson
        // use "userId".
        String body = "{\"userid\":\"" + escapeJson(userId) + "\","
                    + "\"password\":\"" + escapeJson(password) + "\"}";
        return post(config.getUserVerifyUrl(), body, "User verification");
    }

    /**
     * Enrolls the DSC certificate against the given user.
     *
     * Endpoint: POST /user/enroll
     * Request : {"userId":"...", "commonName":"...", ...}
     */
    public ApiResult enrollDsc(String userId, CertificateParseResult cert) {
        String body = buildCertJson(userId, cert);
        log.info("Enrolling DSC for user: " + userId);
        // Logged at FINE only, so with the default INFO level the full payload, including
        // certificateBase64, stays out of the log.
        log.fine("Enroll payload: " + body);
        return post(config.getUserEnrollUrl(), body, "DSC enrollment");
    }

    /**
     * Verifies the DSC against the server.
     *
     * Endpoint: POST /user/dscverification
     */
    public ApiResult verifyDsc(String userId, CertificateParseResult cert) {
        String body = buildCertJson(userId, cert);
        log.info("Verifying DSC for user: " + userId);
        return post(config.getDscVerificationUrl(), body, "DSC verification");
    }

    // ── JSON builders ────────────────────────────────────────────────────────

    private String buildCertJson(String userId, CertificateParseResult c) {
        // Null getters become empty strings through n, so every key is always present; the two
        // dates skip escapeJson because the formatter emits only digits, dashes, colons and T.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"userId\":\"").append(escapeJson(userId)).append("\",");
        sb.append("\"commonName\":\"").append(escapeJson(n(c.getCommonName()))).append("\",");
        sb.append("\"organizationName\":\"").append(escapeJson(n(c.getOrganizationName()))).append("\",");
        sb.append("\"organizationUnit\":\"").append(escapeJson(n(c.getOrganizationUnit()))).append("\",");
        sb.append("\"email\":\"").append(escapeJson(n(c.getEmail()))).append("\",");
        sb.append("\"serialNumber\":\"").append(escapeJson(n(c.getSerialNumber()))).append("\",");
        sb.append("\"issuerName\":\"").append(escapeJson(n(c.getIssuerName()))).append("\",");
        sb.append("\"validFrom\":\"")
          .append(c.getValidFrom() != null ? ISO_FMT.format(c.getValidFrom()) : "").append("\",");
        sb.append("\"validTo\":\"")
          .append(c.getValidTo()   != null ? ISO_FMT.format(c.getValidTo())   : "").append("\",");
        sb.append("\"thumbprint\":\"").append(escapeJson(n(c.getThumbprint()))).append("\",");
        sb.append("\"publicKeyAlgorithm\":\"").append(escapeJson(n(c.getPublicKeyAlgorithm()))).append("\",");
        sb.append("\"keyUsage\":\"").append(escapeJson(n(c.getKeyUsage()))).append("\",");
        sb.append("\"subjectDN\":\"").append(escapeJson(n(c.getSubjectDN()))).append("\",");
        sb.append("\"issuerDN\":\"").append(escapeJson(n(c.getIssuerDN()))).append("\",");
        sb.append("\"dscType\":\"").append(escapeJson(n(c.getDscType()))).append("\",");
        sb.append("\"tokenModel\":\"").append(escapeJson(n(c.getTokenModel()))).append("\",");
        // The last field has no trailing comma so the closing brace below ends a well-formed
        // object.
        sb.append("\"certificateBase64\":\"").append(escapeJson(n(c.getCertificateBase64()))).append("\"");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Maps null to "" so a missing field is sent as an empty string rather than left out or sent
     * as null.
     */
    private String n(String s) { return s != null ? s : ""; }

    // ── HTTP POST ────────────────────────────────────────────────────────────

    private ApiResult post(String urlStr, String bodyJson, String operation) {
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json, text/plain, */*");
            conn.setConnectTimeout(config.getConnectTimeout());
            conn.setReadTimeout(config.getReadTimeout());
            // doOutput has to be set before getOutputStream, which is where the body is sent.
            conn.setDoOutput(true);

            byte[] body = bodyJson.getBytes(StandardCharsets.UTF_8);
            // Counts UTF-8 bytes, not characters; e.g. "é" is one char but two bytes.
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
                os.flush();
            }

            // getResponseCode waits for the reply; for a status of 400 or more getInputStream
            // throws, which is why the reader below switches to the error stream.
            int status = conn.getResponseCode();
            log.info(operation + " → HTTP " + status + " from " + urlStr);

            BufferedReader reader = status >= 400
                ? new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8))
                : new BufferedReader(new InputStreamReader(conn.getInputStream(),  StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            String responseBody = sb.toString().trim();
            log.info(operation + " response: " + responseBody);

            // The raw body is kept in the result as well, so displayMessage can extract text
            // later.
            boolean success = isSuccessResponse(status, responseBody);
            return new ApiResult(success, status, responseBody);

        } catch (Exception e) {
            // Any exception ends here, including a malformed URL or a stream failure; the message
            // text picks one of three user-facing texts, all with status -1, so callers can tell a
            // failed exchange from a real HTTP status.
            log.warning(operation + " failed: " + e.getMessage());
            String msg = e.getMessage();
            if (msg != null && msg.contains("Connection refused")) {
                return new ApiResult(false, -1,
                    "Cannot connect to server.\nPlease check your network and ensure the server is running.\nURL: " + urlStr);
            } else if (msg != null && (msg.contains("timeout") || msg.contains("timed out"))) {
                return new ApiResult(false, -1,
                    "Connection timed out.\nThe server took too long to respond.\nURL: " + urlStr);
            }
            return new ApiResult(false, -1, "Network error: " + msg);
        } finally {
            // Runs on success and on failure, releasing the connection in both cases.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Success means HTTP 2xx and a body that contains a word starting with "SUCCESS"
     * (case-insensitive), so that e.g. "UNSUCCESSFUL" or "NOT SUCCESSFUL" does not count;
     * a JSON "success" field of true or false decides on its own.
     * An empty body counts as success only for HTTP 200.
     */
    private boolean isSuccessResponse(int status, String body) {
        if (status < 200 || status >= 300) return false;
        if (body == null || body.isEmpty()) return (status == 200);

        // Upper-cased once so all later checks ignore case; e.g.
        // {"success":false,"message":"Successfully queued"} hits the flag check first and returns
        // false, before the word check could match "SUCCESSFULLY".
        String b = body.toUpperCase();
        // Plain text exact match
        if (b.equals("SUCCESS") || b.equals("\"SUCCESS\"")) return true;
        // JSON "success": true / false
        Matcher flag = SUCCESS_FLAG.matcher(b);
        // Only the first "success" key found decides, and it decides on its own.
        if (flag.find()) return flag.group(1).equals("TRUE");
        // JSON field or any text with a word starting with SUCCESS
        if (SUCCESS_WORD.matcher(b).find()) return true;

        return false;
    }

    /**
     * The backslash is replaced first so the backslashes added for quotes, newlines, returns and
     * tabs are not doubled again; null becomes "".
     */
    private String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    // ── Result class ─────────────────────────────────────────────────────────

    public static class ApiResult {
        /**
         * True only when isSuccessResponse accepted a 2xx reply; always false for network
         * failures.
         */
        public final boolean success;
        /**
         * HTTP status, or -1 when no response was obtained.
         */
        public final int     statusCode;
        public final String  responseBody;

        public ApiResult(boolean success, int statusCode, String responseBody) {
            this.success      = success;
            this.statusCode   = statusCode;
            this.responseBody = responseBody;
        }

        /** Returns the raw response body when it is plain text, or attempts to extract
         *  a "message" JSON field for display in the UI. */
        public String displayMessage() {
            // Example: {"status":"ok","message":"User enrolled"} yields "User enrolled"; a body
            // like "OK" is returned unchanged.
            if (responseBody == null || responseBody.isEmpty()) return "";
            // Plain text response (not starting with '{' or '[')
            if (!responseBody.startsWith("{") && !responseBody.startsWith("[")) {
                return responseBody;
            }
            // Try to extract "message" field from JSON
            int idx = responseBody.toLowerCase().indexOf("\"message\"");
            if (idx >= 0) {
                int colon = responseBody.indexOf(":", idx);
                if (colon >= 0) {
                    int q1 = responseBody.indexOf("\"", colon + 1);
                    int q2 = q1 >= 0 ? responseBody.indexOf("\"", q1 + 1) : -1;
                    if (q1 >= 0 && q2 > q1) {
                        return responseBody.substring(q1 + 1, q2);
                    }
                }
            }
            // JSON without a usable "message" field falls back to the whole body.
            return responseBody;
        }
    }
}
