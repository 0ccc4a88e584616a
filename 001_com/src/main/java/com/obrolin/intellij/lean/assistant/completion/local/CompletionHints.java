/*
 * Builds and shows an information hint that names the keyboard shortcut for smart type completion.
 * The hint component is cached in static state together with the shortcut text it was built from.
 * The static initializer builds it once, and showPreInsertionHint rebuilds it only when the
 * shortcut text has changed before showing it and reporting an event.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.CompletionEvents;
import com.obrolin.intellij.common.completion.ProviderKind;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleColoredText;
import com.intellij.ui.SimpleTextAttributes;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompletionHints {
    private static final HintManagerImpl hintManager = HintManagerImpl.getInstanceImpl();
    /**
     * The static initializer below runs after this field's declaration and before the declaration
     * of preInsertionHintComponent. That field has no initializer, so it keeps the value the block
     * assigns to it.
     */
    private static String currentShortcut;
    static {
        initPreInsertionHint();
    }

    private static JComponent preInsertionHintComponent;


    private static JComponent createObrolinHintComponent(String text) {
        return createInformationLabel(new SimpleColoredText(text, SimpleTextAttributes.REGULAR_ATTRIBUTES), ObrolinIcons.OBROLIN_BLUE);
    }
    @NotNull
    public static JComponent createInformationLabel(@NotNull SimpleColoredText text, @Nullable Icon icon) {
        SimpleColoredComponent component = HintUtil.createInformationComponent();
        component.setIconOnTheRight(true);
        component.setIcon(icon);
        text.appendToComponent(component);
        return new ObrolinHintLabel(component);
    }

    /**
     * Takes the first keyboard shortcut of the SmartTypeCompletion action; if it has none, the
     * text falls back to a phrase with the IDE version name. The component is rebuilt only when
     * that text differs from the cached text or nothing is cached yet.
     */
    private static void initPreInsertionHint() {
        String shortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("SmartTypeCompletion"));
        if (StringUtil.isEmpty(shortcut)) {
            shortcut = "Use " + ApplicationInfo.getInstance().getVersionName() + " SmartType";
        }
        if (!shortcut.equals(currentShortcut) || preInsertionHintComponent == null) {
            currentShortcut = shortcut;
            preInsertionHintComponent = createObrolinHintComponent(shortcut + " for Obrolin super completion");
        }
    }

    /**
     * Re-reads the shortcut on each call, so keymap changes show up in the next hint. The event is
     * reported only after the hint is shown.
     */
    public static void showPreInsertionHint(@NotNull Editor editor, @NotNull Project project, ProviderKind providerKind) {
        try {
            initPreInsertionHint();
            hintManager.showInformationHint(editor, preInsertionHintComponent);
            CompletionEvents.reportEvent("preInsertionHint", providerKind, project);
        } catch (Exception | NoSuchMethodError e) {
            ObrolinUtils.LOG.warn("showPreInsertionHint failed with " + e);
        }
    }


    public static void showPostInsertionHint(@NotNull Editor editor) {
        // no hint is shown after insertion
    }

}
