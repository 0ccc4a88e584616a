// Stand-in for IntelliJ IDEA: a completion variant for an object under a lookup string.
package com.intellij.codeInsight.lookup;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.psi.PsiElement;

import javax.swing.Icon;

public final class LookupElementBuilder extends LookupElement {
    private final Object object;
    private final String lookupString;
    private InsertHandler<LookupElement> insertHandler;
    private String presentableText;
    private String tailText;
    private String typeText;
    private Icon icon;
    private boolean bold;
    private java.awt.Color itemTextForeground;

    private LookupElementBuilder(Object object, String lookupString) {
        this.object = object;
        this.lookupString = lookupString;
    }

    public static LookupElementBuilder create(String lookupString) {
        return new LookupElementBuilder(lookupString, lookupString);
    }

    public static LookupElementBuilder create(com.intellij.psi.PsiNamedElement element) {
        return new LookupElementBuilder(element, element.getName());
    }

    public static LookupElementBuilder create(Object object, String lookupString) {
        return new LookupElementBuilder(object, lookupString);
    }

    private LookupElementBuilder copy() {
        LookupElementBuilder b = new LookupElementBuilder(object, lookupString);
        b.insertHandler = insertHandler;
        b.presentableText = presentableText;
        b.tailText = tailText;
        b.typeText = typeText;
        b.icon = icon;
        b.bold = bold;
        b.itemTextForeground = itemTextForeground;
        return b;
    }

    public LookupElementBuilder withInsertHandler(InsertHandler<LookupElement> insertHandler) {
        LookupElementBuilder b = copy();
        b.insertHandler = insertHandler;
        return b;
    }

    public LookupElementBuilder withPresentableText(String presentableText) {
        LookupElementBuilder b = copy();
        b.presentableText = presentableText;
        return b;
    }

    public LookupElementBuilder withTailText(String tailText) {
        return withTailText(tailText, false);
    }

    /**
     * The grayed flag is ignored here and renderElement always draws the tail grayed, while the
     * platform keeps the flag.
     */
    public LookupElementBuilder withTailText(String tailText, boolean grayed) {
        LookupElementBuilder b = copy();
        b.tailText = tailText;
        return b;
    }

    public LookupElementBuilder withTypeText(String typeText) {
        LookupElementBuilder b = copy();
        b.typeText = typeText;
        return b;
    }

    public LookupElementBuilder withIcon(Icon icon) {
        LookupElementBuilder b = copy();
        b.icon = icon;
        return b;
    }

    public LookupElementBuilder withItemTextForeground(java.awt.Color color) {
        LookupElementBuilder b = copy();
        b.itemTextForeground = color;
        return b;
    }

    public LookupElementBuilder bold() {
        LookupElementBuilder b = copy();
        b.bold = true;
        return b;
    }

    @Override
    public String getLookupString() {
        return lookupString;
    }

    @Override
    public Object getObject() {
        return object;
    }

    @Override
    public PsiElement getPsiElement() {
        return object instanceof PsiElement ? (PsiElement) object : null;
    }

    public InsertHandler<LookupElement> getInsertHandler() {
        return insertHandler;
    }

    @Override
    public void handleInsert(InsertionContext context) {
        if (insertHandler != null) insertHandler.handleInsert(context, this);
    }

    @Override
    public void renderElement(LookupElementPresentation presentation) {
        presentation.setItemText(presentableText != null ? presentableText : lookupString);
        if (tailText != null) presentation.appendTailText(tailText, true);
        presentation.setTypeText(typeText);
        presentation.setIcon(icon);
        presentation.setItemTextBold(bold);
        presentation.setItemTextForeground(itemTextForeground);
    }

    public LookupElementBuilder withBoldness(boolean bold) {
        LookupElementBuilder b = copy();
        b.bold = bold;
        return b;
    }
}
