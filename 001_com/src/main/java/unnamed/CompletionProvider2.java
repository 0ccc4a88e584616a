/*
 * Turns one completion request into its predictions; fetching them may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface CompletionProvider2 {
    SuggestionSet complete(CompletionContext2 ctx) throws IOException;
}
