/*
 * Builds local-completion queries from editor and PSI state, and fetches completions for them
 * through one shared static helper that also keeps the cache. Callers first make a
 * QueryEventBuilder with one of the makeQuery overloads. These choose a branch by the element's
 * shape: condition-bearing elements go to makeQueryForPredicate, call expressions go to
 * makeQueryForCallExpression, and other elements get a query focused on their resolved
 * cross-reference type. The builder is then passed to getCompletions, addToCache or getIfInCache,
 * which all delegate to that helper. Every builder targets LOCAL_COMPLETION_ENDPOINT unless the
 * five-argument makeQuery is given a non-empty endpoint.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.actions.QueryFromPosition;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.JavaCompletionGetterHelper;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.DeclarationInformation;
import com.obrolin.intellij.lean.psi.PsiKinds;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefItemBuilder;
import com.obrolin.intellij.lean.xref.java.JavaXRefResolver;
import com.google.gson.reflect.TypeToken;
import com.intellij.lang.parameterInfo.ParameterInfoUtils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.JavaTokenType;
import com.intellij.psi.PsiAssignmentExpression;
import com.intellij.psi.PsiCallExpression;
import com.intellij.psi.PsiDeclarationStatement;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiExpression;
import com.intellij.psi.PsiExpressionList;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLiteralExpression;
import com.intellij.psi.PsiType;
import com.intellij.psi.PsiVariable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalCompletionGetter {
  public static final String LOCAL_COMPLETION_ENDPOINT = "/api/assistant/localcompletion";
  /**
   * The type token fixes the generic result type, Completions<LocalCompletion>, that every helper
   * call here returns.
   */
  private static final CompletionGetterHelper<QueryEventBuilder, QueryEventBuilder, Completions<LocalCompletion>> helper =
      JavaCompletionGetterHelper.createForQEB(new TypeToken<Completions<LocalCompletion>>() {});

  @NotNull
  public static Completions<LocalCompletion> getCompletions(@Nullable QueryEventBuilder qeb, long timeoutMillis) {
    // The builder, which may be null, and the timeout are handed to the helper unchanged, and its
    // result is returned as is.
    Completions<LocalCompletion> completions = helper.getCompletions(qeb, timeoutMillis);

    return completions;
  }

  /**
   * The leaf at the caret offset is classified by QueryFromPosition.getParentKind. No kind gives a
   * general local-completion query, kind 25 or 61 gives a primitive boolean expression query, and
   * any other kind, or no element at the caret, gives null.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull final PsiFile psiFile, @NotNull Project project, @NotNull Editor editor, boolean passive) {
    QueryEventBuilder qeb = null;
    PsiElement element = psiFile.findElementAt(editor.getCaretModel().getOffset());
    Integer kind = QueryFromPosition.getParentKind(element);
    if (element != null) {
      if (kind == null) {
        qeb = QueryFromPosition.makeLocalCompletionQuery(editor, project, LOCAL_COMPLETION_ENDPOINT);
      } else if (kind.intValue() == 25 || kind.intValue() == 61) {
        qeb = QueryFromPosition
            .makePrimitiveBooleanExpressionQuery(project, element, kind, LOCAL_COMPLETION_ENDPOINT);
      }
    }

    // Passive is only switched on here; a false flag leaves whatever the QueryFromPosition builder
    // already holds.
    if ((qeb != null) && passive) {
      qeb.setPassive(true);
    }

    return qeb;
  }

  /**
   * Builds a query focused on the primitive boolean cross-reference and tagged with the given
   * parent kind. The context is always taken from the element itself, and the result is null when
   * postQuery cannot create a builder.
   */
  public static QueryEventBuilder makeQueryForPredicate(@NotNull final PsiElement element, boolean passive, int parentKind) {
    QueryEventBuilder qeb;
    if ((qeb = JavaEventBuilders.postQuery(LOCAL_COMPLETION_ENDPOINT)) == null) {
      return null;
    }
    qeb.setPassive(passive);

    InvocationContext context = InvocationContextHelper.getContext(element);

    qeb.withCrossRefParameters(XRefItem.PRIMITIVE_BOOLEAN)
        .withPrimitiveFocal()
        .withKind(parentKind);
    qeb.withInvocationContext(context);

    return qeb;
  }

  /**
   * Delegates with no context, so one is derived from the element later.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull Editor editor, @NotNull PsiElement element, boolean passive) {
    return makeQuery(editor, element, passive, null);
  }

  /**
   * Delegates with no endpoint, so LOCAL_COMPLETION_ENDPOINT is used.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull Editor editor, @NotNull PsiElement element, boolean passive, @Nullable InvocationContext context) {
    return makeQuery(editor, element, passive, context, null);
  }

  /**
   * The condition check runs before the call-expression check, so a condition-bearing call becomes
   * a predicate query. Neither of those two branches uses the caller's context or endpoint.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull Editor editor, @NotNull PsiElement element, boolean passive, @Nullable InvocationContext context, @Nullable String endpoint) {
    // if the element carries a condition, build a predicate query constrained to the element's kind
    Integer parentKind = PsiUtils.isElementWithCondition(element) ? PsiKinds.getKind(element.getClass()) : null;
    if (parentKind != null) {
      return makeQueryForPredicate(element, passive, parentKind);
    }

    // specialization for a call expressions
    if (element instanceof PsiCallExpression) {
      return makeQueryForCallExpression(editor, (PsiCallExpression)element, passive);
    }

    QueryEventBuilder qeb;
    // A null or empty endpoint falls back to LOCAL_COMPLETION_ENDPOINT, and a null builder from
    // postQuery aborts the whole query.
    if ((qeb = JavaEventBuilders.postQuery(StringUtil.defaultIfEmpty(endpoint, LOCAL_COMPLETION_ENDPOINT))) == null) {
      return null;
    }

    qeb.setPassive(passive);

    // A context supplied by the caller is used as given and is mutated below when the element is a
    // declaration.
    if (context == null) {
      context = InvocationContextHelper.getContext(element);
    }

    // try to resolve focal-point by given element
    XRefItem xref = JavaXRefResolver.resolve(element);
    // Without a resolved focal type there is no class to request, so the query is dropped rather
    // than sent unfocused.
    if (xref == null) {
      ObrolinUtils.LOG.debug("makeLocalCompletionQuery: xref is null");
      return null;
    }

    // annotate focal-point
    if (xref.isPrimitive()) {
      qeb.withPrimitiveFocal();
    }

    // declared type of the element, used for its generic parameters
    PsiType declaredType = null;

    // for declarations, remove the declared variables from the current context vars
    if (element instanceof PsiVariable) {
      // Removing the names being declared keeps the variable out of its own completion context;
      // for int x = | the context no longer offers x.
      DeclarationInformation declarationInformation = DeclarationInformation.makeFrom((PsiVariable) element);
      context.removeVariablesDeclaredAt(declarationInformation.getDeclaredNames());
      declaredType = declarationInformation.getDeclaredType();
    }
    else if (element instanceof PsiDeclarationStatement) {
      DeclarationInformation declarationInformation = DeclarationInformation.makeFrom((PsiDeclarationStatement) element);
      context.removeVariablesDeclaredAt(declarationInformation.getDeclaredNames());
      declaredType = declarationInformation.getDeclaredType();
    }
    else if (element instanceof PsiAssignmentExpression) {
      PsiAssignmentExpression assignmentExpression = (PsiAssignmentExpression) element;
      // An assignment declares nothing, so the context stays whole; only the expression's type is
      // kept for its generic parameters.
      declaredType = assignmentExpression.getType();
    }

    // request the focal class
    qeb.withRequestedQualifiedClassNames(new String[]{xref.getQualifiedClassName()});
    qeb.withRequestedClassesCount(1);
    qeb.withCrossRefParameters(xref);
    // Generic parameters are added only when getTypeParametersAsString yields a value for the
    // declared type.
    PsiUtils.getTypeParametersAsString(declaredType).ifPresent(qeb::withGenericParameters);
    qeb.withInvocationContext(context);

    return qeb;
  }

  /**
   * Builds a query for the argument at the caret. Arguments written before it are recorded in the
   * context, and the requested classes are the types at that position in each parameter list of
   * the resolved cross-reference.
   */
  private static QueryEventBuilder makeQueryForCallExpression(Editor editor, PsiCallExpression callExpression, boolean passive) {
    QueryEventBuilder qeb;
    if ((qeb = JavaEventBuilders.postQuery(LOCAL_COMPLETION_ENDPOINT)) == null) {
      return null;
    }

    qeb.setPassive(passive);

    // try to resolve focal-point by given element
    XRefItem xref = JavaXRefResolver.resolve(callExpression);
    if (xref == null) {
      ObrolinUtils.LOG.debug("makeLocalCompletionQuery: xref is null");
      return null;
    }

    // annotate focal-point
    if (xref.isPrimitive()) {
      qeb.withPrimitiveFocal();
    }

    InvocationContext context = InvocationContextHelper.getContext(callExpression);
    qeb.withInvocationContext(context);

    // determine the current parameter index
    int parameterIndex = Integer.MIN_VALUE;
    PsiExpressionList expressionList = callExpression.getArgumentList();
    if (expressionList != null) {
      List<String> parameters = new ArrayList<>();
      // The index counts the commas before the caret offset, so foo(a, b, |) gives 2.
      parameterIndex = ParameterInfoUtils.getCurrentParameterIndex(expressionList.getNode(), editor.getCaretModel().getOffset(), JavaTokenType.COMMA);
      if (parameterIndex < 0) {
        ObrolinUtils.LOG.debug("makeLocalCompletionQuery: current method call parameter index is undetermined");
        return null;
      }

      // add all arguments before given parameter index into the query parameters
      PsiExpression[] expressions = expressionList.getExpressions();
      // Only arguments before the caret are recorded, and min guards an index past the written
      // arguments; index 2 with one expression records just that one.
      for (int i = 0; i < Math.min(parameterIndex, expressions.length); i++) {
        String s;
        final PsiExpression expression = expressions[i];
        // Typed literals become their type plus a placeholder, other typed expressions keep their
        // source text, and invalid or untyped ones become a placeholder. foo("x", bar, |) with bar
        // typed records "java.lang.String <literal_value>" then "bar".
        if (expression.isValid() && expression.getType() != null) {
          if (expression instanceof PsiLiteralExpression) {
            s = expression.getType().getCanonicalText() + " <literal_value>";
          } else {
            s = expression.getText();
          }
        } else {
          s = "<empty_value>";
        }

        parameters.add(s);
      }

      context.withDeclaredArguments(parameters);
    }

    if (parameterIndex != Integer.MIN_VALUE) {
      final int index = parameterIndex;
      // Parameter lists too short for the index are dropped, so the count can be zero; index 1
      // against lists (int) and (int, String) requests only the second list's type at index 1.
      String[] classNames = xref.getMethodParameters()
          .stream()
          .filter(methodParameters -> methodParameters.getTypes() != null && index < methodParameters.getTypes().size())
          .map(methodParameters -> String.valueOf(methodParameters.getTypes().get(index)))
          .toArray(String[]::new);
      qeb.withRequestedQualifiedClassNames(classNames);
      qeb.withRequestedClassesCount(classNames.length);
    } else {
      // With no argument list, the request falls back to the call's own resolved class, as for
      // other elements.
      qeb.withRequestedQualifiedClassNames(new String[]{xref.getQualifiedClassName()});
      qeb.withRequestedClassesCount(1);
    }

    return qeb;
  }

  /**
   * The value is split by CompletionUtils.flatTypeQualifiedName into a name and an integer, then
   * resolved to a PsiType. It is sent as a cross-reference when the built item has a type and
   * non-empty class names, and otherwise as a raw fully qualified class. The result is null only
   * when postQuery fails.
   */
  @Nullable
  public static QueryEventBuilder makeQuery(@NotNull Project project, String value, InvocationContext invocationContext, boolean passive) {
    QueryEventBuilder qeb;
    if ((qeb = JavaEventBuilders.postQuery(LOCAL_COMPLETION_ENDPOINT)) != null) {
      final Pair<String, Integer> flatTypePair = CompletionUtils.flatTypeQualifiedName(value);
      PsiType psiType = CommonPsiUtils.Java.getPsiTypeFromQualifiedClassName(project, flatTypePair.first, flatTypePair.second);
      qeb.withRequestedQualifiedClassNames(new String[]{value})
          .withRequestedClassesCount(1)
          .withInvocationContext(invocationContext)
          .setPassive(passive);

      XRefItem xRefItem = ObjectCommonUtils.doIfNotNull(psiType, _psiType ->
          new XRefItemBuilder().withType(_psiType).make());
      if (xRefItem != null &&
          xRefItem.getType() != null &&
          !StringUtil.isEmpty(xRefItem.getClassName()) &&
          !StringUtil.isEmpty(xRefItem.getQualifiedClassName())) {
        qeb.withCrossRefParameters(xRefItem);
      } else {
        qeb.withFullyQualifiedClass(value);
      }
    }

    return qeb;
  }

  /**
   * Stores into the same helper cache that getCompletions and getIfInCache use.
   */
  public static void addToCache(@NotNull QueryEventBuilder qeb) {
    helper.addToCache(qeb);
  }

  public static Completions<LocalCompletion> getIfInCache(QueryEventBuilder qeb) {
    return helper.getIfInCache(qeb);
  }
}
