// Stand-in for IntelliJ IDEA: the JavaScript language of the JavaScript plug-in.
package com.intellij.lang.javascript;

import com.intellij.lang.Language;
import java.util.List;

public class JavascriptLanguage extends Language {
    public static final JavascriptLanguage INSTANCE = new JavascriptLanguage();

    private JavascriptLanguage() {
        super("JavaScript");
    }

    public List<JSLanguageDialect> getDialects() {
        return List.of();
    }
}
