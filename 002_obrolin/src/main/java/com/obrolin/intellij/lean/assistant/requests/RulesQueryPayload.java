/*
 * Carries a sanitized file for a rules query; kind is always rulesQuery, and setFile stores the
 * file that getTree returns.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.requests.Payload;
import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;

public class RulesQueryPayload extends Payload {

    private final String kind ="rulesQuery";
    private SanitizedFile tree;
    public String getKind() {
        return kind;
    }
    public SanitizedFile getTree() {
        return tree;
    }

    public void setFile(SanitizedFile tree) {
        this.tree = tree;
    }
}
