/*
 * Identifies a method call by its signature alone, so two instances are equal and hash alike
 * exactly when their signatures are equal. This lets it serve as a frequency map key. The
 * signature may be null, in which case the class name is null too.
 */
package com.obrolin.intellij.lean.local.contexts;

import com.obrolin.intellij.common.model.MethodSignature;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public class SignatureOnlyContext implements MethodCallInContext {

    protected final MethodSignature signature;

    public SignatureOnlyContext(@Nullable MethodSignature signature) {
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is used rather than instanceof, so an instance of a subclass never equals a
        // plain SignatureOnlyContext, even with the same signature.
        if (o == null || getClass() != o.getClass()) return false;
        SignatureOnlyContext that = (SignatureOnlyContext) o;
        return Objects.equals(signature, that.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(signature);
    }

    @Override
    public String getQualifiedClassName() {
        // A call that did not resolve has no signature, and so no class.
        return this.signature == null ? null : this.signature.getTargetType().getFullyQualifiedName();
    }

    @Override
    public MethodSignature getSignature() {
        return this.signature;
    }

    @Override
    public String toString() {
        return "SignatureOnlyContext{" +
                "signature=" + signature +
                '}';
    }
}
