/*
 * Keeps a list of registered cache containers, which addCacheContainer appends to and
 * ClearCacheAction reads from within this package.
 */
package com.obrolin.intellij.common.completion.internal;

import com.obrolin.intellij.common.completion.CacheContainer;
import com.obrolin.intellij.common.utils.ObrolinUtils;

import java.util.ArrayList;
import java.util.List;

public class CacheManipulationService {
  private List<CacheContainer> cacheContainers = new ArrayList<>();

  public void addCacheContainer(CacheContainer cacheContainer) {
    cacheContainers.add(cacheContainer);
  }

  List<CacheContainer> getCacheContainers() {
    return cacheContainers;
  }

  /**
   * Only writes a warning to the log; the registered containers are left as they are.
   */
  void clearAllCompletionsCache() {
    ObrolinUtils.LOG.warn("Cache manipulation (clear) should be use on debug mode only");
  }

}
