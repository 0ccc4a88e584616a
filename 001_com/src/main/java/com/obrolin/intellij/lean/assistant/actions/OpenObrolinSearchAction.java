/*
 * Opens a goto-style search popup over completion values and turns the chosen value into a stories
 * query shown in the side panel. update narrows the base availability to projects where the
 * stories feature is permitted and that are not JavaScript projects. When the event's place is
 * ADD_CRITERIA, the selection is merged into the project's current query before showing; otherwise
 * it is shown on its own. An IDE message then reports the first criterion's class and method.
 */
package com.obrolin.intellij.lean.assistant.actions;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.javascript.JavaScriptBetaManager;
import com.obrolin.intellij.common.requests.QueryTrigger;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.requests.StoriesPayload;
import com.obrolin.intellij.common.utils.ObrolinAnonymousStats;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.model.AutoComplete;
import com.obrolin.intellij.lean.assistant.search.ObrolinSearchItemProvider;
import com.obrolin.intellij.lean.assistant.search.GotoStoriesModel;
import com.intellij.ide.actions.GotoActionBase;
import com.intellij.ide.util.gotoByName.ChooseByNamePopup;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.project.Project;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class OpenObrolinSearchAction extends GotoActionBase {

  public static final String ACTION_ID = "OpenObrolinSearch";

  /**
   * Place names compared against the event place when a selection is made.
   */
  public static class ActionPlaces {
    public static final String ADD_CRITERIA = "ADD_CRITERIA";
    public static final String SEARCH_FROM_SCRATCH = "SEARCH_FROM_SCRATCH";
  }

  @Override
  public void update(@NotNull AnActionEvent event) {
    super.update(event);
    Project project = event.getData(CommonDataKeys.PROJECT);
    Presentation presentation = event.getPresentation();
    // The base class result is kept and only narrowed here, never widened.
    boolean enabled = presentation.isEnabled();
    boolean visible = presentation.isVisible();
    boolean featurePermitted = ObrolinUtils.isStoriesFeaturePermitted() && !JavaScriptBetaManager.isJavaScriptProject(project);
    presentation.setEnabled(featurePermitted && enabled);
    presentation.setVisible(featurePermitted && visible);
  }

  @Override
  protected void gotoActionPerformed(@NotNull final AnActionEvent e) {
    final Project project = e.getData(CommonDataKeys.PROJECT);
    if (project == null) return;
    showNavigationPopup(e, new GotoStoriesModel(project), new GotoActionCallback<Object>() {
       @Override
      public void elementChosen(ChooseByNamePopup popup, Object v) {
        // Casts the chosen element to a completion value, so the popup model is expected to yield
        // only these.
        AutoComplete.CompletionValue completionValue = (AutoComplete.CompletionValue) v;
        StoriesEventBuilder eventBuilder = buildQueryFromSelection(project, completionValue).withTrigger(QueryTrigger.OPEN_SEARCH);
        if (e.getPlace().equals(ActionPlaces.ADD_CRITERIA)) {
          eventBuilder = ObrolinSearchActionPerformer.mergeWithProjectQuery(project, eventBuilder);
        }
        ObrolinSearchActionPerformer.showStories(project, eventBuilder);
        Arrays.stream(eventBuilder.getPayload().getCriteria()).findFirst().ifPresent((criterion) -> {
          // The criterion key is reported as the qualified class name; the method name comes from
          // the extra only for METHOD criteria and stays null otherwise.
          String qualifiedClassName = criterion.getKey(), methodName = null;
          if (criterion.getCriterionType() == StoriesPayload.CriterionTypes.METHOD) {
            methodName = criterion.getExtra();
          }
          AssistantBridge.instance().getIdeMessageEventBuilder("searchbox_query", project)
              .withProperty("qualifiedClassName", qualifiedClassName)
              .withProperty("methodName", methodName)
              .asStringAsync();
        });
      }
    }, null, true, false, new ObrolinSearchItemProvider());
    // Recorded once the popup is requested, independently of whether an item is later chosen.
    ObrolinAnonymousStats.searchOpened(project);
  }

  /**
   * Builds a single criterion from the selection. The qualified name is prefix, a dot and class:
   * prefix java.util and class List give java.util.List, and an empty prefix leaves a leading dot.
   * A non-null method makes it a method criterion, otherwise a class one.
   */
  @NotNull
  private StoriesEventBuilder buildQueryFromSelection(@NotNull Project project,
      AutoComplete.CompletionValue completionValue) {
    StoriesEventBuilder builder = null;
    if (completionValue != null) {
      String qualifiedClassName = completionValue.getPrefix() + '.' + completionValue.getClazz(),
          classNameString = completionValue.getClazz();
      String methodName = completionValue.getMethod();
      if (methodName != null) {
        builder = JavaEventBuilders.storiesEventBuilder();
        builder.addMethod(methodName, classNameString, qualifiedClassName);
      } else {
        builder = JavaEventBuilders.storiesEventBuilder();
        builder.addClass(classNameString, qualifiedClassName);
      }
    }
    return builder;
  }
}
