/*
 * Runs one search on a background thread. It checks the request token, records an anonymous stat,
 * shows a searching message, asks the search client, and pushes the results to the fragment view.
 * The two public constructors choose the mode: without an editor the search is active, and with
 * one it is passive. Subclasses can override getLabel and doSearch to change the shown term and
 * the request sent.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.view.ObrolinCodeFragmentView;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchResults;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

/**
 * Searches Obrolin for the query and shows the results in the fragment view. A passive search,
 * started from the caret, gives the focus back to its editor afterwards.
 */
public class SearchTask extends AbstractSearchTask {

    private final Project project;
    private final String query;

    public SearchTask(Project project, String query) {
        this(project, query, false, null);
    }

    public SearchTask(Project project, String query, Editor owner) {
        this(project, query, true, owner);
    }

    private SearchTask(Project project, String query, boolean isPassive, Editor owner) {
        super(project, isPassive, owner);
        this.project = project;
        this.query = query;
    }

    /**
     * The text shown as the search term.
     */
    protected String getLabel() {
        return query;
    }

    protected SearchResults doSearch(String query) throws ObrolinHttpException, ObrolinConnectionException {
        return sc.search(query);
    }

    @Override
    public void run() {
        // When the token check fails, nothing is sent or counted; only the failure message is
        // shown.
        if (!validateRequestToken()) {
            messageValidationFailed();
            return;
        }
        ObrolinAnonymousStats.search(getLabel(), isPassive);
        messageSearching();
        // Starts as EMPTY so that a failed request still reaches the view, with empty results
        // rather than null.
        SearchResults results = SearchResults.EMPTY;
        try {
            results = doSearch(query);
        } catch (ObrolinHttpException e) {
            ObrolinUtils.LOG.warn("SearchTask request failed " + e);
        } catch (ObrolinConnectionException e) {
            ObrolinUtils.LOG.warn("SearchTask connection failed " + e);
        }
        // Runs after both the success and the failure paths, so the window always reflects this
        // search.
        ObrolinCodeFragmentView.updateObrolinWindow(getLabel(), project, results);
        returnFocusToEditor();
    }
}
