// Stand-in for IntelliJ IDEA: something navigable with a text for the action.
package com.intellij.pom;

public interface NavigatableWithText extends Navigatable {
    String getNavigateActionText(boolean focusEditor);
}
