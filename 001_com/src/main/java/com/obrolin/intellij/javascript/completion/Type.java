/*
 * Type information for a qualifier: its member names and whether the type is guessed.
 */
package com.obrolin.intellij.javascript.completion;

import java.util.List;

public interface Type {
    boolean isGuess();
    List<String> memberNames();
}
