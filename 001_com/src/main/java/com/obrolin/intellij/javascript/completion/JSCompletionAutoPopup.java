/*
 * Wraps the editor's typed-character handler to open member completion automatically in JavaScript
 * files. Each keystroke first goes to the original handler. The popup is then requested only if a
 * static switch is on, the file is JavaScript, no lookup is showing and the mediator approves the
 * context at the caret.
 */
package com.obrolin.intellij.javascript.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.TypedActionHandler;
import com.intellij.psi.PsiFile;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

public class JSCompletionAutoPopup implements TypedActionHandler {
    private final TypedActionHandler origTypedActionHandler;
    private final JSCompletionMediator mediator;

    public JSCompletionAutoPopup(TypedActionHandler origTypedActionHandler, JSCompletionMediator mediator) {
        this.origTypedActionHandler = origTypedActionHandler;
        this.mediator = mediator;
    }

    /**
     * Static and off by default, so one switch controls every instance.
     */
    private static AtomicBoolean enabled = new AtomicBoolean(false);

    public static void setEnabled(boolean isEnabled) {
        // Since the flag is a boolean, this sets it to isEnabled whether or not it already held
        // that value.
        enabled.compareAndSet(!isEnabled, isEnabled);
    }

    @Override
    public void execute(@NotNull Editor editor, char c, @NotNull DataContext dataContext) {
        // Runs first so that the typed character is already in the document and the caret has
        // moved before the checks below.
        origTypedActionHandler.execute(editor, c, dataContext);

        if (!enabled.get()) {
            return;
        }

        final PsiFile file;
        // Files with no PSI or whose language is not a kind of JavaScript are left alone.
        if ((file = CommonDataKeys.PSI_FILE.getData(dataContext)) == null || !file.getLanguage().isKindOf(JavascriptLanguage.INSTANCE)) {
            return;
        }

        // Skips the request while a lookup is already open, so no second popup is stacked on it.
        if (LookupManager.getActiveLookup(editor) != null) {
            return;
        }

        // The mediator decides on a context built at the caret offset after the keystroke.
        if (mediator.shouldAutoPopup(new CompletionEditorContext(editor.getCaretModel().getOffset(), editor))) {
            AutoPopupController.getInstance(file.getProject()).autoPopupMemberLookup(editor, CompletionType.BASIC, null);
        }
    }
}
