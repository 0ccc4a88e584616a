/*
 * Sends a search to the assistant in one of two ways: it hands a ready query string straight to
 * the bridge, or it builds a query event from the caret position. On the event path it returns
 * early when there is no project or editor, or while the IDE is in dumb (indexing) mode. It builds
 * the request on the calling thread, tags it with a menu or toggle trigger, and fires it from a
 * pooled thread.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;

import org.jetbrains.annotations.Nullable;

public class ObrolinSearchActionPerformer {


  public static void perform(String searchQuery) {
    AssistantBridge.instance().executeQuery(searchQuery);
  }

  public static void perform(AnActionEvent event, boolean isMenuAction) {
    Project project = event.getData(PlatformDataKeys.PROJECT);
    if (project == null) return;

    final Editor editor = event.getData(PlatformDataKeys.EDITOR);
    if (editor == null) {
      return;
    }

    // Building the query reads PSI and resolves references, so it is skipped entirely during
    // indexing rather than attempted.
    DumbService dumbService = DumbService.getInstance(project);
    if (dumbService.isDumb()) {
      ObrolinUtils.LOG.debug("ObrolinSearchAction: Dumb service.");
      return;
    }

    QueryEventBuilder qeb = makeQuery(editor, project);
    if (qeb != null) {
      qeb.withTrigger(isMenuAction ?
              QueryEventBuilder.QueryTrigger.MENU_ACTION :
              QueryEventBuilder.QueryTrigger.TOGGLE_ACTION);
      // Only the sending runs on the pooled thread. All PSI access has already finished in
      // makeQuery.
      ApplicationManager.getApplication().executeOnPooledThread(() -> executeQuery(qeb));
    }
  }

  @Nullable
  private static QueryEventBuilder makeQuery(Editor editor, Project project) {
    try {
      ObrolinUtils.LOG.debug("executeQuery start.");
      PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

      if (psiFile == null) {
        ObrolinUtils.LOG.debug("executeQuery: psiFile is null.");
        return null;
      }

      int caretOffset = editor.getCaretModel().getOffset();

      // This can be null when no element sits at the caret. The request below is still built with
      // it.
      PsiElement elem = psiFile.findElementAt(caretOffset);

      // Every request carries the project's client and the invocation context of the caret
      // element, whether or not cross-reference data is added.
      QueryEventBuilder req = AssistantBridge.instance()
              .postQueryBuilder("/api/ide/query")
              .withClient(ObrolinIntellijProject.getObrolinProject(project))
              .withInvocationContext(PsiUtils.getInvocationContext(elem));

      // Cross-reference parameters are added only when the caret is on an identifier that resolves
      // to a non-primitive item. In every other case the bare request is returned.
      if (elem instanceof PsiIdentifier) {
        XRefItem xref = CrossRefByDeclaration.resolveElementAt(elem, caretOffset, editor, project);
        if (xref != null && !xref.isPrimitive()) {
          req = req.withCrossRefParameters(xref);
          return req;
        }
      }

      return req;

    } catch (IndexNotReadyException e) {
      ObrolinUtils.LOG.warn("index not ready");
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("RuntimeException in makeQuery", e);
    }

    return null;
  }

  private static void executeQuery(QueryEventBuilder queryEventBuilder) {
    AssistantBridge.instance().executeQuery(queryEventBuilder);
  }

}
