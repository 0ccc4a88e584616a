/*
 * Builds and sends plugin event requests over OkHttp. The constructor fixes the URL, the method
 * and an optional bearer token. Subclasses fill a payload through fluent with* calls, and a fire
 * method serializes it to JSON with Gson and either blocks for the response or passes it to a
 * callback. The request builder is reused on each fire, so headers set earlier persist. T is the
 * concrete subclass, so inherited with* calls keep chaining on that type.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.core.ObrolinProject;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.okhttp3.Call;
import com.obrolin.okhttp3.Callback;
import com.obrolin.okhttp3.FormBody;
import com.obrolin.okhttp3.MediaType;
import com.obrolin.okhttp3.OkHttpClient;
import com.obrolin.okhttp3.Request;
import com.obrolin.okhttp3.RequestBody;
import com.obrolin.okhttp3.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.intellij.openapi.application.ApplicationManager;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class EventBuilder<T extends EventBuilder> {

    private static final boolean EXTREME_DEBUG = false;
    private static final boolean TRACK_ALL_REQUESTS = false;
    /**
     * HTML escaping is off, so characters such as < > & in strings are written literally rather
     * than as unicode escapes.
     */
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final boolean DELAY_REQUESTS_DEBUG_ONLY = false;
    private final OkHttpClient client;
    Payload payload;
    private final Request.Builder myRequestBuilder;
    private final boolean isPost;

    public EventBuilder(final OkHttpClient client, final String eventKind) {
        this(client, eventKind, true, true);
    }

    /**
     * eventKind serves as the request URL. The token is read once here, so a later token change
     * does not reach this builder.
     */
    public EventBuilder(final OkHttpClient client, final String eventKind, final boolean isPost, final boolean useToken) {
        myRequestBuilder = new Request.Builder().url(eventKind);
        this.client = client;
        this.isPost = isPost;

        if (useToken) {
            header("Authorization", "bearer " + AssistantBridge.instance().getToken());
        }
    }


    private Request makeGetRequest() {
        return myRequestBuilder.get().build();
    }

    private Request makeRequest() {
        // header replaces any same-named value, so repeated fires do not duplicate the accept
        // header. The empty form body is there because OkHttp refuses a POST without a body.
        if (payload != null) {
            header("accept", "application/json");
            String jsonBody = gson.toJson(payload);
            ObrolinUtils.LOG.debug("JSONBODY: " + jsonBody);

            RequestBody body = RequestBody.create(JSON, jsonBody);
            return myRequestBuilder.post(body).build();
        } else {
            // No payload: send an empty form body
            RequestBody body = new FormBody.Builder().build();
            return myRequestBuilder.post(body).build();
        }

    }

    /**
     * Blocks until the call ends and closes the response once the builder returns, so the builder
     * must read what it needs inside build. An IOException from the call or from the builder is
     * reported to AssistantBridge and rethrown. Error status codes pass through to the builder
     * unchecked.
     */
    public <E> E fireAndBuild(final ResponseBuilder<E> builder) throws IOException {
        final Request request;
        request = isPost ? makeRequest() : makeGetRequest();
        ObrolinUtils.LOG.debug("Firing as String " + request.url());

        if (ApplicationManager.getApplication().isDispatchThread()) {
        }
        try (Response response = client.newCall(request).execute()) {
            return builder.build(response);
        } catch (IOException e) {
            AssistantBridge.instance().onFailedRequest(e);
            throw e;
        }
    }

    public String fireAsString() throws IOException {
        return fireAndBuild(response -> response.body().string());
    }

    public <E> E fireAsObject(final Class<E> classOfE) throws IOException {
        String response = fireAsString();
        return gson.fromJson(response, classOfE);
    }


    /**
     * Runs on OkHttp's threads; the callback gets either a result with a null exception, or a null
     * result with the exception.
     */
    public <E> void fireAndBuildAsync(final ResponseBuilder<E> builder, final BiConsumer<E, Exception> callback) {
        final Request request = isPost ? makeRequest() : makeGetRequest();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                AssistantBridge.instance().onFailedRequest(e);
                callback.accept(null, e);
            }

            @Override
            public void onResponse(final Call call, final Response response) throws IOException {
                // Set once the callback has run, so an exception thrown by the callback itself is
                // rethrown rather than fed back to it a second time. Builder failures, raised
                // before delivery, do reach the callback.
                boolean delivered = false;
                try {
                    // Non-2xx responses become an IOException naming the response, and the builder
                    // is skipped.
                    if (!response.isSuccessful()) {
                        IOException e = new IOException("Unexpected code " + response);
                        delivered = true;
                        callback.accept(null, e);
                    } else {
                        E result = builder.build(response);
                        delivered = true;
                        callback.accept(result, null);
                    }
                } catch (RuntimeException | IOException e) {
                    if (delivered) {
                        throw e;
                    }
                    callback.accept(null, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Fire-and-forget: the builder returns the Response unread, the callback ignores it, and the
     * finally block closes it.
     */
    public void asStringAsync() {
        fireAndBuildAsync(response -> response, (o, e) -> {
        });
    }

    public void header(final String key, final String value) {
        myRequestBuilder.header(key, value);
    }


    /**
     * Equality and hashCode use only the runtime class and the payload, ignoring URL, method and
     * headers.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final EventBuilder<?> that = (EventBuilder<?>) o;

        return payload != null ? payload.equals(that.payload) : that.payload == null;
    }

    @Override
    public int hashCode() {
        return payload != null ? payload.hashCode() : 0;
    }

    public T withClient(@NotNull final ObrolinProject project) {
        getOrCreatePayload().setClient(project);
        return (T) this;
    }

    /**
     * Subclasses override this with their own payload type, so the inherited withClient fills that
     * type.
     */
    protected Payload getOrCreatePayload() {
        if (payload == null) {
            payload = new Payload();
        }
        return payload;
    }
}
