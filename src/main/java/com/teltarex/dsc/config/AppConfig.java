/*
 * Lazily builds one shared settings object on the first getInstance call, filling a Properties
 * table from app.properties in the working directory or, if that file is absent or unreadable,
 * from the classpath resource of the same name. The getters read that table on every call and fall
 * back to built-in defaults for any missing key, so an empty or missing configuration still yields
 * usable URLs and timeouts. Each endpoint URL is the base URL with a path key appended.
 */
package com.teltarex.dsc.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Loads application configuration from app.properties.
 *
 * Search order:
 *   1. app.properties  in the current working directory (external override)
 *   2. app.properties  bundled inside the JAR (default)
 */
public class AppConfig {

    private static final Logger log = Logger.getLogger(AppConfig.class.getName());

    /**
     * Created once, on the first getInstance call; getInstance is synchronized so concurrent first
     * callers all get the same instance.
     */
    private static AppConfig instance;
    private final Properties props = new Properties();

    private AppConfig() {
        load();
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) instance = new AppConfig();
        return instance;
    }

    private void load() {
        // Try external file first
        File external = new File("app.properties");
        // A successful read returns at once, so the bundled resource is then ignored entirely
        // rather than merged key by key with the external file.
        if (external.exists()) {
            try (InputStream is = new FileInputStream(external)) {
                props.load(is);
                log.info("Config loaded from external app.properties");
                return;
            } catch (IOException e) {
                log.warning("Could not read external app.properties: " + e.getMessage());
            }
        }
        // Fallback to bundled resource
        try (InputStream is = getClass().getResourceAsStream("/app.properties")) {
            // getResourceAsStream gives null when the resource is absent; props then stays empty
            // and every getter uses its default.
            if (is != null) {
                props.load(is);
                log.info("Config loaded from bundled app.properties");
            }
        } catch (IOException e) {
            log.warning("Could not read bundled app.properties: " + e.getMessage());
        }
    }

    // ── Getters ─────────────────────────────────────────────────────────────

    public String getBaseUrl() {
        return props.getProperty("api.base.url", "http://127.0.0.1:8081/bsksm/dsc");
    }

    public String getUserVerifyUrl() {
        // The path value is appended as is, so the base URL needs no trailing slash and each path
        // should start with one, e.g. base ".../dsc" plus "/user/verify".
        return getBaseUrl() + props.getProperty("api.path.user.verify", "/user/verify");
    }

    public String getUserEnrollUrl() {
        return getBaseUrl() + props.getProperty("api.path.user.enroll", "/user/enroll");
    }

    public String getDscVerificationUrl() {
        return getBaseUrl() + props.getProperty("api.path.user.dscverification", "/user/dscverification");
    }

    public int getConnectTimeout() {
        try {
            // Values are milliseconds as passed to HttpURLConnection; a non-numeric value such as
            // "10s" throws NumberFormatException and falls back to 10 000.
            return Integer.parseInt(props.getProperty("api.connect.timeout", "10000"));
        } catch (NumberFormatException e) { return 10_000; }
    }

    public int getReadTimeout() {
        try {
            return Integer.parseInt(props.getProperty("api.read.timeout", "15000"));
        } catch (NumberFormatException e) { return 15_000; }
    }
}
