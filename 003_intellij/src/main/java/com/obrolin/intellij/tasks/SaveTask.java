/*
 * Uploads a snippet (title, code, description, tags) to the box service and tells the user the
 * outcome through a VCS notification. run records an anonymous stat, saves through a client shared
 * by every instance, builds a view URL from the connector base and the returned id, and posts an
 * info notice. HTTP, IO and connection failures each print a stack trace and post an error notice
 * instead. The client is fetched once, in the static initializer at the end of the class.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.BoxClient;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.connector.ConnectorSettings;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.VcsNotifier;
import com.intellij.util.ui.UIUtil;

import java.io.IOException;
import java.util.List;

public class SaveTask implements Runnable {
    private final Project project;
    private final String title;
    private final String code;
    private final String description;
    private final List<String> tags;

    public SaveTask(Project project, String title, String code, String description, List<String> tags) {
        this.project = project;
        this.title = title;
        this.code = code;
        this.description = description;
        this.tags = tags;
    }

    @Override
    public void run() {
        try {
            // The stat is recorded before the save, so it is counted even when the save then
            // fails.
            ObrolinAnonymousStats.saveToBox(title);
            final String id = boxClient.saveToBox(title, code, description, tags);
            // For example, an id of "abc" gives base + "/codebox/#/abc/full".
            final String url = ConnectorSettings.getBase() + "/codebox/#/" + id + "/full";

            messageSavedToBox(url);
       } catch (ObrolinHttpException e) {
            // Only HTTP failures are logged, with the response status and body, before the generic
            // error notice.
            ObrolinUtils.LOG.error("ObrolinHttpException with status " + e.status + ":" + e.content);
            e.printStackTrace();
            messageSaveFailed();
       } catch (IOException e) {
            e.printStackTrace();
            messageSaveFailed();
       } catch (ObrolinConnectionException e) {
            e.printStackTrace();
            messageSaveFailed();
       }
    }

    private void messageSaveFailed() {
        // The failure notice is queued without waiting, while the success notice below blocks this
        // thread until it has run.
        UIUtil.invokeLaterIfNeeded(new Runnable() {
            public void run() {
                VcsNotifier.getInstance(project).notifyError("Save to box failed", "The snippet was not saved");
            }
        });
    }

    private void messageSavedToBox(final String url) {
        // Waits for the UI thread and posts the info notice inside a write action.
        UIUtil.invokeAndWaitIfNeeded(new Runnable() {
            public void run() {
                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    public void run() {
                        VcsNotifier.getInstance(project).notifyInfo("Saved to box", "Snipped URL " + url);
                    }
                });
            }
        });
    }

    /**
     * Set once when the class loads and shared by all tasks.
     */
    private static final BoxClient boxClient;

    static {
        boxClient = ObrolinMain.getBoxClient();
    }
}
