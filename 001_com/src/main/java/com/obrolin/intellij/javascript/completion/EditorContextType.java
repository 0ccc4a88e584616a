/*
 * Adapts a JS type into a member-name view for completion. It converts the type to a record type
 * once and lists the names of its property signatures, and it carries whether the type was a
 * guess.
 */
package com.obrolin.intellij.javascript.completion;

import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSType;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class EditorContextType implements Type {

    private JSRecordType recordType;
    private final boolean isGuess;

    public EditorContextType(JSType t, boolean isGuess) {
        // The record form is computed once here, and memberNames reads it on every call.
        this.recordType = t.asRecordType();
        this.isGuess = isGuess;
    }

    @Override
    public boolean isGuess() {
        return isGuess;
    }

    @Override
    public List<String> memberNames() {
        // Keeps only property-signature members, drops duplicate names and keeps the first-seen
        // order.
        return recordType.getTypeMembers().stream()
                .map(EditorContextType::nameOf)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Members of any other kind give no name and are filtered out.
     */
    private static Optional<String> nameOf(JSRecordType.TypeMember typeMember) {
        if (typeMember instanceof JSRecordType.PropertySignature) {
            return Optional.of(((JSRecordType.PropertySignature) typeMember).getMemberName());
        }
        else {
            return Optional.empty();
        }
    }

}
