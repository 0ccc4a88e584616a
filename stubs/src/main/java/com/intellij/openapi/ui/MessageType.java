// Stand-in for IntelliJ IDEA: the kind of a balloon message.
package com.intellij.openapi.ui;

import java.awt.Color;

public class MessageType {
    public static final MessageType WARNING = new MessageType();

    public static final MessageType INFO = new MessageType();
    public static final MessageType ERROR = new MessageType();

    public Color getPopupBackground() {
        return Color.YELLOW;
    }
}
