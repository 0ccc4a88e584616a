/*
 * A call context keyed by both the XRefItem describing the call and the target signature. equals
 * and hashCode combine both fields, so two calls to one signature with different items count
 * separately. getNameWithParameters falls back to the item's class and method names when the
 * signature is null.
 */
package com.obrolin.intellij.lean.local.contexts;

import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.lean.xref.XRefItem;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignatureAndItemContext extends SignatureOnlyContext {
    private final XRefItem item;

    /**
     * The item is required, and getNameWithParameters relies on it when the signature is null; the
     * signature may be null.
     */
    protected SignatureAndItemContext(@NotNull XRefItem item, @Nullable MethodSignature signature) {
        super(signature);
        this.item = item;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes means a SignatureOnlyContext or a subclass instance never equals
        // this, even with the same signature.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SignatureAndItemContext that = (SignatureAndItemContext) o;
        return Objects.equals(item, that.item) &&
                Objects.equals(signature, that.signature) ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, signature);
    }

    public XRefItem getItem() {
        return item;
    }

    @Override
    public MethodSignature getSignature(){
        return signature;
    }

    /**
     * With a null signature, class "Foo" and method "bar", this returns "Foo:bar".
     */
    public String  getNameWithParameters(){
        if (signature != null){
            return signature.getSignatureString();
        }
        return item.getClassName() + ":" + item.getMethodName();
    }

    @Override
    public String toString() {
        return "MethodCallInContext{" +
                "item=" + item +
                ", signature=" + signature +
                '}';
    }
}
