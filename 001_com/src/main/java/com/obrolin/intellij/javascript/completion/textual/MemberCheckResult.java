/*
 * Enumerates four member-check outcomes: unknown, invalid, full match, prefix.
 */
package com.obrolin.intellij.javascript.completion.textual;

public enum MemberCheckResult {
  UNKNOWN, INVALID, FULL_MATCH, PREFIX
}
