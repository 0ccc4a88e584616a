/*
 * Editor action that starts an assistant search. The query comes either from the search query
 * attached to the highlighted completion item or from the code under the caret. update() stores
 * that query in an instance field, and actionPerformed() reads it later, so the action depends on
 * update having run for the same invocation. The action is visible only in a Java file when there
 * are not multiple plugins.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.codeInsight.lookup.LookupEx;
import com.intellij.codeInsight.lookup.LookupManager;
import com.intellij.ide.highlighter.JavaFileType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;

import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

public class ObrolinSearchAction extends AnAction {


  public static final String ACTION_ID = "ObrolinLeanSearchCrossRefAction";
  private String currentLookupItemSearchQuery;

  @Override
  public void update(AnActionEvent e) {
    final LookupEx activeLookup = LookupManager.getActiveLookup(e.getData(PlatformDataKeys.EDITOR));
    if (activeLookup != null && activeLookup.getCurrentItem() != null) {
      // The query is read from copyable user data on the current lookup item. Items without that
      // data leave the field null.
      currentLookupItemSearchQuery = activeLookup.getCurrentItem().getCopyableUserData(ObrolinLookupElement.OBROLIN_SEARCH_QUERY);
    } else {
      currentLookupItemSearchQuery = null;
    }

    boolean actionVisible = !ObrolinUtils.hasMultiplePlugins() && isJavaFile(e.getDataContext());
    // The action is enabled only when it is visible and there is either a stored lookup query or a
    // PSI element in the data context.
    boolean actionEnabled = actionVisible && (currentLookupItemSearchQuery != null || isPsiElement(e.getDataContext()));
    e.getPresentation().setEnabled(actionEnabled);
    e.getPresentation().setVisible(actionVisible);
  }


  @Override
  public void actionPerformed(AnActionEvent event) {
    // Nothing happens when the assistant bridge does not report itself alive.
    if (AssistantBridge.instance().isAlive()) {

      if (currentLookupItemSearchQuery != null) {

        ObrolinSearchActionPerformer.perform(currentLookupItemSearchQuery);
      } else {
        boolean isMenu;
        try {

          // The toolbar and context-menu flags are looked up by reflection. If either method is
          // absent or a call throws, the event is treated as a menu action.
          Method isFromActionToolbarMethod = event.getClass().getMethod("isFromActionToolbar");
          Method isFromContextMenuMethod = event.getClass().getMethod("isFromContextMenu");
          // The || short-circuits, so the context-menu check is not invoked when the toolbar flag
          // is already true.
          isMenu = ((Boolean) isFromActionToolbarMethod.invoke(event)) || ((Boolean) isFromContextMenuMethod.invoke(event));
        } catch (Throwable e) {
          //Method not found OR failed invocation
          isMenu = true;
        }
        ObrolinSearchActionPerformer.perform(event, isMenu);
      }
    }
  }

  private static boolean isPsiElement(@NotNull DataContext context) {

    return CommonDataKeys.PSI_ELEMENT.getData(context) != null;
  }

  private static boolean isJavaFile(@NotNull DataContext context) {

    PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(context);
    return psiFile != null && psiFile.getFileType() == JavaFileType.INSTANCE;
  }

}
