/*
 * Fills a search dropdown with typeahead entries off the UI thread. start submits run to a pooled
 * thread and hands back myDone. run installs myListModel on the list through the Swing thread,
 * computes entries in a read action and appends them on the Swing thread, then resets the empty
 * text. Subclasses supply check, called between stages, and updatePopup. cancel, or any exception
 * in run, rejects myDone.
 */
package com.obrolin.intellij.actions;

import com.obrolin.intellij.core.Typeahead;
import com.obrolin.intellij.typeahead.TypeaheadElement;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.util.ProgressIndicatorBase;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ActionCallback;
import com.intellij.ui.components.JBList;
import com.intellij.util.ui.StatusText;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

abstract class ObrolinCalcThread implements Runnable {
    /**
     * Caps how many typeahead entries one pass adds. At this count, the last row is marked through
     * myMoreObrolinIndex.
     */
    protected static final int MAX_ITEMS = 10;

    final ProgressIndicator myProgressIndicator = new ProgressIndicatorBase();
    final ActionCallback myDone = new ActionCallback();
    private final Project project;
    final String pattern;
    final SearchListModel myListModel = new SearchListModel();
    /**
     * Entries appended in this search. The pooled thread and the Swing thread both touch it, each
     * only while holding this object's lock.
     */
    final ArrayList<TypeaheadElement> myAlreadyAddedObrolinEntries = new ArrayList<TypeaheadElement>();
    private final JBList dropdownlist;

    public ObrolinCalcThread(Project project, String pattern, JBList myList) {
        this.project = project;
        this.pattern = pattern;
        dropdownlist = myList;
    }

    boolean isCanceled() {
        // Either signal counts: the indicator cancelled by cancel(), or myDone rejected by cancel
        // or a failed run.
        return myProgressIndicator.isCanceled() || myDone.isRejected();
    }

    @NotNull
    public ActionCallback cancel() {
        myProgressIndicator.cancel();
        myDone.setRejected();
        return myDone;
    }

    @NotNull
    public ActionCallback start() {
        ApplicationManager.getApplication().executeOnPooledThread(this);
        return myDone;
    }

    /**
     * runs the given Runnable in a read action, and, if a DumbService is active (so currently in dumb mode, such as indexing)
     * it will not run and update the popup
     */
    void runReadAction(@NotNull Runnable action) {
        if (!DumbService.getInstance(project).isDumb()) {
            ApplicationManager.getApplication().runReadAction(action);
            updatePopup();
        }
    }

    protected abstract void check();
    protected abstract void updatePopup();

    /**
     * Synchronized on this object, so it cannot interleave with the Swing-side clear of
     * myAlreadyAddedObrolinEntries.
     */
    synchronized void buildObrolinTypeahead(String pattern) {
        Set<TypeaheadElement> elements = Typeahead.typeahead(pattern);
        int itemCounter = 0;
        List<TypeaheadElement> items = new ArrayList<TypeaheadElement>();

        for (TypeaheadElement object : elements) {
            // itemCounter counts new entries and entries already added, but not those already in
            // the model. With MAX_ITEMS at 10, the loop stops after the eleventh counted entry.
            if (itemCounter > MAX_ITEMS)
                break;

            if (myListModel.contains(object))
                continue; //todo: abort immediately, no further proc. needed
            else if (!myAlreadyAddedObrolinEntries.contains(object)) {
                items.add(object);
                myAlreadyAddedObrolinEntries.add(object);
            }

            itemCounter++;
            if (itemCounter > MAX_ITEMS)
                break;
        }

        check();
        if (items.size() > 0) {
            final List<TypeaheadElement> finalItems = items;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The append step is dropped if the search was cancelled before the Swing
                    // thread reached it.
                    if (isCanceled())
                        return;

                    // The Obrolin section starts at the model size before appending. For example, 4
                    // existing rows put the title index at 4.
                    myListModel.myTitleIndexes.obrolin = myListModel.size();
                    for (TypeaheadElement item : finalItems) {
                        myListModel.addElement(item);
                    }
                    // With 10 or more new entries, the last appended row becomes the "more" index.
                    // For example, 4 existing rows plus 10 items give 13. Fewer than 10 entries
                    // set -1.
                    myListModel.myMoreObrolinIndex = finalItems.size() >= MAX_ITEMS ? (myListModel.size() - 1) : -1;
                }
            });
        }
    }

    @Override
    public void run() {
        try {
            ObrolinUtils.LOG.info("SearchFieldHandler : running calcThread " + pattern);

            // A null or blank pattern returns here. The finally block still resets the empty text,
            // refreshes the popup and marks myDone done.
            if (pattern == null)
                return;
            if (pattern.trim().length() == 0)
                return;

            check();

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dropdownlist.getEmptyText().setText("Searching...");
                    dropdownlist.setModel(myListModel);
                    synchronized (ObrolinCalcThread.this) {
                        myAlreadyAddedObrolinEntries.clear();
                    }
                }
            });

            if (pattern.trim().length() == 0) {
                updatePopup();
                return;
            }

            check();
            updatePopup();
            check();

            runReadAction(new Runnable() {
                @Override
                public void run() {
                    buildObrolinTypeahead(pattern);
                }
            });
            updatePopup();
        }
        catch (ProcessCanceledException ignore) {
            // Cancellation is not logged, while other exceptions are logged as errors. Both reject
            // myDone, which makes the finally block skip its UI reset.
            myDone.setRejected();
            return;
        }
        catch (Exception e) {
            ObrolinUtils.LOG.error(e);
            myDone.setRejected();
            return;
        } finally {
            if (!isCanceled()) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        dropdownlist.getEmptyText().setText(StatusText.DEFAULT_EMPTY_TEXT);
                    }
                });
                updatePopup();
            }
            // myDone may already be rejected by cancel or a caught exception, so setDone applies
            // only when nothing else has settled it.
            if (!myDone.isProcessed()) {
                myDone.setDone();
            }
        }
    }
}
