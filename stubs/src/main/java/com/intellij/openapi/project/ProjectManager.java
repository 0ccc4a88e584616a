// Stand-in for IntelliJ IDEA: the open projects.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events", ProjectManagerListener.class);
    private static final ProjectManager INSTANCE = new ProjectManager();
    private final List<Project> openProjects = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return openProjects.toArray(new Project[0]);
    }

    /**
     * Unlike IntelliJ, opened and closed only update the list; nothing is published on TOPIC.
     */
    public void opened(Project project) {
        openProjects.add(project);
    }

    public void closed(Project project) {
        openProjects.remove(project);
    }
}
