/*
 * Holds one predicted completion text with its log probability and member-check result, plus
 * helpers that turn these into a ranking score.
 */
package unnamed;

import com.obrolin.intellij.common.completion.textual.MemberCheckResult;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public final class TextualPrediction implements Cloneable {
    public final String text;
    public final double logProbability;
    Optional<Double> cachedScore = Optional.empty();

    public MemberCheckResult memberCheckResult = MemberCheckResult.UNKNOWN;

    public TextualPrediction(String text, double logProbability) {
        this.text = text;
        this.logProbability = logProbability;
    }

    /**
     * Plain probability; unlike scoreOf it ignores length and the member check.
     */
    public final double score() {
        return exp(logProbability);
    }

    /**
     * Copies all four fields; the text and the cachedScore Optional are shared, both being
     * immutable.
     */
    public final TextualPrediction copy() {
        TextualPrediction result;
        (result = new TextualPrediction(text, logProbability)).cachedScore = cachedScore;
        result.memberCheckResult = memberCheckResult;
        return result;
    }

    public static double exp(double x) {
        return Math.exp(x);
    }

    public static double scoreOf(int length, double logProbability, @NotNull MemberCheckResult memberCheckResult) {
        double countedLength = (double) length;
        double penalty = 1.0;
        switch (memberCheckResult) {
            case FULL_MATCH:
                penalty = 1.0;
                break;
            case PREFIX:
                penalty = 0.5;
                break;
            case INVALID:
                penalty = 0.0;
                break;
            case UNKNOWN:
                penalty = 0.3;
        }

        // The score grows with the square of the length and is scaled by the member-check factor;
        // e.g. length 4 at log probability 0 gives 16 for FULL_MATCH, 8 for PREFIX, 4.8 for
        // UNKNOWN and 0 for INVALID.
        return exp(logProbability) * Math.pow(countedLength, 2.0) * penalty;
    }

    public static double scoreOfPrediction(TextualPrediction prediction) {
        return scoreOf(prediction.text.length(), prediction.logProbability, prediction.memberCheckResult);
    }

    @Override
    public final Object clone() {
        // Delegates to copy, so Object.clone is never called.
        return this.copy();
    }
}
