package unnamed;

/**
 * Lets completion code ask the running completion to restart when the typed prefix changes, and
 * read the typed prefix.
 */
public interface CompletionContext {
    void restartCompletion();

    String getPrefix2();
}
