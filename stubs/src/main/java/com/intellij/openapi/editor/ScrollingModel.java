// Stand-in for IntelliJ IDEA: an editor's scrolling.
package com.intellij.openapi.editor;

public interface ScrollingModel {
    void scrollToCaret(ScrollType scrollType);

    void runActionOnScrollingFinished(Runnable action);
}
