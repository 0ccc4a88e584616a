/*
 * Keeps the plugin's application-wide settings, which the platform saves to obrolin.xml through
 * PersistentStateComponent, with the nested State bean as the saved data. getInstance fetches the
 * registered service and gives it freshly initialised defaults when nothing was loaded. If the
 * lookup fails for any reason, it returns a static fallback instance instead. Methods that go
 * through getState create defaults on demand. The feature-flag, indexing and language methods read
 * myState directly, so they expect state to be loaded first, either by getInstance, getState or
 * loadState.
 */
package com.obrolin.intellij.common.utils;

import com.obrolin.intellij.common.javascript.TypesAutoInstallOption;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.ThreeState;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Main state of obrolin plugin.
 */
@com.intellij.openapi.components.State(
    name = "ObrolinSettings",
    storages = {@Storage("obrolin.xml")}
)
public class ObrolinPersistentState implements PersistentStateComponent<ObrolinPersistentState.State> {

  // Stamped into new state by init; under unit-test mode getGeneration reports
  // LATEST_GENERATION_FOR_TESTS instead of the stored value.
  private static final int LATEST_GENERATION = 129;
  private static final int LATEST_GENERATION_FOR_TESTS = 129;
  // Starting update generation for fresh state; because it is above 0,
  // increaseUpdateGenerationIfNecessary never bumps fresh state.
  private static final int LATEST_UPDATE_GENERATION = 1;

  // Returned when the service lookup throws; it is not the registered service, so the platform
  // never loads saved state into it.
  private static final ObrolinPersistentState FALLBACK_PERSISTENT_STATE;

  static {
    // Built once at class load and given init() defaults, so callers of the fallback still get a
    // non-null State.
    FALLBACK_PERSISTENT_STATE = new ObrolinPersistentState();
    FALLBACK_PERSISTENT_STATE.myState = new State();
    FALLBACK_PERSISTENT_STATE.myState.init();
  }

  public static ObrolinPersistentState getInstance() {
    try {
      ObrolinPersistentState service = ServiceManager.getService(ObrolinPersistentState.class);
      // A service that has not loaded state yet makes its own defaults, so the first run's
      // settings are kept and saved.
      if (!service.isValid()) {
        service.noStateLoaded();
      }
      return service;
    } catch (Throwable t) {
      ObrolinUtils.LOG.warn("Error getting Obrolin persistent state", t);
      return FALLBACK_PERSISTENT_STATE;
    }
  }

  // Null until loadState or noStateLoaded runs; isValid is just this null test.
  State myState;

  // Runtime-only flag kept outside State, so it is not saved and starts false on each run.
  boolean updateGenerationIncreasedInCurrentRun = false;

  public boolean isUpdateGenerationIncreasedInCurrentRun() {
    return updateGenerationIncreasedInCurrentRun;
  }

  private void increaseUpdateGeneration() {
    getState().increaseUpdateGeneration();
    updateGenerationIncreasedInCurrentRun = true;
  }

  public boolean isValid() {
    boolean hasState = myState != null;
    return hasState;
  }

  @NotNull
  @Override
  public State getState() {
    // Creating defaults lazily keeps the @NotNull promise even if the platform asks for state
    // before loading any.
    if (!isValid()) {
      noStateLoaded();
    }
    return myState;
  }

  @Override
  public void loadState(@NotNull State state) {
    // The platform supplies this object and init() is not run on it, so only field initialisers
    // and the loaded values apply; for example, firstRun stays null if the file lacks it.
    myState = state;
  }

  public void increaseUpdateGenerationIfNecessary() {
    synchronized (this) {
      // The check and the increment sit under one lock, so two threads cannot both bump the value.
      // Example: loaded state with updateGeneration 0 and generation 10 is bumped to 1 and sets
      // the run flag, after which the <= 0 test fails.
      if (myState.getUpdateGeneration() <= 0 && myState.getGeneration() < 17) {
        increaseUpdateGeneration();
      }
    }
  }

  // Overwrites any existing state, so calling it after a load discards the loaded settings.
  public void noStateLoaded() {
    myState = new State();
    myState.init();
  }

  // Only the run-before marker is cleared; every other setting is kept.
  public void resetState() {
    getState().setWasRunBefore(false);
  }

  public static class State {

    /**
     * Filled lazily by getOrCreateID and saved with the rest, so the same id is reused once
     * persisted.
     */
    public String id;

    public boolean wasRunBefore;

    public Date firstRun;
    public int generation;
    public int updateGeneration;
    public boolean wasLoggedInAsUser;
    public ThreeState isInJSBeta;
    public boolean isMethodCompletionsPercentageActive;
    public boolean isMethodCompletionsPercentageSet;
    public boolean isOverrideDoubleCtrlOpenSearch;
    /**
     * These initialisers apply to loaded state whose file lacks the value; init sets the same
     * defaults for new state.
     */
    public boolean isInlineCompletionsEnabled = true;
    public boolean usingTabKeyForInlineCompletions = false;
    private TypesAutoInstallOption autoInstallOption;
    public boolean isTelemetryEnabled = true;
    public boolean debugMode = false;

    /**
     * Holds the last value set per flag; a flag with no entry reads as an empty Optional in
     * isFeatureFlagOn.
     */
    public Map<String, Boolean> featureFlags = new HashMap<>();
    public Set<String> testedFeatureFlags = new HashSet<>();
    /**
     * Flag names stay here once turned on, even after the flag is set back to false.
     */
    public Set<String> everTurnedOnFeatureFlags = new HashSet<>();
    /**
     * Keyed by project location hash; the value counts how many times indexing was reported
     * complete for that project.
     */
    public Map<String, Integer> completeIndexingProjects = new HashMap<>();
    /**
     * Holds hashes reported incomplete that have never been reported complete.
     */
    public Set<String> incompleteIndexingProjects = new HashSet<>();
    public Set<String> usedLanguages = new HashSet<>();
    public Date lastTabnineRecommendationDisplayDate;
    public boolean tabnineRecommendationDontShowAgain;

    /**
     * Private, so only the outer class calls it, from the static block and from noStateLoaded.
     */
    private void init() {
      firstRun = new Date();
      generation = LATEST_GENERATION;
      updateGeneration = LATEST_UPDATE_GENERATION;
      isMethodCompletionsPercentageActive = true;
      isMethodCompletionsPercentageSet = true;
      isInJSBeta = ThreeState.YES;
      isOverrideDoubleCtrlOpenSearch = false;
      isInlineCompletionsEnabled = true;
      usingTabKeyForInlineCompletions = false;
      isTelemetryEnabled = true;
      debugMode = false;
    }

    public boolean wasRunBefore() {
      return wasRunBefore;
    }

    public State setWasRunBefore(boolean wasRunBefore) {
      this.wasRunBefore = wasRunBefore;
      return this;
    }

    public boolean wasLoggedInAsUser() {
      return wasLoggedInAsUser;
    }

    public void markUserLogin() {
      this.wasLoggedInAsUser = true;
    }

    @NotNull
    @SuppressWarnings("WeakerAccess")
    public String getOrCreateID() {
      if (id == null) {
        id = MachineId.getOrCreate();
      }
      return id;
    }

    public int getUpdateGeneration() {
      return updateGeneration;
    }

    private void increaseUpdateGeneration() {
      updateGeneration++;
    }

    public int getGeneration() {
      // Tests always see the fixed test generation, whatever value was loaded.
      if (ApplicationManager.getApplication().isUnitTestMode()) {
        return LATEST_GENERATION_FOR_TESTS;
      }

      return generation;
    }

    public Date getFirstRun() {
      return firstRun;
    }

    // ---- users enablements ----

    public boolean isAssignmentBeforeEqualsActive() {
      // These enablement checks return constants and read no field; of these and
      // isLiteralMethodParameterCompletionActive, only this one returns false.
      return false;
    }

    public boolean isMethodCompletionsBindingActive() {
      return true;
    }

    public boolean isNewLineAssignmentsActive() {
      return true;
    }

    public boolean isNewLineCompletionsNewSortingActive() {
      return true;
    }

    public boolean isAssignmentMethodCompletionsActive() {
      return true;
    }

    public boolean isAssignmentCompletionAfterNewActive() {
      return true;
    }

    public TypesAutoInstallOption getAutoInstallOption() {
      return autoInstallOption;
    }

    public void setAutoInstallOption(TypesAutoInstallOption autoInstallOption) {
      this.autoInstallOption = autoInstallOption;
    }

    public ThreeState getIsInJSBeta() {
      return isInJSBeta;
    }

    public void setIsInJSBeta(boolean isInJSBeta) {
      // Takes a boolean, so only YES or NO can be set here; any other value of the field can come
      // only from loaded state.
      this.isInJSBeta = ThreeState.fromBoolean(isInJSBeta);
    }

    public boolean isMethodCompletionsPercentageActive() {
      return isMethodCompletionsPercentageActive;
    }

    public void setIsMethodCompletionsPercentageActive(boolean isMethodCompletionsPercentageActive) {
      this.isMethodCompletionsPercentageActive = isMethodCompletionsPercentageActive;
    }

    public void setIsTelemetryEnabled(boolean isTelemetryEnabled) {
      this.isTelemetryEnabled = isTelemetryEnabled;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isTelemetryEnabled() {
      return isTelemetryEnabled;
    }

    public boolean isTelemetryDisabled() {
      return !isTelemetryEnabled();
    }

    public boolean isLiteralMethodParameterCompletionActive() {
      return true;
    }

    public boolean isOverrideDoubleCtrlOpenSearch() {
      return isOverrideDoubleCtrlOpenSearch;
    }

    public void setOverrideDoubleCtrlOpenSearch(boolean isOverrideDoubleCtrlOpenSearch) {
      this.isOverrideDoubleCtrlOpenSearch = isOverrideDoubleCtrlOpenSearch;
    }

    public boolean isMethodCompletionsPercentageSet() {
      return isMethodCompletionsPercentageSet;
    }

    public void setMethodCompletionsPercentageSet(boolean methodCompletionsPercentageSet) {
      isMethodCompletionsPercentageSet = methodCompletionsPercentageSet;
    }

    public boolean isInlineCompletionsEnabled() {
      return isInlineCompletionsEnabled;
    }

    public void setInlineCompletionsEnabled(boolean inlineCompletionsEnabled) {
      isInlineCompletionsEnabled = inlineCompletionsEnabled;
    }

    public boolean isUsingTabKeyForInlineCompletions() {
      return usingTabKeyForInlineCompletions;
    }

    public void setUsingTabKeyForInlineCompletions(boolean usingTabKeyForInlineCompletions) {
      this.usingTabKeyForInlineCompletions = usingTabKeyForInlineCompletions;
    }

    public boolean isDebugMode() {
      return debugMode;
    }
  }

  public boolean wasFeatureFlagTested(String featureFlag) {
    // This and the other flag, indexing and language methods below read myState directly, without
    // the lazy creation in getState.
    return myState.testedFeatureFlags.contains(featureFlag);
  }

  public void markFeatureFlagTested(String featureFlag) {
    myState.testedFeatureFlags.add(featureFlag);
  }

  public Optional<Boolean> isFeatureFlagOn(String featureFlag) {
    return Optional.ofNullable(myState.featureFlags.get(featureFlag));
  }

  public void setFeatureFlagOn(String featureFlag, boolean on) {
    // Turning a flag off replaces its value but leaves its name in everTurnedOnFeatureFlags.
    myState.featureFlags.put(featureFlag, on);
    if (on) {
      markFeatureFlagWasOn(featureFlag);
    }
  }

  public void markFeatureFlagWasOn(String featureFlag) {
    myState.everTurnedOnFeatureFlags.add(featureFlag);
  }

  public boolean wasFeatureFlagOn(String featureFlag) {
    return myState.everTurnedOnFeatureFlags.contains(featureFlag);
  }

  public void markProjectIndexStatus(@NotNull Project project, boolean isComplete) {
    // Projects are tracked by location hash, not by name.
    String projectLocation = project.getLocationHash();
    if (isComplete) {
      myState.incompleteIndexingProjects.remove(projectLocation);
      // Example: a first complete report for hash h removes h from the incomplete set and stores
      // 1; a second report stores 2.
      myState.completeIndexingProjects.compute(projectLocation, (k, v) -> {
        return (v == null) ? 1 : v + 1;
      });
    } else if (!myState.completeIndexingProjects.containsKey(projectLocation)) {
      myState.incompleteIndexingProjects.add(projectLocation);
    }
  }

  public int getTotalCompleteIndexingProjects() {
    // Counts distinct projects, not the total number of complete reports.
    return myState.completeIndexingProjects.size();
  }

  public int getTotalIncompleteIndexingProjects() {
    return myState.incompleteIndexingProjects.size();
  }

  public boolean hasProjectIndexingData() {
    return getTotalIncompleteIndexingProjects() > 0 || getTotalCompleteIndexingProjects() > 0;
  }

  public void addUsedLanguage(String languageID) {
    myState.usedLanguages.add(languageID);
  }

  public Set<String> getUsedLanguages() {
    // Returns the live set held in state, so changes made by the caller land in the saved data.
    return myState.usedLanguages;
  }

  public Optional<Date> getLastTabnineRecommendationDisplayDate() {
    // This and the methods below go through getState, so they create defaults if none are loaded.
    return Optional.ofNullable(getState().lastTabnineRecommendationDisplayDate);
  }

  public void updateLastTabnineRecommendationDisplayDate() {
    getState().lastTabnineRecommendationDisplayDate = new Date();
  }

  public boolean isTabnineRecommendationDontShowAgain() {
    return getState().tabnineRecommendationDontShowAgain;
  }

  public void setTabnineRecommendationDontShowAgain() {
    getState().tabnineRecommendationDontShowAgain = true;
  }
}
