// Stand-in for IntelliJ IDEA: a project opened from a folder.
package standin.host;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;

import java.io.File;
import java.util.Map;

/**
 * Derives name, base path and location hash from one absolute folder; the project counts as open
 * until disposed.
 */
class ProjectImpl extends ComponentContainerImpl implements Project {
    private final File folder;

    ProjectImpl(File folder, Map<String, String> services) {
        super(services);
        this.folder = folder.getAbsoluteFile();
    }

    @Override
    public String getName() {
        return folder.getName();
    }

    @Override
    public String getBasePath() {
        return folder.getPath().replace(File.separatorChar, '/');
    }

    @Override
    public String getPresentableUrl() {
        return getBasePath();
    }

    @Override
    public String getLocationHash() {
        return getName() + Integer.toHexString(getBasePath().hashCode());
    }

    @Override
    public boolean isOpen() {
        return !isDisposed();
    }

    @Override
    public Condition<?> getDisposed() {
        return o -> isDisposed();
    }

    @Override
    public String toString() {
        return "Project " + getName();
    }
}
