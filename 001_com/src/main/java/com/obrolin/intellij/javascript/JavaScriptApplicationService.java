/*
 * Startup hook for JavaScript completion. When JavaScript is permitted, it picks the textual or
 * deep completions flag from one setting and adds the JavaScript configuration section. It then
 * wraps the editor's typed-action handler with an auto-popup that uses the shared mediator, and
 * binds the text query runner to the same flag. Each project activity starts that project's
 * JavaScriptProjectService. The mediator is built lazily, once per instance, from a query runner
 * over the text connection plus the flag.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.completion.textual.TextQueryRunnerService;
import com.obrolin.intellij.common.configuration.ObrolinConfigurationService;
import com.obrolin.intellij.common.configuration.FeatureFlag;
import com.obrolin.intellij.common.configuration.FeatureFlagImpl;
import com.obrolin.intellij.common.configuration.FeatureFlagService;
import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.completion.ObrolinQueryRunner;
import com.obrolin.intellij.javascript.completion.JSCompletionAutoPopup;
import com.obrolin.intellij.javascript.completion.JSCompletionMediator;
import com.obrolin.intellij.javascript.configuration.ObrolinJavaScriptConfigurable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.editor.actionSystem.TypedAction;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

import unnamed.JSDeepCompletionsFeatureFlag;
import unnamed.ContextSink;
import unnamed.TextualCompletionsFeatureFlag;
import unnamed.TextualCompletionsState;

public class JavaScriptApplicationService implements ObrolinStartupActivity {
  /**
   * Null until mediator() first builds it; reads and writes happen under the instance lock.
   */
  private JSCompletionMediator mediator = null;

  public JavaScriptApplicationService() {
  }

  public static JavaScriptApplicationService getInstance() {
    return ServiceManager.getService(JavaScriptApplicationService.class);
  }

  /**
   * Synchronized lazy init. The host makes one instance as the service and another as the
   * post-startup activity; runOneTimeActivity takes the service's mediator, so the typed handler
   * and the contributor share it. The flag follows the same textual-completions switch that
   * runOneTimeActivity uses.
   */
  synchronized public JSCompletionMediator mediator() {
    if (mediator != null) return mediator;
    ContextSink contextSink = TextQueryRunnerService.getConnection();
    FeatureFlag flag = ObrolinUtils.isEnableJavaTextualCompletions() ?
            FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class) : FeatureFlagService.getInstance().getFeatureFlag(JSDeepCompletionsFeatureFlag.class);
    mediator = new JSCompletionMediator(
            new ObrolinQueryRunner(new TextualCompletionsState(contextSink)),
            flag,
            JSCompletionMediator.TextCompletionMode.FULL
    );
    return mediator;
  }

  @Override
  public void runOneTimeActivity() {
    // When JavaScript is not permitted, nothing is registered, so neither the typed handler nor
    // the flag binding exists.
    if (!ObrolinUtils.isJavaScriptPermitted()) return;
    final FeatureFlagImpl flag = ObrolinUtils.isEnableJavaTextualCompletions() ?
            FeatureFlagService.getInstance().getFeatureFlag(TextualCompletionsFeatureFlag.class) : FeatureFlagService.getInstance().getFeatureFlag(JSDeepCompletionsFeatureFlag.class);
    final ObrolinConfigurationService configurationService = ServiceManager.getService(ObrolinConfigurationService.class);
    configurationService.addConfigurationSection(new ObrolinJavaScriptConfigurable(flag));

    final TypedAction instance = EditorActionManager.getInstance()
        .getTypedAction();
    // The current handler is passed in so the auto-popup wraps it rather than discarding it.
    instance.setupHandler(new JSCompletionAutoPopup(instance.getHandler(), getInstance().mediator()));
    TextQueryRunnerService.bindToFlag(flag);
  }


  @Override
  public void runProjectActivity(@NotNull Project project) {
    JavaScriptProjectService.getForProject(project).start();
  }
}
