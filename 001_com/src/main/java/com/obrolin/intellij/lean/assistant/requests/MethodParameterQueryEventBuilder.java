/*
 * Fills a MethodParameterQueryPayload for a method-parameter query. withCrossRefParameters copies
 * names and type from a cross-reference item, and the other calls add the invocation context, the
 * passive flag and the actual parameters. Every call writes to the single payload created on first
 * use.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.completion.InvocationContext;
import com.obrolin.okhttp3.OkHttpClient;

public class MethodParameterQueryEventBuilder extends com.obrolin.intellij.common.requests.EventBuilder<MethodParameterQueryEventBuilder> {

    /**
     * Keeps the XRefItem itself as the focal item and stores its method parameters as the
     * signature candidates.
     */
    public MethodParameterQueryEventBuilder withCrossRefParameters(com.obrolin.intellij.lean.xref.XRefItem xref) {
        getOrCreatePayload().setClassName(xref.getClassName()).
                setFocalItem(xref).setQualifiedClassName(xref.getQualifiedClassName())
                .setMethodName(xref.getMethodName())
                .setType(xref.getType())
                .setSignatureCandidates(xref.getMethodParameters());
        return this;
    }

    public MethodParameterQueryEventBuilder withInvocationContext(InvocationContext context) {
        getOrCreatePayload().setContext(context);
        return this;
    }

    public MethodParameterQueryEventBuilder setPassive(boolean isPassive) {
        getOrCreatePayload().setPassive(isPassive);
        return this;
    }

    /**
     * Returns void, so it ends a call chain; the payload's addParameter decides which names are
     * kept.
     */
    public void addParameter(com.obrolin.intellij.lean.xref.Type type, String name) {
        getOrCreatePayload().addParameter(type, name);
    }

    public MethodParameterQueryEventBuilder(OkHttpClient okHttpClient, String apiEndPoint) {
        super(okHttpClient, apiEndPoint);
    }

    // defers payload allocation until really needed
    @Override
    public MethodParameterQueryPayload getOrCreatePayload() {
        if (payload == null) {
            payload = new MethodParameterQueryPayload();
        }
        return (MethodParameterQueryPayload) payload;
    }

}
