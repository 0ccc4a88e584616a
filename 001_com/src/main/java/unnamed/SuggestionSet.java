package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Predictions for one request, best first. Each text continues the text typed so far.
 */
public class SuggestionSet {
    public static final SuggestionSet EMPTY = new SuggestionSet(Collections.emptyList());

    private final List<TextualPrediction> items;

    public SuggestionSet(List<TextualPrediction> items) {
        List<TextualPrediction> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingDouble((TextualPrediction p) -> p.logProbability).reversed());
        this.items = Collections.unmodifiableList(sorted);
    }

    public List<TextualPrediction> items() {
        return items;
    }

    /**
     * The predictions that start with the text typed since, with that text cut off: after "ba" is
     * typed, "bar()" becomes "r()". Predictions that end there are dropped.
     */
    public SuggestionSet narrow(String typed) {
        return new SuggestionSet(items.stream()
                .filter(p -> p.text.startsWith(typed) && p.text.length() > typed.length())
                .map(p -> new TextualPrediction(p.text.substring(typed.length()), p.logProbability))
                .collect(Collectors.toList()));
    }

    /**
     * Copies of the predictions, so callers may mark them without changing this set.
     */
    public Ranking advance() {
        return new Ranking(items.stream().map(TextualPrediction::copy).collect(Collectors.toList()));
    }

    public static final class Ranking {
        private final List<TextualPrediction> predictions;

        Ranking(List<TextualPrediction> predictions) {
            this.predictions = predictions;
        }

        /**
         * The first count predictions, best first, that pass the filter.
         */
        public Stream<TextualPrediction> top(int count, Predicate<TextualPrediction> filter) {
            return predictions.stream().filter(filter).limit(count);
        }
    }
}
