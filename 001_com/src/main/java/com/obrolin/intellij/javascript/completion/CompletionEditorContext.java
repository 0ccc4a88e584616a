/*
 * Works out the type of an expression at the editor caret for JavaScript completion. evaluateType
 * first tries the name against variables in scope at the caret. If that fails, it builds an
 * expression from the text through a JSChangeUtil method looked up once by reflection, or through
 * a factory fallback. The result is marked as a guess when it came from text, and it is returned
 * only if it maps to a named type. Feature flags also require JS support to be active for the
 * editor's project.
 */
package com.obrolin.intellij.javascript.completion;

import com.obrolin.intellij.common.configuration.FeatureFlag;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.CommonPsiUtils;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.obrolin.intellij.javascript.JSTypeUtils;
import com.obrolin.intellij.javascript.JavaScriptProjectService;
import com.obrolin.intellij.javascript.completion.function.JavaScriptVariablesInScopeFinder;
import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.psi.JSDestructuringProperty;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.regex.Pattern;

import unnamed.DefaultEditorContext;
import unnamed.TypeEvaluator;

public class CompletionEditorContext extends DefaultEditorContext implements TypeEvaluator {

    public CompletionEditorContext(int offset, Editor editor) {
        // Defaults autoCompletion to true.
        this(offset, editor, true);
    }

    public CompletionEditorContext(int offset, Editor editor, boolean autoCompletion) {
        super(offset, editor, autoCompletion);
    }

    /**
     * Returns null when the IDE version check fails or the method cannot be found, and callers
     * must treat null as the method being absent.
     */
    private static Method findTryCreateExpressionWithContextMethod() {
        if (!IDEUtils.isAtLeastVersion(192, 0, 0)) {
            return null;
        }
        try {
            return ReflectionUtil.getMethod(JSChangeUtil.class, "tryCreateExpressionWithContext", String.class, PsiElement.class, JSLanguageDialect.class);
        } catch (Throwable e) {
            ObrolinUtils.LOG.warn("Error finding method tryCreateExpressionWithContext", e);
            return null;
        }
    }

    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static final Method tryCreateExpressionWithContextMethod = findTryCreateExpressionWithContextMethod();

    private Optional<PsiElement> elementAtCaret() {
        return CommonPsiUtils.elementAtCaret(getEditor(), caretOffset());
    }

    /**
     * Accepts a bare name such as "user" but rejects "user.name" or "f()", so only simple names go
     * to scope lookup.
     */
    private static final Pattern VALID_MEMBER_NAME = Pattern.compile("[\\w|_][\\w|\\d|_]*");

    @Override
    public Optional<Type> evaluateType(String expr) {
        Optional<PsiElement> caretElement;
        if (!(caretElement = elementAtCaret()).isPresent()) {
            return Optional.empty();
        }

        Optional<? extends JSElement> namedElement = Optional.empty();

        // If simple name (no periods, etc.) then try to resolve using variables in scope
        if (VALID_MEMBER_NAME.matcher(expr).matches()) {
            // Matches on exact name and skips destructuring properties, so in "const {a} = o" the
            // property a is not taken as the variable a.
            namedElement = JavaScriptVariablesInScopeFinder.findNamedElementInScope(
                    caretElement.get(),
                    (e) -> !(e instanceof JSDestructuringProperty) && e.getName() != null && e.getName().equals(expr)
            );
        }

        boolean isGuess = false;

        // Otherwise try create element from expression
        if (!namedElement.isPresent()) {
            // Builds whose first component is below 192 give up here instead of building an
            // element from text.
            if (ApplicationInfo.getInstance().getBuild().getComponents()[0] < 192) {
                return Optional.empty();
            }

            try {
                if (!(namedElement = tryCreateJsElementFromText(expr, caretElement.get())).isPresent()) {
                    return Optional.empty();
                }
            } catch (Throwable e) {
                // A failure while parsing the text counts as no type rather than breaking
                // completion.
                ObrolinUtils.handleException(e);
                return Optional.empty();
            }

            // A type found from parsed text, not a resolved declaration, is reported as a guess.
            isGuess = true;
        }

        // Give up if no named type can be resolved for the element
        JSType type = JSTypeUtils.elementToJSType(namedElement.get());
        // Two checks: the element must have a JS type, and that type must map to a named type.
        if (type == null) {
            return Optional.empty();
        }
        if (JSTypeUtils.jsTypeToNamedType(type) == null) {
            return Optional.empty();
        }
        return Optional.of(new EditorContextType(type, isGuess));
    }

    /**
     * Parses text in the context of the caret element and yields only a result that is a
     * JSElement.
     */
    private Optional<JSElement> tryCreateJsElementFromText(String text, PsiElement caretElement) {
        if (tryCreateExpressionWithContextMethod == null) {
            // Reached only when the reflective lookup failed. Builds before 192 have already
            // returned in evaluateType.
            return Optional.of(JSPsiElementFactory.createJSExpression(text, caretElement));
        }

        JSLanguageDialect dialect;
        // The reflective call needs the caret's language dialect, so no dialect means no element.
        if ((dialect = DialectDetector.languageDialectOfElement(caretElement)) == null) {
            return Optional.empty();
        }

        ASTNode node;
        try {
            // The method is invoked statically. Access or invocation errors are logged and treated
            // like a null node.
            node = (ASTNode) tryCreateExpressionWithContextMethod.invoke(null, text, caretElement, dialect);
        } catch (IllegalAccessException | InvocationTargetException e) {
            node = null;
            ObrolinUtils.LOG.warn("Error invoking method tryCreateExpressionWithContext.", e);
        }
        if (node == null) {
            return Optional.empty();
        }

        PsiElement psi;
        if (!((psi = node.getPsi()) instanceof JSElement)) {
            return Optional.empty();
        }

        return Optional.of((JSElement) psi);
    }

    // Feature is on only while JS support is active for the project
    @Override
    public boolean testFeatureIsOn(FeatureFlag featureFlag) {
        // A flag that the base context turns off stays off, and a flag it turns on also needs JS
        // to be active for the project.
        if (!super.testFeatureIsOn(featureFlag)) {
            return false;
        }
        else {
            return JavaScriptProjectService.getForProject(getEditor().getProject()).isJSActive();
        }
    }

}
