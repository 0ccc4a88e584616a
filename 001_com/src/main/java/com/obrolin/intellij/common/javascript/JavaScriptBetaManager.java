/*
 * Decides whether JavaScript beta support is on, either for the whole IDE or for one project, and
 * records changes to that choice. isInBetaState and isInBeta both read the persisted isInJSBeta
 * flag after the WebStorm and isJavaScriptPermitted checks. isInBeta also requires a package.json
 * in the project's index. setIsInBeta saves the flag, posts a stats event and then publishes the
 * new value on BETA_STATUS_CHANGES.
 */
package com.obrolin.intellij.common.javascript;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.utils.ObrolinPersistentState;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.IDE;
import com.obrolin.intellij.common.utils.IDEUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.ProjectScope;
import com.intellij.util.ThreeState;
import com.intellij.util.messages.MessageBus;

import java.util.Collection;

public class JavaScriptBetaManager {

  /**
   * The boolean only selects the event name, in_beta or not_in_beta. subKind goes into the payload
   * before asStringAsync is called.
   */
  public static void postIsInBetaStats(final boolean inBeta, String subKind) {
    final String eventName = inBeta ? "in_beta" : "not_in_beta";
    final IdeMessageEventBuilder ideMessageEventBuilder = AssistantBridge.instance().getIdeMessageEventBuilder(eventName);
    ideMessageEventBuilder.getPayload().setProperty("subKind", subKind);
    ideMessageEventBuilder.asStringAsync();
  }

  /**
   * Permission is tested before the IDE, so WebStorm without JavaScript permission still gets
   * false here.
   */
  public static boolean isInBetaState() {
    if (!ObrolinUtils.isJavaScriptPermitted()) {
      return false;
    }

    if (IDEUtils.currentIDE() == IDE.WebStorm) {
      return true;
    }
    final ThreeState isInJSBeta = ObrolinPersistentState.getInstance().getState().getIsInJSBeta();
    if (isInJSBeta == ThreeState.YES) {
      return true;
    }

    if (isInJSBeta == ThreeState.NO) {
      return false;
    }

    // An UNSURE flag lands here, so it counts as beta on, the same as YES.
    return true;
  }

  /**
   * Matches isInBetaState: where that method answers without reading the flag, true under WebStorm
   * or false when not permitted, the flag is not configurable.
   */
  public static boolean isInBetaConfigurable() {
    if (!ObrolinUtils.isJavaScriptPermitted() || IDEUtils.currentIDE() == IDE.WebStorm) {
      return false;
    }

    return true;
  }

  /**
   * Unlike isInBetaState, WebStorm is checked first, so it yields YES even without JavaScript
   * permission.
   */
  public static ThreeState isInBeta(final Project project) {
    if (IDEUtils.currentIDE() == IDE.WebStorm) {
      return ThreeState.YES;
    }
    if (!ObrolinUtils.isJavaScriptPermitted()) {
      return ThreeState.NO;
    }
    ThreeState supportedJSProject = isSupportedJSProject(project);
    // NO or UNSURE from the project check, such as during indexing or after an error, is returned
    // unchanged, so callers must handle UNSURE.
    if (supportedJSProject != ThreeState.YES) {
      return supportedJSProject;
    }

    final ThreeState isInJSBeta = ObrolinPersistentState.getInstance().getState().getIsInJSBeta();
    if (isInJSBeta == ThreeState.YES) {
      return ThreeState.YES;
    }
    if (isInJSBeta == ThreeState.NO) {
      return ThreeState.NO;
    }
    return ThreeState.YES;
  }

  /**
   * The flag is stored before publishing. syncPublisher calls subscribers on this thread, so a
   * listener that reads isInBetaState already sees the new value.
   */
  public static void setIsInBeta(boolean newValue, String subKind) {
    ObrolinPersistentState.getInstance().getState().setIsInJSBeta(newValue);
    postIsInBetaStats(newValue, subKind);
    final MessageBus applicationMessageBus = ApplicationManager.getApplication().getMessageBus();
    applicationMessageBus.syncPublisher(JavaScriptConfigurationBetaStateNotifier.BETA_STATUS_CHANGES).betaStatusChanged(newValue);
  }

  /**
   * Any Throwable, including one from a null project, is logged as a warning and becomes UNSURE
   * rather than NO.
   */
  private static ThreeState isSupportedJSProject(final Project project) {
    try {
      if (!ObrolinUtils.isJavaScriptPermitted()) {
        return ThreeState.NO;
      }
      if (project.isDisposed()) {
        return ThreeState.NO;
      }
      return getHasValidPackageJsonFiles(project);
    } catch (final Throwable e) {
      ObrolinUtils.LOG.warn("Error checking is js supported for project", e);
      return ThreeState.UNSURE;
    }
  }

  private static ThreeState getHasValidPackageJsonFiles(Project project) {
    try {
      // In dumb mode the filename index cannot be queried, so the answer is UNSURE rather than a
      // false NO.
      if (DumbService.isDumb(project)) {
        return ThreeState.UNSURE;
      }

      // Content scope covers project files but not libraries. A single match is enough for YES.
      Collection<VirtualFile> packageJsonFiles = FilenameIndex.getVirtualFilesByName(project, "package.json", ProjectScope.getContentScope(project));
      return ThreeState.fromBoolean(packageJsonFiles.size() > 0);
    } catch (final Throwable e) {
      ObrolinUtils.handleException(e, "Error getting valid package.json files ");
      return ThreeState.UNSURE;
    }
  }

  public static boolean isJavaScriptProject(final Project project) {
    try {
      if (project.isDisposed()) {
        return false;
      }
      final ModuleManager moduleManager = ModuleManager.getInstance(project);
      if (null == moduleManager) {
        return false;
      }
      final Module[] modules = moduleManager.getModules();
      int js = 0;
      for (final Module module : modules) {
        final ModuleType<?> moduleType = ModuleType.get(module);
        if ("WEB_MODULE".equals(moduleType.getId())) {
          js++;
        }
      }
      // Needs a strict majority of WEB_MODULE modules: 3 of 5 passes because 5 / 2 is 2, and 2 of
      // 4 fails. Zero modules gives 0 > 0, which is false.
      if (js > modules.length / 2) {
        return true;
      }

      return false;
    } catch (final Throwable e) {
      ObrolinUtils.LOG.warn("Error checking is JS project", e);
      return false;
    }
  }
}
