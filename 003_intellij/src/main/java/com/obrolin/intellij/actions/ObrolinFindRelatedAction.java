/*
 * Handles the threading of a related-code lookup. On the UI thread it checks for a project, the
 * tool window, an editor and a non-blank selection, then shows a checking balloon. The service
 * request runs on a pooled thread. Three steps are each posted back to the UI thread with
 * invokeLater: the view update, the error balloon and the hiding of the checking balloon. The view
 * update wraps setRelatedContent in a write action.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.view.ObrolinRelatedView;
import com.obrolin.service.client.LiveCodeClient;
import com.obrolin.service.model.Code;
import com.obrolin.service.model.RelatedRef;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Sends the editor selection to Obrolin and shows the related references in the "ObrolinView" tool
 * window.
 */
class ObrolinFindRelatedAction extends AnAction {
    /**
     * One client is shared by every instance of the action and by every pooled-thread request.
     */
    private final static LiveCodeClient lc = new LiveCodeClient();

    @Override
    public void actionPerformed(@NotNull final AnActionEvent e) {
        final Project project = e.getData(PlatformDataKeys.PROJECT);
        if (project == null)
            return;
        ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("ObrolinView");
        if (tw == null)
            return;
        // The tool window is activated before the editor check, so it opens even when no editor is
        // focused.
        tw.activate(null);

        Editor editor = e.getData(PlatformDataKeys.EDITOR);
        if (editor == null)
            return;
        final String selection = editor.getSelectionModel().getSelectedText();
        // Whitespace-only selections count as empty and get a warning balloon instead of a
        // request.
        if (selection == null || selection.trim().length() == 0) {
            ObrolinUtils.showBalloonPopup(e, "nothing to search", MessageType.WARNING);
            return;
        }
        final Balloon checkingBalloon = ObrolinUtils.showBalloonPopup(e, "checking with Obrolin", MessageType.INFO);
        ApplicationManager.getApplication().executeOnPooledThread(new Runnable() {
            public void run() {
                try {
                    // The request runs on a pooled thread; UI updates are posted back to the UI
                    // thread. Any exception ends with the error balloon and no window update.
                    final List<RelatedRef> related = lc.process(new Code(selection));
                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                        public void run() {
                            updateObrolinWindow(project, related);
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ApplicationManager.getApplication().invokeLater(new Runnable() {
                        public void run() {
                            ObrolinUtils.showBalloonPopup(e, "***failed to connect Obrolin", MessageType.ERROR);
                        }
                    });
                }
                finally {
                    // The hide sits in finally, so the checking balloon closes after both success
                    // and failure, posted to the UI thread.
                    if (checkingBalloon != null)
                        ApplicationManager.getApplication().invokeLater(new Runnable() {
                            public void run() {
                                checkingBalloon.hide();
                            }
                        });
                }
            }
        });
    }

    private void updateObrolinWindow(@NotNull final Project project, @NotNull final List<RelatedRef> rr) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            public void run() {
                // The view is looked up for the project on each update rather than kept.
                final ObrolinRelatedView cv = ObrolinRelatedView.getInstance(project);
                assert cv != null;
                cv.setRelatedContent(rr);
            }
        });
    }
}
