/*
 * Searches by task id through the inherited search client sc. Results are labelled with the
 * original text rather than with the id passed to the superclass.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchResults;
import com.intellij.openapi.project.Project;

public class SearchByIdTask extends SearchTask {

    private final String text;

    public SearchByIdTask(Project project, String taskId, final String originalText) {
        super(project, taskId);
        this.text = originalText;
    }

    @Override
    protected String getLabel() {
        // The label shown to the user is the original text, not the id.
        return text;
    }

    @Override
    protected SearchResults doSearch(String query) throws ObrolinHttpException, ObrolinConnectionException {
        return sc.searchByTask(query);
    }
}
