package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.completion.NewlineAssignmentCompletion;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.Document;

import org.jetbrains.annotations.NotNull;

/**
 * "Type name = expression;" on a new line. The shown text is lookupText; on insertion the typed
 * text is replaced by text, with $VAR$ as the variable name and the caret at $END$ (or at the end).
 * The prefix matcher of the list it was made for decides whether the item matches.
 */
public class NewLineAssignmentLookupElement extends ObrolinLookupElement<LookupElement> implements NewlineAssignmentCompletion {
    private final String lookupText;
    private final String text;
    private final String variableName;
    private final PrefixMatcher prefixMatcher;

    public NewLineAssignmentLookupElement(LookupElement delegate, boolean isPrivate, String lookupText, String text,
                                          String variableName, PrefixMatcher prefixMatcher) {
        super(delegate, isPrivate);
        this.lookupText = lookupText;
        this.text = text;
        this.variableName = variableName;
        this.prefixMatcher = prefixMatcher;
    }

    @NotNull
    @Override
    public String getLookupString() {
        return lookupText;
    }

    @Override
    public boolean isWorthShowingInAutoPopup() {
        return prefixMatcher.prefixMatches(lookupText);
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        Document document = context.getDocument();
        String withVariable = text.replace("$VAR$", variableName);
        int end = withVariable.indexOf("$END$");
        String inserted = withVariable.replace("$END$", "");
        document.replaceString(context.getStartOffset(), context.getTailOffset(), inserted);
        context.getEditor().getCaretModel().moveToOffset(context.getStartOffset() + (end < 0 ? inserted.length() : end));
    }
}
