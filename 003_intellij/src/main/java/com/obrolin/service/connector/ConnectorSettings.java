package com.obrolin.service.connector;

/**
 * Settings shared by every connector: the host the requests go to, the client version they carry
 * and the logger.
 */
public class ConnectorSettings {

    public enum Host {
        /**
         * The obrolin.url system property, else the OBROLIN_URL environment variable, else the
         * public site; read on each use.
         */
        DEFAULT_HOST;

        public String getBase() {
            String url = System.getProperty("obrolin.url");
            if (url == null) {
                url = System.getenv("OBROLIN_URL");
            }
            if (url == null) {
                url = "https://www.obrolin.com";
            }
            return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }

        @Override
        public String toString() {
            return getBase();
        }
    }

    private static volatile Host host = Host.DEFAULT_HOST;
    private static volatile String clientVersion = "unknown";
    private static volatile ObrolinLogger logger;

    public static void setHost(Host h) {
        host = h;
    }

    /**
     * Scheme and host of the current Host, without a trailing slash.
     */
    public static String getBase() {
        return host.getBase();
    }

    public static void setClientVersion(String version) {
        clientVersion = version;
    }

    static String getClientVersion() {
        return clientVersion;
    }

    public static void setLogger(ObrolinLogger log) {
        logger = log;
    }

    static void debug(String message) {
        ObrolinLogger log = logger;
        if (log != null) {
            log.debug(message);
        }
    }
}
