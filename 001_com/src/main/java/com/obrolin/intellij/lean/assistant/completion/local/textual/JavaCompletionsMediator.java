/*
 * Single shared entry point that runs textual completion queries through one
 * `TextualCompletionsState`, built from the text query connection when the enum is first used. The
 * typed-character path uses it in two ways: it calls `executeTextCompletionsQuery` for prefetching
 * and the flag and position checks to decide on a popup. `complete` runs the same query, then
 * turns predictions into `JavaTextualCompletion` items prefixed with the completion context's
 * prefix.
 */
package com.obrolin.intellij.lean.assistant.completion.local.textual;

import com.obrolin.intellij.common.completion.textual.TextQueryRunnerService;
import com.obrolin.intellij.common.configuration.FeatureFlagService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.lang.model.SourceVersion;

import unnamed.CompletionContext;
import unnamed.CompletionContext2;
import unnamed.SuggestionSet;
import unnamed.TextualCompletionsFeatureFlag;
import unnamed.TextualCompletionsState;
import unnamed.TextualPrediction;

public enum JavaCompletionsMediator {
  INSTANCE;

  private final TextualCompletionsState textualCompletionsState;
  private final TextualCompletionsFeatureFlag textualCompletionsFeatureFlag;

  /**
   * Matches any text containing whitespace, braces, square brackets, an apostrophe or a colon.
   */
  private static final Pattern INVALID_ANNOTATION_CHARS = Pattern.compile(".*[\\s{}\\[\\]':].*");

  /**
   * Runs on first access to INSTANCE, so the query connection and feature flag service must be
   * usable at that point.
   */
  JavaCompletionsMediator() {
    textualCompletionsState = new TextualCompletionsState(
      TextQueryRunnerService.getConnection()
    );
    textualCompletionsFeatureFlag = FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class);
  }

  public final boolean shouldAutoPopup(AbstractJavaEditorContext editorContext) {
    // A position is valid when at least one `PositionType` bit is set.
    final boolean shouldAutoPopup = textualCompletionsFeatureFlag.isOn() && editorContext.getPositionType().isValidPosition();
    return shouldAutoPopup;
  }

  public final List<JavaTextualCompletion> complete(ContributorJavaEditorContext editorContext, CompletionContext completionContext) throws IOException {
    final List<JavaTextualCompletion> completions = doTextCompletions(editorContext, completionContext);
    return completions;
  }

  /**
   * The editor context is not consulted; only the feature flag decides.
   */
  public final boolean shouldPrefetchTextCompletions(AbstractJavaEditorContext editorContext) {
    if (!textualCompletionsFeatureFlag.isOn()) {
      return false;
    } else {
      return true;
    }
  }

  private List<JavaTextualCompletion> doTextCompletions(ContributorJavaEditorContext editorContext, CompletionContext completionContext) throws IOException {
    final List<JavaTextualCompletion> completions = new ArrayList<>();
    final SuggestionSet suggestions = executeTextCompletionsQuery(editorContext);

    completionContext.restartCompletion();
    // Keeps at most 1000 predictions, each scoring above 0.01; a prediction scoring 0.005 is
    // dropped.
    suggestions.advance().top(1000, prediction -> prediction.score() > 0.01).forEach(prediction -> {
        completions.add(
          new JavaTextualCompletion(
            // the prediction text is prefixed with the completion context's prefix
            completionContext.getPrefix2() +
              prediction.text
            , prediction.score()));
    });
    return completions;
  }

  public final SuggestionSet executeTextCompletionsQuery(AbstractJavaEditorContext editorContext) throws IOException {
    final CompletionContext2 completionContext = CompletionContext2.fromEditor(editorContext, 1000);
    return textualCompletionsState.complete(completionContext);
  }

  /**
   * Example: `Deprecated` passes. `SuppressWarnings("unchecked` fails, because it has one unclosed
   * quote. Text that starts with a separator fails, because its first token is empty and so not a
   * valid name.
   */
  private static boolean validateAnnotationPrediction(TextualPrediction prediction) {
    final String[] tokens = prediction.text.split("[\\s(\",.]+");
    if (tokens.length == 0) return false;
    if (!SourceVersion.isName(tokens[0])) return false;

    // Parentheses and commas, together with the whitespace around them, are stripped first.
    // Whitespace elsewhere then rejects the text: `Foo(a b)` becomes `Fooa b` and fails.
    if (INVALID_ANNOTATION_CHARS.matcher(prediction.text.replaceAll("\\s*[(),]\\s*", "")).matches()) {
      return false;
    }

    // A trailing quote is accepted without counting quotes.
    if (prediction.text.endsWith("\"")) {
      return true;
    }

    boolean isQuotationOpen = false;
    for (char c : prediction.text.toCharArray()) {
      if (c == '"') {
        isQuotationOpen = !isQuotationOpen;
      }
    }

    return !isQuotationOpen;
  }
}
