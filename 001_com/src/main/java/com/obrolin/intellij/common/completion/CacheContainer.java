/*
 * Contract for anything holding a clearable cache, with an overridable default name.
 */
package com.obrolin.intellij.common.completion;

public interface CacheContainer {

  void clearCache();

  default String getName() {
    return "Cache Container";
  }
}
