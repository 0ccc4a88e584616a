/*
 * Enumerates four outcomes of a member check, with no behaviour attached.
 */
package com.obrolin.intellij.common.completion.textual;

public enum MemberCheckResult {
    UNKNOWN,
    INVALID,
    FULL_MATCH,
    PREFIX
}
