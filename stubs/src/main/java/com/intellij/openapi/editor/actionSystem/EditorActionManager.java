// Stand-in for IntelliJ IDEA: the editor actions, here only typing.
package com.intellij.openapi.editor.actionSystem;

public class EditorActionManager {
    private static final EditorActionManager INSTANCE = new EditorActionManager();
    private final TypedAction typedAction = new TypedAction();

    public static EditorActionManager getInstance() {
        return INSTANCE;
    }

    public TypedAction getTypedAction() {
        return typedAction;
    }
}
