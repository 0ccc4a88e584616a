package unnamed;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The predictions of several sets in one, each text once with its best log probability. Absent
 * (null) sets add nothing.
 */
public final class CompositeSuggestions extends SuggestionSet {

    public CompositeSuggestions(List<SuggestionSet> sets) {
        super(merge(sets));
    }

    private static List<TextualPrediction> merge(List<SuggestionSet> sets) {
        Map<String, TextualPrediction> byText = new LinkedHashMap<>();
        sets.stream().filter(Objects::nonNull).flatMap(set -> set.items().stream())
                .forEach(p -> byText.merge(p.text, p, (a, b) -> a.logProbability >= b.logProbability ? a : b));
        return List.copyOf(byText.values());
    }
}
