// Stand-in for IntelliJ IDEA: the maker of pop-ups and balloons.
package com.intellij.openapi.ui.popup;

import com.intellij.ui.awt.RelativePoint;
import com.intellij.openapi.editor.Editor;
import java.awt.Color;
import javax.swing.Icon;
import com.intellij.openapi.ui.MessageType;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;

public class JBPopupFactory {
    private static final JBPopupFactory INSTANCE = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Only the text is kept.
     */
    public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener) {
        return new BalloonBuilder(htmlContent);
    }

    public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, Icon icon, Color fillColor, HyperlinkListener listener) {
        return new BalloonBuilder(htmlContent);
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder();
    }

    /**
     * Null here; IntelliJ returns a point near the caret.
     */
    public RelativePoint guessBestPopupLocation(Editor editor) {
        return null;
    }
}
