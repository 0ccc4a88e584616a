/*
 * Decides whether JavaScript text-model completions should be fetched and shown at the caret, and
 * turns the provider's suggestions into ranked completions. complete checks the feature flag and
 * the mode first; doTextCompletions then always queries the provider but returns entries only if
 * the stricter shouldReturnTextCompletions check also passes, and shouldAutoPopup reuses that same
 * check. Each suggestion is appended to the expression typed before the caret and checked by
 * checkMember against the member names the evaluator reports for its qualifier. INVALID
 * suggestions are dropped, and the rest keep their check result.
 */
package com.obrolin.intellij.javascript.completion;

import com.obrolin.intellij.common.completion.textual.MemberCheckResult;
import com.obrolin.intellij.common.configuration.FeatureFlag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.CompletionContext;
import unnamed.CompletionContext2;
import unnamed.CompletionProvider2;
import unnamed.EditorContext;
import unnamed.SuggestionSet;
import unnamed.TextCompletion;
import unnamed.TypeEvaluator;

public class JSCompletionMediator {
    /**
     * Shared start of both assignment patterns: optional indentation, then a declaration keyword
     * at the start of the line.
     */
    private static final String ASSIGNMENT_PREFIX_TEXT = "^\\s*(var|const|let)";

    /**
     * RHS_ONLY limits completions to lines that start a var/const/let declaration, while FULL
     * allows them almost anywhere.
     */
    public enum TextCompletionMode {
        RHS_ONLY,
        FULL
    }
    /**
     * Matches a declaration with no semicolon or newline after the keyword, such as "let x" or
     * "const y = fo"; the looser prefetch check uses it.
     */
    private static final Pattern ASSIGNMENT_PREFIX = Pattern.compile(ASSIGNMENT_PREFIX_TEXT + "\\s[^;|\\n]*$");
    /**
     * Also needs a name and an equals sign, so "const y = fo" matches while "const y" does not.
     */
    private static final Pattern ASSIGNMENT_REGEX = Pattern.compile(ASSIGNMENT_PREFIX_TEXT + "\\s+[^\\s]+\\s*=[^;|\\n]*$");
    private CompletionProvider2 queryRunner;
    private FeatureFlag jsDeepCompletions;
    private TextCompletionMode textCompletionMode;

    public static class Config {
        // How much context to include in the text query
        public int contextLength = 1000;
        // How many top completions to return
        public int textCompletionsLimit = 5;
    }

    /**
     * Its fields are read on every call, so changes to them apply to the next completion.
     */
    public final Config config = new Config();

    private static final String NON_EXPRESSION_CHARS = "[^\\w|\\d|\\.|\\,|_|\\(|\\)|\\[|\\]]+";

    public JSCompletionMediator(CompletionProvider2 queryRunner,
                                FeatureFlag jsDeepCompletions,
                                TextCompletionMode textCompletionMode) {
        this.queryRunner = queryRunner;
        this.jsDeepCompletions = jsDeepCompletions;
        this.textCompletionMode = textCompletionMode;
    }

    public List<Completion> complete(TypeEvaluator editor, CompletionContext context) throws IOException {
        if(shouldPrefetchTextCompletions(editor)) {
            return doTextCompletions(editor, context);
        } else {
            return Collections.emptyList();
        }
    }

    public boolean shouldAutoPopup(EditorContext editor) {
        return shouldReturnTextCompletions(editor);
    }

    /**
     * Looser check that decides whether the provider is queried at all; a disabled flag blocks
     * both modes.
     */
    private boolean  shouldPrefetchTextCompletions(EditorContext editor) {
        if(!editor.testFeatureIsOn(jsDeepCompletions)) {
            return false;
        }
        if(textCompletionMode == TextCompletionMode.RHS_ONLY) {
            String currentLineToCaret = editor.getCurrentLineToCaret();
            return ASSIGNMENT_PREFIX.matcher(currentLineToCaret).matches();
        } else {
            // Skip results when the popup opened automatically right after a comma.
            return !(editor.isAutoPopup() && editor.getCurrentTokenToCaret().equals(","));
        }

    }

    /**
     * Stricter check that must pass before suggestions are returned or the popup opens
     * automatically; it requires the prefetch check first.
     */
    private boolean shouldReturnTextCompletions(EditorContext editor) {
        if(!shouldPrefetchTextCompletions(editor)) {
            return false;
        }
        String currentLineToCaret = editor.getCurrentLineToCaret();
        if(textCompletionMode == TextCompletionMode.RHS_ONLY) {
            // In RHS_ONLY a trailing '.' or '{' suppresses results even on a declaration line.
            if(currentLineToCaret.endsWith(".") || currentLineToCaret.endsWith("{")) {
                return false;
            }
            return ASSIGNMENT_REGEX.matcher(currentLineToCaret).matches();
        }
        // In FULL mode only a line ending in '{' or ';' is rejected.
        if(currentLineToCaret.endsWith("{") || currentLineToCaret.endsWith(";")) {
            return false;
        }
        return true;
    }

    /**
     * Zero-width lookbehind and lookahead split points around each run of non-expression
     * characters, so splitting keeps those runs as separate pieces and "let x = foo.ba" ends in
     * the piece "foo.ba".
     */
    private static final Pattern NON_EXPRESSION_CHARS_REGEX = Pattern.compile("((?<=" + NON_EXPRESSION_CHARS + ")|(?=" + NON_EXPRESSION_CHARS  + "))");

    private List<Completion> doTextCompletions(TypeEvaluator evaluator, CompletionContext context) throws IOException {
        List<Completion> completions = new ArrayList<>();
        String lineToCaret = evaluator.getCurrentLineToCaret();

        // The provider is queried whenever this method runs, even if the stricter check below then
        // discards its suggestions.
        CompletionContext2 ctx2 = CompletionContext2.fromEditor(evaluator, config.contextLength);
        SuggestionSet suggestions = queryRunner.complete(ctx2);
        if(shouldReturnTextCompletions(evaluator)) {
            context.restartCompletion();
            String[] splitOnNonExpressionChars = NON_EXPRESSION_CHARS_REGEX.split(lineToCaret);
            // The last piece is the expression being typed at the caret, which each suggestion is
            // appended to before its member check.
            String lastWord = splitOnNonExpressionChars[splitOnNonExpressionChars.length - 1];

            // If the last piece consists of non-expression chars, use an empty expression prefix
            String expressionPrefix = NON_EXPRESSION_CHARS_REGEX
                    .matcher(lastWord)
                    .matches() ? "" : lastWord;

            final String finalExpressionPrefix = expressionPrefix;
            // Each prediction is tested as the typed expression plus its text, so prefix "foo.ba"
            // and text "r" give "foo.bar"; the check result is stored on the prediction, and only
            // INVALID ones are filtered out.
            suggestions.advance().top(config.textCompletionsLimit, prediction -> {
                String candidate = finalExpressionPrefix + prediction.text;
                MemberCheckResult result = checkMember(candidate, evaluator);
                prediction.memberCheckResult = result;
                if (result == MemberCheckResult.INVALID) {
                    return false;
                }

                return true;
            })
                    .forEach(prediction -> completions.add(
                            new TextCompletion(prediction.text, completions.size() + 1, prediction.score(), lineToCaret, prediction.memberCheckResult)
                    ));
        }
        return completions;
    }

    private static final Pattern VALID_MEMBER_NAME = Pattern.compile("[\\w|_][\\w|\\d|_]*");
    private static final Pattern NEW_EXPRESSION = Pattern.compile("\\s*new\\s+");

    /**
     * Classifies a candidate by its last dotted member: no dot, or no type for the qualifier,
     * gives UNKNOWN, and INVALID found in any qualifier is passed up through the recursion.
     */
    private MemberCheckResult checkMember(String candidate, TypeEvaluator evaluator) {
        Optional<Type> type;
        candidate = candidate.trim();
        int lastDot = candidate.lastIndexOf('.');
        if (lastDot == -1) {
            return MemberCheckResult.UNKNOWN;
        }

        // "a.b.cd" splits into qualifier "a.b" and member "cd".
        String qualifier = candidate.substring(0, lastDot);
        String member = candidate.substring(lastDot + 1);

        Matcher m = NEW_EXPRESSION.matcher(qualifier);
        // A leading "new " is dropped, so "new Foo().x" has its type taken from "Foo()".
        if (m.lookingAt()) {
            qualifier = qualifier.substring(m.end());
        }
        type = evaluator.evaluateType(qualifier);
        // A guessed type still goes on to the member check below, but only after its own qualifier
        // passes; the recursion ends because each qualifier is shorter and eventually has no dot.
        if (!type.isPresent() || type.get().isGuess()) {
            // Check the qualifier itself recursively
            if (checkMember(qualifier, evaluator) == MemberCheckResult.INVALID) {
                return MemberCheckResult.INVALID;
            }

            // Without a type the member can't be checked
            if (!type.isPresent()) {
                return MemberCheckResult.UNKNOWN;
            }
        }

        Matcher isValid = VALID_MEMBER_NAME.matcher(member);
        // A member that does not start with a name character, such as the empty member after a
        // trailing dot in "foo.", cannot be judged.
        if (!isValid.lookingAt()) {
            return MemberCheckResult.UNKNOWN;
        }

        int end = isValid.end();
        // When the whole member is a name, an exact member gives FULL_MATCH, the start of one
        // ("len" for "length") gives PREFIX, and anything else gives INVALID.
        if (end == member.length()) {
            if (type.get().memberNames().stream().anyMatch(name -> name.equals(member))) {
                return MemberCheckResult.FULL_MATCH;
            }
            if (type.get().memberNames().stream().anyMatch(name -> name.startsWith(member))) {
                return MemberCheckResult.PREFIX;
            }
            return MemberCheckResult.INVALID;
        }

        // Text after the name, as in "push(1)", is ignored; the name part "push" must then match
        // exactly, with no PREFIX case.
        String memberToCheck = member.substring(0, end);
        if (type.get().memberNames().stream().anyMatch(name -> name.equals(memberToCheck))) {
            return MemberCheckResult.FULL_MATCH;
        }

        return MemberCheckResult.INVALID;
    }
}
