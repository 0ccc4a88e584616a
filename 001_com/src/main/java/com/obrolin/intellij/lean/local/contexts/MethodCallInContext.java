/*
 * Exposes an observed method call's signature and the qualified name of its class, and is
 * serializable.
 */
package com.obrolin.intellij.lean.local.contexts;

import com.obrolin.intellij.common.model.MethodSignature;

import java.io.Serializable;

public interface MethodCallInContext extends Serializable {

    String getQualifiedClassName();

    MethodSignature getSignature();
}
