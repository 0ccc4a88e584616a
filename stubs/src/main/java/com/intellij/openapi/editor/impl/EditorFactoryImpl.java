// Stand-in for IntelliJ IDEA: the editor factory.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.EditorFactory;

public abstract class EditorFactoryImpl extends EditorFactory {

    /**
     * Ignores both flags here, unlike IntelliJ.
     */
    public com.intellij.openapi.editor.Document createDocument(CharSequence text, boolean acceptsSlashR, boolean forUseInNonAWTThread) {
        return createDocument(text);
    }
}
