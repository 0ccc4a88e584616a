/*
 * Finds the usages of a class or method named by an XRefItem in the user's first code pack and
 * shows them in the IDE usage view. run checks the token and the code packs, then doMagic fetches
 * results through getAllResults. getAllResults calls getResults once or twice. getResults turns
 * the class name and method name into server keys through typeahead and method-list lookups, then
 * getCrossReferences issues the search. A status-bar progress indicator is moved to 0.1, 0.8 and 1
 * along this path, and the usage view is opened on the event-dispatch thread.
 */
package com.obrolin.intellij.tasks;

import com.obrolin.intellij.psi.PsiUtils;
import com.obrolin.intellij.usages.ObrolinUsageTarget;
import com.obrolin.intellij.usages.UsagesFromCrossRefResults;
import com.obrolin.intellij.utils.BrowserUtils;
import com.obrolin.intellij.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.intellij.xref.scala.ScalaXRefItem;
import com.obrolin.service.client.ObrolinConnectionException;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.CrossRefResults;
import com.obrolin.service.model.XRefMethodItem;
import com.obrolin.service.model.XRefTypeaheadInfo;
import com.obrolin.service.model.XRefTypeaheadResult;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.find.FindManager;
import com.intellij.find.FindModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.util.StatusBarProgress;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.impl.status.StatusBarUtil;
import com.intellij.psi.PsiElement;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.usages.Usage;
import com.intellij.usages.UsageTarget;
import com.intellij.usages.UsageViewManager;
import com.intellij.usages.UsageViewPresentation;
import com.intellij.util.containers.hash.HashMap;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CrossReferenceTask extends AbstractSearchTask {

    private final XRefItem xref;
    private final PsiElement element;
    private final Project project;
    private final Editor editor;
    private final StatusBarProgress myProgress;

    /**
     * Taken from the editor when the task is built. It is the anchor for hints when the editor is
     * gone or hidden.
     */
    final RelativePoint popupPosition;

    public CrossReferenceTask(Editor editor, Project project, XRefItem xref, PsiElement element) {

        // Built as not passive and with no owning editor, so returnFocusToEditor does nothing for
        // this task.
        super(project, false, null);

        this.xref = xref;
        this.element = element;
        this.project = project;
        this.editor = editor;
        popupPosition = JBPopupFactory.getInstance().guessBestPopupLocation(editor);
        myProgress = new StatusBarProgress();

    }

    @Override
    public void run() {

        if (xref == null) {
            //we were not initialized with an item to search for
            return;
        }

        ObrolinUtils.LOG.debug("CrossRefTask=" + xref.niceString());

        // Started here and stopped either by doMagic or by the finally block below.
        myProgress.start();
        myProgress.setText("Searching Obrolin for usages of " + xref.niceString() + "...");

        String className = xref.getClassName();
        String methodName = xref.getMethodName();

        ObrolinUtils.LOG.debug("className=" + className);
        ObrolinUtils.LOG.debug("methodName=" + methodName);

        try {

            ObrolinAnonymousStats.xref(className + methodName);

            if (!validateRequestToken()) {
                messageValidationFailed();
                return;
            }

            //if the user has no codepacks, open the browser at the index-your-repo page...


            List<String> packs = sc.userInfo().getCodePacks();
            // With no code pack there is nothing to search, so the browser is sent to the indexing
            // page and the task ends.
            if (packs.isEmpty()) {

                BrowserUtils.openBrowserAtURL("https://www.obrolin.com/index-your-repo");
                return;
            }

            //for now, just use the first codepack ...

            String codepack = packs.get(0);

            ObrolinUtils.LOG.debug("Codepack present=" + (codepack != null));

            // 0.1 marks that the token and the code pack are settled, before any search request is
            // made.
            myProgress.setFraction(0.1);
            doMagic(codepack, xref);

        } catch (Exception e) {
            // Catches failures not already handled inside getResults, such as those from userInfo
            // or from building the usage view. These are logged and the task ends without telling
            // the user.
            ObrolinUtils.LOG.warn("CrossReferenceTask failed " + e);
            e.printStackTrace();
        } finally {
            // doMagic may already have stopped the indicator, so stop is only called while it
            // still runs.
            if (myProgress.isRunning()) {
                myProgress.stop();
            }
        }

    }

    private void doMagic(String codePack, XRefItem xref) {

        CrossRefResults results = getAllResults(codePack, xref);

        // Empty covers both a search with no hits and an HTTP or connection failure in getResults,
        // which returns CrossRefResults.EMPTY. In either case the user sees only the no-matches
        // status text.
        if (results.isEmpty()) {
            myProgress.stop();
            String noMatchesMessage = "Obrolin did not find any matches for " + xref.niceString();
            StatusBarUtil.setStatusBarInfo(project, noMatchesMessage);
            return;
        }

        myProgress.setFraction(0.8);
        // The footer count below comes from this usage collection, not from the raw result size.
        Collection<Usage> usages = UsagesFromCrossRefResults.makeUsages(project, results);
        ObrolinUtils.LOG.debug("Number of usages=" + usages.size());

        FindModel findInProjectModel = FindManager.getInstance(project).getFindInProjectModel();
        ObrolinUtils.LOG.debug("created FindModel");
        // A single target wrapping the project's current find-in-project model heads the usage
        // view.
        final UsageTarget[] usageTargets = new UsageTarget[]{new ObrolinUsageTarget(project, findInProjectModel)};
        ObrolinUtils.LOG.debug("created UsageTarget[]");
        final Usage[] usagesArray = usages.toArray(new Usage[usages.size()]);
        ObrolinUtils.LOG.debug("created Usage[]");

        String footerMessage = "Obrolin found " + usages.size() + " usages for " + xref.niceString();

        //if we have paged results from the server - tell the user how many we have from the server
        if (!results.all) {

            // Paged results get the server total appended. For example, 50 usages out of 230 read
            // "... found 50 usages for X (from a total of 230)".
            footerMessage += " (from a total of " + results.count.totalCount + ")";
        }

        StatusBarUtil.setStatusBarInfo(project, footerMessage);
        ObrolinUtils.LOG.debug("updated statusbar");

        // Fixed tab name, a tab text that adds the class and method title, and usage-type
        // filtering turned off.
        final UsageViewPresentation obrolinUsageView = new UsageViewPresentation();

        obrolinUsageView.setTabName("Obrolin Results");
        obrolinUsageView.setTabText("Obrolin Results " + getXRefTitle(xref));

        obrolinUsageView.setCodeUsages(true);
        obrolinUsageView.setUsageTypeFilteringAvailable(false);

        myProgress.setFraction(1);

        final UsageViewManager usageViewManager = UsageViewManager.getInstance(project);

        ObrolinUtils.LOG.debug("showing usages...");
        // showUsages runs on the event-dispatch thread inside a write action. Waiting for it means
        // the progress stop below happens only after the view is up.
        UIUtil.invokeAndWaitIfNeeded(new Runnable() { // run on the event-dispatch thread of awt/swing
            @Override
            public void run() {

                ApplicationManager.getApplication().runWriteAction(new Runnable() {
                    @Override
                    public void run() {
                        usageViewManager.showUsages(usageTargets, usagesArray, obrolinUsageView);
                    }
                });
            }
        });

        myProgress.stop();

    }

    /**
     * Builds the class name alone, or, when a signature is present, class name, "." and method
     * name followed by the signature as formatted by PsiUtils.methodSignatureForWebfront. The
     * method part is gated on the signature, not on the method name.
     */
    private String getXRefTitle(XRefItem xref) {
        StringBuilder sb = new StringBuilder();
        sb.append(xref.getClassName());
        if (xref.getMethodSignature() != null) {
            sb.append(".");
            sb.append(xref.getMethodName());
            sb.append(PsiUtils.methodSignatureForWebfront(xref.getMethodSignature()));
        }

        return sb.toString();
    }

    private CrossRefResults getAllResults(String codePack, XRefItem xref) {

        // A Scala class name ending in "[Trait]" is searched twice: once as given and once as a
        // copy made by ScalaXRefItem's copy constructor. Both result sets are merged into a new
        // CrossRefResults, and every other item gets a single search.
        if (xref instanceof ScalaXRefItem) {
            if (xref.getClassName().endsWith("[Trait]")) {
                ObrolinUtils.LOG.debug("original:" + xref);
                CrossRefResults original = getResults(codePack, xref);
                ScalaXRefItem strippedItem = new ScalaXRefItem((ScalaXRefItem)xref);
                ObrolinUtils.LOG.debug("Stripped:"+strippedItem);
                CrossRefResults stripped = getResults(codePack, strippedItem);
                CrossRefResults result = new CrossRefResults();
                result.addAll(original);
                result.addAll(stripped);
                return result;
            } else {
                return getResults(codePack, xref);
            }
        } else {
            return getResults(codePack, xref);
        }
    }

    /**
     * Resolves the class key first and gives up with EMPTY if it cannot. It then looks for the
     * method key when a method name is present, and finally searches by method key or, failing
     * that, by class key alone. HTTP and connection errors are logged and also turn into EMPTY.
     */
    private CrossRefResults getResults(String codePack, XRefItem xref) {
        String classKey = null;
        try {
            String className = xref.getClassName();
            ObrolinUtils.LOG.debug("getResults " + className + " xref of type " + xref.getClass());
            XRefTypeaheadResult xreftypeahead = sc.xreftypeahead(codePack, className);
            // The typeahead result is looked up by the exact class name that was sent.
            XRefTypeaheadInfo info = xreftypeahead.get(className);

            /*
             * If the class name is not found fully qualified, retry as an inner class
             * by changing the last "." into $.
             */
            if (info == null) {
                // Example: "a.b.Outer.Inner" is retried as "a.b.Outer$Inner". A name with no dot,
                // or only a leading one, is not retried.
                int indexOfLastDot = className.lastIndexOf(".");
                if (indexOfLastDot > 0) {
                    StringBuilder sb = new StringBuilder(className);
                    sb.setCharAt(indexOfLastDot, '$');
                    info = xreftypeahead.get(sb.toString());
                }
            }

            if (info != null) {
                classKey = info.key;
            }

            // An unknown class ends the search here, before any method lookup.
            if (classKey == null) {
                return CrossRefResults.EMPTY;
            }
            ObrolinUtils.LOG.debug("classKey=" + classKey);

            String methodName = xref.getMethodName();
            String methodKey = null;
            List<XRefMethodItem> matches = null;

            if (methodName != null) {

                // All methods of the class are fetched and filtered by name. Overloads are then
                // told apart by signature.
                List<XRefMethodItem> methods = sc.xrefMethodsPerClass(codePack, classKey);

                matches = new ArrayList<>();
                //match up method name by name, get first match by signature....

                for (XRefMethodItem item : methods) {
                    if (item.name.equals(methodName)) {
                        matches.add(item);
                    }
                }

                XRefMethodItem selectedItem = null;


                // A single name match is accepted without checking its signature. Among several
                // matches, the first whose signature equals the formatted signature of the item
                // wins. If none is equal, selectedItem stays null.
                if (matches.size() == 1) {
                    selectedItem = matches.get(0);
                    ObrolinUtils.LOG.debug("method search had 1 result=" + selectedItem);
                } else if (matches.size() > 1) {
                    ObrolinUtils.LOG.debug("==== multiple matches = " + matches.size());
                    String methodSignature = PsiUtils.methodSignatureForWebfront(xref.getMethodSignature());
                    ObrolinUtils.LOG.debug("looking for methodSignature=" + methodSignature);

                    for (XRefMethodItem item : matches) {
                        ObrolinUtils.LOG.debug("checking item signature=" + item.signature + " of " + item);
                        if (item.signature.equals(methodSignature)) {
                            selectedItem = item;
                            break;
                        }
                    }

                }

                if (selectedItem != null) {
                    methodKey = selectedItem.key;
                    ObrolinUtils.LOG.debug("methodKey=" + methodKey);
                }
            }

            // For Scala items, an unresolved method searches every name match and merges each
            // result under its own method key. If nothing matched by name, the loop adds nothing
            // and an empty result is returned. Other items with an unresolved method fall through
            // to a class-level search, since methodKey stays null.
            if (methodName != null && methodKey == null && xref instanceof ScalaXRefItem) {

                CrossRefResults result = new CrossRefResults();

                for (XRefMethodItem item : matches) {
                    CrossRefResults current = getCrossReferences(codePack, classKey, item.key);
                    result.addAll(current, item.key);
                }

                return result;

            } else {

                return getCrossReferences(codePack, classKey, methodKey);

            }

        } catch (ObrolinHttpException e) {
            ObrolinUtils.LOG.warn("CrossReferenceTask request failed " + e.toString());
            e.printStackTrace();
        } catch (ObrolinConnectionException e) {
            ObrolinUtils.LOG.warn("CrossReferenceTask connection failed " + e);
            e.printStackTrace();
        }

        // Reached only after one of the caught exceptions.
        return CrossRefResults.EMPTY;
    }

    /**
     * A null methodKey gives a CLASS search on classKey. Otherwise a METHOD search is keyed by
     * both methodKey and classKey. The remaining entries are fixed strings sent as they are.
     */
    private CrossRefResults getCrossReferences(String codePack, String classKey, String methodKey) throws ObrolinHttpException, ObrolinConnectionException {
        Map<String, String> props = new HashMap<>();
        if (methodKey != null) {
            props.put("methodKey", methodKey);
            props.put("type", "METHOD");

        } else {
            props.put("type", "CLASS");
        }

        props.put("all", "false");
        props.put("codePack", codePack);
        props.put("derived", "false");
        props.put("treeDisp", "true");
        props.put("classKey", classKey);

        CrossRefResults results = sc.searchCrossRef(props);

        // A null bookmark list is logged as text rather than read, so this log line cannot throw
        // on it.
        ObrolinUtils.LOG.debug("results=" + (results.bookmarks != null ? results.bookmarks.size() : "null bookmarks"));
        return results;
    }
    /**
     * Attaches the hint to the editor when the editor is undisposed and on screen. Otherwise it
     * floats at popupPosition.
     */
    private void showHint(@Nullable Editor editor, @NotNull String hint, @NotNull RelativePoint popupPosition, boolean isWarning) {
        JComponent label = createHintComponent(hint, isWarning);
        if (editor != null && !editor.isDisposed() && editor.getComponent().isShowing()) {
            HintManager.getInstance().showInformationHint(editor, label);
        } else {
            // hide flags: by any key, by text change, by scrolling
            HintManager.getInstance().showHint(label, popupPosition, 42, 0);
        }
    }

    /**
     * Wraps the label in a bordered panel that takes over the label's background: the warning
     * colour when isWarning is true, else the label's own. The label is made transparent and
     * borderless so that only the panel's border and colour show.
     */
    private JComponent createHintComponent(@NotNull String text, boolean isWarning) {
        JComponent label = HintUtil.createInformationLabel(text);
        if (isWarning) label.setBackground(MessageType.WARNING.getPopupBackground());
        JPanel panel = new JPanel(new BorderLayout());

        panel.setBackground(label.getBackground());
        label.setOpaque(false);
        label.setBorder(null);

        panel.setBorder(HintUtil.createHintBorder());
        panel.add(label, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Waits for focus to settle, then, when there is an editor, for its scrolling to finish. It
     * then waits for focus a second time before calling showHint, so the hint is placed after the
     * editor has come to rest.
     */
    private void hint(@Nullable final Editor editor, @NotNull final String hint, @NotNull final RelativePoint popupPosition, final boolean isWarning) {
        IdeFocusManager.getInstance(project).doWhenFocusSettlesDown(new Runnable() {
            @Override
            public void run() {
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        IdeFocusManager.getInstance(project).doWhenFocusSettlesDown(new Runnable() {
                            @Override
                            public void run() {
                                showHint(editor, hint, popupPosition, isWarning);
                            }
                        });
                    }
                };

                if (editor == null) {
                    runnable.run();
                } else {
                    editor.getScrollingModel().runActionOnScrollingFinished(runnable);
                }
            }
        });
    }
}
