// Stand-in for IntelliJ IDEA: a tab event.
package com.intellij.ui.content;

public class ContentManagerEvent {
    public enum ContentOperation { add, remove }

    /**
     * The source is stored but never returned in this stub, unlike IntelliJ IDEA, where the event
     * is an EventObject with getSource.
     */
    private final Object source;
    private final Content content;
    private final ContentOperation operation;

    public ContentManagerEvent(Object source, Content content, ContentOperation operation) {
        this.source = source;
        this.content = content;
        this.operation = operation;
    }

    public Content getContent() {
        return content;
    }

    public ContentOperation getOperation() {
        return operation;
    }
}
