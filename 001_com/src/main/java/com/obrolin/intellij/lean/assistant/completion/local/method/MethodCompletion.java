/*
 * Resolves the class of the expression before a typed '.' and prefetches that class's method
 * completions into the shared cache in MethodCompletionGetter. It also prefetches completions for
 * every class the enclosing method refers to. handleMethodCompletion starts two independent paths.
 * The caret path goes getFocalElement, then getElementType, then makeQuery, then
 * executePrefetchQuery, and runs off the UI thread. The whole-method path, prefetchEntireMethod,
 * collects the method's invocation context and queues one query per referenced class not yet
 * cached. getCompletions later reads the same cache, bounded by a timeout.
 */
package com.obrolin.intellij.lean.assistant.completion.local.method;

import com.obrolin.intellij.common.Language;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.NonBlockingQueryBuilder;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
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
import com.intellij.psi.PsiLiteralExpression;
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
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Get method completion results for a given editor location.
 */
public class MethodCompletion {

    private static final long MAX_WAITING_TIME_MILLIS = 5000;
    /**
     * Insertion-ordered set of the signatures of the last five methods already scanned by
     * prefetchEntireMethod, so a method is rescanned only after five others have pushed it out.
     * Pooled threads share it, so every access is synchronized on the set.
     */
    private final Set<String> lastInspectedMethods = Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            // Runs after each insert, so adding a sixth signature evicts the oldest and keeps at
            // most five.
            return size() > 5;
        }
    });

    private final Language language;

    public MethodCompletion(Language language) {
        this.language = language;
    }

    /**
     * The caret path waits for a committed document, while the whole-method lookup below runs at
     * once on whatever PSI is current.
     */
    public void handleMethodCompletion(Editor editor, @NotNull Project project, LogicalPosition currentLocation) {
        long currentTimeMillis = System.currentTimeMillis();
        // A caret at offset 0 yields -1, which the bounds check rejects.
        int offset = editor.logicalPositionToOffset(currentLocation)-1; //cursor index is before the '.'
        CharSequence docContent = editor.getDocument().getCharsSequence();
        // findElementAt needs an offset inside the text, and a stale position can point past the
        // end.
        if (offset < 0 || offset >= docContent.length()){
            return;
        }

        // The callback runs once the PSI matches the typed text, so the element found reflects the
        // new '.'. In dumb mode indices are unavailable and resolution would fail, so nothing is
        // done.
        PsiDocumentManager.getInstance(project).performForCommittedDocument(editor.getDocument(), () -> {
            if (DumbService.isDumb(project)) return;
            prefetchByCurrentElement(editor, project, currentTimeMillis, offset);
        });

        // Only the enclosing method matters here, so uncommitted PSI is good enough.
        Optional<PsiFile> psiFile = CommonPsiUtils.getPsiFile(project, editor);
        if (psiFile.isPresent()) {
            PsiElement element = psiFile.get().findElementAt(offset);
            if (element != null) prefetchEntireMethod(project, element);
        }
    }

    /**
     * The element may be null, and queryByCaretElement returns early on null.
     */
    protected void prefetchByCurrentElement(Editor editor, @NotNull Project project, long currentTimeMillis, int offset) {
        Optional<PsiFile> psiFile = CommonPsiUtils.getPsiFile(project, editor);
        if (psiFile.isPresent()) {
            PsiElement element = psiFile.get().findElementAt(offset);
            queryByCaretElement(editor, project, element);
        }
    }

    /**
     * Picks the element whose type names the class, then builds and caches the query away from the
     * caller's thread. The non-blocking path coalesces repeated requests that share the key
     * (MethodCompletion.class, typeElement) into one.
     */
    public void queryByCaretElement(Editor editor, @NotNull Project project, PsiElement element) {
        try {
            if (element == null || !element.isValid()) return;

            PsiElement typeElement = getFocalElement(editor, element);
            if (typeElement == null) return; // no element to take the type from

            if (ObrolinUtils.useNonBlockingFeature()) {
                // The builder is created lazily inside the supplier, so its PSI reads happen when
                // the builder runs rather than here.
                NonBlockingQueryBuilder.create(() -> getQueryEventBuilder(element, typeElement), project)
                        .withEditor(editor)
                        .withCoalesceEquality(MethodCompletion.class, typeElement)
                        .buildAndRun(
                                (builder) -> executePrefetchQuery(builder, project),
                                (t) -> ObrolinUtils.handleException(t, "Error executing prefetch query for element: " + element));
            } else {
                // Fallback path: executePrefetchQuery ignores a null builder, so an unresolvable
                // type simply caches nothing.
                ApplicationManager.getApplication().executeOnPooledThread(() -> {
                    try {
                        QueryEventBuilder qeb = CompletionUtils.buildQuerySafely(project, () -> getQueryEventBuilder(element, typeElement));
                        executePrefetchQuery(qeb, project);
                    } catch (RuntimeException e) {
                        ObrolinUtils.handleException(e, "Error executing prefetch query for element: " + element);
                    }
                });
            }
        } catch (PsiInvalidElementAccessException e) {
            // The element was invalidated by a concurrent edit, so this is only logged as a
            // warning and not treated as an error.
            ObrolinUtils.LOG.warn("Error in method completion: failed handling PSI element", e);
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e, "Error in method completion");
        }
    }

    /**
     * Uses the element itself as the type source. This suits variables, methods, classes, or an
     * identifier inside a qualified reference.
     */
    public com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder getQueryEventBuilder(PsiElement element, boolean passive) {
        return getQueryEventBuilder(element, element, passive, null);
    }

    public com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder getQueryEventBuilder(PsiElement element, boolean passive, @Nullable InvocationContext invocationContext) {
        return getQueryEventBuilder(element, element, passive, invocationContext);
    }

    /**
     * Caret prefetch overload: always passive, and the invocation context is derived from the
     * element.
     */
    private com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder getQueryEventBuilder(PsiElement element, PsiElement typeElement) {
        return getQueryEventBuilder(element, typeElement, true, null);
    }

    /**
     * Returns null when either element is invalid, when no endpoint builder is available, or when
     * the type or its qualified name cannot be resolved. Otherwise it sets the qualified class and
     * generic parameters, plus the class-reference flag for qualifiers such as `Collections.`.
     */
    private com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder getQueryEventBuilder(PsiElement element, PsiElement typeElement, boolean passive, @Nullable InvocationContext invocationContext) {
        if (!element.isValid() || !typeElement.isValid()) return null;

        com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder qeb = makeQuery(element, passive, invocationContext);
        if (qeb != null) {
            try {
                ElementType elementType = getElementType(typeElement);
                if (elementType == null || elementType.getFullyQualifiedName() == null) {
                    qeb = null;
                } else {
                    qeb.withFullyQualifiedClass(elementType.getFullyQualifiedName());
                    qeb.withGenericParameters(elementType.getGenericParameters());
                    if (elementType.isClassReference()) {
                        qeb.withClassReference();
                    }
                }
            } catch (Throwable e) {
                qeb = null;
                ObrolinUtils.handleException(e, "Error in method completion: failed getting element type.");
            }
        }
        return qeb;
    }

    @Nullable
    private QueryEventBuilder makeQuery(@NotNull PsiElement element, boolean passive) {
        return makeQuery(element, passive, null);
    }

    @Nullable
    private QueryEventBuilder makeQuery(@NotNull PsiElement element, boolean passive, @Nullable InvocationContext invocationContext) {
        com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder eventBuilder = JavaEventBuilders.postQuery(MethodCompletionGetter.LOCAL_COMPLETION_ENDPOINT);
        if (eventBuilder != null) {
            if (invocationContext == null) {
                invocationContext = InvocationContextHelper.getContext(element);
            }
            eventBuilder.withInvocationContext(invocationContext);

            if (passive) {
                eventBuilder.isPassive();
            }
        }
        return eventBuilder;
    }

    /**
     * Served from the static cache shared with all prefetches, waiting at most timeoutMillis for a
     * pending query.
     */
    public Completions<MethodCompletionBean> getCompletions(com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder queryEventBuilder, Project project,
                                                                                   long timeoutMillis) {
        return MethodCompletionGetter.getCompletions(queryEventBuilder, project, timeoutMillis);
    }

    /**
     * Dispatches on the element kind and returns null when nothing matches. The result sits in an
     * AtomicReference because the overload callback below must assign it from inside a lambda.
     */
    protected ElementType getElementType(PsiElement element) {
        AtomicReference<ElementType> elementType = new AtomicReference<>();
        if (element instanceof PsiVariable) {
            final PsiType psiType = ((PsiVariable) element).getType();
            // Primitive, array and void types give no ElementType, so no query is made.
            if (isSupportedType(psiType)) {
                elementType.set(new ElementType(psiType));
            }
        } else if (element instanceof PsiMethod) {
            final PsiType returnType = ((PsiMethod) element).getReturnType();
            if (returnType != null && isSupportedType(returnType)) {
                elementType.set(new ElementType(returnType));
            }
        } else if (element instanceof PsiClass) {
            // A class is accepted directly without the isSupportedType check.
            elementType.set(new ElementType(PsiTypesUtil.getClassType((PsiClass) element)));
        } else {
            // Otherwise the element is taken as an identifier inside a qualified reference, and
            // the type comes from its qualifier, e.g. `foo` in `foo.bar`.
            PsiElement context = element.getContext();
            if (context instanceof PsiReferenceExpression) {
                final PsiExpression qualifierExpression = ((PsiReferenceExpression) context).getQualifierExpression();
                if (qualifierExpression instanceof PsiReferenceExpression) {
                    final PsiElement resolve = PsiUtils.safeResolve((PsiReferenceExpression) qualifierExpression);
                    if (resolve instanceof PsiParameter) {
                        PsiType parameterType = ((PsiParameter) resolve).getType();

                        if (parameterType instanceof PsiLambdaParameterType) {
                            // An implicitly typed lambda parameter, so its declaration scope is
                            // the lambda expression.
                            final PsiLambdaExpression lambdaExpression = ((PsiLambdaExpression) ((PsiParameter) resolve).getDeclarationScope());
                            final PsiType expectedTypeByParent = PsiTypesUtil.getExpectedTypeByParent(lambdaExpression);
                            // Only reached when the context gives the lambda no expected type.
                            // When it does give one, this branch sets nothing.
                            if (expectedTypeByParent == null) {
                                // infer the parameter type from the overloads of the enclosing call
                                int index = lambdaExpression.getParameterList().getParameterIndex(((PsiParameter) resolve));
                                final Set<PsiType> types = new LinkedHashSet<>();
                                // Visits each candidate functional type of the enclosing call, and
                                // every supported match overwrites the reference, so the last one
                                // visited wins.
                                LambdaUtil.processParentOverloads(lambdaExpression, t -> {
                                    PsiType lambdaParameterFromType = LambdaUtil.getLambdaParameterFromType(t, index);
                                    // `? extends Foo` becomes Foo. An unbounded wildcard has a
                                    // null bound and is skipped by the null check.
                                    if (lambdaParameterFromType instanceof PsiWildcardType) {
                                        lambdaParameterFromType = ((PsiWildcardType) lambdaParameterFromType).getBound();
                                    }
                                    if (lambdaParameterFromType != null && isSupportedType(lambdaParameterFromType)) {
                                        elementType.set(new ElementType(lambdaParameterFromType));
                                    }
                                });
                            }
                        } else if (isSupportedType(parameterType)) {
                            elementType.set(new ElementType(parameterType));
                        }
                    } else if (resolve instanceof PsiVariable) {
                        PsiType variableType = ((PsiVariable) resolve).getType();
                        if (isSupportedType(variableType)) {
                            elementType.set(new ElementType(variableType));
                        }
                    } else if (resolve instanceof PsiClass) {
                        // A class used as a qualifier, e.g. `Math.`, carries no generics and is
                        // flagged so the query targets static access. A class with no qualified
                        // name is later rejected by getQueryEventBuilder.
                        elementType.set(new ElementType(((PsiClass) resolve).getName(), ((PsiClass) resolve).getQualifiedName(), null));
                        elementType.get().setClassReference();
                    }

                } else if (qualifierExpression instanceof PsiMethodCallExpression) {
                    PsiType psiType = ((PsiMethodCallExpression) qualifierExpression).getType();
                    if (psiType != null && isSupportedType(psiType)) {
                        elementType.set(new ElementType(psiType));
                    }
                } else if (qualifierExpression instanceof PsiArrayAccessExpression) {
                    PsiType psiType = qualifierExpression.getType();
                    if (psiType != null && isSupportedType(psiType)) {
                        elementType.set(new ElementType(psiType));
                    }
                } else if (qualifierExpression instanceof PsiNewExpression) {
                    PsiType psiType = qualifierExpression.getType();
                    if (psiType != null && isSupportedType(psiType)) {
                        elementType.set(new ElementType(psiType));
                    }
                } else if (qualifierExpression instanceof PsiParenthesizedExpression) {
                    // Uses the inner expression's type, e.g. `((List) o).` resolves through the
                    // cast to List.
                    PsiExpression expression = ((PsiParenthesizedExpression) qualifierExpression).getExpression();
                    if (expression != null) {
                        PsiType psiType = expression.getType();
                        if (psiType != null && isSupportedType(psiType)) {
                            elementType.set(new ElementType(psiType));
                        }
                    }
                } else if (qualifierExpression instanceof PsiLiteralExpression) {
                    // `"abc".` gives String, while numeric literals are primitive and rejected.
                    PsiType psiType = qualifierExpression.getType();
                    if (psiType != null && isSupportedType(psiType)) {
                        elementType.set(new ElementType(psiType));
                    }
                }
            }
        }

        return elementType.get();
    }

    protected boolean isSupportedType(PsiType type) {
        // Rejects null, void, arrays and primitives. For example, `int[]` has one array dimension
        // and fails, while `String` passes.
        return type != null && type != PsiType.VOID && type.getArrayDimensions() == 0 && !(type instanceof PsiPrimitiveType);
    }

    public void executePrefetchQuery(com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder queryEventBuilder, Project project) {
        // A null builder means no query could be formed, so nothing is cached.
        if (queryEventBuilder != null) {
            MethodCompletionGetter.addToCache(queryEventBuilder, project);
        }
    }

    @Nullable
    protected PsiElement getFocalElement(Editor editor, PsiElement identifierElement) {
        PsiElement element = identifierElement.getParent();
        PsiElement typeElement;
        if (identifierElement instanceof PsiMethod) {
            typeElement = identifierElement;
        } else if (element instanceof PsiField) {
            typeElement = element;
        } else if (element instanceof PsiReferenceExpression) {
            PsiElement resolve = PsiUtils.safeResolve((PsiReferenceExpression) element);
            // A reference to a field uses the field's declared type.
            if (resolve instanceof PsiField) {
                typeElement = resolve;
            } else if (resolve == null) {
                // If the reference does not resolve, the first target found at the identifier's
                // offset is used, or null if there is none.
                PsiElement[] psiElements = CommonPsiUtils.safeFindTargetElementsNoVS(identifierElement.getProject(), editor, identifierElement.getTextOffset(), false);
                typeElement = psiElements != null && psiElements.length > 0 ? psiElements[0] : null;
            } else {
                // Locals, parameters, methods and classes are resolved later by getElementType
                // through the qualifier, so this path yields no focal element.
                typeElement = null;
            }
        } else {
            // Falls back to the first child of the enclosing declaration statement, or null
            // outside one.
            typeElement = Optional.ofNullable(PsiTreeUtil.getParentOfType(identifierElement, PsiDeclarationStatement.class))
                    .map(PsiDeclarationStatement::getFirstChild)
                    .orElse(null);
        }
        return typeElement;
    }


    /**
     * On a pooled thread, each enclosing method is scanned at most once while its signature stays
     * among the last five. The check, the context computation and the add all happen under one
     * lock, so concurrent calls for the same method compute the context once.
     */
    private void prefetchEntireMethod(Project project, PsiElement element) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                InvocationContext invocationContext = IDEUtils.runReadActionInSmartMode(this, project, () -> {
                    PsiMethod method = PsiUtils.findMethod(element);
                    if (method != null && method.isValid()) {
                        String methodSignature = PsiUtils.getMethodSignatureAsString(method);
                        synchronized (lastInspectedMethods) {
                            if (!lastInspectedMethods.contains(methodSignature)) {
                                InvocationContext context = InvocationContextHelper.getInstance(project).get(element, true);
                                lastInspectedMethods.add(methodSignature);
                                return context;
                            }
                        }
                    }
                    return null;
                });
                // Null when there is no valid enclosing method or it was already scanned.
                if (invocationContext != null) {
                    executeQueries(invocationContext.getInvocations(), project);
                    executeQueries(invocationContext.getVariables(), project);
                    executeQueries(invocationContext.getClassFields(), project);
                }
            } catch (RuntimeException e) {
                ObrolinUtils.handleException(e, "Error prefetching entire method for: " + element);
            }

        });
    }

    /**
     * Deduplicates by class, so three references to one class give one query, and skips classes
     * already in the cache. The queries run in parallel, each passive with an empty context and no
     * generics. A failure for one class is only logged, so the others still run.
     */
    private void executeQueries(Collection<XRefItem> itemList, Project project) {
        if (itemList == null) return;

        itemList.stream()
                .filter(item -> item.getClassName() != null && item.getQualifiedClassName() != null && !MethodCompletionGetter.isAlreadyQueried(item.getQualifiedClassName()))
                .map(item -> new Pair<>(item.getClassName(), item.getQualifiedClassName()))
                .collect(Collectors.toSet())
                .parallelStream()
                .forEach(pair -> {
                    QueryEventBuilder eb = JavaEventBuilders.postQuery(MethodCompletionGetter.LOCAL_COMPLETION_ENDPOINT);
                    if (eb != null) {
                        eb.isPassive();
                        eb.withInvocationContext(InvocationContext.EMPTY_CONTEXT);
                        eb.withFullyQualifiedClass(pair.getSecond());
                        try {
                            MethodCompletionGetter.addToCache(eb, project);
                        } catch (RuntimeException e) {
                            ObrolinUtils.LOG.warn("Error adding method completions prefetch for: " + pair.getSecond(), e);
                        }
                    }
                });
    }

    /**
     * Type description sent with a query: short and qualified names with generics erased, the
     * generic parameters as a separate string, and a flag set only for class qualifiers.
     */
    public static class ElementType {

        private final String name;
        private final String fullyQualifiedName;
        private final String genericParameters;
        private boolean classReference;

        public ElementType(PsiType psiType) {
            // The presentable text supplies the short name and the canonical text the qualified
            // one. The parameter string is null when the type has none.
            this(PsiUtils.eraseGenerics(psiType.getPresentableText()), PsiUtils.eraseGenerics(psiType.getCanonicalText()),
                    PsiUtils.getTypeParametersAsString(psiType).orElse(null));
        }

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

        public boolean isClassReference() {
            return classReference;
        }

        public void setClassReference() {
            this.classReference = true;
        }
    }

}
