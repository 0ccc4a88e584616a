/*
 * Fetches search statistics and hands them to an AnnotationManager. Queries come either from a PSI
 * file, collected by ObrolinPsiVisitor, or from a single query string. Each constructor sets one
 * of psiFile and query and leaves the other null, and run picks its branch by testing psiFile.
 * HTTP and connection failures are printed and dropped, so the consumer is not updated. The
 * SearchClient is fetched once in a static initializer and shared.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.annotation.AnnotationManager;
import com.obrolin.intellij.annotation.ObrolinPsiVisitor;
import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.client.SearchStats;
import com.intellij.psi.PsiFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SearchStatsTask implements Runnable {
    /**
     * Assigned in the static initializer at the end of the class.
     */
    private static final SearchClient searchClient;
    private final AnnotationManager consumer;
    private final PsiFile psiFile;
    private final String query;

    public SearchStatsTask(@NotNull final String q, @NotNull AnnotationManager consumer) {
        psiFile = null;
        query = q;
        this.consumer = consumer;
    }

    public SearchStatsTask(@NotNull final PsiFile pf, @NotNull AnnotationManager consumer) {
        this.psiFile = pf;
        query = null;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        try {
            final Set<String> queries;
            // A null psiFile means the string constructor was used.
            if (psiFile != null) {
                final ObrolinPsiVisitor visitor = new ObrolinPsiVisitor();
                psiFile.accept(visitor);
                queries = visitor.getCollectedQueries();
            } else {
                // The string case becomes a one-element set so both branches call searchStats the
                // same way.
                queries = new HashSet<String>();
                queries.add(query);
            }

            ObrolinUtils.LOG.info("Getting search stats for " + queries);
            final SearchStats results = searchClient.searchStats(queries);
            // A null result leaves the consumer's existing annotations unchanged.
            if (results != null) {
                consumer.updateResults(results);
                ObrolinUtils.LOG.info("Updates with " + results);
            }
        } catch (ObrolinHttpException e) {
            e.printStackTrace();
        } catch (ObrolinConnectionException e) {
            e.printStackTrace();
        }
    }

    static {
        searchClient = ObrolinMain.getSearchClient();
    }
}
