// Stand-in for IntelliJ IDEA (Kotlin plug-in): the Kotlin language.
package org.jetbrains.kotlin.idea;

import com.intellij.lang.Language;

public class KotlinLanguage extends Language {
    public static final KotlinLanguage INSTANCE = new KotlinLanguage();

    private KotlinLanguage() {
        super("kotlin");
    }
}
