package unnamed;

/**
 * An editor context at a caret offset; the base of TypeEvaluator and what CompletionContext2 and
 * BracketPairs read and edit.
 */
public interface CaretEditor extends EditorContext {
}
