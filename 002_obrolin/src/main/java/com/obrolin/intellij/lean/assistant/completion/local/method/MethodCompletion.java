/*
 * Reacts to a caret move by asking for method completions for the type of the expression just left
 * of the caret, and separately prefetches completions for every class that the enclosing method
 * refers to. handleMethodCompletion defers queryByCaretElement until the document is committed.
 * That method picks a focal element, builds a query under a read action on a pooled thread,
 * resolves its type with getElementType, and reports a result or a timeout through
 * CompletionEvents. prefetchEntireMethod collects the method's invocation context and hands each
 * class not yet cached to MethodCompletionGetter's cache. The lastInspectedMethods set is shared
 * across calls and locked, so one method is not scanned twice while it is among the last five
 * inspected.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEvents;
import com.obrolin.intellij.lean.assistant.completion.local.ProviderKind;
import com.obrolin.intellij.lean.assistant.completion.local.QueryTimeoutException;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.LambdaUtil;
import com.intellij.psi.PsiArrayAccessExpression;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiField;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiLambdaExpression;
import com.intellij.psi.PsiLambdaParameterType;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiMethodCallExpression;
import com.intellij.psi.PsiNewExpression;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.PsiParenthesizedExpression;
import com.intellij.psi.PsiPrimitiveType;
import com.intellij.psi.PsiReferenceExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;
import com.intellij.psi.PsiWildcardType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiTypesUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

public class MethodCompletion {
  /**
   * Wait limit handed to getCompletions; the same value is reported as the waited time when a
   * timeout event is sent.
   */
  private static final long MAX_WAITING_TIME_MILLIS = 5000;
  /**
   * One shared empty context is attached to every prefetch query, so those queries carry no
   * caret-specific invocations.
   */
  private static final InvocationContext EMPTY_INVOCATION_CONTEXT = new InvocationContext();
  /**
   * Signatures of recently prefetched methods, in insertion order. Adding a sixth evicts the
   * oldest, so a method becomes eligible for prefetching again after five others have been
   * inspected. The wrapped set is not thread-safe on its own, so prefetchEntireMethod synchronizes
   * on it.
   */
  private final Set<String> lastInspectedMethods =
      Collections.newSetFromMap(
          new LinkedHashMap<String, Boolean>() {
            // Keeps only the 5 most recently added method signatures.
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
              // Checked after each insertion: when the size reaches 6, the first-inserted key is
              // removed.
              return size() > 5;
            }
          });

  /**
   * Entry point on a caret move. startTime is taken before the commit wait, so the latency later
   * reported includes commit, query building and the remote wait.
   */
  public void handleMethodCompletion(
      Editor editor, Project project, LogicalPosition newPosition) {
    long startTime = System.currentTimeMillis();

    // The offset is stepped back one character so the element examined is the one just typed; a
    // caret at offset 10, right after "list.", examines offset 9.
    int currentOffset = editor.logicalPositionToOffset(newPosition) - 1;
    CharSequence charSequence = editor.getDocument().getCharsSequence();
    // A caret at the document start (offset -1) or past the text ends the call with no query and
    // no prefetch.
    if (currentOffset < 0 || currentOffset >= charSequence.length()) {
      return;
    }
    int offset = currentOffset;
    // The caret query waits until the PSI matches the document text, so the callback may run now
    // or later.
    PsiDocumentManager.getInstance(project)
        .performForCommittedDocument(
            editor.getDocument(),
            () -> {
              // The PSI file is looked up again inside the callback because the committed tree may
              // differ from the one available before the commit.
              Optional<PsiFile> committedPsiFile = getPsiFile(project, editor);
              if (committedPsiFile.isPresent()) {
                PsiElement caretElement = committedPsiFile.get().findElementAt(offset);
                queryByCaretElement(caretElement, startTime);
              }
            });
    // Prefetching does not wait for the commit; it uses whatever PSI is current now.
    Optional<PsiFile> psiFile = getPsiFile(project, editor);
    if (psiFile.isPresent()) {
      PsiElement element = psiFile.get().findElementAt(offset);
      if (element != null) {
        prefetchEntireMethod(project, element);
      }
    }
  }

  private Optional<PsiFile> getPsiFile(Project project, Editor editor) {
    return Optional.ofNullable(PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument()));
  }

  /**
   * Only the focal-element lookup runs on the calling thread; query building and the wait of up to
   * MAX_WAITING_TIME_MILLIS run on a pooled thread, so the caller is never blocked by the remote
   * call.
   */
  public void queryByCaretElement(PsiElement element, long startTime) {
    try {
      if (element != null) {
          PsiElement focalElement = getFocalElement(element);
          if (focalElement != null) {
            // The text is captured here so that reporting later does not touch the PSI outside a
            // read action.
            String focalElementString = focalElement.toString();
            ApplicationManager.getApplication()
                .executeOnPooledThread(
                    () -> {
                      // Building the query reads the PSI, so it is wrapped in a read action; a
                      // null result passes through to executePrefetchQuery, which ignores it.
                      QueryEventBuilder qeb =
                          ApplicationManager.getApplication()
                              .runReadAction((Computable<QueryEventBuilder>) () -> getQueryEventBuilder(element, focalElement));
                      executePrefetchQuery(qeb, focalElementString, startTime);
                    });
        }
      }
    } catch (PsiInvalidElementAccessException invalidElementAccessException) {
      ObrolinUtils.LOG.warn(
          "Error in method completion: failed handling PSI element.",
          invalidElementAccessException);
    } catch (RuntimeException re) {
      ObrolinUtils.LOG.warn("Error in method completion.", re);
    }
  }

  /**
   * Overload that uses the same element both as the caret element and as the element whose type is
   * queried.
   */
  protected QueryEventBuilder getQueryEventBuilder(PsiElement psiElement, boolean passive) {
    return getQueryEventBuilder(psiElement, psiElement, passive);
  }

  /**
   * Overload used by the caret path; it always builds a passive query.
   */
  private QueryEventBuilder getQueryEventBuilder(
      PsiElement elementAtCaret, PsiElement focalElement) {
    return getQueryEventBuilder(elementAtCaret, focalElement, true);
  }

  /**
   * Build a Query event to fetch the relevant completions.
   *
   * @param elementAtCaret - PsiElement
   * @param focalElement - the element whose type is queried.
   * @return QueryEventBuilder if found an interesting element to query, otherwise null
   */
  private QueryEventBuilder getQueryEventBuilder(
      PsiElement elementAtCaret, PsiElement focalElement, boolean passive) {
    // Either element can be invalidated between the caret event and the pooled read action; null
    // then means there is nothing to query.
    if (!(elementAtCaret.isValid() && focalElement.isValid())) {
      return null;
    }

    QueryEventBuilder qeb = MethodCompletionGetter.makeQuery(elementAtCaret, passive);
    if (qeb != null) {
      // When no supported type is found, the whole query is dropped rather than sent without a
      // class, because the cache key is the qualified class name.
      ElementType elementType = getElementType(focalElement);
      if (elementType != null) {
        qeb.withClass(elementType.getName());
        qeb.withFullyQualifiedClass(elementType.getFullyQualifiedName());
        qeb.withGenericParameters(elementType.getGenericParameters());
      } else {
        qeb = null;
      }
    }
    return qeb;
  }

  protected Completions<MethodCompletionBean> getCompletions(QueryEventBuilder qeb, long timeout)
      throws QueryTimeoutException {
    return MethodCompletionGetter.getCompletions(qeb, timeout);
  }

  /**
   * A variable or method yields its declared or return type directly. Any other element is judged
   * by the qualifier of its enclosing reference expression, the part before the dot, with the
   * result kept in a one-element holder. Returns null for unsupported types or when the PSI
   * throws.
   */
  protected ElementType getElementType(PsiElement element) {
    // An array is used because the overload callback below cannot assign a local variable.
    ElementType[] psiTypeHolder = new ElementType[1];
    try {
      if (element instanceof PsiVariable) {
        PsiType variableType = ((PsiVariable) element).getType();
        if (isSupportedType(variableType)) {
          return new ElementType(variableType);
        }
        return null;
      } else if (element instanceof PsiMethod) {
        PsiMethod psiMethod = (PsiMethod) element;
        PsiType returnType = psiMethod.getReturnType();
        if (isSupportedType(returnType)) {
          return new ElementType(returnType);
        }
        return null;
      }
      // For a caret on "bar" in "foo.bar", the context is the reference "foo.bar" and its
      // qualifier is "foo".
      PsiElement elementParent = element.getContext();
      if (elementParent instanceof PsiReferenceExpression) {
        PsiExpression qualifierExpression =
            ((PsiReferenceExpression) elementParent).getQualifierExpression();
        if (qualifierExpression instanceof PsiReferenceExpression) {
          PsiElement resolve = ((PsiReferenceExpression) qualifierExpression).resolve();
          if (resolve instanceof PsiParameter) {
            PsiType parameterType = ((PsiParameter) resolve).getType();
            // A lambda parameter whose type is inferred rather than written.
            if (parameterType instanceof PsiLambdaParameterType) {
              PsiElement declarationScope = ((PsiParameter) resolve).getDeclarationScope();
              PsiLambdaExpression lambdaExpression = (PsiLambdaExpression) declarationScope;
              // When the parent does give an expected type, this branch sets nothing and null is
              // returned.
              if (PsiTypesUtil.getExpectedTypeByParent(lambdaExpression) == null) {
                // must be in overloaded resolve context, process all applicable overloads
                int parameterIndex =
                    lambdaExpression.getParameterList().getParameterIndex((PsiParameter) resolve);
                LinkedHashSet<PsiType> types = new LinkedHashSet<>();
                // Each applicable overload overwrites the holder, so the type from the last
                // supported callback wins; for example, with String and then Integer, the result
                // is Integer.
                LambdaUtil.processParentOverloads(
                    lambdaExpression,
                    functionalInterfaceType -> {
                      PsiType qualifierType =
                          LambdaUtil.getLambdaParameterFromType(
                              functionalInterfaceType, parameterIndex);
                      // A wildcard such as "? extends Foo" is replaced by its bound, Foo.
                      if (qualifierType instanceof PsiWildcardType) {
                        qualifierType = ((PsiWildcardType) qualifierType).getBound();
                      }
                      if (isSupportedType(qualifierType)) {
                        psiTypeHolder[0] = new ElementType(qualifierType);
                      }
                    });
              }
            } else {
              if (isSupportedType(parameterType)) {
                psiTypeHolder[0] = new ElementType(parameterType);
              }
            }
          } else if (resolve instanceof PsiVariable) {
            PsiType variableType = ((PsiVariable) resolve).getType();
            if (isSupportedType(variableType)) {
              psiTypeHolder[0] = new ElementType(variableType);
            }
          } else if (resolve instanceof PsiClass) {
            PsiClass psiClass = (PsiClass) resolve;
            psiTypeHolder[0] =
                new ElementType(psiClass.getName(), psiClass.getQualifiedName(), null);
          }
        } else if (qualifierExpression instanceof PsiMethodCallExpression) {
          PsiMethodCallExpression methodCallExpression =
              (PsiMethodCallExpression) qualifierExpression;
          PsiType returnType = methodCallExpression.getType();
          if (isSupportedType(returnType)) {
            psiTypeHolder[0] = new ElementType(returnType);
          }
        } else if (qualifierExpression instanceof PsiArrayAccessExpression) {
          PsiType arrayExpressionType = qualifierExpression.getType();
          if (isSupportedType(arrayExpressionType)) {
            psiTypeHolder[0] = new ElementType(arrayExpressionType);
          }
        } else if (qualifierExpression instanceof PsiNewExpression) {
          PsiType psiType = qualifierExpression.getType();
          if (isSupportedType(psiType)) {
            psiTypeHolder[0] = new ElementType(psiType);
          }
        } else if (qualifierExpression instanceof PsiParenthesizedExpression) {
          PsiExpression psiExpression =
              ((PsiParenthesizedExpression) qualifierExpression).getExpression();
          if (psiExpression != null) {
            PsiType psiType = psiExpression.getType();
            if (isSupportedType(psiType)) {
              psiTypeHolder[0] = new ElementType(psiType);
            }
          }
        }
      }
    } catch (PsiInvalidElementAccessException invalidElementAccessException) {
      ObrolinUtils.LOG.warn(
          "Error in method completion: failed getting element type.",
          invalidElementAccessException);
    } catch (RuntimeException re) {
      ObrolinUtils.LOG.warn("Error in method completion: fsailed getting element type.", re);
    }

    return psiTypeHolder[0];
  }

  /**
   * Only object types are queried: null, void, primitives such as int, and arrays such as String[]
   * are rejected, while List<String> is accepted.
   */
  private boolean isSupportedType(PsiType type) {
    boolean result =
        type != null
            && type != PsiType.VOID
            && type.getArrayDimensions() == 0
            && !(type instanceof PsiPrimitiveType);
    return result;
  }

  /**
   * Blocks for up to the timeout, and a null builder makes the call a no-op. The elapsed time is
   * measured from the caret event, not from this call.
   */
  public void executePrefetchQuery(
      QueryEventBuilder qeb, String focalElementString, long startTime) {
    try {
      if (qeb != null) {
        Completions<MethodCompletionBean> completions = getCompletions(qeb, MAX_WAITING_TIME_MILLIS);
        // An empty list is reported when there are no completions, so a result event is still
        // recorded.
        List<MethodCompletionBean> methodCompletionBeans = completions.hasCompletions() ? completions.getCompletions() : Collections.emptyList();
        CompletionEvents.gotResult(
            ProviderKind.METHOD,
            qeb.getPayload(),
            methodCompletionBeans,
            focalElementString,
            System.currentTimeMillis() - startTime,
            completions.getMeasurementValue());
      }
    } catch (QueryTimeoutException e) {
      ObrolinUtils.LOG.warn("Timeout in getting methods completions for popup");
      // The configured wait is reported rather than the measured time.
      CompletionEvents.gotTimeout(
          ProviderKind.METHOD,
          "Query",
          qeb == null ? null : qeb.getPayload(),
          focalElementString,
          MAX_WAITING_TIME_MILLIS,
          e.isCacheHit());
    }
  }

  /**
   * Decides whose type drives the query. A method stands for itself, and a token inside a field
   * declaration or a reference resolving to a field maps to that field. Anything else falls back
   * to the enclosing declaration statement. Null skips the query.
   */
  @Nullable
  private PsiElement getFocalElement(PsiElement elementAtCaret) {
    PsiElement focalElement;
    if (elementAtCaret instanceof PsiMethod) {
      focalElement = elementAtCaret;
    } else {
      PsiElement parent = elementAtCaret.getParent();
      if (parent instanceof PsiField) {
        focalElement = parent;
      } else if (parent instanceof PsiReferenceExpression) {
        // References to locals, parameters or methods give null here; they do not fall through to
        // the declaration-statement search.
        PsiElement referenceTarget = ((PsiReferenceExpression) parent).resolve();
        if (referenceTarget instanceof PsiField) {
          focalElement = referenceTarget;
        } else {
          focalElement = null;
        }
      } else {
        PsiDeclarationStatement declarationStatement =
            (PsiDeclarationStatement)
                PsiTreeUtil.getParentOfType(elementAtCaret, PsiDeclarationStatement.class);
        if (declarationStatement != null) {
          // In "Foo a = x, b = y;" the first child is the declaration of a, which getElementType
          // handles as a variable.
          focalElement = declarationStatement.getFirstChild();
        } else {
          focalElement = null;
        }
      }
    }
    return focalElement;
  }

  /**
   * Runs on a pooled thread and waits for indexing to finish before reading the PSI. The
   * check-then-add on lastInspectedMethods happens under its lock, so two caret events in the same
   * method compute the context only once.
   */
  private void prefetchEntireMethod(Project project, PsiElement elementAtCaret) {
    ApplicationManager.getApplication()
        .executeOnPooledThread(
            () -> {
              try {
                InvocationContext invocationContext = DumbService.getInstance(project)
                    .runReadActionInSmartMode(
                        () -> {
                          PsiMethod containingMethod = PsiUtils.findMethod(elementAtCaret);
                          // Code outside any method, such as a field initializer, triggers no
                          // prefetch.
                          if (containingMethod != null && containingMethod.isValid()) {
                            String methodSignature =
                                PsiUtils.getMethodSignatureAsString(containingMethod);
                            synchronized (lastInspectedMethods) {
                              if (!lastInspectedMethods.contains(methodSignature)) {
                                InvocationContext result =
                                    PsiUtils.getInvocationContext(elementAtCaret, true);
                                // The signature is recorded only after the context is computed, so
                                // if getInvocationContext throws, the next caret move retries.
                                lastInspectedMethods.add(methodSignature);
                                return result;
                              }
                            }
                          }
                          return null;
                        });
                if (invocationContext != null) {
                  // The three groups are handled one after another, and each skips classes already
                  // cached.
                  executeQueries(invocationContext.getInvocations());
                  executeQueries(invocationContext.getVariables());
                  executeQueries(invocationContext.getClassFields());
                }
              } catch (RuntimeException re) {
                ObrolinUtils.LOG.warn("Error prefetching entire method for: " + elementAtCaret, re);
              }
            });
  }

  /**
   * Collapses the items to distinct (simple name, qualified name) pairs and drops items missing
   * either name or already cached. It then builds and caches one passive query per class, in
   * parallel.
   */
  private void executeQueries(Collection<XRefItem> refItems) {
    if (refItems != null) {
      Set<Pair<String, String>> types =
          refItems.stream()
              .filter(
                  refItem ->
                      refItem.getClassName() != null
                          && refItem.getQualifiedClassName() != null
                          && !MethodCompletionGetter.isAlreadyQueried(refItem.getQualifiedClassName()))
              .map(
                  refItem ->
                      new Pair<>(refItem.getClassName(), refItem.getQualifiedClassName()))
              .collect(Collectors.toSet());
      // The parallel stream runs the cache fills on the common fork-join pool.
      types
          .parallelStream()
          .forEach(
              pair -> {
                QueryEventBuilder qeb =
                    AssistantBridge.instance().postQuery(MethodCompletionGetter.LOCAL_COMPLETION_ENDPOINT);
                if (qeb != null) {
                  // Called for its effect of marking the builder passive, as makeQuery does; the
                  // return value is not needed.
                  qeb.isPassive();
                  // An empty context keeps the cached entry independent of any caret position.
                  qeb.withInvocationContext(EMPTY_INVOCATION_CONTEXT);
                  qeb.withClass(pair.getFirst());
                  qeb.withFullyQualifiedClass(pair.getSecond());
                  try {
                    // A failure for one class is logged and does not stop the other pairs.
                    MethodCompletionGetter.addToCache(qeb);
                  } catch (RuntimeException re) {
                    ObrolinUtils.LOG.warn("Error adding method completions prefetch for: "
                        + pair.getSecond(), re);
                  }
                }
              });
    }
  }

  /**
   * Describes the queried type: name and qualified name pass through PsiUtils.eraseGenerics, while
   * the type arguments are kept apart in genericParameters.
   */
  protected static class ElementType {
    private final String name;
    private final String fullyQualifiedName;
    private final String genericParameters;

    /**
     * The presentable text gives the name and the canonical text gives the qualified name;
     * genericParameters is null when PsiUtils finds none.
     */
    public ElementType(PsiType psiType) {
      this(
          PsiUtils.eraseGenerics(psiType.getPresentableText()),
          PsiUtils.eraseGenerics(psiType.getCanonicalText()),
          PsiUtils.getTypeParametersAsString(psiType).orElse(null));
    }

    /**
     * Used directly for a class reference, where no type arguments apply.
     */
    public ElementType(String name, String fullyQualifiedName, String genericParameters) {
      this.name = name;
      this.fullyQualifiedName = fullyQualifiedName;
      this.genericParameters = genericParameters;
    }

    public String getName() {
      return name;
    }

    public String getFullyQualifiedName() {
      return fullyQualifiedName;
    }

    public String getGenericParameters() {
      return genericParameters;
    }
  }
}
