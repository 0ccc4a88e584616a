/*
 * Fills JavaScriptFunctionsGetter's cache with function data for the JavaScript values in scope
 * each time the caret moves. One shared listener instance is attached to all editors through the
 * event multicaster by register and detached by unregister. On each event it finds the PSI element
 * just before the caret. It skips the work when that element lies in the same scope as the
 * previous lookup, unless the character there is a closing parenthesis. Otherwise it converts the
 * variables, globals, external module references and ES6 imports in scope to named types and
 * caches them. The last lookup is kept to compare scopes on the next event.
 */
package com.obrolin.intellij.javascript.completion.function;

import com.obrolin.intellij.common.core.LifecycleHelper;
import com.obrolin.intellij.common.statistics.performance.PerformanceStatisticsService;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.FileAndDocumentExtractor;
import com.obrolin.intellij.javascript.JSTypeUtils;
import com.obrolin.intellij.javascript.NamedType;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class JavaScriptFunctionPrefetchCaretListener implements CaretListener {

    /**
     * compareAndSet lets only one of several register or unregister calls act, so repeated calls
     * never add or remove the listener twice.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);

    private static final JavaScriptFunctionPrefetchCaretListener LISTENER = new JavaScriptFunctionPrefetchCaretListener();

    /**
     * Null until the first completed lookup, which forces a lookup on the first caret event.
     */
    private JavaScriptVariablesInScopeFinder.Result prevFindResult;

    public static void register() {
        if (REGISTERED.compareAndSet(false, true)) {
            EditorFactory.getInstance().getEventMulticaster().addCaretListener(LISTENER, LifecycleHelper.getInstance());
        }
    }

    public static void unregister() {
        if (REGISTERED.compareAndSet(true, false)) {
            EditorFactory.getInstance().getEventMulticaster().removeCaretListener(LISTENER);
        }
    }

    @Override
    public void caretPositionChanged(@NotNull CaretEvent event) {
        try {
            // Every call here is paired with ended in the finally block, so early returns still
            // close the measurement.
            PerformanceStatisticsService.getCollector().started(this);
            PerformanceStatisticsService.getCollector().running(this);

            FileAndDocumentExtractor extractor = new FileAndDocumentExtractor(event);
            // When extraction fails there is no editor or file to inspect, so the event is
            // ignored.
            if (!extractor.extract()) {
                return;
            }

            Editor editor = extractor.getEditor();
            PsiFile file = extractor.getFile();
            if (file == null) {
                return;
            }
            // Only JavaScript and its dialects are handled
            if (!JavascriptLanguage.INSTANCE.is(file.getLanguage()) &&
                    !JavascriptLanguage.INSTANCE.getDialects().contains(file.getLanguage())) {
                return;
            }

            // Minus one selects the character just before the caret. A caret at offset 5 inspects
            // offset 4; a caret at the very start gives -1, which the range check below rejects.
            int offset = editor.logicalPositionToOffset(event.getNewPosition()) - 1;
            CharSequence charsSequence = editor.getDocument().getCharsSequence();

            // Offset should be within range
            if (offset < 0 || offset >= charsSequence.length()) {
                return;
            }

            PsiElement psiElement = file.findElementAt(offset);
            if (psiElement == null) {
                return;
            }

            // A closing parenthesis triggers a lookup even within the same scope
            boolean isClosingParenthesis = charsSequence.charAt(offset) == ')';

            // True on the first event, or when the element has left the scope of the last lookup.
            boolean newPsiElementScope = prevFindResult == null || !prevFindResult.isSameScope(psiElement);
            if (!isClosingParenthesis && !newPsiElementScope) {
                return;
            }

            // The result is passed through randomlyTrim(100) before its contents are cached and
            // stored.
            JavaScriptVariablesInScopeFinder.Result variablesInScope = JavaScriptVariablesInScopeFinder.findInScope(psiElement)
                    .randomlyTrim(100);

            // Each definition's type is turned into a named type; a null means there is nothing to
            // cache. A non-null type is added once with each flag value.
            Consumer<JSInitializerOwner> createAndStoreNamedType = definition -> {
                NamedType namedType = JSTypeUtils.jsTypeToNamedType(JSTypeUtils.elementToJSType(definition));
                if (namedType != null) {
                    JavaScriptFunctionsGetter.addToCache(namedType, true);
                    JavaScriptFunctionsGetter.addToCache(namedType, false);
                }
            };
            variablesInScope.variables().forEach(createAndStoreNamedType);
            variablesInScope.globals().forEach(createAndStoreNamedType);
            // External module references and ES6 imports are cached with the true flag only.
            variablesInScope.externalModuleReferences().forEach(externalModuleRef -> {
                NamedType namedType = JSTypeUtils.externalModuleToNamedType(externalModuleRef);
                if (namedType != null) {
                    JavaScriptFunctionsGetter.addToCache(namedType, true);
                }
            });
            variablesInScope.es6ImportDeclarations().forEach(es6ImportDeclaration -> {
                NamedType namedType = JSTypeUtils.es6ImportToNamedType(es6ImportDeclaration);
                if (namedType != null) {
                    JavaScriptFunctionsGetter.addToCache(namedType, true);
                }
            });
            // Stored only after every cache step has succeeded; if any step throws, the older
            // result stays.
            prevFindResult = variablesInScope;

        } catch (Throwable t) {
            // Throwable is caught so no failure leaves the caret listener.
            ObrolinUtils.handleException(t, JavaScriptFunctionPrefetchCaretListener.class.getSimpleName() + " failed");
        } finally {
            PerformanceStatisticsService.getCollector().ended(this);
        }
    }
}
