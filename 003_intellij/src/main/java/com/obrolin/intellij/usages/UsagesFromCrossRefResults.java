/*
 * Turns cross-reference results into usage-view entries. Bookmarks are decrypted in one batch and
 * wrapped as ObrolinUsage objects inside a read action. They are grouped by file path, dropping
 * duplicates, and then filtered per file. When a file has at least one presentable bookmark, only
 * the presentable ones are kept; otherwise one usage stands in for the file. Files come out in
 * hash-map iteration order, and the list is empty when decryption returns null.
 */
package com.obrolin.intellij.usages;

import com.obrolin.intellij.core.Decrypt;
import com.obrolin.intellij.psi.ObrolinPsiElement;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.CrossRefResults;
import com.obrolin.service.model.Bookmark;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.usageView.UsageInfo;
import com.intellij.usages.Usage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UsagesFromCrossRefResults {
    @NotNull
    public static Collection<Usage> makeUsages(final Project project, @NotNull CrossRefResults results) {
          if (results == null) {
            throw new IllegalArgumentException("Argument for @NotNull parameter 'results' of com/obrolin/intellij/usages/UsagesFromCrossRefResults.makeUsages must not be null");
        }
        final Map<String, Set<ObrolinUsage>> groupedUsages = new HashMap<String,Set<ObrolinUsage>>();
        final Collection<Usage> usages = new ArrayList<Usage>();
        final Set<String> hasValidUsage = new HashSet<String>();

        final Collection<Bookmark> bookmarks = Decrypt.decryptBookmarkBatch(results.bookmarks);

        // A null batch returns the list, which is still empty at this point.
        if(bookmarks== null) {
            ObrolinUtils.LOG.debug("UsagesFromCrossRefResults - no bookmarks");
            return usages;
        }

        // The grouping and filtering run inside an application read action. The final locals are
        // filled inside the Runnable and returned once the action completes.
        ApplicationManager.getApplication().runReadAction(new Runnable()
        {
            @Override
            public void run() {
                for(Bookmark bookmark: bookmarks ) {

                    // Each usage gets its own ObrolinPsiElement with an empty 0-0 range. Position
                    // data lives in the bookmark.
                    UsageInfo usageInfo = new UsageInfo(new ObrolinPsiElement(project),0,0,false);
                    ObrolinUsage usage = new ObrolinUsage(usageInfo, bookmark, project);
                    String filepath = usage.bookmark.filepath;
                    // Usages are grouped by file path. The HashSet drops bookmarks that are equal
                    // under ObrolinUsage.equals.
                    Set<ObrolinUsage> groupedSet = groupedUsages.get(filepath);
                    if(groupedSet == null) {
                        groupedSet = new HashSet<ObrolinUsage>();
                        groupedUsages.put(filepath, groupedSet);
                    }
                    groupedSet.add(usage);
                    // A path is marked as soon as any one of its bookmarks is presentable, and
                    // this mark decides which branch the second loop takes.
                    if(usage.bookmark.isPresentable()){
                        hasValidUsage.add(filepath);
                    }
                }
                for(String filepath : groupedUsages.keySet()) {
                    Collection<ObrolinUsage> groupedSet =groupedUsages.get(filepath);
                    if(hasValidUsage.contains(filepath)) {
                        removeAllInvalidUsages(groupedSet);
                    }
                    else {
                        // No bookmark for this path was presentable, so one usage is kept so that
                        // the file is still listed. Which one is kept depends on HashSet iteration
                        // order. Example: three undisplayable bookmarks in one file reduce to a
                        // single entry. The set is never empty, because it is created only when a
                        // usage is added.
                        ObrolinUsage pickOne = groupedSet.iterator().next();
                        groupedSet.clear();
                        groupedSet.add(pickOne);
                    }
                    usages.addAll(groupedSet);
                }
            }
        });

        return usages;
    }

    /**
     * Collects the usages first and removes them afterwards, because removing from the set while
     * iterating over it would throw ConcurrentModificationException.
     */
    private static void removeAllInvalidUsages(Collection<ObrolinUsage> groupedSet) {
        Collection<ObrolinUsage> invalidUsages = new ArrayList<ObrolinUsage>();
        for(ObrolinUsage usage : groupedSet) {
            if(! usage.bookmark.isPresentable()) {
                invalidUsages.add(usage);
            }
        }
        groupedSet.removeAll(invalidUsages);
    }

}
