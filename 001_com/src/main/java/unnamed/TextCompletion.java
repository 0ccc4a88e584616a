/*
 * Turns a textual completion suggestion into a lookup item for JavaScript completion and lets it
 * take over a matching item produced elsewhere. apply builds the lookup string from the current
 * prefix plus the completion text, wraps an ObrolinTextLookupElement in a modifiable decorator and
 * passes it to the result set. override compares another result against that string and, on a
 * close match, points the decorator at the other result's element. apply must run before override,
 * because override reads the prefix and decorator that apply sets. The inner element shows the
 * score as a percent, styles the item by the member check result, and completes brackets on
 * insert.
 */
package unnamed;

import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.obrolin.intellij.common.completion.ModifiableLookupElementDecorator;
import com.obrolin.intellij.common.completion.textual.MemberCheckResult;
import com.obrolin.intellij.common.javascript.ObrolinJsLookupElementBase;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.javascript.completion.Completion;
import com.obrolin.intellij.javascript.completion.CompletionEditorContext;
import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionResult;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionSorter;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public final class TextCompletion implements Completion {
    /**
     * A single static BracketPairs instance serves bracket completion for every instance.
     */
    private static final BracketPairs reporter = new BracketPairs();
    private ModifiableLookupElementDecorator<LookupElement> decorator;
    private final String completionText;
    private final int relevance;
    private final double score;
    private final String source;
    private String prefix;
    /**
     * Drives how the element is styled in renderElement and whether member lookup reopens after
     * insertion.
     */
    public final MemberCheckResult checkResult;
    private String analyticString;

    @Override
    public String toString() {
        // For example, text "foo" with relevance 3 and score 0.5 prints "TextCompletions: foo
        // (3:0.5)".
        return "TextCompletions: " + completionText + " (" + relevance + ":" + score + ")";
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextCompletion that = (TextCompletion) o;

        // Equality uses text, relevance, score and source, the same four fields hashCode uses.
        // Prefix, decorator and checkResult are ignored.
        if (relevance != that.relevance) return false;
        if (!Objects.equals(completionText, that.completionText)) return false;
        if (score != that.score) return false;
        return Objects.equals(source, that.source);
    }

    @Override
    public int hashCode() {
        return Objects.hash(completionText, relevance, score, source);
    }

    @Override
    public String toAnalyticString() {
        // This stays null until apply has run.
        return analyticString;
    }

    @Override
    public double getWeightedScore() {
        // Every text completion reports a weighted score of 0 and is never private.
        return 0;
    }

    @Override
    public boolean isPrivate() {
        return false;
    }

    public TextCompletion(String completionText, int relevance, double score, String source, MemberCheckResult checkResult) {
        this.completionText = completionText;
        this.relevance = relevance;
        this.score = score;
        this.source = source;
        this.checkResult = checkResult;
    }

    @Override
    public void apply(CompletionResultSet completionResultSet, CompletionSorter completionSorter) {
        // The prefix is kept because override rebuilds the same lookup string later.
        this.prefix = completionResultSet.getPrefixMatcher().getPrefix();
        final String lookupString = this.prefix + completionText;
        // The analytic string is the lookup length. For example, prefix "fo" plus "oBar" gives
        // "fooBar", which yields "6".
        this.analyticString = String.valueOf(lookupString.length());
        // The position is relevance plus 10, and the percent is score times 100 truncated. For
        // example, relevance 3 and score 0.857 give position 13 and 85%.
        decorator = new ModifiableLookupElementDecorator<>(new ObrolinTextLookupElement(lookupString, relevance + 10, (int) (score * 100)));
        // The analytic string is stored as copyable user data on the decorator, so it travels with
        // the element passed to the result set.
        decorator.putCopyableUserData(ObrolinLookupElementBase.OBROLIN_COMPLETION_ANALYTIC_STRING, analyticString);
        final CompletionResult wrapper = CompletionResult.wrap(
                decorator,
                completionResultSet.getPrefixMatcher(), completionSorter);
        // wrap returns null when the prefix matcher does not accept the element. In that case
        // nothing is added.
        if (wrapper != null) {
            completionResultSet.passResult(wrapper);
        }
    }

    @Override
    public boolean override(CompletionResult originalResult) {
        // Only the part before the first "(" is compared. For example, "bar()" is trimmed to
        // "bar".
        int bracketsIndex = (this.prefix + completionText).indexOf("(");
        String lookupString = (this.prefix + completionText);
        if (bracketsIndex != -1) {
            lookupString = lookupString.substring(0, bracketsIndex);
        }
        Boolean internal = originalResult.getLookupElement().getCopyableUserData(ObrolinJsLookupElementBase.INTERNAL_JS_ELEMENT_WRAPPER);
        // A result flagged as an internal JS element wrapper is never taken over.
        if (internal != null && internal) {
            return false;
        }

        // At most 3 characters may be cut at the bracket, so "bar()" (2 cut) matches and "bar(a,
        // b)" (6 cut) does not. The original must be a Obrolin JS element with exactly the trimmed
        // string.
        boolean perfectMatch = Math.abs((this.prefix + completionText).length() - lookupString.length()) <= 3 &&
                originalResult.getLookupElement() instanceof ObrolinJsLookupElementBase &&
                lookupString.equals(originalResult.getLookupElement().getLookupString());

        if (perfectMatch) {
            // Redirects the decorator already passed to the result set so that it wraps the
            // matched original element, then reports the match with true.
            decorator.setDelegate(originalResult.getLookupElement());
            return true;
        }

        return false;
    }


    /**
     * This is an inner class, not a static one, so it reads the enclosing completion's checkResult
     * and source.
     */
    public class ObrolinTextLookupElement extends LookupElement implements ObrolinJsLookupElementBase {
        private String lookupString;
        private int position;
        private Integer percent;

        ObrolinTextLookupElement(String lookupString, int position, Integer percent) {
            this.lookupString = lookupString;
            this.position = position;
            this.percent = percent;
        }

        @NotNull
        @Override
        public String getLookupString() {
            return lookupString;
        }

        @Override
        public int location() {
            return position;
        }

        @Override
        public void renderElement(LookupElementPresentation presentation) {
            super.renderElement(presentation);
            presentation.setIcon(ObrolinIcons.OBROLIN_GREEN);
            // Shows the truncated score, for example "85%", as the type text.
            presentation.setTypeText(percent.toString() + '%');
            // UNKNOWN renders italic with two trailing spaces, PREFIX appends " …", and INVALID is
            // struck out. Other values get only the icon and percent.
            switch (checkResult) {
                case UNKNOWN:
                    presentation.setItemTextItalic(true);
                    String presentTail = presentation.getItemText() + "  ";
                    presentation.setItemText(presentTail);
                    break;

                case PREFIX:
                    presentTail = presentation.getItemText() + " …";
                    presentation.setItemText(presentTail);
                    break;

                case INVALID:
                    presentation.setStrikeout(true);

            }
        }

        @Override
        public void handleInsert(@NotNull InsertionContext context) {
            super.handleInsert(context);


            // Brackets are completed after the default insert, using the tail offset that insert
            // left behind.
            reporter.completeBrackets(source, lookupString, new CompletionEditorContext(context.getTailOffset(), context.getEditor()));


            if (checkResult == MemberCheckResult.PREFIX) {
                // For PREFIX results, member completion pops up again right after insertion.
                AutoPopupController.getInstance(context.getProject()).autoPopupMemberLookup(context.getEditor(), CompletionType.BASIC, null);
            }
        }
    }
}
