package com.obrolin.intellij.javascript.completion;

import java.io.IOException;

import unnamed.CompletionContext2;
import unnamed.SuggestionSet;

public interface QueryRunner {
    /**
     * An IOException here propagates out of complete.
     */
    SuggestionSet runTextQuery(CompletionContext2 ctx) throws IOException;
}
