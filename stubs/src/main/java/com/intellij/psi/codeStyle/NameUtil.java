// Stand-in for IntelliJ IDEA: naming helpers.
package com.intellij.psi.codeStyle;

import java.util.ArrayList;
import java.util.List;

public class NameUtil {
    // Names from the camel-case words of a type name, last word first: "ArrayList" gives "list", "arrayList".
    public static List<String> getSuggestionsByName(String name, String prefix, String suffix, boolean upperCaseStyle, boolean preferLongerNames, boolean isArray) {
        String[] words = name.split("(?<=[a-z0-9])(?=[A-Z])");
        List<String> result = new ArrayList<>();
        for (int i = words.length - 1; i >= 0; i--) {
            String joined = String.join("", java.util.Arrays.copyOfRange(words, i, words.length));
            String suggestion = prefix + Character.toLowerCase(joined.charAt(0)) + joined.substring(1) + (isArray ? "s" : "") + suffix;
            result.add(suggestion);
        }
        return result;
    }
}
