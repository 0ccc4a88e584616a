// Stand-in for IntelliJ IDEA: the kind of a balloon message.
package com.intellij.openapi.ui;

public class MessageType {
    public static final MessageType WARNING = new MessageType();
}
