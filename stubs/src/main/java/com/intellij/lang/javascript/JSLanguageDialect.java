// Stand-in for IntelliJ IDEA: a dialect of JavaScript (TypeScript, ECMAScript 6...).
package com.intellij.lang.javascript;

import com.intellij.lang.Language;

public abstract class JSLanguageDialect extends Language {
    protected JSLanguageDialect(String id) {
        super(id);
    }

    @Override
    public Language getBaseLanguage() {
        return JavascriptLanguage.INSTANCE;
    }
}
