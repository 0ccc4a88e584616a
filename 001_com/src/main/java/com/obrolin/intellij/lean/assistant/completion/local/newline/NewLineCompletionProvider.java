/*
 * Feeds new-line class suggestions into the IntelliJ completion popup. innerAddCompletions lets
 * NewLineCompletion find the element before the caret, builds a query for it and fetches merged
 * suggestions from NewLineCompletionGetter using the popup's prefix. Up to five beans are added as
 * class lookups. When the assignment setting is on and a bean carries an assignment,
 * createAssignmentLookupElement also adds a declaration with that assignment. That method uses a
 * try-with-resources template only for new-expressions of AutoCloseable classes outside an
 * existing resource list, and a plain declaration otherwise.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.CompletionsListenerHelper;
import com.obrolin.intellij.common.completion.CompletionsLookupListener;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.completion.QueryTimeoutException;
import com.obrolin.intellij.common.model.LocalCompletion;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.statistics.performance.PerformanceCompletionProvider;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.completion.local.ExpressionLookupElementFactory;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryPayload;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.JavaCompletionSorting;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.java.JavaLanguage;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.patterns.ElementPattern;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.JavaPsiFacade;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiResourceList;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.InheritanceUtil;
import com.intellij.util.ProcessingContext;

import java.util.Optional;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class NewLineCompletionProvider extends PerformanceCompletionProvider<CompletionParameters> {

  /**
   * Matches elements inside a resource list, the parenthesized header of a try-with-resources
   * statement.
   */
  private static final ElementPattern IS_INSIDE_TRY_WITH_RESOURCE_STATEMENT = PsiJavaPatterns.psiElement().inside(PsiResourceList.class);

  /**
   * Milliseconds handed to the getter: 100 when the popup should wait for a response, otherwise 1.
   */
  private final long MAX_REQUEST_WAITING_TIME = ObrolinUtils.isWaitForResponseInPopup() ? 100 : 1;
  private final long MAX_REQUEST_WAITING_TIME_FOR_TESTS = 2000;
  /**
   * Unit tests use 2000 ms instead of the popup value.
   */
  private final long MAX_WAITING_TIME = ApplicationManager.getApplication().isUnitTestMode() ? MAX_REQUEST_WAITING_TIME_FOR_TESTS : MAX_REQUEST_WAITING_TIME;

  /**
   * Both helpers are held per provider instance and reused across invocations.
   */
  private final NewLineCompletion newLineCompletion = new NewLineCompletion();
  private final ExpressionLookupElementFactory expressionLookupElementFactory = new ExpressionLookupElementFactory();

  @Override
  public void innerAddCompletions(@NotNull CompletionParameters parameters, @NotNull ProcessingContext context, @NotNull CompletionResultSet result) {
    final PsiFile file = parameters.getOriginalFile();
    final Editor editor = parameters.getEditor();

    final Project project = file.getProject();
    final Document document = editor.getDocument();
    // The callback receives the element found before the offset, and it catches every Exception,
    // so a failed query adds nothing but does not end the completion call.
    newLineCompletion.executeNewLineAction(project, document, parameters.getOffset(), element -> {
      QueryEventBuilder queryEventBuilder = null;
      try {
        // Auto-popup invocations produce passive queries.
        queryEventBuilder = NewLineCompletionGetter.makeQuery(element, parameters.isAutoPopup());
        PrefixMatcher prefixMatcher = result.getPrefixMatcher();
        final Completions<NewLineCompletionBean> newLineCompletions = NewLineCompletionGetter.getCompletions(project, parameters.getOriginalFile(), queryEventBuilder, MAX_WAITING_TIME, prefixMatcher.getPrefix());
        // With a null builder there is no payload for the event data, so nothing is shown even if
        // the local or model channels returned beans.
        if (queryEventBuilder != null && newLineCompletions.hasCompletions()) {
          // Adds Java sorting so that these elements are ranked together with ordinary Java
          // completions.
          final CompletionResultSet sorterResult = JavaCompletionSorting.addJavaSorting(parameters, result);
          final int resultSize = newLineCompletions.getCompletions().size();
          CompletionEvents.AnonymousEventData eventData = new CompletionEvents.AnonymousEventData(ProviderKind.NEW_LINE, project, queryEventBuilder.getPayload(), JavaLanguage.INSTANCE, newLineCompletions.getCompletions()).withTriggeredElement(element.toString()).withCustomMenu(false);
          // Starts at the total bean count and drops by one per shown bean, so 8 beans pass 8, 7,
          // 6, 5, 4; a bean's class lookup and assignment lookup share the same value.
          int size = resultSize;
          Icon firstPrivateIcon = null;
          // Only the first five beans, already sorted by weighted score, are shown, although the
          // event data lists all of them.
          int limit = Math.min(newLineCompletions.getCompletions().size(), 5);
          for (int i = 0; i < limit; i++) {
            NewLineCompletionBean newLineCompletionBean = newLineCompletions.getCompletions().get(i);
            // The private icon is fetched once, at the first private bean, and then reused;
            // non-private beans get the blue icon.
            if (newLineCompletionBean.isPrivate() && firstPrivateIcon == null) {
              firstPrivateIcon = ObrolinIcons.getPrivateIcon();
            }
            sorterResult.addElement(ObrolinClassLookupElement.create(file, project, sorterResult, size, newLineCompletionBean, newLineCompletionBean.isPrivate() ? firstPrivateIcon : ObrolinIcons.OBROLIN_BLUE, newLineCompletionBean.getClassName()));
            if (ObrolinPersistentState.getInstance().getState().isNewLineAssignmentsActive() && newLineCompletionBean.getAssignmentCompletion() != null) {
              createAssignmentLookupElement(newLineCompletionBean, firstPrivateIcon, editor, project, file, size, queryEventBuilder.getPayload().getContext(), sorterResult.getPrefixMatcher(), element).ifPresent(sorterResult::addElement);
            }
            size--;
          }
          // Registered only when completions were added, with event data that covers every
          // returned bean.
          registerLookupListener(editor, eventData);
        }
      } catch (Exception t) {
        // Variables and fields are appended only when a payload exists, because the failure may
        // come before the query is built.
        StringBuilder errorMessage = new StringBuilder("Failed to query new line completions");
        QueryPayload queryPayload;
        if (queryEventBuilder != null && (queryPayload = queryEventBuilder.getPayload()) != null) {
          InvocationContext invocationContext = queryPayload.getContext();
          errorMessage.append(". variables = ").append(invocationContext.getVariables()).append(", fields = ").append(invocationContext.getFields());
        }
        // The last argument to warn is false only for QueryTimeoutException.
        ObrolinUtils.handleException(t, e -> ObrolinUtils.LOG.warn(errorMessage.toString(), e, !(e instanceof QueryTimeoutException)));
      }
    });
  }

  private void registerLookupListener(@NotNull final Editor editor, CompletionEvents.AnonymousEventData eventData) {
    CompletionsLookupListener completionsLookupListener = new CompletionsLookupListener(eventData);
    CompletionsListenerHelper.INSTANCE.registerLookupListener(completionsLookupListener, editor);
  }

  /**
   * Reads index 0 of the display strings and of the predictions, so the assignment needs at least
   * one of each. lookupText is the visible form, e.g. Foo foo = Foo.create(), while text is a
   * template whose $VAR$ goes with variableName and whose $END$ marks where the caret ends.
   */
  private Optional<ObrolinLookupElement<LookupElement>> createAssignmentLookupElement(NewLineCompletionBean newLineCompletionBean, Icon firstPrivateIcon, Editor editor, @NotNull Project project, @NotNull PsiFile file, int size, InvocationContext cotaContext, PrefixMatcher prefixMatcher, PsiElement beforeElement) {
    LocalCompletion assignmentCompletion = newLineCompletionBean.getAssignmentCompletion();

    Icon icon = newLineCompletionBean.isPrivate() ? firstPrivateIcon : ObrolinIcons.OBROLIN_BLUE;
    String variableName = CompletionUtils.getVariableNameFromClassName(newLineCompletionBean.getClassName(), cotaContext);
    String lookupText = newLineCompletionBean.getClassName() + " " + variableName + " = " + assignmentCompletion.getIjDisplayStrings()[0];
    // Returns empty when the file's classpath does not cover the assignment, even though the
    // lookup text has already been built.
    if (!CompletionUtils.isCoveredInClassPath(project, file, assignmentCompletion)) {
      return Optional.empty();
    }
    LookupElement lookupElement = expressionLookupElementFactory.createNewLineAssignmentLookupElement(editor, project, file, newLineCompletionBean.getAssignmentCompletion(), lookupText, size, icon, false, true);
    String fullyQualifiedClassName = newLineCompletionBean.getFullyQualifiedClassName();

    final String text;
    // The try form needs Java 7 or later and a non-null fully qualified name.
    if (fullyQualifiedClassName != null && PsiUtils.isLanguageLevelAtLEast(project, file, LanguageLevel.JDK_1_7) && isAutoCloseable(project, fullyQualifiedClassName, assignmentCompletion.getPredictions()[0], beforeElement)) {
      // E.g. class Reader with prediction new Reader(x) gives try (Reader $VAR$ = new Reader(x))
      // with an empty block that holds $END$.
      text = new StringBuilder().append("try (").append(newLineCompletionBean.getClassName()).append(" $VAR$ = ").append(assignmentCompletion.getPredictions()[0]).append(") { \n  $END$\n}").toString();
    } else {
      // Otherwise a plain declaration is used, e.g. Foo $VAR$ = Foo.create();
      text = newLineCompletionBean.getClassName() + " $VAR$ = " + assignmentCompletion.getPredictions()[0] + ";";
    }

    NewLineAssignmentLookupElement lookup = new NewLineAssignmentLookupElement(lookupElement, newLineCompletionBean.isPrivate(), lookupText, text, variableName, prefixMatcher);
    return Optional.of(lookup);
  }

  /**
   * All three conditions must hold, and the checks short-circuit, so class resolution runs only
   * when the first two pass.
   */
  private boolean isAutoCloseable(@NotNull Project project, @NotNull String className, @NotNull String expression, PsiElement beforeElement) {
    return !IS_INSIDE_TRY_WITH_RESOURCE_STATEMENT.accepts(beforeElement) && isNewExpression(expression) && isCloseable(project, className);
  }

  /**
   * A plain substring test on the expression text, so "new " anywhere in it counts.
   */
  private boolean isNewExpression(String expression) {
    return expression.contains("new ");
  }

  /**
   * Resolves the class across all project and library scopes; a name that cannot be resolved
   * counts as not closeable.
   */
  private boolean isCloseable(@NotNull Project project, @NotNull String className) {
    PsiClass aClass = JavaPsiFacade.getInstance(project).findClass(className, GlobalSearchScope.allScope(project));
    if (aClass == null) return false;
    return InheritanceUtil.isInheritor(aClass, "java.lang.AutoCloseable");
  }
}
