/*
 * Builds assistant query events from a caret position or a given element, and executes completion
 * queries by decoding the JSON reply with Gson into Completions. The local-completion path scans
 * backward from the caret for a declaration statement or an identifier. It resolves that element
 * to a cross-reference item and passes it to the shared makeQuery. makeQuery fills the request
 * with the item and an invocation context from which variables declared by the enclosing statement
 * are removed. Builders made here are later sent through executeCompletionQuery, which maps status
 * codes and parse failures to Result values.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.CompletionsSupplier;
import com.obrolin.intellij.lean.assistant.model.ICompletion;
import com.obrolin.intellij.lean.assistant.model.Result;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.psi.PsiKinds;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.CrossRefByDeclaration;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiIfStatement;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiStatement;
import com.intellij.psi.PsiWhileStatement;
import com.intellij.psi.util.PsiTreeUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class QueryFromPosition {

  /**
   * A single static Gson instance is shared by all completion decodes.
   */
  private static final Gson gson = new Gson();

  @Nullable
  public static Integer getParentKind(PsiElement element) {
    while (element != null && !(element instanceof PsiStatement)) {
      element = element.getParent();
    }

    if ((element instanceof PsiWhileStatement) || ((element instanceof PsiIfStatement))) {
      return PsiKinds.getKind(element.getClass());
    }

    return null;
  }

  /**
   * Returns null when the document has no PSI file, when the scan finds nothing usable, or when
   * the element does not resolve.
   */
  public static QueryEventBuilder makeLocalCompletionQuery(@NotNull Editor editor, Project project, String endpoint) {
    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

    if (psiFile == null) {
      ObrolinUtils.LOG.debug("makeQuery: psiFile is null.");
      return null;
    }

    int caretOffset = editor.getCaretModel().getOffset();

    // The backward scan never moves left of the caret's visual line start.
    final int lineStartOffset = editor.getCaretModel().getVisualLineStart();

    int currentOffset = caretOffset;
    int totalSteps = 0;
    PsiElement lastIdentifier = null;
    int lastIdentifierOffset = currentOffset;
    PsiElement elem = null;
    // Moves one offset left per step and remembers the most recent identifier seen, which is the
    // leftmost so far. It stops at a declaration statement, at a null element, after the line
    // start, or after 64 steps. For example, with the caret at 100 and the line start at 90,
    // offsets 100 down to 90 are examined, which is 11 steps.
    do {
      elem = psiFile.findElementAt(currentOffset);
      if (elem instanceof PsiIdentifier) {
        lastIdentifier = elem;
        lastIdentifierOffset = currentOffset;
      }
      currentOffset--;
      totalSteps++;
    } while (elem != null && !(elem instanceof PsiDeclarationStatement)
            && (currentOffset >= lineStartOffset) && (totalSteps < 64));
    // When no declaration statement was hit, the last identifier seen and its offset are used
    // instead. If no identifier was seen either, elem becomes null.
    if (!(elem instanceof PsiDeclarationStatement)) {
      elem = lastIdentifier;
      currentOffset = lastIdentifierOffset;
    }
    if (elem != null) {
      // The enclosing declaration statement, if any, is passed along so that its declared local
      // names can be removed from the invocation context.
      PsiDeclarationStatement declarationStatement = (PsiDeclarationStatement) PsiTreeUtil.getParentOfType(elem, PsiDeclarationStatement.class);
      final XRefItem xref = CrossRefByDeclaration.resolveJavaElementAt(elem, currentOffset, editor, project);
      if (xref == null) {
        ObrolinUtils.LOG.debug("makeLocalCompletionQuery: xref is null.");
        return null;
      } else {
        return makeQuery(project, xref, elem, declarationStatement, endpoint);
      }
    } else {
      ObrolinUtils.LOG.debug("makeLocalCompletionQuery: element is null.");
      return null;
    }
  }

  private static QueryEventBuilder makeQuery(@NotNull Editor editor, Project project, String endpoint) {
    PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

    if (psiFile == null) {
      ObrolinUtils.LOG.debug("makeQuery: psiFile is null.");
      return null;
    }

    int caretOffset = editor.getCaretModel().getOffset();

    PsiElement elem = psiFile.findElementAt(caretOffset);

    if (!(elem instanceof PsiIdentifier)) {
      ObrolinUtils.LOG.debug("makeQuery: element is null or not a PsiIdentifier.");
      return null;
    }

    XRefItem xref = CrossRefByDeclaration.resolveJavaElementAt(elem, caretOffset, editor, project);
    return makeQuery(project, xref, elem, null, endpoint);
  }

  /**
   * Builds a query whose focal is a primitive boolean with the supplied kind. It returns null when
   * the bridge yields no builder, which is logged as unreachable, and on index or runtime
   * failures.
   */
  public static QueryEventBuilder makePrimitiveBooleanExpressionQuery(Project project,
                                                                      PsiElement elem,
                                                                      int kind,
                                                                      @NotNull String endpoint) {

    try {
      ObrolinUtils.LOG.debug("makePrimitiveExpressionQuery start.");

      QueryEventBuilder req = AssistantBridge.instance().postQuery(endpoint);

      if (req == null) {
        ObrolinUtils.LOG.warn("=========== Obrolin is unreachable (not firing events) ==========");
        return null;
      }
      InvocationContext ic = PsiUtils.getInvocationContext(elem);
      req = req.withClient(ObrolinIntellijProject.getObrolinProject(project))
              .withCrossRefParameters(XRefItem.PRIMITIVE_BOOLEAN)
              .withPrimitiveFocal()
              .withInvocationContext(ic)
              .withKind(kind);

      return req;

    } catch (IndexNotReadyException e) {
      ObrolinUtils.LOG.warn("index not ready");

    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("RuntimeException in makeQuery", e);
    }

    return null;
  }

  @Nullable
  public static QueryEventBuilder makeQuery(Project project, XRefItem xref, PsiElement elem, PsiDeclarationStatement declarationStatement, @NotNull String endpoint) {
    try {
      ObrolinUtils.LOG.debug("makeQuery start.");
      if (xref != null && !xref.isPrimitive()) {
        QueryEventBuilder req = AssistantBridge.instance().postQuery(endpoint);

        if (req == null) {
          ObrolinUtils.LOG.warn("=========== Obrolin is unreachable (not firing events) ==========");
          return null;
        }

        InvocationContext ic = PsiUtils.getInvocationContext(elem);
        if (declarationStatement != null) {
          // Collects the names of local variables declared by the statement. Non-local elements
          // and locals without a name identifier map to null, so the resulting HashSet may contain
          // null.
          Set<String> declaredNames = Arrays.stream(declarationStatement.getDeclaredElements())
                  .map(e -> {
                    if (e instanceof PsiLocalVariable) {
                      final PsiLocalVariable lv = (PsiLocalVariable) e;
                      final PsiIdentifier identifier = lv.getNameIdentifier();
                      final String text = identifier != null ? identifier.getText() : null;
                      return text;
                    }
                    return null;
                  }).collect(Collectors.toSet());
          // The collected names are passed to removeVariablesDeclaredAt before the context is
          // attached.
          ic.removeVariablesDeclaredAt(declaredNames);
        }
        req = req
                .withCrossRefParameters(xref)
                .withInvocationContext(ic);

        return req;
      }
      return null;

    } catch (IndexNotReadyException e) {
      ObrolinUtils.LOG.warn("index not ready");
    } catch (RuntimeException e) {
      ObrolinUtils.LOG.warn("RuntimeException in makeQuery", e);
    }

    return null;
  }

  public static <TCompletionBean extends ICompletion> Completions<TCompletionBean> executeCompletionQuery(@NotNull QueryEventBuilder queryEventBuilder, TypeToken<Completions<TCompletionBean>> typeToken, CompletionsSupplier<TCompletionBean> completionsSupplier) {
    try {
      ObrolinUtils.LOG.debug("Request: " + queryEventBuilder);

      // fireAndBuild sends the request and turns the response into Completions with this lambda.
      // IOException and JsonSyntaxException are caught below and become an ERROR result from the
      // supplier.
      return queryEventBuilder
              .fireAndBuild(response -> {

                // Status 204 maps to IGNORED and any status of 400 or above maps to ERROR, in both
                // cases without reading the body. All other codes are parsed as JSON.
                if (response.code() == 204) {
                  return completionsSupplier.get(Result.IGNORED);
                } else if (response.code() >= 400) {
                  return completionsSupplier.get(Result.ERROR);
                }

                final String str = response.body().string();
                ObrolinUtils.LOG.debug("Response: " + str);
                // Gson returns null for an empty body, and that case becomes an EMPTY result from
                // the supplier.
                Completions<TCompletionBean> completions = gson.fromJson(str, typeToken.getType());
                if (completions != null) {
                  completions.setResult(Result.SUCCESS);
                } else {
                  completions = completionsSupplier.get(Result.EMPTY);
                }
                // The measurement is the time between the response's sent and received timestamps,
                // in milliseconds. For example, sent at 1000 and received at 1250 gives 250. Only
                // parsed or empty results carry it.
                completions.setMeasurementValue(response.receivedResponseAtMillis() - response.sentRequestAtMillis());
                return completions;
              });
    } catch (IOException |
            JsonSyntaxException e) {
      return completionsSupplier.get(Result.ERROR);
    }
  }

}
