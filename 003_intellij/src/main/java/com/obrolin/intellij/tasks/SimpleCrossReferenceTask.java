/*
 * Looks up a class across the user's indexed code and shows the hits in an IntelliJ usage view.
 * run fetches the user's code packs. If there are none, it opens a browser at a repository
 * indexing page and stops. Otherwise doMagic queries the first pack and builds usages under a read
 * action. It then shows them in a results tab on the UI thread, inside a write action, or shows a
 * "no matches" notification. Request failures are reported inside getResults, which returns null
 * so that doMagic stops without a second message.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.usages.ObrolinUsageTarget;
import com.obrolin.intellij.usages.UsagesFromCrossRefResults;
import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.CrossRefResults;
import com.intellij.find.FindManager;
import com.intellij.find.FindModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.util.ui.UIUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SimpleCrossReferenceTask extends AbstractSearchTask {

    private final String query;
    private final Project project;

    public SimpleCrossReferenceTask(final Project project, @NotNull final String query) {
        super(project, false, null);
        this.project = project;
        this.query = query;
    }

    public void run() {
        try {
            // sc comes from AbstractSearchTask. The pack list from userInfo decides whether any
            // search is possible.
            final List<String> packs = sc.userInfo().getCodePacks();
            // With no packs there is nothing to search, so the user is sent to the browser
            // instead.
            if (packs.isEmpty()) {
                BrowserUtils.openBrowserAtURL("https://www.obrolin.com/index-your-repo");
                return;
            }

            // Only the first pack is searched, and any others are ignored.
            final String codepack = packs.get(0);
            // doMagic runs on this thread, so the network call in getResults stays off the UI
            // thread.
            doMagic(codepack);
        } catch (Exception e) {
            // Any failure here, including one from doMagic, is printed and swallowed.
            e.printStackTrace();
        }
    }

    private void doMagic(String codePack) {
        final UsageViewManager usageViewManager = UsageViewManager.getInstance(project);
        final CrossRefResults results = getResults(codePack);
        // A null result means the request failed and was already reported.
        if (results == null) {
            return;
        }
        // An empty result leads to the "no matches" notification.
        if (!results.isEmpty()) {
            // makeUsages reads project data, so it runs under a read action.
            Collection<Usage> usages = ApplicationManager.getApplication().runReadAction(new Computable<Collection<Usage>>() {
                public Collection<Usage> compute() {
                    return UsagesFromCrossRefResults.makeUsages(project, results);
                }
            });
            // The project's find model is set to global, find-all mode and wrapped as the single
            // usage target of the view.
            FindModel findInProjectModel = FindManager.getInstance(project).getFindInProjectModel();
            findInProjectModel.setGlobal(true);
            findInProjectModel.setFindAll(true);
            final UsageTarget[] usageTargets = {new ObrolinUsageTarget(project, findInProjectModel)};
            final Usage[] usagesArray = usages.toArray(new Usage[usages.size()]);
            // This presentation names the results tab, marks the hits as code usages and turns off
            // usage-type filtering.
            final UsageViewPresentation obrolinUsageView = new UsageViewPresentation();
            obrolinUsageView.setTabName("Obrolin Results");
            obrolinUsageView.setTabText("Obrolin Results");
            obrolinUsageView.setCodeUsages(true);
            obrolinUsageView.setUsageTypeFilteringAvailable(false);
            obrolinUsageView.setUsagesString("Obrolin Usages");

            // Blocks this background thread until the view has been shown on the UI thread.
            UIUtil.invokeAndWaitIfNeeded(new Runnable() {
                public void run() {
                    ApplicationManager.getApplication().runWriteAction(new Runnable() {
                        public void run() {
                            usageViewManager.showUsages(usageTargets, usagesArray, obrolinUsageView);
                        }
                    });
                }
            });
        } else {
            // For example, a pack "core" produces "no matches found (core).".
            DumbService.getInstance(project).showDumbModeNotification("no matches found (" + codePack + ").");
        }
    }

    private CrossRefResults getResults(String codePack) {
        // Request parameters: the query as classKey, the chosen codePack, type CLASS, and both all
        // and derived set to false.
        final Map<String, String> props = new HashMap<String, String>();
        props.put("classKey", query);
        props.put("all", "false");
        props.put("codePack", codePack);
        props.put("derived", "false");
        props.put("type", "CLASS");
        CrossRefResults crossRefSearchResults;
        try {
            crossRefSearchResults = sc.searchCrossRef(props);
            return crossRefSearchResults;
        } catch (ObrolinHttpException e) {
            e.printStackTrace();
            // Both failure kinds give the same notification naming the pack, then fall through to
            // return null.
            DumbService.getInstance(project).showDumbModeNotification("cross reference request failed (" + codePack + ").");
        } catch (ObrolinConnectionException e) {
            e.printStackTrace();
            DumbService.getInstance(project).showDumbModeNotification("cross reference request failed (" + codePack + ").");
        }
        return null;
    }
}
