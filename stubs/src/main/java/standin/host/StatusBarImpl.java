// Stand-in for IntelliJ IDEA: a project's status bar: holds the widgets the providers give and prints each update.
package standin.host;

import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps widgets by ID in insertion order; adding one prints its presentation at once, and each
 * later update of a known ID prints it again.
 */
class StatusBarImpl implements StatusBar {
    final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();
    private final JPanel component = new JPanel();

    void addWidget(StatusBarWidget widget) {
        widgets.put(widget.ID(), widget);
        widget.install(this);
        updateWidget(widget.ID());
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public void updateWidget(String id) {
        StatusBarWidget widget = widgets.get(id);
        StatusBarWidget.WidgetPresentation presentation = widget == null ? null : widget.getPresentation();
        if (presentation != null) {
            String icon = presentation instanceof StatusBarWidget.IconPresentation
                    ? " icon " + ((StatusBarWidget.IconPresentation) presentation).getIcon() : "";
            System.out.println("[status bar] " + id + ":" + icon + " tooltip \"" + presentation.getTooltipText() + "\"");
        }
    }
}
