/*
 * Builds queries for the assistant's local completion endpoint and fetches the completions they
 * return. The first makeQuery starts from the caret in a file and leaves query building to
 * QueryFromPosition. The second starts from a chosen PSI element and fills a builder posted
 * through AssistantBridge with cross-reference data, requested class names, generic parameters and
 * an invocation context trimmed of the variables declared at the focal spot. getCompletions passes
 * a built query to the shared helper, which deserializes the answer into Completions of
 * LocalCompletion. Both makeQuery variants return null when no query can be formed, and
 * getCompletions accepts a null builder.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.completion.CompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.LocalCompletion;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.psi.PsiKinds;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.google.gson.reflect.TypeToken;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiLocalVariable;
import com.intellij.psi.PsiResourceList;
import com.intellij.psi.PsiResourceListElement;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Has no instance state: every member is static and all requests go through the one shared helper.
 */
public class LocalCompletionGetter {
    private static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion";

    /**
     * The anonymous TypeToken subclass keeps the generic type Completions<LocalCompletion>
     * available at runtime so Gson can deserialize the reply, and the last lambda hands the
     * builder through unchanged.
     */
    private static final CompletionGetterHelper<QueryEventBuilder, LocalCompletion> helper =
            new CompletionGetterHelper<>(Completions::new, new TypeToken<Completions<LocalCompletion>>() {
            }, qeb -> qeb);

    /**
     * Delegates entirely to the helper and passes its QueryTimeoutException on to the caller.
     */
    @NotNull
    public static Completions<LocalCompletion> getCompletions(@Nullable QueryEventBuilder qeb, long timeout) throws QueryTimeoutException {
        Completions completions = helper.getCompletions(qeb, timeout);
        return completions;
    }

    /**
     * Returns a generic local completion query when the caret token has no parent kind, a
     * boolean-expression query for the two listed kinds, and null for any other kind.
     */
    @Nullable
    public static QueryEventBuilder makeQuery(@NotNull PsiFile psiFile, @NotNull Project project, @NotNull final Editor editor, boolean passive) {
        QueryEventBuilder qeb = null;
        final int caretOffset = editor.getCaretModel().getOffset();
        // This is the leaf token at the caret, and it may be null, in which case no query is built
        // whatever the kind.
        final PsiElement element = psiFile.findElementAt(caretOffset);
        Integer kind = QueryFromPosition.getParentKind(element);
        if(element != null) {
            if (kind == null) {
                qeb = QueryFromPosition.makeLocalCompletionQuery(editor, editor.getProject(), LOCAL_COMPLETION_ENDPOINT);
            } else if (kind.intValue() == 25 || kind.intValue() == 61) {
                // parent kinds that are queried as primitive boolean expressions
                qeb = QueryFromPosition.makePrimitiveBooleanExpressionQuery(project, element, kind, LOCAL_COMPLETION_ENDPOINT);
            }
        }
        // The passive call is made only when a builder was actually produced.
        if( qeb != null && passive )
            qeb.isPassive();
        return qeb;
    }


    /**
     * Returns null when the bridge gives no builder, when the call parameter index cannot be
     * found, or when the element has no cross-reference.
     */
    @Nullable
    public static QueryEventBuilder makeQuery(@NotNull Editor editor, @NotNull PsiElement element, boolean passive) {
        QueryEventBuilder qeb = AssistantBridge.instance().postQuery(LOCAL_COMPLETION_ENDPOINT);
        // A non-null kind appears only for elements that carry a condition and sends them to the
        // primitive boolean branch at the end; every other element takes the typed path.
        Integer kind = (SentenceCompletion.INSTANCE.isElementWithCondition(element)) ? PsiKinds.getKind(element.getClass()) : null;
        if(qeb != null) {
            InvocationContext ic = PsiUtils.getInvocationContext(element);
            if (kind == null) {
                PsiType assignedType = null;
                // The MIN_VALUE sentinel means "not completing a call argument", so class names
                // come from the xref itself rather than from parameter types.
                int currParamIndex = Integer.MIN_VALUE;
                if (element instanceof PsiVariable) {
                    PsiVariable psiVariable = (PsiVariable) element;
                    assignedType = psiVariable.getType();
                    Set<String> declaredNames;
                    if (element.getParent() instanceof PsiDeclarationStatement) {
                        PsiDeclarationStatement decl = (PsiDeclarationStatement) element.getParent();
                        PsiElement[] declaredElements = decl.getDeclaredElements();
                        // Example: for int a = 1, b = <caret>; the set is {a, b}, so both names
                        // are removed from the invocation context.
                        declaredNames = Arrays.stream(declaredElements)
                                .map(e1 -> getDeclaredName(e1))
                                .filter(Objects::nonNull)
                                .collect(Collectors.toSet());
                    } else if (element.getParent() instanceof PsiResourceList) {
                        // In a try-with-resources list, only the focal resource and the resources
                        // after it are removed.
                        declaredNames = getDeclaredNamesFromResourceList(psiVariable);
                    } else {
                        declaredNames = Collections.emptySet();
                    }
                    if (!declaredNames.isEmpty())
                        ic.removeVariablesDeclaredAt(declaredNames);
                } else if (element instanceof PsiDeclarationStatement) {
                    PsiDeclarationStatement decl = (PsiDeclarationStatement) element;
                    PsiElement[] declaredElements = decl.getDeclaredElements();
                    Set<String> declaredNames = Arrays.stream(declaredElements)
                            .map(e -> getDeclaredName(e))
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    // The assigned type is taken from the first declarator only, and only when it
                    // is a variable.
                    if (declaredElements.length > 0) {
                        PsiElement declaredElement = declaredElements[0];
                        if (declaredElement instanceof PsiVariable)
                            assignedType = ((PsiVariable) declaredElement).getType();
                    }
                    ic.removeVariablesDeclaredAt(declaredNames);
                } else if (element instanceof PsiAssignmentExpression) {
                    PsiAssignmentExpression assignment = (PsiAssignmentExpression) element;
                    assignedType = assignment.getType();
                } else if (element instanceof PsiCallExpression) {
                    PsiCallExpression call = (PsiCallExpression) element;
                    PsiExpressionList argumentList = call.getArgumentList();
                    if (argumentList != null) {
                        ArrayList<String> declaredArgs = new ArrayList<>();
                        // The index is found by counting commas before the caret, so for foo(1, x,
                        // <caret>) it is 2.
                        currParamIndex = ParameterInfoUtils.getCurrentParameterIndex(argumentList.getNode(), editor.getCaretModel().getOffset(),
                                JavaTokenType.COMMA);
                        // A negative index means the caret cannot be placed within the arguments,
                        // so the whole query is dropped.
                        if (currParamIndex < 0) {
                            ObrolinUtils.LOG.debug("makeLocalCompletionQuery: current method call parameter index is undetermined");
                            return null;
                        }
                        PsiExpression[] expressions = argumentList.getExpressions();
                        // Only the arguments before the current one are recorded, and Math.min
                        // stops an index past the last written argument from overrunning. For
                        // foo(1, x, <caret>) the list becomes ["int <literal_value>", "x"].
                        for (int i = 0; i < Math.min(currParamIndex, expressions.length); i++) {
                            PsiExpression e = expressions[i];
                            String arg;
                            // Invalid or untyped arguments become a placeholder, literals are
                            // reduced to their type plus a placeholder, and everything else is
                            // sent as source text.
                            if (!e.isValid() || e.getType() == null)
                                arg = "<empty_value>";
                            else if (e instanceof PsiLiteralExpression)
                                arg = e.getType().getCanonicalText() + " <literal_value>";
                            else
                                arg = e.getText();
                            declaredArgs.add(arg);
                        }
                        ic.withDeclaredArguments(declaredArgs);
                    }
                }
                XRefItem xref = JavaXRefResolver.resolve(element);
                // Without a cross-reference there is nothing to request, so the builder is
                // discarded and null is returned.
                if (xref == null) {
                    ObrolinUtils.LOG.debug("makeLocalCompletionQuery: xref is null");
                    return null;
                }
                if (xref.isPrimitive())
                    qeb.withPrimitiveFocal();
                // When completing an argument, each overload whose parameter list is long enough
                // supplies its type at that index. With overloads (int, String) and (int) at index
                // 1, one name is requested and the count is 1.
                if (currParamIndex != Integer.MIN_VALUE) {
                    final int paramIndex = currParamIndex;
                    String[] requestedQualifiedClassNames = xref.getMethodParameters()
                            .stream().filter(methodParameters -> methodParameters.getTypes() != null && paramIndex < methodParameters.getTypes().size())
                            .map(methodParameters -> String.valueOf(methodParameters.getTypes().get(paramIndex)))
                            .toArray(String[]::new);
                    qeb.withRequestedQualifiedClassNames(requestedQualifiedClassNames);
                    qeb.withRequestedClassesCount(requestedQualifiedClassNames.length);
                } else {
                    // For non-call elements, or for a call without an argument list, exactly one
                    // class, the xref's own, is requested.
                    qeb.withRequestedQualifiedClassNames(new String[]{xref.getQualifiedClassName()});
                    qeb.withRequestedClassesCount(1);
                }
                qeb.withCrossRefParameters(xref);
                PsiUtils.getTypeParametersAsString(assignedType).ifPresent(qeb::withGenericParameters);
            } else {
                // Condition elements skip xref resolution and are always queried as a primitive
                // boolean focal point with their PSI kind.
                qeb.withCrossRefParameters(XRefItem.PRIMITIVE_BOOLEAN)
                        .withPrimitiveFocal()
                        .withKind(kind);
            }
            // The context is attached last, so it carries the removals and argument lists applied
            // above.
            qeb.withInvocationContext(ic);
            if( passive )
                qeb.isPassive();
        }
        return qeb;
    }

    /**
     * Collects the focal resource's name and every resource name declared after it. For try (A x =
     * a; B y = <caret>; C z = c) with focal y, the result is {y, z}.
     */
    @NotNull
    private static Set<String> getDeclaredNamesFromResourceList(PsiVariable psiResourceVariable) {
        Set<String> declaredNames = new HashSet<>();
        String focalDeclaredName = getDeclaredName(psiResourceVariable);
        if (focalDeclaredName != null)
            declaredNames.add(focalDeclaredName);
        PsiResourceList psiResourceList = (PsiResourceList) psiResourceVariable.getParent();
        // The first loop only advances the shared iterator up to and including the focal element,
        // so the second loop resumes right after it.
        Iterator<PsiResourceListElement> resourceListIterator = psiResourceList.iterator();
        while (resourceListIterator.hasNext()) {
            PsiResourceListElement psiResourceListElement = resourceListIterator.next();
            if (psiResourceListElement.equals(psiResourceVariable))
                break;
        }
        while (resourceListIterator.hasNext()) {
            PsiResourceListElement psiResourceListElement = resourceListIterator.next();
            String declaredName = getDeclaredName(psiResourceListElement);
            if (declaredName != null)
                declaredNames.add(declaredName);
        }
        return declaredNames;
    }

    /**
     * Yields a name only for local variables that have an identifier, and null for every other
     * element.
     */
    private static String getDeclaredName(PsiElement e) {
        if (e instanceof PsiLocalVariable) {
            PsiLocalVariable lv = (PsiLocalVariable) e;
            PsiIdentifier identifier = lv.getNameIdentifier();
            return identifier != null ? identifier.getText() : null;
        }
        return null;
    }

}
