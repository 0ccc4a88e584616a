/*
 * Extends CaretEditor with evaluating a string to an optional Type.
 */
package unnamed;

import com.obrolin.intellij.javascript.completion.Type;

import java.util.Optional;

public interface TypeEvaluator extends CaretEditor {
    Optional<Type> evaluateType(String s);
}
