// Stand-in for IntelliJ IDEA: a position in a file editor.
package com.intellij.openapi.fileEditor;

public interface FileEditorLocation {
}
