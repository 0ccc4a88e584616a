// Stand-in for IntelliJ IDEA: a project's find settings.
package com.intellij.find;

import com.intellij.openapi.project.Project;

public class FindManager {
    private final FindModel findInProjectModel = new FindModel();

    public static FindManager getInstance(Project project) {
        FindManager manager = project.getService(FindManager.class);
        // Without a service, each call gets a fresh model.
        return manager != null ? manager : new FindManager();
    }

    public FindModel getFindInProjectModel() {
        return findInProjectModel;
    }
}
