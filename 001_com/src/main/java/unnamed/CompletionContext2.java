/*
 * Captures the text before the caret as an immutable completion request, split into preceding text
 * and the partial token being typed. fromEditor reads the editor once, decides how much of the
 * tail counts as the token, and builds the instance. Equality covers path, offset and both text
 * parts but not the creation time, which other code uses as a request id.
 */
package unnamed;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CompletionContext2 {
    private static final Pattern trailingWhitespace = Pattern.compile("\\s+$");
    private static final Pattern tokenCharacter = Pattern.compile("\\d|\\w|\\s|/");

    /**
     * Wall-clock milliseconds at construction; left out of equals and hashCode, so two requests
     * with the same text and offset compare equal even when made at different times.
     */
    public final long createdAt;
    public final String filePath;
    public final String precedingText;
    public final long offset;
    public final String currentToken;
    public final String contextText;

    private CompletionContext2(String filePath, String precedingText, long offset, String currentToken) {
        this.createdAt = System.currentTimeMillis();
        this.filePath = filePath;
        this.precedingText = precedingText;
        this.offset = offset;
        this.currentToken = currentToken;
        // Joins the split back together, so contextText equals the editor text the split came
        // from, including any whitespace moved into the token.
        this.contextText = precedingText + currentToken;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            CompletionContext2 other = (CompletionContext2) o;
            return this.offset == other.offset && Objects.equals(this.filePath, other.filePath) && Objects.equals(this.precedingText, other.precedingText) && Objects.equals(this.currentToken, other.currentToken);
        } else {
            return false;
        }
    }


    @Override
    public final int hashCode() {
        return Objects.hash(filePath, precedingText, offset, currentToken);
    }

    public static CompletionContext2 fromEditor(CaretEditor editor, int maxContextLength) {
        Pair<Integer, Integer> lengths;
        lengths = editor.getCharSequenceVsTextLength();
        String contextText = editor.getCharsToCaret(maxContextLength);
        String currentToken = editor.getCurrentTokenToCaret();

        String context;
        // When the text does not end with the token, the split cannot be used: a warning with both
        // lengths and the caret element's class is logged, and the whole text becomes context with
        // an empty token.
        if (!contextText.endsWith(currentToken)) {
            Optional<PsiElement> element = CommonPsiUtils.elementAtCaret(editor.getEditor(), editor.caretOffset());
            ObrolinUtils.LOG.warn("Context doesn't end with token", new RuntimeException("Context of length " + contextText.length() + " doesn't end with token of length " + currentToken.length() + ". CharSequence and Text lengths are " + lengths + "Element class: " + (element.isPresent() ? element.get().getClass().getName() : "null")));
            context = contextText;
            currentToken = "";
        } else if (currentToken.length() > 2 || tokenCharacter.matcher(currentToken).find()) {
            context = contextText.substring(0, contextText.length() - currentToken.length());
            Matcher matcher;
            if ((matcher = trailingWhitespace.matcher(context)).find()) {
                String trailingWhitespace;
                // Whitespace on the same line is moved into the token, so the example becomes
                // context "x =" and token " ab"; a whitespace run containing a line break stays in
                // the context.
                if (!(trailingWhitespace = context.substring(matcher.start(), matcher.end())).contains("\n") && !trailingWhitespace.contains("\r")) {
                    currentToken = trailingWhitespace + currentToken;
                    context = context.substring(0, context.length() - trailingWhitespace.length());
                }
            }
        } else {
            context = contextText;
            currentToken = "";
        }

        // Uses the length of the full text that was read, so offset is where precedingText starts
        // in the document, whichever split was chosen.
        long offset = editor.caretOffset() - contextText.length();
        return new CompletionContext2(editor.getPath().orElse("unknown"), context, offset, currentToken);
    }


}
