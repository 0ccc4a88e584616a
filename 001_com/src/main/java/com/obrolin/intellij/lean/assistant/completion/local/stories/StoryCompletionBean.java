/*
 * Holds one story completion as read through Gson, with the JSON key "private" mapped to
 * isPrivate, and builds an IntelliJ template from it. makeTemplate must run before getTemplate
 * returns anything; until then the template is null, and the provider skips such completions. The
 * template text is the prior code, a $SELECTION$ placeholder and the code. Each name of the form
 * __word_digit is wrapped in dollar signs so it becomes a template variable, whose default value
 * comes from originalAssignment.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.model.ICompletion;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.google.gson.annotations.SerializedName;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.TemplateImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

public class StoryCompletionBean implements ICompletion {
	private String code;
	private String priorCode;
	private String abbreviation;
	private String description;
	private List<String> usedTypes;
	private List<String> queryTypes;
	private Map<String, String> originalAssignment;
    @SerializedName("private")
	private boolean isPrivate;
	private double weightedScore;
	private TemplateImpl template;
	private boolean outOfContext;

	public String getCode() {
		return code;
	}

	public String getPriorCode() {
		return priorCode;
	}

	public String getAbbreviation() {
		return abbreviation;
	}

	public String getDescription() {
		return description;
	}

	public List<String> getUsedTypes() {
		return usedTypes;
	}

	public List<String> getQueryTypes() {
		return queryTypes;
	}

	public Map<String, String> getOriginalAssignment() {
		return originalAssignment;
	}

	/**
	 * Splits on newline characters only; a null code throws.
	 */
	public String[] getCodeLines() {
		return code.split("\\n");
	}

	@Override
	public String toAnalyticString() {
		return "{" +
				"weightedScore=" + weightedScore +
				", description=" + description +
				'}';
	}

	@Override
	public double getWeightedScore() {
		return weightedScore;
	}

	@Override
	public boolean isPrivate() {
		return isPrivate;
	}

	/**
	 * Names the template getCompletionPrefix(isPrivate) + ":" + abbreviation; the replaceAll turns
	 * "__x_1 = 5" into "$__x_1$ = 5" so that each such name becomes a template variable.
	 */
	void makeTemplate() {
		String amendedCode = priorCode != null ? priorCode + "$SELECTION$" : ""; //prior code is followed by the selection placeholder
		amendedCode += code;
		template = new TemplateImpl(StoriesCompletionGetter.INSTANCE.getCompletionPrefix(isPrivate) + ":" + abbreviation,
				amendedCode.replaceAll("(__\\w+_\\d)", "\\$$1\\$"), "");
		template.setDescription(description);


		try { // register each open variable once, with its original assignment as default value
			// Variable names are taken from OPEN_VAR_PATTERN matches over the code as it was
			// before the dollar signs were added.
			Matcher m = StoriesCompletionHelper.OPEN_VAR_PATTERN.matcher(amendedCode);
			Set<String> addedVariables = new HashSet<>();
			while (m.find()) {
				String var = m.group();
				// A repeated occurrence is skipped, so each variable is added only once.
				if (!addedVariables.add(var)) {
					continue;
				}

				// A name with no entry gets a null default; a null originalAssignment throws here
				// and is caught below.
				String defaultVal = originalAssignment.get(var);
				// The true flag makes the template always stop at this variable while it is being
				// filled in.
				template.addVariable(var, new Expression() {
					@Nullable
					@Override
					public Result calculateResult(ExpressionContext context) {
						return new TextResult(defaultVal);
					}

					@Nullable
					@Override
					public Result calculateQuickResult(ExpressionContext context) {
						return new TextResult(defaultVal);
					}

					@Nullable
					@Override
					public LookupElement[] calculateLookupItems(ExpressionContext context) {
						return new LookupElement[0]; // no lookups
					}
				}, true);
				// Scanning ends once every variable that has an original assignment
				// has been registered; with no assignments every variable is registered.
				if (!originalAssignment.isEmpty() && addedVariables.containsAll(originalAssignment.keySet())) {
					break;
				}
			}
		} catch (Throwable t) {
			// On failure the template still exists, but it may lack some or all of its variables.
			t.printStackTrace();
			ObrolinUtils.LOG.warn("injectOpenVariables issue", t);
		}
	}

	TemplateImpl getTemplate() {
		return template;
	}

	public boolean isOutOfContext() {
		return outOfContext;
	}

	/**
	 * The flag can only be set, never cleared; the provider passes it to the lookup element.
	 */
	void markAsOutOfContext() {
		this.outOfContext = true;
	}
}
