package com.obrolin.intellij.lean.assistant.completion.local.newline;

import com.obrolin.intellij.common.completion.LightPrefixMatcher;

import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Case-sensitive camel-hump prefix matching: every upper-case letter of the prefix after the first
 * character may start a later hump of the name, e.g. "ArrLi" matches "ArrayList" (and "java.util.ArrayList": a qualified name is matched by its simple name).
 */
public class CaseSensitiveCamelHumpMatcher implements LightPrefixMatcher {
    private final String prefix;
    private final Pattern pattern;

    public CaseSensitiveCamelHumpMatcher(String prefix) {
        this.prefix = prefix;
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < prefix.length(); i++) {
            char c = prefix.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                regex.append("[^A-Z]*");
            }
            regex.append(Pattern.quote(String.valueOf(c)));
        }
        this.pattern = Pattern.compile(regex.append(".*").toString(), Pattern.DOTALL);
    }

    @Override
    public boolean prefixMatches(@NotNull String name) {
        return pattern.matcher(name.substring(name.lastIndexOf('.') + 1)).matches();
    }

    @NotNull
    @Override
    public String getPrefix() {
        return prefix;
    }
}
