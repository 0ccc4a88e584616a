/*
 * Registers a basic-completion provider for every PSI element that adds no items and only puts an
 * advertisement for the search action's keyboard shortcut into the completion popup; when multiple
 * plugins are detected, nothing is registered.
 */
package com.obrolin.intellij.lean.assistant.completion;

import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.patterns.PsiJavaPatterns;
import com.intellij.util.ProcessingContext;

import org.jetbrains.annotations.NotNull;

public class ObrolinCompletionContributor extends CompletionContributor {

    private ObrolinGentleLookupListener currentListener;

    public ObrolinCompletionContributor() {
        // Returning early leaves the contributor with no providers, so it contributes nothing at
        // all.
        if (ObrolinUtils.hasMultiplePlugins()) {
            return;
        }

        extend(CompletionType.BASIC, PsiJavaPatterns.psiElement(), new CompletionProvider<CompletionParameters>() {
            @Override
            public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet resultSet) {
                try {
                    // Show the search shortcut in the default completions popup
                    final AnAction searchAction = ActionManager.getInstance().getAction("ObrolinLeanSearchCrossRefAction");
                    // The advertisement appears only when the action exists and has a keyboard
                    // shortcut bound; otherwise the popup is left unchanged.
                    if (searchAction != null) {
                        final String shortcutStr = KeymapUtil.getFirstKeyboardShortcutText(searchAction);
                        if (StringUtil.isNotEmpty(shortcutStr)) {
                            resultSet.addLookupAdvertisement(shortcutStr + " will show relevant code examples");
                        }
                    }
                } catch (Exception e) {
                    // Any failure is logged and swallowed so the normal completion results are
                    // still shown.
                    ObrolinUtils.LOG.warn("Failed to add lookup advertisement", e);
                }

            }
        });
    }
}
