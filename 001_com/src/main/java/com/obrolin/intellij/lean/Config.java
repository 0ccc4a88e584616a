/*
 * Fixed settings for the production build: error reporting, server addresses, timing intervals, a
 * retry limit for login notifications and mail links for support.
 */
package com.obrolin.intellij.lean;

import java.time.Duration;

public class Config {

    public static final boolean REPORT_TO_SENTRY = true;
    public static final String ENVIRONMENT = "production";

    public static final String SERVER = "https://www.acme.example";
    /**
     * The textual server is a bare host name with its port kept separately (443), unlike SERVER,
     * which is a full URL.
     */
    public static final String TEXTUAL_SERVER = "textual-cloud.acme.example";
    public static final int TEXTUAL_SERVER_PORT = 443;

    public static final boolean DEBUG = false;


    public static final Duration HEARTBEAT_INTERVAL = Duration.ofHours(1);

    public static final Duration CHECK_CONNECTION_INTERVAL = Duration.ofSeconds(30);

    /**
     * Three seconds, a tenth of CHECK_CONNECTION_INTERVAL.
     */
    public static final Duration CHECK_CONNECTION_MIN_INTERVAL = Duration.ofSeconds(3);

    public static final boolean ALLOW_TEST_TIMEOUT = false;


    public static final int MAX_LOGIN_NOTIFY_RETRIES = 20;

    public static final String MAILTO_SUPPORT_EMAIL = "mailto:support@acme.example";
    public static final String MAILTO_FEEDBACK_EMAIL = "mailto:feedback@acme.example";

}
