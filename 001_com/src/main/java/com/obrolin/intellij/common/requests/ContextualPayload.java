/*
 * Lets a payload report context class and invocation counts, possibly absent.
 */
package com.obrolin.intellij.common.requests;

import java.util.Optional;

public interface ContextualPayload {
    Optional<Integer> numberOfClassesInContext();
    Optional<Integer> numberOfInvocations();
}
