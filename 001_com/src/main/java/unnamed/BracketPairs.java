/*
 * Balances brackets and quotes after text is inserted at the caret. completeBrackets first finds
 * the openers left unmatched in the preceding text, then walks the inserted text, stacking the
 * openers it adds and recording closers that match an older opener. Those recorded closers are
 * removed from the start of the line after the caret. Closers for the inserted openers still open
 * are written after the cursor, innermost first.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

public final class BracketPairs {
	/** Openers whose closers get written after the cursor, and closers to remove from the line. */
	final static class Plan {
		/**
		 * Openers in the order their closers are emitted, innermost first.
		 */
		final List<Character> toInsert;
		final List<Character> toDelete;

		Plan(List<Character> toInsert, List<Character> toDelete) {
			this.toInsert = toInsert;
			this.toDelete = toDelete;
		}
	}

	/**
	 * Maps each opener to its closer; quote characters map to themselves, so they act as both
	 * opener and closer.
	 */
	private final static Map<Character, Character> pairs;
	private final static Set<Character> closers;
	static {
		pairs = new HashMap<Character, Character>();
		pairs.put('(', ')');
		pairs.put('{', '}');
		pairs.put('[', ']');
		pairs.put('\'', '\'');
		pairs.put('"', '"');
		pairs.put('`', '`');
		closers = new HashSet<>(pairs.values());
	}

	public static void completeBrackets(String toInsert, String inserted, CaretEditor editor) {
		String currentLine = editor.getCurrentLineFromCaret();
		Stack<Character> openersLeft = new Stack<>();
		closeAllOpeners(toInsert, openersLeft);
		Stack<Character> rightOpeners = new Stack<>();
		List<Character> toDelete = new ArrayList<>();
		// Shares openersLeft, so closers in the inserted text can consume openers from the earlier
		// text; e.g. toInsert "f(" and inserted "x)" pop '(' and record ')' in toDelete.
		closeAllOpeners(inserted, openersLeft, rightOpeners, toDelete);

		ArrayList<Character> rightToInsert = Collections.list(rightOpeners.elements());
		// Stack.elements lists bottom to top, so reversing puts the innermost opener first:
		// inserted "{[" gives the suffix "]}".
		Collections.reverse(rightToInsert);
		Plan plan = new Plan(rightToInsert, toDelete);
		deleteTypedClosers(editor, currentLine, plan.toDelete);
		String cursorSuffix = plan.toInsert.stream()
				.map(closer -> pairs.get(closer).toString())
				.collect(Collectors.joining(""));
		editor.writeAfterCursor(cursorSuffix);
	}

	// Closers that match an opener left of the cursor are recorded in removedClosers.
	private static void closeAllOpeners(String toInsert, Stack<Character> openers, Stack<Character> rightOpeners2,
			List<Character> removedClosers) {
		for (int i = 0; i < toInsert.length(); ++i) {
			Character ch = toInsert.charAt(i);
			// Once the inserted text has its own open opener, a quote is tested against that one
			// rather than against the earlier openers.
			boolean pushOpener = isOpenerToPush(ch, rightOpeners2.empty() ? openers : rightOpeners2);
			if (pushOpener) {
				rightOpeners2.push(ch);
			} else if (isCloser(ch)) {
				// A closer reaches back to the earlier openers only while nothing from the
				// inserted text is still open; closers that match nothing are ignored.
				if (rightOpeners2.empty()) {
					if (!openers.empty() && isMatchingPair(openers.peek(), ch)) {
						openers.pop();
						removedClosers.add(ch);
					}
				} else if (isMatchingPair(rightOpeners2.peek(), ch)) {
					rightOpeners2.pop();
				}
			}
		}
	}

	// Deletes the leading closers of the line (skipping whitespace) that match toDelete in order.
	private static void deleteTypedClosers(CaretEditor editor, String currentLine, List<Character> toDelete) {
		if (toDelete.isEmpty()) {
			return;
		}
		// Offset from the caret to just past the last matched closer, so whitespace between
		// matched closers is deleted too but whitespace after the last is not.
		int lastCloser = 0;
		for (int i = 0, deleted = 0; i < currentLine.length(); ++i) {
			Character ch = currentLine.charAt(i);
			if (Character.isWhitespace(ch)) continue;
			if (ch.equals(toDelete.get(deleted))) {
				lastCloser = i + 1;
				++deleted;
				// Stopping here keeps toDelete.get from indexing past the end of the list.
				if (deleted == toDelete.size()) {
					break;
				}
			} else {
				break;
			}
		}
		if (lastCloser > 0) {
			editor.deleteCharsFromCaret(lastCloser);
		}
	}

	private static void closeAllOpeners(String toInsert, Stack<Character> openers) {
		for (int i = 0; i < toInsert.length(); ++i) {
			Character ch = toInsert.charAt(i);
			boolean pushOpener = isOpenerToPush(ch, openers);
			if (pushOpener) {
				openers.push(ch);
			} else if (isCloser(ch) && !openers.empty() && isMatchingPair(openers.peek(), ch)) {
				openers.pop();
			}
		}
	}

	private static boolean isMatchingPair(Character leftOpener, Character ch) {
		return ch.equals(pairs.get(leftOpener));
	}

	private static boolean isCloser(Character character) {
		return closers.contains(character);
	}

	/**
	 * True for any opener unless the top of the stack closes with this same character, which
	 * happens only for quotes; such a quote is then handled as a closer.
	 */
	private static boolean isOpenerToPush(Character ch, Stack<Character> leftOpeners) {
		if (pairs.containsKey(ch)) {
			if (!leftOpeners.empty()) {
				Character leftTop = leftOpeners.peek();
				if (!isMatchingPair(leftTop, ch)) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}
}
