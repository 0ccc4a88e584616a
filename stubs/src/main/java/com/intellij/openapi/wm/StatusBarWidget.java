// Stand-in for IntelliJ IDEA: a widget of the status bar.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.util.Consumer;

import javax.swing.Icon;
import java.awt.event.MouseEvent;

public interface StatusBarWidget extends Disposable {
    enum PlatformType { DEFAULT, MAC }

    String ID();

    WidgetPresentation getPresentation();

    WidgetPresentation getPresentation(PlatformType type);

    void install(StatusBar statusBar);

    interface WidgetPresentation {
        String getTooltipText();

        Consumer<MouseEvent> getClickConsumer();
    }

    interface IconPresentation extends WidgetPresentation {
        Icon getIcon();
    }

    interface Multiframe extends StatusBarWidget {
        StatusBarWidget copy();
    }
}
