/*
 * Builds a prefix tree of n-grams over sequences of strings and predicts the next string from the
 * most recent ones. updateNgram inserts the run of up to maxLevel items that starts at each
 * position. Each insertion raises the count on every tree node along the run and a per-depth count
 * for each item. getPredictions walks the tree along progressively shorter suffixes of the recent
 * items. It scores each child that passes the prefix matcher by its count divided by the matching
 * total at that depth, and halves the weight for each shorter suffix.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.completion.LightPrefixMatcher;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NaiveNGramModel implements Serializable {

    private static final long serialVersionUID = -382807480938240562L;
    private final int maxLevel;
    /**
     * Level l maps each item to how often it was inserted at depth l, where 0 is the first item of
     * a run. Only levels 0 to maxLevel-1 exist, so lookups outside that range return null.
     */
    private final Map<Integer, Map<String, Integer>> ngramsLevelCounter;

    @NotNull
    private NGramElement ngramsTree = new NGramElement("");

    NaiveNGramModel() {
        this(3);
    }

    NaiveNGramModel(int n) {
        maxLevel = n;
        ngramsLevelCounter = new HashMap<>();
        IntStream.range(0, n).forEach(l -> {
            ngramsLevelCounter.put(l, new HashMap<>());
        });
    }

    void updateNgram(@NotNull String[] items) {
        for (int i = 0; i < items.length; i++) {
            NGramElement currentRoot = ngramsTree;
            currentRoot = currentRoot.insertElement(items[i]);
            increaseLevelCounter(0, items[i]);
            // Example with maxLevel 3 and items a,b,c,d: the runs are a-b-c, b-c-d, c-d and d, so
            // s never passes i+2 and the level index stays below maxLevel.
            for (int s = i + 1; s < Math.min(i + maxLevel, items.length); s++) {
                currentRoot = currentRoot.insertElement(items[s]);
                increaseLevelCounter(s - i, items[s]);
            }
        }
    }

    private void increaseLevelCounter(int level, @NotNull String item) {
        ngramsLevelCounter.get(level).compute(item, (x, value) -> {
            if (value == null) {
                return 1;
            } else {
                return value + 1;
            }
        });
    }

    Map<String, Double> getPredictions(@NotNull String[] recentTypes, @NotNull LightPrefixMatcher prefixMatcher) {
        HashMap<String, Double> predictions = new HashMap<>();
        final int maxContextLevel = maxLevel - 1;
        // Only the last maxLevel-1 items can serve as context, because a context of that length
        // leaves one more tree depth for the predicted item.
        int contextStartLocation = Math.max(recentTypes.length - maxContextLevel, 0);
        // each shorter context contributes with half the weight of the previous one
        double discountParam = 1.0;
        // c runs from the longest usable suffix down to the empty suffix at c == length. The empty
        // suffix stays at the root and scores the level 0 counts.
        for (int c = contextStartLocation; c <= recentTypes.length; c++) {
            int levelLocation = 0;
            NGramElement node = this.ngramsTree;
            for (int i = c; i < recentTypes.length && node != null; i++) {
                node = node.nextByKey(recentTypes[i]);
                levelLocation += 1;
            }
            if (node == null) {
                discountParam *= 0.5;
                continue;
            }
            // levelLocation equals the matched suffix length, which is also the depth of the
            // children about to be scored.
            Map<String, Integer> ngramLevelCounter = this.ngramsLevelCounter.get(levelLocation);
            double totalPrefixedAtLevel = ngramLevelCounter.entrySet().stream().filter(e -> prefixMatcher.prefixMatches(e.getKey())).mapToInt(Map.Entry::getValue).sum();
            // Example: with weight 0.5 and matching level counts summing to 10, a child seen 4
            // times adds 0.2 to its score. Scores from different suffix lengths add up for the
            // same item.
            double factor = discountParam / totalPrefixedAtLevel;
            node.nextElementsCounting().entrySet().stream().filter(e -> prefixMatcher.prefixMatches(e.getKey())).forEach(e -> {
                String item = e.getKey();
                predictions.put(item, predictions.getOrDefault(item, 0.0) + e.getValue() * factor);
            });
            discountParam *= 0.5;
        }
        return predictions;
    }

    static class NGramElement implements Serializable {
        private static final long serialVersionUID = -2167653835749304190L;

        private int count;
        @NotNull
        private String value;
        @NotNull
        private Map<String, NGramElement> nextElements;

        NGramElement(@NotNull String value) {
            this.count = 0;
            this.value = value;
            this.nextElements = new HashMap<>();
        }

        /**
         * Creates the child on first use and counts every insertion, so a child's count is how
         * often it followed this exact path.
         */
        @NotNull
        NGramElement insertElement(String elementType) {
            NGramElement newRoot = nextElements.computeIfAbsent(elementType, NGramElement::new);
            newRoot.count++;
            return newRoot;
        }

        @Nullable
        NGramElement nextByKey(String type) {
            return nextElements.get(type);
        }

        @NotNull
        Map<String, Integer> nextElementsCounting() {
            // Builds a new map from each child key to that child's count, so changes to the result
            // do not affect the tree.
            return nextElements.keySet().stream().collect(Collectors.toMap(Function.identity(), x -> nextElements.get(x).count));
        }

    }
}
