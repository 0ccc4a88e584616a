// Stand-in for IntelliJ IDEA: the window manager: one status bar per project, no frames.
package standin.host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class WindowManagerImpl extends WindowManager {
    private final Map<Project, StatusBarImpl> statusBars = new ConcurrentHashMap<>();

    @Override
    public StatusBarImpl getStatusBar(Project project) {
        return project == null ? null : statusBars.computeIfAbsent(project, p -> new StatusBarImpl());
    }
}
