// Stand-in for the vendor's servers: the routes of the plug-in's JavaScript part (popular methods of a module or class).
package standin.server;

import standin.server.VendorServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class JavaScriptRoutes {
    /**
     * What the server knows: "module" or "module.Class" -> methods by popularity, "static " before the static ones;
     * a "(callback)" parameter makes the method a template with that variable.
     */
    private static final Map<String, List<String>> OWNERS = Map.of(
            "builtins.Array", List.of("map(callback)", "forEach(callback)", "filter(callback)", "push", "join", "reduce(callback)",
                    "static isArray", "static from", "static of"),
            "builtins.String", List.of("split", "replace", "trim", "toLowerCase", "startsWith", "indexOf"),
            "builtins.Promise", List.of("then(callback)", "catch(callback)", "finally(callback)", "static all", "static resolve"),
            "builtins.Console", List.of("log", "error", "warn"),
            "fs", List.of("static readFileSync", "static existsSync", "static writeFileSync", "static readFile(callback)"),
            "lodash", List.of("static get", "static map(callback)", "static debounce(callback)", "static cloneDeep"));

    private JavaScriptRoutes() {
    }

    static void register(VendorServer s) {
        // Popular methods after "x.": the known methods of the owner, of the asked kind (static or instance), most
        // popular first; an owner it does not know gives an empty answer.
        s.route("GET", "/api/assistant/js/completions/methods/v2/(static|instance)/([^/]+)(?:/([^/]+))?", r -> {
            if (r.bearer() == null) return Reply.json(401, Map.of("error", "no token"));
            boolean wantStatic = r.group(1).equals("static");
            String owner = r.group(2) + (r.match.group(3) == null ? "" : "." + r.group(3));
            List<Map<String, Object>> functions = new ArrayList<>();
            for (String entry : OWNERS.getOrDefault(owner, List.of())) {
                if (entry.startsWith("static ") != wantStatic) continue;
                String name = entry.replace("static ", "").replaceAll("\\(.*", "");
                Map<String, Object> function = new LinkedHashMap<>();
                function.put("displayText", name);
                function.put("private", false);
                if (entry.endsWith("(callback)")) {
                    function.put("insertText", name + "($callback$)");
                    function.put("type", "template");
                    function.put("variables", List.of(Map.of("variableName", "callback", "suggestedName", "item => item")));
                } else {
                    function.put("insertText", name);
                    function.put("type", "standard");
                }
                functions.add(function);
            }
            return Reply.json(Map.of("result", functions.isEmpty() ? "EMPTY" : "SUCCESS", "functions", functions));
        });
    }
}
