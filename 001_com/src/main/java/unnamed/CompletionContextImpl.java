/*
 * Adapts an IntelliJ CompletionResultSet to CompletionContext, forwarding restart requests and
 * reading the prefix from its prefix matcher.
 */
package unnamed;

import com.intellij.codeInsight.completion.CompletionResultSet;

public class CompletionContextImpl implements CompletionContext {
    private CompletionResultSet result;

    public CompletionContextImpl(CompletionResultSet result) {
        this.result = result;
    }

    @Override
    public void restartCompletion() {
        this.result.restartCompletionOnAnyPrefixChange();
    }

    @Override
    public String getPrefix2() {
        return this.result.getPrefixMatcher().getPrefix();
    }
}
