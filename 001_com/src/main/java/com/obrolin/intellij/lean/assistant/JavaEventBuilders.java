/*
 * Builds browser URLs and HTTP request builders that all point at the server base from
 * AssistantBridge.AssistantConnector.getBase(). The executeQuery overloads open a web page in the
 * browser and then send a usage event. The other factories return builders for the caller to
 * configure and send, each using the shared OkHttpClient from AssistantBridge. postQuery and
 * buildMethodParameterQuery return null when the bridge reports it is not alive, so their callers
 * must check the result.
 */
package com.obrolin.intellij.lean.assistant;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.requests.EventBuilder;
import com.obrolin.intellij.common.requests.IdeMessageEventBuilder;
import com.obrolin.intellij.common.requests.StoriesEventBuilder;
import com.obrolin.intellij.common.utils.BrowserUtils;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.lean.assistant.requests.MethodParameterQueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.requests.RulesQueryEventBuilder;
import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.obrolin.okhttp3.OkHttpClient;
import com.google.common.base.Strings;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JavaEventBuilders {
    public static final String STORIES_V2_ENDPOINT = "/api/assistant/stories/v2";

    public static void executeQuery(QueryEventBuilder queryBuilder) {
        executeQuery(queryBuilder, null);
    }

    /**
     * The path depends on the payload. A method name gives /code/java/methods/<class>/<method>, a
     * class name alone gives /code/java/classes/<class>, and neither leaves plain /code. For
     * example, class java.util.List with method add yields base +
     * "/code/java/methods/java.util.List/add?openFrom=IDE_plugin_<version>". Names go into the
     * path unencoded, while source is URL-encoded and added only when it is non-empty.
     */
    public static void executeQuery(QueryEventBuilder queryBuilder, @Nullable String source) {
        final String className = queryBuilder.getPayload().getQualifiedClassName();
        final String methodName = queryBuilder.getPayload().getMethodName();
        //build url
        StringBuilder urlBuilder = new StringBuilder(AssistantBridge.AssistantConnector.getBase()).append("/code");
        if (methodName != null) {
            urlBuilder.append("/java/methods/").append(className).append("/").append(methodName);
        } else if (className != null) {
            urlBuilder.append("/java/classes/").append(className);
        }
        urlBuilder.append("?openFrom=IDE_plugin_").append(ObrolinUtils.getPluginVersion());
        if (StringUtil.isNotEmpty(source)) {
            urlBuilder.append("&source=").append(URLEncoder.encode(source, StandardCharsets.UTF_8));
        }
        // The page opens first, and the usage event goes out afterwards; its return value is
        // ignored.
        BrowserUtils.openBrowserAtURL(urlBuilder.toString());
        //send usage data in background
        queryBuilder.asStringAsync();
    }

    /**
     * URLEncoder turns spaces into "+", which a path segment would keep as a literal plus, so each
     * "+" becomes "%20". For example, "read file" becomes /code/query/read%20file. Any
     * RuntimeException is logged as a warning and swallowed, so this method never throws one to
     * its caller.
     */
    public static void executeQuery(String query, @Nullable Project project) {
        try {
            IdeMessageEventBuilder eventBuilder = AssistantBridge.instance().getIdeMessageEventBuilder("query_suggestion", project).withProperty("searchQuery", query);
            StringBuilder urlBuilder = new StringBuilder(AssistantBridge.AssistantConnector.getBase()).append("/code/query/").append(URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20")).append("?openFrom=IDE_plugin_").append(ObrolinUtils.getPluginVersion());
            BrowserUtils.openBrowserAtURL(urlBuilder.toString());
            eventBuilder.asStringAsync();
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Error in Obrolin search from completions popup", e);
        }
    }

    private static OkHttpClient client() {
        return AssistantBridge.instance().client();
    }

    /**
     * Targets the default stories v2 endpoint; the overload below accepts any path relative to the
     * base.
     */
    public static StoriesEventBuilder storiesEventBuilder() {
        return new StoriesEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + STORIES_V2_ENDPOINT);
    }

    public static StoriesEventBuilder storiesEventBuilder(@NotNull String relativeEndPoint) {
        return new StoriesEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + relativeEndPoint);
    }

    /**
     * A null or empty methodName records a class entry; otherwise the entry is a method of that
     * class.
     */
    public static StoriesEventBuilder storiesEventBuilder(@NotNull String className, @NotNull String qualifiedClassName, @Nullable String methodName) {
        StoriesEventBuilder builder = storiesEventBuilder();
        if (Strings.isNullOrEmpty(methodName)) {
            builder.addClass(className, qualifiedClassName);
        } else {
            builder.addMethod(methodName, className, qualifiedClassName);
        }
        return builder;
    }

    /**
     * The qualified class name goes into the path as is, and the result count is fixed at 10 by
     * the query string.
     */
    public static EventBuilder<?> popularItemsEventBuilder(@NotNull String qualifiedClassName) {
        return new EventBuilder<>(client(), AssistantBridge.AssistantConnector.getBase() + "/api/assistant/class/" + qualifiedClassName + "/popular-items?limit=10", false, true);
    }

    public static EventBuilder<?> popularMethodsEventBuilder(@NotNull String qualifiedClassName) {
        return new EventBuilder<>(client(), AssistantBridge.AssistantConnector.getBase() + "/api/assistant/class/" + qualifiedClassName + "/methods?limit=10", false, true);
    }

    /**
     * Unlike postQueryBuilder, this checks isAlive first and returns null when the bridge is down.
     */
    public static QueryEventBuilder postQuery(@NotNull String relativeEndPoint) {
        ObrolinUtils.LOG.debug("Creating POST for " + relativeEndPoint);
        if (!AssistantBridge.instance().isAlive())
            return null;
        return postQueryBuilder(relativeEndPoint);
    }

    public static QueryEventBuilder postQueryBuilder(@NotNull String relativeEndPoint) {
        return new QueryEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + relativeEndPoint);
    }

    /**
     * Adds an Accept: application/json header and returns the same builder, so the call can be
     * chained.
     */
    private static <T extends EventBuilder> T setupJsonRequest(T eventBuilder) {
        eventBuilder.header("accept", "application/json");
        return eventBuilder;
    }

    /**
     * Sends the sanitized file to the rules inspection endpoint and asks for a JSON response.
     */
    public static RulesQueryEventBuilder buildRulesQueryRequest(SanitizedFile sanitizedFile) {
        RulesQueryEventBuilder rulesQueryEventBuilder = new RulesQueryEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + "/api/rules/engine/inspectTree");
        rulesQueryEventBuilder.withFile(sanitizedFile);
        return setupJsonRequest(rulesQueryEventBuilder);
    }

    public static EventBuilder<?> storyCompletionsEventBuilder(@NotNull String endPoint) {
        return new EventBuilder<>(client(), AssistantBridge.AssistantConnector.getBase() + endPoint);
    }

    /**
     * Returns null when the bridge is not alive; otherwise returns a builder for the
     * method-parameter completions endpoint.
     */
    @Nullable
    public static MethodParameterQueryEventBuilder buildMethodParameterQuery() {
        if (!AssistantBridge.instance().isAlive())
            return null;
        return new MethodParameterQueryEventBuilder(client(), AssistantBridge.AssistantConnector.getBase() + "/api/completions/methodParameter");
    }
}
