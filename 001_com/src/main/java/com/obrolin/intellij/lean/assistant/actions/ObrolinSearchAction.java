/*
 * Editor action, registered with id ObrolinLeanSearchCrossRefAction, that opens an assistant
 * search for the highlighted completion item or for the PSI element at the caret. update() copies
 * the search query and data provider attached to the current lookup item into instance fields, and
 * actionPerformed() reads those fields. It therefore relies on update() having run just before it
 * for the same context. Reflection reports whether the action came from a toolbar or a context
 * menu, and that result picks the QueryTrigger.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.model.ICompletionSearchQueryDataProvider;
import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.lang.reflect.Method;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class ObrolinSearchAction extends AnAction {

    /**
     * The two lookups share one try block, so if either getMethod call fails, both Optionals are
     * empty. When one is present, the other is present too.
     */
    private static final Optional<Method> isFromActionToolbarMethod;
    private static final Optional<Method> isFromContextMenuMethod;

    static {
        Method isFromToolbar;
        Method isFromContextMenu;
        try {
            isFromToolbar = AnActionEvent.class.getMethod("isFromActionToolbar");
            isFromContextMenu = AnActionEvent.class.getMethod("isFromContextMenu");
        } catch (Throwable ignore) {
            isFromToolbar = null;
            isFromContextMenu = null;
        }
        isFromActionToolbarMethod = Optional.ofNullable(isFromToolbar);
        isFromContextMenuMethod = Optional.ofNullable(isFromContextMenu);
    }

    public static final String ACTION_ID = "ObrolinLeanSearchCrossRefAction";
    /**
     * These fields carry state from update() to actionPerformed(), and they are cleared when there
     * is no active lookup item.
     */
    private String currentLookupItemSearchQuery;
    private ICompletionSearchQueryDataProvider currentLookupItemSearchQueryDataProvider;

    @Override
    public void update(AnActionEvent e) {
        final LookupEx activeLookup = LookupManager.getActiveLookup(e.getData(PlatformDataKeys.EDITOR));
        if (activeLookup != null && activeLookup.getCurrentItem() != null) {
            this.currentLookupItemSearchQuery = activeLookup.getCurrentItem().getCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY);
            this.currentLookupItemSearchQueryDataProvider = activeLookup.getCurrentItem().getCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY_DATA_PROVIDER);
        } else {
            this.currentLookupItemSearchQuery = null;
            this.currentLookupItemSearchQueryDataProvider = null;
        }
        // The action is visible only for Java files and only when
        // ObrolinUtils.hasMultiplePlugins() is false. To be enabled, it also needs a lookup query,
        // a lookup data provider, or a usable PSI element.
        boolean isJavaFile = !ObrolinUtils.hasMultiplePlugins() && isJavaFile(e.getDataContext());
        boolean enabled = isJavaFile && (this.currentLookupItemSearchQuery != null || this.currentLookupItemSearchQueryDataProvider != null || isValidPsiElement(e.getDataContext()));

        e.getPresentation().setEnabled(enabled);
        e.getPresentation().setVisible(isJavaFile);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        if (!AssistantBridge.instance().isAlive())
            return;
        // A lookup query without a data provider goes straight to the free-text search with the
        // current project.
        if (this.currentLookupItemSearchQueryDataProvider == null && this.currentLookupItemSearchQuery != null) {
            ObrolinSearchActionPerformer.perform(this.currentLookupItemSearchQuery, e.getProject());
            return;
        }

        boolean isTriggeredFromMenu;

        // A data provider always means TOGGLE_ACTION. Without one, the trigger is MENU_ACTION when
        // the event came from a toolbar or a context menu. If the reflective methods are absent or
        // the call throws, the trigger also defaults to MENU_ACTION.
        if ((this.currentLookupItemSearchQueryDataProvider != null)) {
            isTriggeredFromMenu = false;
        } else {
            if (isFromActionToolbarMethod.isPresent()) {
                try {
                    isTriggeredFromMenu =
                            (Boolean) isFromActionToolbarMethod.get().invoke(e) ||
                            (Boolean) isFromContextMenuMethod.get().invoke(e);
                } catch (Throwable ignore) {
                    isTriggeredFromMenu = true;
                }
            } else {
                isTriggeredFromMenu = true;
            }
        }

        final QueryTrigger queryTrigger = isTriggeredFromMenu ? QueryTrigger.MENU_ACTION : QueryTrigger.TOGGLE_ACTION;

        ObrolinSearchActionPerformer.perform(e, queryTrigger, this.currentLookupItemSearchQueryDataProvider);
    }

    /**
     * Returns false when there is no project, during dumb mode (indexing), when there is no PSI
     * element, or when the element resolves to a primitive. An element that resolves to null still
     * counts as valid.
     */
    private static boolean isValidPsiElement(@NotNull DataContext dataContext) {
        final Project project = CommonDataKeys.PROJECT.getData(dataContext);
        if (project == null) {
            return false;
        }
        if (DumbService.getInstance(project).isDumb()) {
            return false;
        }

        final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
        if (psiElement == null) {
            return false;
        }

        final XRefItem xRefItem = JavaXRefResolver.resolve(psiElement);

        if (xRefItem != null && xRefItem.isPrimitive()) {
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the context has a PSI file whose type is JavaFileType.INSTANCE.
     */
    private static boolean isJavaFile(@NotNull DataContext dataContext) {
        final PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(dataContext);
        if (psiFile == null || psiFile.getFileType() != JavaFileType.INSTANCE) {
            return false;
        }
        return true;
    }
}
