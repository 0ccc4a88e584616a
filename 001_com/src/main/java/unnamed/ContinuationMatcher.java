package unnamed;

import java.util.Objects;
import java.util.Optional;

/**
 * One remembered request and the suggestions received for it. A later request matches when it is
 * in the same file and its text to the caret is this request's text plus what was typed since.
 */
public final class ContinuationMatcher {
    public final CompletionContext2 previousRequest;
    public Optional<SuggestionSet> suggestions = Optional.of(SuggestionSet.EMPTY);

    public ContinuationMatcher(CompletionContext2 previousRequest) {
        this.previousRequest = previousRequest;
    }

    /**
     * Compares the two texts where they overlap in the file, e.g. "foo.b" at offset 0 and "o.bar"
     * at offset 2 match with remainder "ar".
     */
    public Match match(CompletionContext2 request) {
        long previousCaret = previousRequest.offset + previousRequest.contextText.length();
        long caret = request.offset + request.contextText.length();
        if (!Objects.equals(request.filePath, previousRequest.filePath) || caret < previousCaret) {
            return new Match(false, "");
        }
        int remainderLength = (int) (caret - previousCaret);
        if (remainderLength > request.contextText.length()) {
            return new Match(false, "");
        }
        String before = request.contextText.substring(0, request.contextText.length() - remainderLength);
        int overlap = Math.min(before.length(), previousRequest.contextText.length());
        boolean matched = before.endsWith(previousRequest.contextText.substring(previousRequest.contextText.length() - overlap));
        return new Match(matched, request.contextText.substring(request.contextText.length() - remainderLength));
    }

    public static final class Match {
        public final boolean matched;
        public final String remainder;

        Match(boolean matched, String remainder) {
            this.matched = matched;
            this.remainder = remainder;
        }
    }
}
