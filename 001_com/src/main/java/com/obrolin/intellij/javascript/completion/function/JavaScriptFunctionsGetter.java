package com.obrolin.intellij.javascript.completion.function;

import com.obrolin.intellij.common.completion.CompletionGetterHelper;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.javascript.JavaScriptEventBuilders;
import com.obrolin.intellij.javascript.JavaScriptFunctionCompletionBean;
import com.obrolin.intellij.javascript.JavaScriptFunctionCompletionsResponse;
import com.obrolin.intellij.javascript.NamedType;

import java.util.Map;
import java.util.stream.Collectors;

public class JavaScriptFunctionsGetter {

    /**
     * Requests are keyed by EventBuilder::getUrl. A failed request (fireAsObject throws its
     * IOException undeclared) is logged and becomes an ERROR response instead of propagating, and
     * the last supplier builds an EMPTY response.
     */
    private static final CompletionGetterHelper<String, EventBuilder, JavaScriptFunctionCompletionsResponse> helper = CompletionGetterHelper.newInstance(EventBuilder::getUrl,
            eventBuilder -> {
                try {
                    return (JavaScriptFunctionCompletionsResponse) eventBuilder.fireAsObject(JavaScriptFunctionCompletionsResponse.class);
                } catch (Exception e) {
                    ObrolinUtils.LOG.warn("Failed to fetch functions", e);
                    return new JavaScriptFunctionCompletionsResponse(Result.ERROR);
                }
            }, () -> new JavaScriptFunctionCompletionsResponse(Result.EMPTY));


    /**
     * The wait is 200 only when the popup is set to wait for a response, and 1 otherwise.
     */
    public static final int TIMEOUT = ObrolinUtils.isWaitForResponseInPopup() ? 200 : 1;

    static Map<String, JavaScriptFunctionCompletionBean> getCompletions(NamedType namedType, boolean isStatic) {
        EventBuilder query = buildQuery(namedType, isStatic);

        JavaScriptFunctionCompletionsResponse functionsResponse = helper.getCompletions(query, TIMEOUT);

        // Add location based on their order in the response
        int location = 0;
        // Positions are stored on the beans before they go into the unordered map, so each bean
        // still records its place in the response, e.g. the third function gets location 2.
        for (JavaScriptFunctionCompletionBean bean : functionsResponse.getFunctions()) {
            bean.setLocation(location++);
        }

        // Of two functions with the same display text, the first one in the response is kept.
        return functionsResponse.getFunctions().stream()
                .collect(Collectors.toMap(JavaScriptFunctionCompletionBean::getDisplayText, functionCompletionBean -> functionCompletionBean,
                        (first, second) -> first));
    }

    private static EventBuilder buildQuery(NamedType namedType, boolean isStatic) {
        return JavaScriptEventBuilders.buildJavaScriptMethodCompletionRequest(isStatic, namedType.moduleName(), namedType.className());
    }

    public static void addToCache(NamedType namedType, boolean isStatic) {
        // This builds the same query as getCompletions, so a later lookup with the same type and
        // flag finds this entry.
        EventBuilder query = buildQuery(namedType, isStatic);
        helper.addToCache(query);
    }

}
