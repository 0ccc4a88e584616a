// Stand-in for IntelliJ IDEA: opens a settings page: the host creates the registered configurable and shows its page.
package com.intellij.openapi.options;

import com.intellij.openapi.project.Project;

import java.util.function.BiConsumer;

public class ShowSettingsUtil {
    private static final ShowSettingsUtil INSTANCE = new ShowSettingsUtil();
    private static BiConsumer<Project, Class<?>> opener = (project, type) -> { };

    public static ShowSettingsUtil getInstance() {
        return INSTANCE;
    }

    public static void setOpener(BiConsumer<Project, Class<?>> settingsOpener) {
        opener = settingsOpener;
    }

    public <T extends Configurable> void showSettingsDialog(Project project, Class<T> configurableClass) {
        opener.accept(project, configurableClass);
    }
}
