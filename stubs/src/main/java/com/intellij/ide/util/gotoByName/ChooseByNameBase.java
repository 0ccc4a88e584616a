// Stand-in for IntelliJ IDEA: the goto-by-name pop-up's base.
package com.intellij.ide.util.gotoByName;

import com.intellij.openapi.project.Project;

public class ChooseByNameBase {
    protected final Project project;
    protected final ChooseByNameModel model;

    protected ChooseByNameBase(Project project, ChooseByNameModel model) {
        this.project = project;
        this.model = model;
    }

    public Project getProject() {
        return project;
    }
}
