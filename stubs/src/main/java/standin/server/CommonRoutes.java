// Stand-in for the vendor's servers: routes the plug-in's common part calls (alive probe, events, update check, sign-in, user info, error reports).
package standin.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.server.VendorServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class CommonRoutes {
    /** Under the plug-in's 25 s long-poll read timeout, so an unanswered poll ends in 204 and is polled again. */
    static final long LONG_POLL_MILLIS = 20_000;
    private static final String USER_TOKEN = "user.";

    private CommonRoutes() {
    }

    static void register(VendorServer s) {
        Map<String, CompletableFuture<String>> logins = new ConcurrentHashMap<>();

        // GET {base}: the alive probe, 2xx = alive.
        s.route("GET", "/?", r -> Reply.json(Map.of("alive", true, "requestsSeen", s.requests().size())));

        // Events (started, heartbeat, statistics, uninstall...): acknowledged by their kind.
        s.route("POST", "/api/ide/notify", r -> {
            JsonElement kind = r.json().get("kind");
            String name = kind == null || kind.isJsonNull() ? "event" : kind.getAsString();
            return Reply.json(Map.of("status", "success", "msg", name + " received"));
        });

        // Update check: install when the offered version is newer than the plug-in's own.
        s.route("POST", "/api/ide/update_check", r -> {
            JsonObject body = r.json();
            String offered = string(body, "newPluginVersion");
            if (offered == null) throw new IllegalArgumentException("no newPluginVersion");
            String current = string(body, "pluginVersion");
            return Reply.json(Map.of("decision", String.valueOf(compareVersions(offered, current == null ? "0" : current) > 0)));
        });

        // Browser sign-in, the login session's long poll: answers the token published for the uuid.
        s.route("GET", "/api/auth/notify/([^/]+)", r -> {
            try {
                String token = logins.computeIfAbsent(r.group(1), k -> new CompletableFuture<>()).get(LONG_POLL_MILLIS, TimeUnit.MILLISECONDS);
                return Reply.json(Map.of("message", token));
            } catch (TimeoutException notYet) {
                return Reply.empty(204);
            }
        });

        // The session tells the login page it is done.
        s.route("GET", "/api/auth/done/publish/([^/]+)", r -> {
            CompletableFuture<String> login = logins.get(r.group(1));
            if (login == null || !login.isDone()) {
                return Reply.json(404, Map.of("status", "error", "msg", "no sign-in for " + r.group(1)));
            }
            return Reply.json(Map.of("status", "success", "msg", "signed in " + emailOf(login.get())));
        });

        // The stand-in's own page for "signing in" in the browser: publishes a token for the uuid
        // (email from ?email=, else the body, else made from the uuid).
        s.route("*", "/standin/sign_in/([^/]+)", r -> {
            String uuid = r.group(1);
            String email = r.query.getOrDefault("email", r.body.trim());
            if (email.isEmpty()) email = "user-" + uuid + "@example.com";
            String token = USER_TOKEN + Base64.getUrlEncoder().withoutPadding().encodeToString(email.getBytes(StandardCharsets.UTF_8));
            logins.computeIfAbsent(uuid, k -> new CompletableFuture<>()).complete(token);
            return Reply.json(Map.of("uuid", uuid, "email", email, "token", token));
        });

        // Token validation and user info, from the bearer token: a signed-in token gives its user,
        // "guest" or "guest-..." a guest, anything else is refused.
        s.route("GET", "/api/auth/user_info", r -> {
            String token = r.bearer();
            Map<String, Object> user = new LinkedHashMap<>();
            String email = emailOf(token);
            if (email != null) {
                user.put("identifier", UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
                user.put("email", email);
                user.put("displayName", email.substring(0, email.indexOf('@')));
            } else if (token != null && (token.equals("guest") || token.startsWith("guest-"))) {
                user.put("identifier", token);
            } else {
                return Reply.json(401, Map.of("error", "invalid token"));
            }
            return Reply.json(user);
        });

        // Sentry 1.7 error reports.
        s.route("POST", "/api/([^/]+)/store/", r -> {
            String id = string(r.json(), "event_id");
            if (id == null) throw new IllegalArgumentException("no event_id");
            return Reply.json(Map.of("id", id));
        });
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The email inside a signed-in token, or null when it is not one. */
    private static String emailOf(String token) {
        if (token == null || !token.startsWith(USER_TOKEN)) return null;
        try {
            String email = new String(Base64.getUrlDecoder().decode(token.substring(USER_TOKEN.length())), StandardCharsets.UTF_8);
            return email.indexOf('@') > 0 ? email : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }
}
