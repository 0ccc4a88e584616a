// Stand-in for the vendor's servers: routes the Java assistant calls (rules engine, completions, stories, popular methods and items).
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import standin.server.VendorServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AssistantRoutes {
    /** Rules of the rules engine: a called method, or a caught type, and what is said about it. */
    private static final Map<String, Object[]> CALL_RULES = Map.of(
            "java.lang.System.exit", new Object[]{2, "no-system-exit", "System.exit stops the whole JVM", "Throw an exception or return instead."},
            "java.lang.Thread.sleep", new Object[]{1, "no-thread-sleep", "Thread.sleep blocks the thread", "Prefer a scheduled executor."},
            "java.lang.Throwable.printStackTrace", new Object[]{0, "no-print-stack-trace", "printStackTrace writes to stderr", "Log the exception instead."});
    private static final List<String> GENERIC_CATCHES = List.of("java.lang.Exception", "java.lang.Throwable", "java.lang.RuntimeException");
    /** The classes the stand-in knows: each method as "name:return type:description[:parameter type]", most used first. */
    private static final Map<String, List<String>> CLASSES = new LinkedHashMap<>();

    static {
        CLASSES.put("java.util.List", List.of("add:boolean:Appends an element", "addAll:boolean:Appends a collection's elements:java.util.Collection", "get:E:Returns the element at a position", "size:int:Counts the elements",
                "isEmpty:boolean:Tells whether there are no elements", "contains:boolean:Looks for an element", "remove:boolean:Removes an element", "stream:java.util.stream.Stream:Streams the elements"));
        CLASSES.put("java.util.Map", List.of("put:V:Maps a key to a value", "get:V:Returns the value of a key", "containsKey:boolean:Looks for a key",
                "keySet:java.util.Set:Returns the keys", "values:java.util.Collection:Returns the values", "entrySet:java.util.Set:Returns the entries"));
        CLASSES.put("java.lang.String", List.of("length:int:Counts the characters", "substring:java.lang.String:Takes a part", "split:java.lang.String[]:Splits around a pattern",
                "equals:boolean:Compares", "trim:java.lang.String:Drops surrounding white space", "isEmpty:boolean:Tells whether the length is 0"));
        CLASSES.put("java.io.File", List.of("exists:boolean:Tells whether the file exists", "getName:java.lang.String:Returns the name", "getPath:java.lang.String:Returns the path",
                "delete:boolean:Deletes the file", "listFiles:java.io.File[]:Lists a directory"));
        CLASSES.put("java.util.Optional", List.of("isPresent:boolean:Tells whether a value is present", "get:T:Returns the value", "orElse:T:Returns the value or a default",
                "map:java.util.Optional:Maps the value", "ifPresent:void:Runs an action on the value"));
    }

    private AssistantRoutes() {
    }

    static void register(VendorServer s) {
        // Rules engine: inspects the sanitized tree and answers, per element instance, the rules it breaks.
        s.route("POST", "/api/rules/engine/inspectTree", r -> {
            JsonElement tree = r.json().get("tree");
            if (tree == null || !tree.isJsonObject()) throw new IllegalArgumentException("no tree");
            Map<Integer, List<Map<String, Object>>> inspections = new LinkedHashMap<>();
            inspect(tree, inspections);
            List<Map<String, Object>> pairs = new ArrayList<>();
            inspections.forEach((id, list) -> pairs.add(Map.of("instanceIdentifier", id, "inspections", list)));
            return Reply.json(pairs);
        });

        // Method completions after "x.": the class's known methods, those the context already calls ranked higher.
        s.route("POST", "/api/assistant/localcompletion/method", r -> {
            JsonObject body = r.json();
            String fqn = string(body, "qualifiedClassName");
            List<String> methods = CLASSES.getOrDefault(fqn, List.of());
            List<Double> weights = new ArrayList<>();
            for (int i = 0; i < methods.size(); i++) {
                weights.add(methods.size() - i + 3.0 * invoked(body, fqn, methods.get(i).split(":")[0]));
            }
            double total = weights.stream().mapToDouble(Double::doubleValue).sum();
            List<Map<String, Object>> completions = new ArrayList<>();
            for (int i = 0; i < methods.size(); i++) {
                String[] m = methods.get(i).split(":");
                double share = weights.get(i) / total;
                Map<String, Object> score = Map.of("score", share, "percentage", (float) (share * 100), "validAsInline", i == 0, "validAsEmc", true);
                completions.add(Map.of("methodSignature", Map.of("methodName", m[0], "targetType", type(fqn), "parameters", m.length > 3 ? List.of(type(m[3])) : List.of(), "returnType", type(m[1]), "staticMethod", false),
                        "weightedScore", Map.of("returnTypeUsed", score, "returnTypeUnused", score, "typeToWeight", Map.of(m[1], score)), "private", false));
            }
            return Reply.json(Map.of("completions", completions));
        });

        // Assignment (and condition, return) expressions for the requested type: the context's variables of that type, then a new instance.
        s.route("POST", "/api/assistant/localcompletion", r -> {
            JsonObject body = r.json();
            String fqn = string(body, "qualifiedClassName");
            if (fqn == null) throw new IllegalArgumentException("no qualifiedClassName");
            List<String> predictions = new ArrayList<>(), used = new ArrayList<>();
            variables(body).forEach((name, type) -> {
                if (fqn.equals(type)) predictions.add(name);
                // a condition asks for the primitive boolean ("Z"): the variables' known predicates ("is…" methods)
                else if ("Z".equals(fqn)) CLASSES.getOrDefault(type, List.of()).stream().filter(m -> m.startsWith("is") && m.contains(":boolean:"))
                        .forEach(m -> predictions.add(name + "." + m.split(":")[0] + "()"));
                while (used.size() < predictions.size()) used.add(type);
            });
            if (CLASSES.containsKey(fqn) && !fqn.startsWith("java.lang")) predictions.add("new " + (fqn.equals("java.util.List") ? "java.util.ArrayList<>" : fqn.equals("java.util.Map") ? "java.util.HashMap<>" : fqn) + "()");
            List<Map<String, Object>> completions = new ArrayList<>();
            for (int i = 0; i < predictions.size(); i++) {
                String prediction = predictions.get(i);
                completions.add(Map.ofEntries(Map.entry("produces", fqn), Map.entry("expType", fqn), Map.entry("predictions", List.of(prediction)), Map.entry("predictionsWithoutOpenVariables", List.of(prediction)),
                        Map.entry("ijDisplayStrings", List.of(prediction)), Map.entry("weightedScore", 1.0 / (i + 1)), Map.entry("count", predictions.size() - i),
                        Map.entry("usedTypes", List.of(i < used.size() ? used.get(i) : fqn)), Map.entry("prologTypes", List.of()), Map.entry("prolog", List.of()), Map.entry("requirements", List.of()),
                        Map.entry("openVariables", List.of()), Map.entry("private", false)));
            }
            return Reply.json(Map.of("completions", completions));
        });

        // Classes for a new line: the known classes not yet used by the context's variables, each "used with" the ones that are.
        s.route("POST", "/api/assistant/localcompletion/newLine", r -> {
            Map<String, String> variables = variables(r.json());
            List<Map<String, Object>> completions = new ArrayList<>();
            CLASSES.keySet().stream().filter(fqn -> !variables.containsValue(fqn)).forEach(fqn -> {
                int dot = fqn.lastIndexOf('.');
                int probability = 100 / (CLASSES.size() - (int) variables.values().stream().filter(CLASSES::containsKey).distinct().count());
                completions.add(Map.of("packageName", fqn.substring(0, dot), "className", fqn.substring(dot + 1), "private", false,
                        "weightedScore", probability / 100.0, "matchProbability", probability));
            });
            return Reply.json(Map.of("completions", completions));
        });

        // Whole argument lists: for the called method, the context's variables in the order of the signature's parameter types.
        s.route("POST", "/api/completions/methodParameter", r -> {
            JsonObject body = r.json();
            Map<String, String> variables = variables(body);
            List<Map<String, Object>> completions = new ArrayList<>();
            JsonElement candidates = body.get("signatureCandidates");
            for (JsonElement signature : candidates == null || !candidates.isJsonArray() ? new JsonArray() : candidates.getAsJsonArray()) {
                List<Map<String, Object>> parameters = new ArrayList<>();
                JsonArray types = signature.getAsJsonObject().has("types") ? signature.getAsJsonObject().getAsJsonArray("types") : new JsonArray();
                for (JsonElement type : types) {
                    variables.entrySet().stream().filter(v -> v.getValue().equals(type.getAsString())).findFirst()
                            .ifPresent(v -> parameters.add(Map.of("value", v.getKey(), "type", Map.of("fullyQualifiedName", v.getValue()))));
                }
                if (!parameters.isEmpty() && parameters.size() == types.size()) {
                    Map<String, Object> score = Map.of("score", 1.0 / (completions.size() + 1));
                    completions.add(Map.of("qualifiedClassName", String.valueOf(string(body, "qualifiedClassName")), "methodName", String.valueOf(string(body, "methodName")),
                            "parameters", parameters, "description", parameters.size() + " arguments from the context",
                            "weightedScore", Map.of("returnTypeUsed", score, "returnTypeUnused", score, "typeToWeight", Map.of())));
                }
            }
            return Reply.json(Map.of("completions", completions));
        });

        // Story (template) completions: every known class's snippet, or those of the requested classes.
        s.route("POST", "/api/completions/stories/all", r -> Reply.json(Map.of("completions", storyCompletions(null))));
        s.route("POST", "/api/completions/stories", r -> {
            String fqn = string(r.json(), "qualifiedClassName");
            return Reply.json(Map.of("completions", storyCompletions(fqn)));
        });

        // Search statistics: acknowledged with what was searched.
        s.route("POST", "/api/ide/query", r -> {
            JsonArray criteria = r.json().getAsJsonArray("criteria");
            return Reply.json(Map.of("status", "success", "msg", (criteria == null ? 0 : criteria.size()) + " criteria received"));
        });

        // Search box suggestions: the known classes and methods whose names start with the query's last word.
        s.route("GET", "/api/assistant/autocomplete", r -> {
            String query = r.query.getOrDefault("query", "").trim();
            String word = query.substring(query.lastIndexOf(' ') + 1).toLowerCase();
            List<Map<String, Object>> completions = new ArrayList<>();
            CLASSES.forEach((fqn, methods) -> {
                String simple = fqn.substring(fqn.lastIndexOf('.') + 1);
                if (simple.toLowerCase().startsWith(word) || fqn.toLowerCase().startsWith(word)) completions.add(suggestion(fqn, null));
                for (String method : methods) {
                    String name = method.split(":")[0];
                    if (!word.isEmpty() && (name.toLowerCase().startsWith(word) || (simple + "." + name).toLowerCase().startsWith(word))) completions.add(suggestion(fqn, name));
                }
            });
            return Reply.json(Map.of("completions", completions, "tokens", List.of(query.split("\\s+"))));
        });

        // Code examples for the criteria: one story per criterion, and the class's other methods as predictions.
        s.route("POST", "/api/assistant/stories/v2", r -> {
            JsonArray criteria = r.json().getAsJsonArray("criteria");
            if (criteria == null || criteria.isEmpty()) throw new IllegalArgumentException("no criteria");
            List<Map<String, Object>> stories = new ArrayList<>();
            List<Map<String, Object>> predictions = new ArrayList<>();
            List<String> asked = new ArrayList<>();
            for (JsonElement c : criteria) {
                String fqn = c.getAsJsonObject().get("key").getAsString();
                String method = c.getAsJsonObject().has("extra") ? c.getAsJsonObject().get("extra").getAsString() : null;
                asked.add(fqn + "." + method);
                String simple = fqn.substring(fqn.lastIndexOf('.') + 1);
                String variable = Character.toLowerCase(simple.charAt(0)) + simple.substring(1);
                String code = simple + " " + variable + " = create" + simple + "();\n" + (method == null ? "use(" + variable + ");" : variable + "." + method + "();") + "\n";
                stories.add(Map.of("linkUrl", "https://example.org/" + fqn.replace('.', '/') + (method == null ? "" : "#" + method),
                        "title", "Using " + simple + (method == null ? "" : "." + method), "code", Map.of("full", code, "startLine", 1),
                        "meta", Map.of("origin", "github", "artifactId", simple.toLowerCase(), "description", "Example of " + fqn), "origin", Map.of("rawSourceId", fqn)));
                for (String m : CLASSES.getOrDefault(fqn, List.of())) {
                    String name = m.split(":")[0];
                    if (!name.equals(method) && predictions.size() < 5) {
                        predictions.add(Map.of("type", "method", "key", fqn, "niceName", name, "fullNiceName", simple + "." + name));
                    }
                }
            }
            predictions.removeIf(p -> asked.contains(p.get("key") + "." + p.get("niceName")));
            return Reply.json(Map.of("stories", stories, "predictions", predictions, "manualStories", List.of()));
        });

        // A class's popular methods, in the order they are used most.
        s.route("GET", "/api/assistant/class/([^/]+)/methods", r -> {
            String fqn = r.group(1);
            List<Map<String, Object>> members = new ArrayList<>();
            for (String m : limit(CLASSES.getOrDefault(fqn, List.of()), r)) {
                String[] parts = m.split(":");
                members.add(Map.of("className", fqn, "name", parts[0], "description", parts[2]));
            }
            return Reply.json(Map.of("className", fqn, "members", members));
        });

        // A class's popular methods and the classes used with it (the other known classes).
        s.route("GET", "/api/assistant/class/([^/]+)/popular-items", r -> {
            String fqn = r.group(1);
            List<Map<String, Object>> methods = new ArrayList<>();
            for (String m : limit(CLASSES.getOrDefault(fqn, List.of()), r)) {
                String[] parts = m.split(":");
                methods.add(Map.of("class", fqn, "name", parts[0], "description", parts[2]));
            }
            List<Map<String, Object>> classes = new ArrayList<>();
            for (String other : limit(new ArrayList<>(CLASSES.keySet()), r)) {
                if (!other.equals(fqn)) classes.add(Map.of("name", other, "description", "Used with " + fqn));
            }
            return Reply.json(Map.of("className", fqn, "popularMethods", methods, "popularClasses", classes));
        });
    }

    private static List<Map<String, Object>> storyCompletions(String onlyClass) {
        List<Map<String, Object>> completions = new ArrayList<>();
        CLASSES.forEach((fqn, methods) -> {
            if (onlyClass != null && !onlyClass.equals(fqn)) return;
            String simple = fqn.substring(fqn.lastIndexOf('.') + 1);
            String first = methods.get(0).split(":")[0];
            completions.add(Map.of("code", simple + " __item_1 = __source_1;\n__item_1." + first + "();$END$", "abbreviation", simple.toLowerCase() + "-" + first,
                    "description", "Get a " + simple + " and call " + first, "usedTypes", List.of(fqn), "queryTypes", List.of(fqn),
                    "originalAssignment", Map.of("__item_1", Character.toLowerCase(simple.charAt(0)) + simple.substring(1)), "private", false,
                    "weightedScore", 1.0 / (completions.size() + 1), "outOfContext", onlyClass == null));
        });
        return completions;
    }

    /** How often the request's context already calls the method on the class. */
    private static int invoked(JsonObject body, String fqn, String method) {
        JsonObject context = body.has("context") && body.get("context").isJsonObject() ? body.getAsJsonObject("context") : new JsonObject();
        int count = 0;
        for (JsonElement e : context.has("invocations") ? context.getAsJsonArray("invocations") : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            if (fqn != null && fqn.equals(string(item, "qualifiedClassName")) && method.equals(string(item, "methodName"))) count++;
        }
        return count;
    }

    /** The context's variables and fields: name to fully qualified type. */
    private static Map<String, String> variables(JsonObject body) {
        Map<String, String> variables = new LinkedHashMap<>();
        JsonObject context = body.has("context") && body.get("context").isJsonObject() ? body.getAsJsonObject("context") : new JsonObject();
        for (String key : new String[]{"variables", "fields"}) {
            for (JsonElement e : context.has(key) ? context.getAsJsonArray(key) : new JsonArray()) {
                JsonObject item = e.getAsJsonObject();
                if (string(item, "identifier") != null && string(item, "qualifiedClassName") != null) variables.put(string(item, "identifier"), string(item, "qualifiedClassName"));
            }
        }
        return variables;
    }

    private static Map<String, Object> type(String fqn) {
        return Map.of("fullyQualifiedName", fqn, "arrayDimensions", fqn.endsWith("[]") ? 1 : 0);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, Object> suggestion(String fqn, String method) {
        String simple = fqn.substring(fqn.lastIndexOf('.') + 1);
        Map<String, Object> value = new LinkedHashMap<>();
        value.put("fullName", method == null ? fqn : fqn + "." + method);
        value.put("key", fqn);
        value.put("type", method == null ? "class" : "method");
        value.put("prefix", fqn.substring(0, fqn.lastIndexOf('.')));
        value.put("class", simple);
        value.put("method", method);
        value.put("niceName", method == null ? simple : method);
        value.put("fullNiceName", method == null ? fqn : simple + "." + method);
        value.put("artifactCount", CLASSES.get(fqn).size());
        return Map.of("value", value, "private", false);
    }

    private static <T> List<T> limit(List<T> list, VendorServer.Request r) {
        int limit = Integer.parseInt(r.query.getOrDefault("limit", "10"));
        return list.subList(0, Math.min(limit, list.size()));
    }

    /** Walks the tree: method calls against CALL_RULES, catch statements against GENERIC_CATCHES, public non-final fields. */
    private static void inspect(JsonElement element, Map<Integer, List<Map<String, Object>>> pairs) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(e -> inspect(e, pairs));
            return;
        }
        if (!element.isJsonObject()) return;
        JsonObject o = element.getAsJsonObject();
        if (o.has("instanceIdentifier")) {
            int id = o.get("instanceIdentifier").getAsInt();
            JsonElement name = o.get("fullyQualifiedName");
            if (name != null && name.isJsonObject() && name.getAsJsonObject().has("name")) {
                Object[] rule = CALL_RULES.get(name.getAsJsonObject().get("name").getAsString());
                if (rule != null) add(pairs, id, rule[0], rule[1], rule[2], rule[3]);
            }
            if (o.has("catchedTypes")) {
                for (JsonElement type : o.getAsJsonArray("catchedTypes")) {
                    String caught = type.getAsJsonObject().get("fullyQualifiedName").getAsString();
                    if (GENERIC_CATCHES.contains(caught)) {
                        add(pairs, id, 1, "no-generic-catch", "Catching " + caught, "Catch the specific exceptions the block throws.");
                    }
                }
            }
            if (o.has("identifier") && o.has("modifiers")) {
                JsonArray modifiers = o.getAsJsonObject("modifiers").getAsJsonArray("modifiers");
                if (modifiers.toString().contains("\"public\"") && !modifiers.toString().contains("\"final\"")) {
                    add(pairs, id, 0, "no-public-mutable-field", "Public mutable field " + o.get("identifier").getAsString(), "Make the field private or final.");
                }
            }
        }
        o.entrySet().forEach(e -> inspect(e.getValue(), pairs));
    }

    private static void add(Map<Integer, List<Map<String, Object>>> pairs, int id, Object severity, Object ruleId, Object name, Object message) {
        Map<String, Object> inspection = new LinkedHashMap<>();
        inspection.put("name", name);
        inspection.put("severity", severity);
        inspection.put("id", ruleId);
        inspection.put("message", message);
        inspection.put("owner", Map.of("avatarUrl", ""));
        pairs.computeIfAbsent(id, k -> new ArrayList<>()).add(inspection);
    }
}
