/*
 * Prefix matcher that wraps another matcher so that, while the typed prefix is shorter than 4
 * characters, story completion elements are matched by their abbreviation instead of the full
 * template name. The element-based checks wrap story elements in
 * ObrolinTemplateLookupElementDecorator, whose lookup strings have the leading "prefix:" part
 * removed by omitPrefix. Every string-based check passes straight to the delegate. cloneWithPrefix
 * wraps the cloned delegate again, so this behaviour survives when the prefix changes.
 */
package com.obrolin.intellij.lean.assistant.completion.local.stories;

import com.obrolin.intellij.common.completion.ObrolinLookupElementBase;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementDecorator;
import com.intellij.openapi.util.ClassConditionKey;

import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

class StoriesPrefixMatcher extends PrefixMatcher {
	/**
	 * Used with element.as to get the ObrolinTemplateLookupElement behind a lookup element before
	 * decorating it.
	 */
	private static final ClassConditionKey<ObrolinTemplateLookupElement> OBROLIN_TEMPLATE_CONDITION_KEY = ClassConditionKey.create(ObrolinTemplateLookupElement.class);

	@NotNull
	private final PrefixMatcher prefixDelegate;

	StoriesPrefixMatcher(@NotNull PrefixMatcher prefixDelegate) {
		super(prefixDelegate.getPrefix());
		this.prefixDelegate = prefixDelegate;
	}

	/**
	 * A prefix such as "fo" gives true; "fore" gives false, so longer prefixes are matched against
	 * the full lookup strings.
	 */
	private boolean shouldUseSpecialDelegation() {
		if (myPrefix.length() < 4) {
			return true;
		}
		return false;
	}

	private boolean shouldUseSpecialDelegation(LookupElement lookupElement) {
		if (shouldUseSpecialDelegation() && ObrolinLookupElementBase.isStoryCompletion(lookupElement)) {
			return true;
		}
		return false;
	}

	@Override
	public boolean prefixMatches(@NotNull LookupElement element) {
		if (shouldUseSpecialDelegation(element)) {
			// Matching then runs against the stripped lookup strings, for example the abbreviation
			// without the template-name prefix.
			element = new ObrolinTemplateLookupElementDecorator(element.as(OBROLIN_TEMPLATE_CONDITION_KEY));
		}
		return prefixDelegate.prefixMatches(element);
	}

	@Override
	public boolean isStartMatch(LookupElement element) {
		if (shouldUseSpecialDelegation(element)) {
			element = new ObrolinTemplateLookupElementDecorator(element.as(OBROLIN_TEMPLATE_CONDITION_KEY));
		}
		return prefixDelegate.isStartMatch(element);
	}

	@Override
	public boolean isStartMatch(String name) {
		return prefixDelegate.isStartMatch(name);
	}

	@Override
	public int matchingDegree(String string) {
		return prefixDelegate.matchingDegree(string);
	}

	@Override
	public boolean prefixMatches(@NotNull String name) {
		return prefixDelegate.prefixMatches(name);
	}

	@NotNull
	@Override
	public PrefixMatcher cloneWithPrefix(@NotNull String prefix) {
		// An unchanged prefix keeps this instance; any other prefix wraps the delegate's clone so
		// the special matching is kept.
		if (prefix.equals(myPrefix)) {
			return this;
		}
		return new StoriesPrefixMatcher(prefixDelegate.cloneWithPrefix(prefix));
	}

	/**
	 * Template names are built as prefix + ":" + abbreviation, so the abbreviation starts at
	 * prefix length + 1: with a 3-character prefix P, "P:foo" becomes "foo". A string that is only
	 * "P:", or that lacks the prefix, is returned unchanged.
	 */
	private static String omitPrefix(@NotNull String s, LookupElement lookupElement) {
		boolean isPrivate = ObrolinLookupElementBase.isPrivateCompletion(lookupElement);
		String prefix = StoriesCompletionGetter.INSTANCE.getCompletionPrefix(isPrivate);
		int indexOfDelimiter = prefix.length() + 1;
		if (s.startsWith(prefix) && s.length() > indexOfDelimiter) {
			return s.substring(indexOfDelimiter);
		}
		return s;
	}

	static class ObrolinTemplateLookupElementDecorator extends LookupElementDecorator<ObrolinTemplateLookupElement> {
		protected ObrolinTemplateLookupElementDecorator(ObrolinTemplateLookupElement delegate) {
			super(delegate);
		}

		@NotNull
		@Override
		public String getLookupString() { // strips the completion prefix so typed text is matched against the abbreviation
			return omitPrefix(super.getLookupString(), getDelegate());
		}

		@Override
		public Set<String> getAllLookupStrings() {
			final Set<String> lookups = super.getAllLookupStrings();
			// A null set from the delegate is passed through as null.
			return lookups != null ? lookups.stream().map(s -> omitPrefix(s, getDelegate())).collect(Collectors.toSet()) : lookups;
		}
	}
}
