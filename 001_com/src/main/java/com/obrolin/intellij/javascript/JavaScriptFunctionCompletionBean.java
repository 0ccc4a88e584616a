/*
 * Holds one JavaScript function completion read through Gson from the backend, and serves it both
 * as a completion item and as analytics data. The raw type string is mapped to a CompletionType on
 * every call, and the location field decides the ranking score.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.model.CompletionSelectionAnalyticsDataProvider;
import com.obrolin.intellij.common.model.ICompletion;
import com.google.gson.annotations.SerializedName;
import com.intellij.openapi.util.text.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class JavaScriptFunctionCompletionBean implements CompletionSelectionAnalyticsDataProvider, ICompletion {
	public enum CompletionType {
		NONE, TEMPLATE, STANDARD;

        /**
         * Matching ignores case because the input is upper-cased first. For example, "template"
         * gives TEMPLATE, while null, empty or unknown names give NONE.
         */
        @NotNull
        public static CompletionType fromTypeName(String type) {
			if (StringUtil.isNotEmpty(type)) {
				for (CompletionType value : values()) {
					if (type.toUpperCase().equals(value.name())) {
						return value;
					}
				}
			}

			return NONE;
		}
	}

	private String displayText;
	private String insertText;
	private String type;
	private List<JavaScriptTemplateVariable> variables;
	private int location;
	/**
	 * The JSON key "private" is a Java keyword, so this annotation maps it onto isPrivate.
	 */
	@SerializedName("private")
	private boolean isPrivate;

	public String getDisplayText() {
		return displayText;
	}

	public String getInsertText() {
		return insertText;
	}

	public CompletionType getType() {
		return CompletionType.fromTypeName(type);
	}

	public List<JavaScriptTemplateVariable> getVariables() {
		return variables;
	}

	public int location() {
		return location;
	}

	@Override
	public String toAnalyticString() {
		return getDisplayText();
	}

	/**
	 * Negating location makes smaller locations rank higher. For example, location 0 scores 0 and
	 * location 3 scores -3.
	 */
	@Override
	public double getWeightedScore() {
		return -location();
	}

	@Override
	public boolean isPrivate() {
		return isPrivate;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	@Override
	@NotNull
	public Collection<String> getProlog() {
		return Collections.emptyList();
	}

	@Override
	public boolean isPrologContainsMethodTarget() {
		return false;
	}

	/**
	 * Only TEMPLATE completions name a manual action; every other type returns null.
	 */
	@Override
	public String getManualCompletionsAction() {
		return getType() == CompletionType.TEMPLATE ? "add-js-template" : null;
	}

	@Override
	public String getOrigin() {
		return "js-backend";
	}

	/**
	 * Pairs a template variable with its suggested name. It has no setters or constructor, so its
	 * values are set reflectively during deserialization.
	 */
	public class JavaScriptTemplateVariable {
		public String getVariableName() {
			return variableName;
		}

		public String getSuggestedName() {
			return suggestedName;
		}

		private String variableName;
		private String suggestedName;
	}
}
