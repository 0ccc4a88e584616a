// Stand-in for IntelliJ IDEA: a library the plug-in adds to a project.
package com.intellij.openapi.roots;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.vfs.VirtualFile;
import java.util.Collection;
import java.util.List;

public abstract class SyntheticLibrary {
    public abstract Collection<VirtualFile> getSourceRoots();

    public Condition<VirtualFile> getExcludeFileCondition() {
        return null;
    }

    public static SyntheticLibrary newImmutableLibrary(List<VirtualFile> roots) {
        List<VirtualFile> copy = List.copyOf(roots);
        return new SyntheticLibrary() {
            @Override
            public Collection<VirtualFile> getSourceRoots() {
                return copy;
            }

            @Override
            public boolean equals(Object o) {
                return o instanceof SyntheticLibrary && copy.equals(((SyntheticLibrary) o).getSourceRoots());
            }

            @Override
            public int hashCode() {
                return copy.hashCode();
            }
        };
    }
}
