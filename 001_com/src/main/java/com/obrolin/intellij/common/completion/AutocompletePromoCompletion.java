package com.obrolin.intellij.common.completion;

/**
 * Marker interface for autocomplete promo completions.
 */
public interface AutocompletePromoCompletion {}
