// Stand-in for the vendor's servers: routes of the older search / cross-reference client (user info, typeahead, search, stats, cross references, decrypt, CodeBox, related code, analytics).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.server.VendorServer.Reply;
import standin.server.VendorServer.Request;

import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class SearchRoutes {
    /** The tasks the search knows; each gives a scenario whose code is made from its words. */
    private static final List<String> TASKS = List.of("read file", "read file lines", "write file", "parse json",
            "open socket", "sort list", "format date", "send http request", "copy stream", "split string");
    private static final int PAGE = 3;

    private SearchRoutes() {
    }

    static void register(VendorServer s) {
        Map<String, List<Map<String, Object>>> boxes = new ConcurrentHashMap<>();

        // The token's account: a signed-in user has one code pack named after it, a guest none.
        s.route("GET", "/api/search/user_info", r -> {
            String account = account(r.bearer());
            if (account == null) return Reply.json(401, Map.of("error", "invalid token"));
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("name", account);
            info.put("packs", account.startsWith("guest") ? List.of() : List.of(account.replaceAll("@.*", "") + "-main"));
            info.put("decryptionUrl", "http://" + r.header("Host") + "/api/search/decrypt");
            return Reply.json(Map.of("accountInfo", info));
        });

        // Tasks starting with the typed prefix.
        s.route("GET", "/api/search/typeahead", r -> {
            String prefix = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            return Reply.json(TASKS.stream().filter(t -> !prefix.isEmpty() && t.startsWith(prefix))
                    .map(t -> Map.of("taskId", slug(t), "text", t)).collect(Collectors.toList()));
        });

        s.route("GET", "/api/search/search", r -> Reply.json(search(r.query.getOrDefault("q", ""), boxes.getOrDefault(String.valueOf(r.bearer()), List.of()))));

        s.route("GET", "/api/search/task", r -> {
            String task = TASKS.stream().filter(t -> slug(t).equals(r.query.get("q"))).findFirst().orElse(null);
            if (task == null) return Reply.json(404, Map.of("error", "no task " + r.query.get("q")));
            return Reply.json(search(task, boxes.getOrDefault(String.valueOf(r.bearer()), List.of())));
        });

        // Hits per name: the tasks having a word the name's last part contains, e.g. "Files.readAllLines" hits "read ...".
        s.route("POST", "/api/search/stats", r -> {
            Map<String, Integer> hits = new LinkedHashMap<>();
            for (JsonElement e : jsonArray(r.body)) {
                if (e.isJsonNull()) continue;
                String simple = e.getAsString().replaceAll(".*\\.", "").toLowerCase(Locale.ROOT);
                hits.put(e.getAsString(), (int) TASKS.stream().filter(t -> Arrays.stream(t.split(" ")).anyMatch(w -> w.length() > 2 && simple.contains(w))).count());
            }
            return Reply.json(Map.of("hits", hits));
        });

        // The pack indexes the classes this machine's Java can load, by binary name: "java.util.Map.Entry"
        // matches "java.util.Map$Entry".
        s.route("GET", "/api/xref/typeahead", r -> {
            String name = r.query.getOrDefault("q", "");
            Map<String, Object> result = new LinkedHashMap<>();
            for (String candidate = name; ; candidate = candidate.substring(0, candidate.lastIndexOf('.')) + "$" + candidate.substring(candidate.lastIndexOf('.') + 1)) {
                if (load(candidate) != null) result.put(candidate, Map.of("key", r.query.get("codePack") + ":" + candidate));
                if (candidate.lastIndexOf('.') <= 0) break;
            }
            return Reply.json(result);
        });

        s.route("GET", "/api/xref/methods", r -> {
            String key = r.query.getOrDefault("q", "");
            Class<?> c = load(key.substring(key.indexOf(':') + 1));
            if (c == null) return Reply.json(404, Map.of("error", "no class " + key));
            Map<String, Map<String, String>> methods = new LinkedHashMap<>();
            for (Method m : c.getMethods()) {
                String sig = signature(m);
                methods.putIfAbsent(m.getName() + sig, Map.of("name", m.getName(), "signature", sig, "key", key + "#" + m.getName() + sig));
            }
            return Reply.json(methods.values());
        });

        // Usages made from the searched key: a few files of the pack, one in its tests; source lines
        // come encrypted (Base64) for the decrypt service. With all=false one page is sent.
        s.route("GET", "/api/xref/search", r -> {
            String classKey = r.query.get("classKey"), methodKey = r.query.get("methodKey"), pack = r.query.get("codePack");
            if (classKey == null || pack == null) throw new IllegalArgumentException("classKey and codePack are needed");
            String className = classKey.substring(classKey.indexOf(':') + 1);
            String simple = className.replaceAll(".*[.$]", "");
            String method = methodKey == null ? null : methodKey.substring(methodKey.indexOf('#') + 1).replaceAll("[<(].*", "");
            int total = 2 + Math.abs((methodKey != null ? methodKey : classKey).hashCode() % 4);
            boolean all = !"false".equals(r.query.get("all")) || total <= PAGE;
            List<Map<String, Object>> bookmarks = new ArrayList<>();
            for (int i = 0; i < (all ? total : PAGE); i++) {
                boolean test = i == 1;
                String unit = "Uses" + simple + i + (test ? "Test" : "");
                String path = (test ? "src/test/java/" : "src/main/java/") + pack.replace('-', '/') + "/" + unit + ".java";
                String line = method != null ? "value" + i + "." + method + "();" : simple + " value" + i + " = null;";
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("_id", classKey + "/" + i);
                b.put("sourceLine", Base64.getEncoder().encodeToString(line.getBytes(StandardCharsets.UTF_8)));
                b.put("encrypted", true);
                b.put("filepath", path);
                b.put("url", "http://" + r.header("Host") + "/xref/#/" + pack + "/file/" + path + "#L" + (10 + i));
                b.put("artifactName", pack + (test ? "[tests]" : ""));
                b.put("resourceFullyQualifiedName", pack.replace('-', '/') + "/" + unit);
                b.put("location", Map.of("line", 10 + i, "col", 9, "unitName", unit));
                b.put("type", method != null ? "CALL" : "TYPE_OF_VAR");
                if (methodKey != null) b.put("signature", methodKey.substring(methodKey.indexOf('(')));
                bookmarks.add(b);
            }
            return Reply.json(Map.of("bookmarks", bookmarks, "all", all, "count", Map.of("totalCount", total)));
        });

        // The account's decrypt service: decodes the source lines of encrypted bookmarks.
        s.route("POST", "/api/search/decrypt", r -> {
            JsonArray bookmarks = jsonArray(r.body);
            for (JsonElement e : bookmarks) {
                JsonObject b = e.getAsJsonObject();
                if (b.has("encrypted") && b.get("encrypted").getAsBoolean() && b.has("sourceLine")) {
                    b.addProperty("sourceLine", new String(Base64.getDecoder().decode(b.get("sourceLine").getAsString()), StandardCharsets.UTF_8));
                    b.addProperty("decrypted", true);
                }
            }
            return Reply.json(bookmarks);
        });

        // CodeBox: a signed-in user's snippets, kept per token; searches find them.
        s.route("POST", "/api/box/snippets", r -> {
            String token = r.bearer();
            if (account(token) == null) return Reply.json(401, Map.of("error", "invalid token"));
            JsonObject body = r.json();
            if (!body.has("title") || !body.has("code")) throw new IllegalArgumentException("title and code are needed");
            List<Map<String, Object>> box = boxes.computeIfAbsent(token, k -> new CopyOnWriteArrayList<>());
            String id = slug(body.get("title").getAsString()) + "-" + (box.size() + 1);
            Map<String, Object> snippet = new LinkedHashMap<>();
            snippet.put("id", id);
            snippet.put("title", body.get("title").getAsString());
            snippet.put("code", body.get("code").getAsString());
            box.add(snippet);
            return Reply.json(Map.of("id", id));
        });

        // Related code: the methods the sent code calls.
        s.route("POST", "/api/livecode/related", r -> {
            JsonElement code = r.json().get("code");
            if (code == null || code.isJsonNull()) throw new IllegalArgumentException("no code");
            Set<String> called = new LinkedHashSet<>();
            Matcher m = Pattern.compile("([A-Za-z_]\\w*)\\s*\\(").matcher(code.getAsString());
            while (m.find()) {
                if (!Set.of("if", "for", "while", "switch", "catch", "return", "new").contains(m.group(1))) called.add(m.group(1));
            }
            return Reply.json(called.stream().map(n -> Map.of("name", n, "url", "http://" + r.header("Host") + "/xref/#/search?query=" + n))
                    .collect(Collectors.toList()));
        });

        s.route("POST", "/api/analytics/track", r -> {
            JsonElement event = r.json().get("event");
            if (event == null || event.isJsonNull()) throw new IllegalArgumentException("no event");
            return Reply.json(Map.of("status", "tracked " + event.getAsString()));
        });
    }

    /** The scenarios of the tasks sharing a word with the query, and the box snippets containing one. */
    private static Map<String, Object> search(String query, List<Map<String, Object>> box) {
        List<String> words = Arrays.stream(query.toLowerCase(Locale.ROOT).split("\\W+")).filter(w -> w.length() > 1).collect(Collectors.toList());
        List<Map<String, Object>> scenarios = new ArrayList<>();
        for (String task : TASKS) {
            if (words.stream().noneMatch(w -> Arrays.asList(task.split(" ")).contains(w))) continue;
            String method = slug(task).replace("-", "_");
            String code = "public void " + method + "() {\n    // " + task + "\n}\n";
            Map<String, Object> sc = new LinkedHashMap<>();
            sc.put("id", slug(task));
            sc.put("title", task);
            sc.put("url", "/scenario/" + slug(task));
            sc.put("code", code);
            sc.put("annotations", List.of(Map.of("lines", List.of(2))));
            sc.put("example", Map.of("formatted", Map.of("copySummary", "// " + task + "\n" + method + "();")));
            scenarios.add(sc);
        }
        List<Map<String, Object>> snippets = box.stream().filter(sn -> words.stream().anyMatch(w ->
                (sn.get("title") + " " + sn.get("code")).toLowerCase(Locale.ROOT).contains(w))).collect(Collectors.toList());
        return Map.of("userSnippets", snippets, "scenarios", scenarios);
    }

    /** The account of a signed-in token ("user." + Base64 of the email) or of a guest token; else null. */
    private static String account(String token) {
        if (token == null) return null;
        if (token.equals("guest") || token.startsWith("guest-")) return token;
        if (!token.startsWith("user.")) return null;
        try {
            String email = new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8);
            return email.indexOf('@') > 0 ? email : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String slug(String text) {
        return text.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    }

    private static JsonArray jsonArray(String body) {
        try {
            return com.google.gson.JsonParser.parseString(body).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("body is not a JSON array");
        }
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, false, SearchRoutes.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** "(int,java.lang.String)", after "<T,U>" for a generic method. */
    private static String signature(Method m) {
        String types = Arrays.stream(m.getTypeParameters()).map(TypeVariable::getName).collect(Collectors.joining(","));
        return (types.isEmpty() ? "" : "<" + types + ">") + "(" + Arrays.stream(m.getParameterTypes()).map(Class::getCanonicalName).collect(Collectors.joining(",")) + ")";
    }
}
