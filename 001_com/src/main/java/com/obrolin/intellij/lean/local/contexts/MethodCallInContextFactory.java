/*
 * Builds the context used as a histogram key; the context it returns wraps only the target
 * signature.
 */
package com.obrolin.intellij.lean.local.contexts;

import com.obrolin.intellij.common.model.MethodSignature;
import com.obrolin.intellij.lean.xref.XRefItem;

public class MethodCallInContextFactory {

    public static MethodCallInContext make(XRefItem methodCall, MethodSignature targetSignature){
        return new SignatureOnlyContext(targetSignature);
    }

}
