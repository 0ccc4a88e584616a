// Stand-in for IntelliJ IDEA: a completion item that expands a live template.
package com.intellij.codeInsight.template.impl;

import com.intellij.codeInsight.completion.InsertionContext;

public class LiveTemplateLookupElementImpl {
    public LiveTemplateLookupElementImpl(TemplateImpl template, boolean sudden) {
    }

    public void handleInsert(InsertionContext context) {
    }
}
