// Stand-in for IntelliJ IDEA: a JavaScript object type as its members.
package com.intellij.lang.javascript.psi;

import java.util.List;

public interface JSRecordType extends JSType {
    List<CallSignature> getCallSignatures();

    List<TypeMember> getTypeMembers();

    interface TypeMember {
    }

    interface PropertySignature extends TypeMember {
        String getMemberName();
    }

    interface CallSignature extends TypeMember {
        JSFunctionType getFunctionType();
    }
}
