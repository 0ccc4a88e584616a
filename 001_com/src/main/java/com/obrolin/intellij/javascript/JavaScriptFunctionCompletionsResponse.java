package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.completion.QueryResult;
import com.obrolin.intellij.common.model.Result;

import java.util.List;

public class JavaScriptFunctionCompletionsResponse implements QueryResult {

    public JavaScriptFunctionCompletionsResponse(Result result) {
        this.result = result;
    }

    private Result result;
    /**
     * Nothing here assigns functions, and the constructor sets only result. getFunctions() returns
     * null unless functions is filled when deserialized.
     */
    private List<JavaScriptFunctionCompletionBean> functions;

    public List<JavaScriptFunctionCompletionBean> getFunctions() {
        return functions;
    }

    public Result getResult() {
        return result;
    }
}
