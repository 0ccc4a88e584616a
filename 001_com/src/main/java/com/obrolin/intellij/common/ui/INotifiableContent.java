package com.obrolin.intellij.common.ui;

/**
 * Tool-window content told when it enters and leaves the UI (ObrolinToolWindowFactory's
 * ContentNotifierSubscriber), to subscribe to events only while shown.
 */
public interface INotifiableContent {

    void onContentDisplayed();

    void onContentRemoved();
}
