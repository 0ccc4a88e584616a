/*
 * Builds the ordered list of grouping rules that the usage view applies to this plugin's usages.
 * The signature rule is always first. Scope and usage-type rules are added only when the matching
 * global usage-view settings are on. Artifact, path and unit rules always follow in that fixed
 * order. No extra grouping toggle actions are offered.
 */
package com.obrolin.intellij.usages;

import com.obrolin.intellij.usages.groups.ObrolinArtifactGroupingRule;
import com.obrolin.intellij.usages.groups.ObrolinPathGroupingRule;
import com.obrolin.intellij.usages.groups.ObrolinScopeGroupingRule;
import com.obrolin.intellij.usages.groups.ObrolinSignatureGroupingRule;
import com.obrolin.intellij.usages.groups.ObrolinUnitGroupingRule;
import com.obrolin.intellij.usages.groups.ObrolinUsageTypeGroupingRule;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.project.Project;
import com.intellij.usages.UsageView;
import com.intellij.usages.UsageViewSettings;
import com.intellij.usages.rules.UsageGroupingRule;
import com.intellij.usages.rules.UsageGroupingRuleProvider;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ObrolinGroupingRuleProvider implements UsageGroupingRuleProvider {

  @NotNull
  public UsageGroupingRule[] getActiveRules(Project project)
  {
      ArrayList<UsageGroupingRule> rules = new ArrayList<UsageGroupingRule>();
      rules.add(new ObrolinSignatureGroupingRule());
      // Both settings are read through UsageViewSettings.getInstance() on every call, so the rule
      // list reflects the settings at the moment rules are requested.
      if (UsageViewSettings.getInstance().GROUP_BY_SCOPE) {
          rules.add(new ObrolinScopeGroupingRule());
      }
      if(UsageViewSettings.getInstance().GROUP_BY_USAGE_TYPE)  {
          rules.add(new ObrolinUsageTypeGroupingRule());
      }
      rules.add(new ObrolinArtifactGroupingRule());
      rules.add(new ObrolinPathGroupingRule());
      rules.add(new ObrolinUnitGroupingRule());
      // List order is kept in the array. With both settings off the result holds four rules, and
      // with both on it holds six.
      UsageGroupingRule[] rulesArray = rules.toArray(new UsageGroupingRule[rules.size()]);

    return rulesArray;
  }

  @NotNull
  public AnAction[] createGroupingActions(UsageView usageView)
  {
    // An empty action array means this provider contributes no grouping actions of its own.
    return AnAction.EMPTY_ARRAY;
  }
}
