// Stand-in for IntelliJ IDEA: the typing action; its handler chain is what plug-ins wrap.
package com.intellij.openapi.editor.actionSystem;

public class TypedAction {
    private TypedActionHandler handler = (editor, c, dataContext) -> {
    };

    public TypedActionHandler getHandler() {
        return handler;
    }

    public TypedActionHandler setupHandler(TypedActionHandler handler) {
        TypedActionHandler old = this.handler;
        this.handler = handler;
        return old;
    }
}
