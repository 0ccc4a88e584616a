// Stand-in for IntelliJ IDEA: adds libraries to projects (extension point com.intellij.additionalLibraryRootsProvider).
package com.intellij.openapi.roots;

import com.intellij.openapi.project.Project;
import java.util.Collection;

public abstract class AdditionalLibraryRootsProvider {
    public abstract Collection<SyntheticLibrary> getAdditionalProjectLibraries(Project project);
}
