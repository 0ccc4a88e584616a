package com.obrolin.intellij.annotation;

import com.obrolin.intellij.tasks.SearchStatsTask;
import com.obrolin.service.client.SearchStats;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Search hits per name for a project. A name asked for the first time counts 0 until its stats
 * arrive from the server.
 */
public class AnnotationManager {
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();

    public static AnnotationManager getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AnnotationManager.class);
    }

    public int getHitsForName(@NotNull String name) {
        if (hits.putIfAbsent(name, 0) == null) {
            ApplicationManager.getApplication().executeOnPooledThread(new SearchStatsTask(name, this));
        }
        return hits.get(name);
    }

    public void updateResults(@NotNull SearchStats stats) {
        hits.putAll(stats.hits);
    }
}
