// Stand-in for IntelliJ IDEA: the names validators of the languages.
package com.intellij.lang;

import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.refactoring.NamesValidator;

public class LanguageNamesValidation {
    public static final LanguageNamesValidation INSTANCE = new LanguageNamesValidation();

    // JavaScript identifiers; no validator for other languages.
    public NamesValidator forLanguage(Language language) {
        return language.isKindOf(JavascriptLanguage.INSTANCE) ? (name, project) -> name.matches("[\\p{L}_$][\\p{L}\\p{N}_$]*") : null;
    }
}
