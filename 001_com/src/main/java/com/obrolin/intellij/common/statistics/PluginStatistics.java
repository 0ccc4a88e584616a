/*
 * Collects per-session plugin usage statistics: languages seen in the selected editor, a count of
 * missing-types installations, and typing-latency buckets. One instance is kept in the
 * application's user data under APPLICATION_STATISTICS_KEY, and resetApplicationStatistics
 * replaces it with a fresh one, dropping earlier counts. Editor changes flow through
 * updateUsedLanguage, which also stores matching language ids in the persistent state.
 * addTypingTime feeds the nested TypingStatistics, whose counters getTypingStatisticsMap flattens
 * into a string-keyed payload.
 */
package com.obrolin.intellij.common.statistics;

import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.intellij.lang.Language;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Key;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class PluginStatistics {
  public static final Key<PluginStatistics> APPLICATION_STATISTICS_KEY = new Key<>("OBROLIN_APPLICATION_STATISTICS");
  /**
   * These are the ids wasActive compares against; a used language counts if its base language, or
   * the language itself when it has no base, has one of them.
   */
  private static final Set<String> supportedLanguagesIds = Stream.of("JAVA", "JavaScript", "kotlin").collect(Collectors.toSet());
  /**
   * The set is backed by a ConcurrentHashMap, so concurrent adds and iteration do not throw
   * ConcurrentModificationException.
   */
  private Set<Language> usedLanguages = new ConcurrentHashMap<>().newKeySet();
  private TypingStatistics typingsStatistics = new TypingStatistics();
  private int numberOfMissingTypesInstallations = 0;

  void editorChanged(Editor editor) {
    updateUsedLanguage(editor);
  }

  private void updateUsedLanguage(Editor editor) {
    IDEUtils.getLanguage(editor).ifPresent(this::addUsedLanguage);
  }

  private void addUsedLanguage(@NotNull Language language) {
    usedLanguages.add(language);
    String languageId = IDEUtils.getLanguageId(language);
    // Only ids matching the shared language pattern are persisted, while every language is still
    // kept in usedLanguages.
    if (languageId.matches(com.obrolin.intellij.common.Language.ALL_REGEX)) {
      ObrolinPersistentState.getInstance().addUsedLanguage(languageId);
    }
  }

  public static String toEasilySearchableString(Stream<String> stream) {
    return stream.collect(Collectors.joining("@", "@", "@"));
  }

  @NotNull
  public Set<Language> getUsedLanguages() {
    return usedLanguages;
  }

  @NotNull
  public Set<String> getUsedLanguagesIds() {
    return usedLanguages.stream().map(Language::getID).collect(Collectors.toSet());
  }

  /**
   * Returns the union of module type ids across all open projects, with duplicates collapsed by
   * the set.
   */
  public static Set<String> getModuleTypeIds() {
    return Arrays.stream(ProjectManager.getInstance().getOpenProjects())
            .flatMap(PluginStatistics::getModuleTypeIds)
            .collect(Collectors.toSet());
  }

  public static Stream<String> getModuleTypeIds(Project project) {
    return Arrays.stream(ModuleManager.getInstance(project).getModules()).map((module) -> ModuleType.get(module).getId());
  }

  public static void resetApplicationStatistics() {
    ApplicationManager.getApplication().putUserData(APPLICATION_STATISTICS_KEY, new PluginStatistics());
  }

  public void incMissingTypesInstallation() {
    numberOfMissingTypesInstallations++;
  }

  public int getNumberOfMissingTypesInstallations(){
    return numberOfMissingTypesInstallations;
  }

  /**
   * Replaces each used language by its base language id when it has one, otherwise by its own id,
   * then reports whether any resulting id is supported. An empty usedLanguages gives false.
   */
  public boolean wasActive() {
    Set<String> allUsedLanguagesAndBase = usedLanguages.stream()
            .map(t -> {
              Language baseLanguage = t.getBaseLanguage();
              return baseLanguage != null ? baseLanguage.getID() : t.getID();
            })
            .collect(Collectors.toSet());

    return !Collections.disjoint(allUsedLanguagesAndBase, supportedLanguagesIds);
  }

  public void addTypingTime(long globalTime, long obrolinTime) {
    typingsStatistics.addStatistics(globalTime, obrolinTime);
  }

  /**
   * The map always holds typingsCount plus five entries per TypingStatisticsType, which makes
   * eleven keys for the two types.
   */
  public Map<String, Number> getTypingStatisticsMap() {
    Map<String, Number> payload = new HashMap<>();
    payload.put("typingsCount", typingsStatistics.getTypingsCount());

    for (TypingStatistics.TypingStatisticsType type : TypingStatistics.TypingStatisticsType.values()) {
      // Keys look like "typings_globalTime_below50" or "typings_obrolinTime_average".
      String keyPrefix = "typings_" + type.name().toLowerCase() + "Time_";
      payload.put(keyPrefix + "below50", typingsStatistics.getBelow50(type));
      payload.put(keyPrefix + "from50to100", typingsStatistics.getFrom50to100(type));
      payload.put(keyPrefix + "from100to200", typingsStatistics.getFrom100to200(type));
      payload.put(keyPrefix + "over200", typingsStatistics.getOver200(type));
      payload.put(keyPrefix + "average", typingsStatistics.getAverageTypingTime(type));
    }
    return payload;
  }

  /**
   * Accumulates typing times in parallel arrays indexed by TypingStatisticsType ordinal, so each
   * array has one slot per enum constant.
   */
  static class TypingStatistics {
    private int typingsCount;
    private float[] totalTime;
    private int[] below50;
    private int[] from50to100;
    private int[] from100to200;
    private int[] over200;
    private TypingStatistics() {
      int numberOfMetrics = TypingStatisticsType.values().length;
      totalTime = new float[numberOfMetrics];
      below50 = new int[numberOfMetrics];
      from50to100 = new int[numberOfMetrics];
      from100to200 = new int[numberOfMetrics];
      over200 = new int[numberOfMetrics];
    }
    enum TypingStatisticsType {
      GLOBAL, OBROLIN;
    }

    public int getTypingsCount() {
      return typingsCount;
    }

    public int getBelow50(TypingStatisticsType type) {
      return below50[type.ordinal()];
    }

    public int getFrom50to100(TypingStatisticsType type) {
      return from50to100[type.ordinal()];
    }

    public int getFrom100to200(TypingStatisticsType type) {
      return from100to200[type.ordinal()];
    }

    public int getOver200(TypingStatisticsType type) {
      return over200[type.ordinal()];
    }

    public float getAverageTypingTime(TypingStatisticsType type) {
      // Returns 0 before the first sample instead of computing 0/0, which would give NaN.
      return typingsCount == 0 ? 0 : totalTime[type.ordinal()] / (float) typingsCount;
    }

    /**
     * Each call counts as one typing and updates both slots, so the two averages share one
     * denominator.
     */
    public void addStatistics(long globalTime, long obrolinTime) {
      typingsCount++;
      updateStatistics(TypingStatisticsType.GLOBAL, globalTime);
      updateStatistics(TypingStatisticsType.OBROLIN, obrolinTime);
    }

    /**
     * The time is added to the float total, then placed in a half-open bucket: 49 goes to below50,
     * 50 to from50to100, 100 to from100to200, and 200 to over200.
     */
    private void updateStatistics(TypingStatisticsType type, long time){
      int index = type.ordinal();
      totalTime[index] += time;
      if (time < 50) {
        below50[index]++;
        return;
      }
      if (time < 100) {
        from50to100[index]++;
        return;
      }
      if (time < 200) {
        from100to200[index]++;
        return;
      }
      over200[index]++;
    }
  }
}
