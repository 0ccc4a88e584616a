/*
 * The parts of one search query entry: nullable class, qualified class and method names, plus a
 * parameter array that is never null.
 */
package com.obrolin.intellij.common.model;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ICompletionSearchQueryData {

    @Nullable
    String getClassName();

    @Nullable
    String getFullyQualifiedClassName();

    @Nullable
    String getMethodName();

    @NotNull
    String[] getParameters();

}
