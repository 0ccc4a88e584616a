// Stand-in for IntelliJ IDEA: a postfix template completion item.
package com.intellij.codeInsight.template.postfix.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public abstract class PostfixTemplateLookupElement extends LookupElement {
}
