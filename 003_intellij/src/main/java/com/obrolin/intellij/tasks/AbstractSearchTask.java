/*
 * Runs background searches against the search service through one static client that every task
 * shares. Subclasses call validateRequestToken before a request, which puts a newly validated
 * token on that shared client. The message helpers push status text into the project's
 * code-fragment view. returnFocusToEditor hands focus back to the owning editor after a passive
 * search. Each UI helper blocks the calling thread until the event-dispatch thread has done its
 * work.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.service.client.SearchClient;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.util.ui.UIUtil;

abstract class AbstractSearchTask implements Runnable {

    /**
     * Static, so a token set on it by one task is used by every later task of any subclass.
     */
    static final SearchClient sc = SearchClient.client(ObrolinMain.getConnector());
    /**
     * Only when this is true does returnFocusToEditor touch owner, so owner may be null only for
     * tasks built with false.
     */
    final boolean isPassive;
    private final Editor owner;
    final ObrolinCodeFragmentView cv;
    private final IdeFocusManager focusManager;

    AbstractSearchTask(Project p, boolean isPassive, Editor owner) {
        this.isPassive = isPassive;
        this.owner = owner;
        this.cv = ObrolinCodeFragmentView.getInstance(p);
        this.focusManager = IdeFocusManager.getInstance(p);

    }

    void messageSearching() {

        UIUtil.invokeAndWaitIfNeeded(new Runnable() { // run on the event-dispatch thread of awt/swing
            @Override
            public void run() {

                // The view change runs inside a write action, and invokeAndWaitIfNeeded keeps the
                // caller waiting until that action has finished.
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    @Override
                    public void run() {
                        cv.showSearchingMessage();
                    }
                });

            }
        });

    }

    void messageValidationFailed() {

        UIUtil.invokeAndWaitIfNeeded(new Runnable() { // run on the event-dispatch thread of awt/swing
            @Override
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    @Override
                    public void run() {
                        cv.invalidTokenMessage();
                    }
                });
            }
        });

    }

    void returnFocusToEditor() {
        // Subclasses that pass false here get no focus change at all.
        if (isPassive) {
            // return the cursor to the editor if we are just background searching...
            //need to be on the event dispatch (awt) thread to do this...
            UIUtil.invokeAndWaitIfNeeded(new Runnable() {
                @Override
                public void run() {
                    focusManager.requestFocus(owner.getContentComponent(), true);
                }
            });
        }
    }

    /**
     * Returns true at once when no new token is pending, leaving the client's current token as it
     * is. A new token is validated first. If the handler then reports it valid, it is set on the
     * shared client and true is returned. Otherwise false is returned, with a log line only when
     * the handler reports the token as invalid. Callers react to false by calling
     * messageValidationFailed and stopping.
     */
    protected boolean validateRequestToken() {
        if (AuthTokenHandler.instance().hasNewToken()) {
            AuthTokenHandler.instance().validateToken();

            if (AuthTokenHandler.instance().hasValidToken()) {
                sc.setToken(AuthTokenHandler.instance().getToken());
                return true;
            } else {
                if (AuthTokenHandler.instance().hasInvalidToken()) {
                    ObrolinUtils.LOG.info("Token was invalid");
                    return false;
                } else {
                    return false;
                }
            }
        } else {
            return true;
        }
    }


}
