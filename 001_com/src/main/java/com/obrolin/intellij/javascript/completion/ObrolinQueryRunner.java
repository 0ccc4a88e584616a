/*
 * Delegates completion to the provider given at construction. It adds no behaviour of its own and
 * lets any IOException from that provider propagate.
 */
package com.obrolin.intellij.javascript.completion;

import java.io.IOException;

import unnamed.CompletionContext2;
import unnamed.CompletionProvider2;
import unnamed.SuggestionSet;

/**
 * Wraps a CompletionProvider2. Every text query goes unchanged to the provider's complete.
 */
public class ObrolinQueryRunner implements CompletionProvider2{


    /**
     * The provider that receives every call. It is set once in the constructor.
     */
    private CompletionProvider2 textQueryRunner;

   public ObrolinQueryRunner( CompletionProvider2 textQueryRunner) {
        this.textQueryRunner = textQueryRunner;
    }


    @Override
    public SuggestionSet complete(CompletionContext2 context) throws IOException {
        return textQueryRunner.complete(context);
    }
}
