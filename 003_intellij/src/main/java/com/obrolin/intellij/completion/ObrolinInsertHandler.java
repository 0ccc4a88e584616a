/*
 * When a typeahead suggestion is chosen, the handler opens the ObrolinView tool window and shows a
 * checking balloon. It then searches by task id when the element has one, or by the shown text
 * otherwise, and hands the results to the code fragment view. Last, it deletes the typed query in
 * front of the insertion point. Any failure shows an error balloon, and the checking balloon is
 * hidden in every case.
 */
package com.obrolin.intellij.completion;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.client.SearchResults;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a search for the chosen suggestion, shows the results in the Obrolin tool window, and
 * removes the typed query from the editor.
 */
class ObrolinInsertHandler implements InsertHandler<LookupElement> {

    private static final SearchClient sc = ObrolinMain.getSearchClient();

    @Override
    public void handleInsert(@NotNull InsertionContext context, @NotNull LookupElement item) {
        // Items built by ObrolinCompletion carry a TypeaheadElement, which this cast relies on.
        TypeaheadElement ce = (TypeaheadElement) item.getObject();
        String lookupString = item.getLookupString();
        Project project = context.getProject();
        // Without a project or the tool window, nothing is searched and the typed text stays.
        if (project == null) {
            return;
        }
        ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("ObrolinView");
        if (tw == null) {
            return;
        }
        tw.activate(null);
        Balloon checkingBalloon = ObrolinUtils.showBalloonPopup(tw.getComponent(), "checking with Obrolin", MessageType.INFO);
        try {
            SearchResults results;
            // A null task id means a free-text search with the displayed suggestion text.
            if (ce.key == null) {
                results = sc.search(lookupString);
            } else {
                results = sc.searchByTask(ce.key);
            }
            ObrolinCodeFragmentView.updateObrolinWindow(lookupString, project, results);

            final CaretModel caretModel = context.getEditor().getCaretModel();
            // The query sits just before the insertion start: with "sort list" (9 chars) ending at
            // offset 13, offsets 4 to 13 are deleted and the caret moves to 4.
            int end = context.getStartOffset();
            int start = end - ce.originalText.length();
            context.getEditor().getDocument().deleteString(start, end);
            caretModel.moveToOffset(start);
        } catch (Exception ex) {
            ObrolinUtils.showBalloonPopup(tw.getComponent(), "***failed to connect Obrolin", MessageType.ERROR);
        } finally {
            // Runs on success and on failure, so the checking balloon never stays open.
            checkingBalloon.hide();
        }

    }
}
