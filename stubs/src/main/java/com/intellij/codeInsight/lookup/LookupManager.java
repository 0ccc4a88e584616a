// Stand-in for IntelliJ IDEA: the keeper of completion lists (none is ever open here).
package com.intellij.codeInsight.lookup;

import com.intellij.openapi.editor.Editor;

public class LookupManager {
    public static LookupEx getActiveLookup(Editor editor) {
        return null;
    }
}
