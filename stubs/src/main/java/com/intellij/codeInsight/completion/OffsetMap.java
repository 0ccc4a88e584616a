// Stand-in for IntelliJ IDEA: named offsets in a document during completion.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.editorActions.OffsetKey;

import java.util.HashMap;
import java.util.Map;

public class OffsetMap {
    public static final OffsetKey TAIL_OFFSET = OffsetKey.create("tailOffset");
    private final Map<OffsetKey, Integer> offsets = new HashMap<>();

    public void addOffset(OffsetKey key, int offset) {
        offsets.put(key, offset);
    }

    public int getOffset(OffsetKey key) {
        return offsets.getOrDefault(key, -1);
    }
}
