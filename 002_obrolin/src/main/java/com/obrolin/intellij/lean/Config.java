package com.obrolin.intellij.lean;

import java.time.Duration;

public class Config {
    public static final boolean REPORT_TO_SENTRY = true;

    public static final String ENVIRONMENT = "production";

    public static final String SERVER = "https://www.assistant-service.example";

    /**
     * Enabling this, will activate some debug mechanisms that shouldn't be activated in production code.
     */
    public static final boolean DEBUG = false;

    /**
     * The time interval between Obrolin-server heartbeats.
     */
    public static final Duration HEARTBEAT_INTERVAL = Duration.ofHours(1);

    public static final Duration CHECK_CONNECTION_INTERVAL = Duration.ofSeconds(30);

    /**
     * Minimum gap between connectivity checks. AssistantWatchDog.startIsAliveTask submits a new
     * check only after the previous one finished and more time than this has passed.
     */
    public static final Duration CHECK_CONNECTION_MIN_INTERVAL = Duration.ofSeconds(3);

    public static final boolean ALLOW_TEST_TIMEOUT = false;

    public static final int MAX_LOGIN_NOTIFY_RETRIES = 20 ;
}
