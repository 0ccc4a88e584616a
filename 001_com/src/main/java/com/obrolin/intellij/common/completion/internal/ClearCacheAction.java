/*
 * IDE action that fetches the shared CacheManipulationService, calls its clear method and reports
 * how many cache containers are registered. update disables and hides the action on every event,
 * so it is not offered in the menus.
 */
package com.obrolin.intellij.common.completion.internal;

import com.obrolin.intellij.common.completion.CacheContainer;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.components.ServiceManager;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClearCacheAction extends AnAction {

  public ClearCacheAction() {
    super("Clear Cache...");
  }

  public static int clearCache() {
    CacheManipulationService CacheManipulationService = ServiceManager.getService(CacheManipulationService.class);
    final List<CacheContainer> cacheContainers = CacheManipulationService.getCacheContainers();

    CacheManipulationService.clearAllCompletionsCache();

    // The size is read after the clear call, so it counts registered containers, not entries
    // removed.
    return cacheContainers.size();
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    int size = clearCache();
    System.out.println("Cleared cache for " + size + " cache containers");
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    e.getPresentation().setEnabled(false);
    e.getPresentation().setVisible(false);
  }
}
