/*
 * Shows an information hint in the editor that advertises the keyboard shortcut of the
 * SmartTypeCompletion action, and reports each showing as a statistics event. The hint component
 * is cached in static fields. The static initializer builds it when the class loads, and each
 * showing rebuilds it only if the shortcut text has changed since. showPostInsertionHint, which is
 * called after an inserted completion is highlighted, has an empty body.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.intellij.codeInsight.hint.HintManagerImpl;
import com.intellij.codeInsight.hint.HintUtil;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.keymap.KeymapUtil;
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
    private static String currentShortcut;
    private static JComponent preInsertionHintComponent;

    static {
        initPreInsertionHint();
    }

    private static JComponent createObrolinHintComponent(String label) {
        return createInformationLabel(new SimpleColoredText(label, SimpleTextAttributes.REGULAR_ATTRIBUTES), ObrolinIcons.OBROLIN_BLUE);
    }



    /**
     * Puts the icon to the right of the text and wraps the platform information component in an
     * ObrolinHintLabel.
     */
    @NotNull
    public static JComponent createInformationLabel(@NotNull SimpleColoredText text, @Nullable Icon icon) {
        SimpleColoredComponent label = HintUtil.createInformationComponent();
        label.setIconOnTheRight(true);
        label.setIcon(icon);
        text.appendToComponent(label);
        JComponent hintLabel = new ObrolinHintLabel(label);

        return hintLabel;
    }

    /**
     * With no keyboard shortcut bound, the text falls back to "Use", then the application's
     * version name, then "SmartType". The cached component is reused while the shortcut text stays
     * the same.
     */
    private static void initPreInsertionHint() {
        final String obrolinShortcut = KeymapUtil.getFirstKeyboardShortcutText(ActionManager.getInstance().getAction("SmartTypeCompletion"));
        final String shortcut = StringUtil.isNotEmpty(obrolinShortcut) ? obrolinShortcut : "Use " + ApplicationInfo.getInstance().getVersionName() + " SmartType";

        if (!shortcut.equals(currentShortcut) || preInsertionHintComponent == null) {
            currentShortcut = shortcut;
            preInsertionHintComponent = createObrolinHintComponent(currentShortcut + " for Obrolin super completion");
        }
    }

    /**
     * Shows a hint that a super-completion is available and reports it.
     */
    public static void showPreInsertionHint(@NotNull Editor editor, ProviderKind subKind) {
        // Any Exception or NoSuchMethodError from building, showing or reporting is logged as a
        // warning instead of reaching the caller.
        try {
            initPreInsertionHint();
            hintManager.showInformationHint(editor, preInsertionHintComponent);
            CompletionEvents.reportEvent("preInsertionHint", subKind);
        } catch (Exception | NoSuchMethodError ex) {
            ObrolinUtils.LOG.warn("showPreInsertionHint failed with " + ex);
        }
    }

    public static void showPostInsertionHint(@NotNull Editor editor) {
        // No post-insertion hint is shown.
    }
}
