/*
 * Holds the by-prefix new-line model in two static maps. init parses the resource into class
 * counts and generic argument counts, and every getter instance reads whichever maps were last
 * published. getCompletions turns the class counts into ranked class suggestions for a typed
 * prefix. getCompletionsForGenericParameter turns the argument counts of one generic class into
 * ranked type-argument suggestions, kept only when the file's class path has their classes. Before
 * a successful init both maps are empty, and both getters give the EMPTY result.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.TypeParameter;
import com.obrolin.intellij.lean.assistant.model.TypeParameterCompletionBean;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The by-prefix model shipped with the plug-in (a class-path resource, loaded once by init). Its
 * lines are "C fqcn count" (how often a class starts a new line) and "G genericFqcn
 * argFqcn[,argFqcn...] count" (how often a generic class gets those type arguments).
 */
public class LocalNewLineCompletionGetter {
    /**
     * Caps the number of suggestions returned, not the total their probabilities are computed
     * from.
     */
    private static final int MAX_COMPLETIONS = 10;
    /**
     * Volatile and replaced whole by init, so a reader sees either the previous map or the fully
     * filled new one, never one being filled.
     */
    private static volatile Map<String, Integer> classCounts = Collections.emptyMap();
    private static volatile Map<String, Map<String, Integer>> genericArgumentCounts = Collections.emptyMap();

    public static void init(String modelFile) {
        Map<String, Integer> classes = new LinkedHashMap<>();
        Map<String, Map<String, Integer>> generics = new LinkedHashMap<>();
        try (InputStream stream = LocalNewLineCompletionGetter.class.getResourceAsStream("/" + modelFile)) {
            // A missing resource keeps whatever maps were published before.
            if (stream == null) {
                ObrolinUtils.LOG.warn("New line model " + modelFile + " not found.");
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and split on whitespace; a line with any other tag or field
                // count is skipped.
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && parts[0].equals("C")) {
                    // Repeated class lines add up, e.g. two lines for one class with counts 5 and
                    // 3 store 8.
                    classes.merge(parts[1], Integer.parseInt(parts[2]), Integer::sum);
                } else if (parts.length == 4 && parts[0].equals("G")) {
                    // The outer key is the generic class and the inner key is the whole
                    // comma-joined argument list.
                    generics.computeIfAbsent(parts[1], k -> new LinkedHashMap<>()).merge(parts[2], Integer.parseInt(parts[3]), Integer::sum);
                }
            }
        } catch (IOException | RuntimeException e) {
            // A bad count (NumberFormatException) or a read error drops the whole load, leaving
            // the previous maps in place.
            ObrolinUtils.LOG.warn("Failed loading new line model " + modelFile, e);
            return;
        }
        classCounts = classes;
        genericArgumentCounts = generics;
    }

    /**
     * Classes whose simple name matches the prefix (camel humps, case-sensitive), most frequent
     * first; the match probability is the class's share of the matching counts, in percent.
     */
    public Completions<NewLineCompletionBean> getCompletions(String prefix) {
        // A null prefix becomes empty, whose pattern matches every class.
        CaseSensitiveCamelHumpMatcher matcher = new CaseSensitiveCamelHumpMatcher(prefix == null ? "" : prefix);
        List<Map.Entry<String, Integer>> matching = classCounts.entrySet().stream()
                .filter(e -> matcher.prefixMatches(e.getKey().substring(e.getKey().lastIndexOf('.') + 1)))
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .collect(Collectors.toList());
        // The total covers every match, not only the ten shown, so the shown probabilities can sum
        // below 100.
        int total = matching.stream().mapToInt(Map.Entry::getValue).sum();
        List<NewLineCompletionBean> beans = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : matching.subList(0, Math.min(MAX_COMPLETIONS, matching.size()))) {
            NewLineCompletionBean bean = new NewLineCompletionBean(NewLineCompletionBean.NewLineCompletionOrigin.BY_PREFIX);
            int dot = entry.getKey().lastIndexOf('.');
            // A class name without a dot gets an empty package name.
            bean.setPackageName(dot < 0 ? "" : entry.getKey().substring(0, dot));
            bean.setClassName(entry.getKey().substring(dot + 1));
            // Integer division truncates, e.g. counts 2 and 1 give 66 and 33 percent.
            bean.setMatchProbability(entry.getValue() * 100 / total);
            bean.setWeightedScore((double) entry.getValue() / total);
            beans.add(bean);
        }
        return beans.isEmpty() ? new Completions<>(Result.EMPTY) : new Completions<>(beans);
    }

    /**
     * Type-argument lists seen for the generic class, most frequent first, whose first argument's
     * simple name starts with the prefix and whose classes are all on the file's class path.
     */
    public Completions<TypeParameterCompletionBean> getCompletionsForGenericParameter(String name, String fullyQualifiedName, String prefix,
                                                                                    Project project, PsiFile file) {
        // An unknown class has no argument lists and so gets the EMPTY result.
        Map<String, Integer> arguments = genericArgumentCounts.getOrDefault(fullyQualifiedName, Collections.emptyMap());
        // Each share is taken over all argument lists of the class, before the prefix and
        // class-path filters remove any.
        int total = arguments.values().stream().mapToInt(Integer::intValue).sum();
        List<TypeParameterCompletionBean> beans = arguments.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(e -> new TypeParameterCompletionBean(new TypeParameter(e.getKey().split(",")), (double) e.getValue() / total))
                .filter(bean -> bean.getTypeParameter().getSimpleClassNames().startsWith(prefix == null ? "" : prefix))
                .filter(bean -> CompletionUtils.isInClassPath(project, file, bean.getTypeParameter().getQualifiedClassNames()))
                .sorted(Comparator.comparingDouble(TypeParameterCompletionBean::getWeightedScore).reversed())
                .collect(Collectors.toList());
        return beans.isEmpty() ? new Completions<>(Result.EMPTY) : new Completions<>(beans);
    }
}
