/*
 * Builds one lookup item for a class suggested on a new line. The item's text is the simple class
 * name, the package shows as grey tail text, and choosing the item imports the class. The item is
 * wrapped as an ObrolinLookupElement with the caller's size as its priority. When the bean has a
 * positive match probability, percentage text is added.
 */
package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.completion.local.CompletionEditorUtils;
import com.obrolin.intellij.lean.assistant.completion.local.ObrolinLookupElement;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Collections;

import javax.swing.Icon;

/**
 * A new-line class suggestion: inserts the simple class name and imports the class. The size is
 * the item's priority (the first suggestion gets the largest), the percentage its match
 * probability.
 */
public class ObrolinClassLookupElement {

    public static LookupElement create(PsiFile file, Project project, CompletionResultSet result, int size,
                                       NewLineCompletionBean bean, Icon icon, String className) {
        LookupElementBuilder builder = LookupElementBuilder.create(className)
                .withInsertHandler((insertionContext, lookupElement) -> {
                    try {
                        // Runs after the name is inserted; a failed import is logged and swallowed
                        // so that it does not abort the completion.
                        CompletionEditorUtils.autoImport(file, project, Collections.singleton(bean.getFullyQualifiedClassName()), false);
                    } catch (Exception e) {
                        ObrolinUtils.LOG.warn("Error in new line class completion insert handler", e);
                    }
                })
                .withTailText(" (" + bean.getPackageName() + ")", true)
                .withIcon(icon);
        ObrolinLookupElement<LookupElement> element = new ObrolinLookupElement<>(builder, bean.isPrivate());
        // Stored as copyable user data, so copies of the element keep the priority.
        element.putCopyableUserData(ObrolinLookupElement.OBROLIN_LOOKUP_ELEMENT_PRIORITY, (double) size);
        // A match probability of 0 leaves the item without percentage text.
        return bean.getMatchProbability() > 0 ? CompletionUtils.withCompletionPercentageText(element, bean.getMatchProbability()) : element;
    }
}
