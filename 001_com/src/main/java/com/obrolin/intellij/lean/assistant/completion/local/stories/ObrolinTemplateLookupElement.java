/*
 * Lookup item for a story template. create builds it, and chained with... calls that return the
 * same instance configure it. The list matches the item by the template key. On insertion,
 * handleInsert writes the template text into the document itself and moves the caret, and only
 * then runs the optional extra insert handler.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.intellij.openapi.editor.Document;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * A story completion: its lookup string is the template's key; inserting replaces the typed key
 * (and, when replacementStart is set, the replaced text before it) by the template's text, with
 * $SELECTION$ as the selected text and the caret at $END$.
 */
public class ObrolinTemplateLookupElement extends LookupElement {
    private final TemplateImpl template;
    private final boolean isPrivate;
    private final double weightedScore;
    private final boolean outOfContext;
    private final String replacementText;
    private final int replacementStart;
    private final boolean presentInProject;
    /**
     * Defaults to empty, and withQueryTypes maps null to empty, so getQueryTypes never returns
     * null.
     */
    private Collection<String> queryTypes = Collections.emptyList();
    private Map<String, String> originalAssignment = Collections.emptyMap();
    /**
     * May stay null; insertion then puts empty text in place of $SELECTION$.
     */
    private String selectedText;
    private InsertHandler<LookupElement> insertHandler;

    private ObrolinTemplateLookupElement(TemplateImpl template, boolean isPrivate, double weightedScore, boolean outOfContext,
                                         String replacementText, int replacementStart, boolean presentInProject) {
        this.template = template;
        this.isPrivate = isPrivate;
        this.weightedScore = weightedScore;
        this.outOfContext = outOfContext;
        this.replacementText = replacementText;
        this.replacementStart = replacementStart;
        this.presentInProject = presentInProject;
    }

    public static ObrolinTemplateLookupElement create(TemplateImpl template, boolean isPrivate, double weightedScore, boolean outOfContext,
                                                      String replacementText, int replacementStart, boolean presentInProject) {
        return new ObrolinTemplateLookupElement(template, isPrivate, weightedScore, outOfContext, replacementText, replacementStart, presentInProject);
    }

    public ObrolinTemplateLookupElement withQueryTypes(Collection<String> queryTypes) {
        this.queryTypes = queryTypes == null ? Collections.emptyList() : queryTypes;
        return this;
    }

    public ObrolinTemplateLookupElement withOriginalAssignment(Map<String, String> originalAssignment) {
        this.originalAssignment = originalAssignment == null ? Collections.emptyMap() : originalAssignment;
        return this;
    }

    public ObrolinTemplateLookupElement withSelectedText(String selectedText) {
        this.selectedText = selectedText;
        return this;
    }

    public ObrolinTemplateLookupElement withInsertHandler(InsertHandler<LookupElement> insertHandler) {
        this.insertHandler = insertHandler;
        return this;
    }

    public Collection<String> getQueryTypes() {
        return queryTypes;
    }

    @NotNull
    @Override
    public String getLookupString() {
        return template.getKey();
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        Document document = context.getDocument();
        // The earlier start is used only when replacementStart is non-negative and replacementText
        // is set. For example, start 10 with the key typed at 14 to 17 replaces 10 to 17;
        // otherwise only the typed key is replaced.
        int start = replacementStart >= 0 && replacementText != null ? replacementStart : context.getStartOffset();
        // $SELECTION$ is filled in before $END$ is looked up, so the caret offset counts the
        // selection's length: "{$SELECTION$$END$}" with "a()" puts the caret 4 characters after
        // the start.
        String text = template.getString().replace("$SELECTION$", selectedText == null ? "" : selectedText);
        int end = text.indexOf("$END$");
        // Every $END$ marker is removed, but the caret goes to the first one.
        text = text.replace("$END$", "");
        document.replaceString(start, context.getTailOffset(), text);
        // Without an $END$ marker, the caret lands after the inserted text.
        context.getEditor().getCaretModel().moveToOffset(start + (end < 0 ? text.length() : end));
        if (insertHandler != null) {
            // Runs after the text and caret are in place, so the handler sees the finished
            // insertion.
            insertHandler.handleInsert(context, this);
        }
    }
}
