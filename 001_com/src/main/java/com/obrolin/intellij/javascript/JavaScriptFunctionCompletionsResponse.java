/*
 * Pairs a query Result with the JavaScript function completions returned for it. The constructor
 * sets only the result, so an instance built directly reports an empty function list.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.completion.QueryResult;
import com.obrolin.intellij.common.model.Result;

import java.util.Collections;
import java.util.List;

public class JavaScriptFunctionCompletionsResponse implements QueryResult {

    public JavaScriptFunctionCompletionsResponse(Result result) {
        this.result = result;
    }

    private Result result;
    /**
     * Filled only when deserialized; getFunctions() reads a missing list as empty.
     */
    private List<JavaScriptFunctionCompletionBean> functions;

    public List<JavaScriptFunctionCompletionBean> getFunctions() {
        return functions == null ? Collections.emptyList() : functions;
    }

    public Result getResult() {
        return result;
    }
}
