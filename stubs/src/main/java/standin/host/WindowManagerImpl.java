// Stand-in for IntelliJ IDEA: the window manager: one status bar per project, no frames.
package standin.host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.WindowManager;

import javax.swing.JComponent;
import javax.swing.JPanel;

class WindowManagerImpl extends WindowManager {
    private final JPanel statusBarComponent = new JPanel();

    @Override
    public StatusBar getStatusBar(Project project) {
        return project == null ? null : () -> statusBarComponent;
    }
}
