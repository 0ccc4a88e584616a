/*
 * Turns a JSON response into PopularMethods through the Gson-based base builder. The base builder
 * is given a factory for an empty-result instance and the target class.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.requests.GsonResponseBuilder;
import com.obrolin.intellij.lean.assistant.model.PopularMethods;

public class PopularMethodsResponseBuilder extends GsonResponseBuilder<PopularMethods> {

    public PopularMethodsResponseBuilder() {
        super(() -> new PopularMethods(Result.EMPTY), PopularMethods.class);
    }

    @Override
    protected PopularMethods innerBuild(String json) {
        PopularMethods popularMethods = getGson().fromJson(json, getInstanceTypeToken().getType());

        // Copies the response's top-level fully qualified class name onto every member; skipped
        // when there are no members.
        if (popularMethods.hasMembers()) {
            popularMethods.getMembers().forEach(m -> m.setClassName(popularMethods.getFullyQualifiedClassName()));
        }

        return popularMethods;
    }
}
