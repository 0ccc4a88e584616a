/*
 * Builds HTTP requests whose body is a Payload serialized to JSON with Gson, and sends them
 * through an OkHttp client. Requests run either blocking (fireAndBuild and its string and object
 * variants) or queued (fireAndBuildAsync). One request builder per instance holds the URL and, by
 * default, a bearer Authorization header, and every header() call and build adds to that same
 * builder. Subclasses pass themselves as T so withClient and withProperty chain with the subclass
 * type; both create the payload on first use. A ResponseBuilder turns the Response into the result
 * while the response is still open.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.core.ObrolinProject;
import com.obrolin.intellij.common.utils.ObrolinUtils;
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
import java.util.Objects;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;
import org.jetbrains.annotations.NotNull;

public class EventBuilder<T extends EventBuilder> {
  private static final boolean EXTREME_DEBUG = false;
  private static final boolean TRACK_ALL_REQUESTS = false;
  private final static Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private static final boolean DELAY_REQUESTS_DEBUG_ONLY = false;

  private final OkHttpClient client;
  private final String url;
  protected Payload payload;
  /**
   * Shared and mutable: headers set here stay for every later request built from this instance,
   * and a header set twice under the same name keeps the last value.
   */
  private final Request.Builder myRequestBuilder;
  private final boolean isPost;

  public EventBuilder(OkHttpClient client, String url) {
    this(client, url, true, true);
  }

  /**
   * isPost picks a POST of the payload or a plain GET when fired. The token is read once here, so
   * a token that changes later does not reach this instance.
   */
  public EventBuilder(OkHttpClient client, String url, boolean isPost, boolean addAuthHeader) {
    myRequestBuilder = new Request.Builder().url(url);
    this.url = url;
    this.client = client;
    this.isPost = isPost;
    if (addAuthHeader) {
      header("Authorization", "bearer " + AssistantBridge.instance().getToken());
    }
  }

  private Request makeGetRequest() {
    return myRequestBuilder.get().build();
  }

  public String getUrl() {
    return this.url;
  }

  /**
   * With a payload, it is sent as a JSON body with an accept header. Without one, an empty form
   * body is posted so the request still uses POST.
   */
  private Request makeRequest() {
    if (payload != null) {
      header("accept", "application/json");
      String json = gson.toJson(payload);
      ObrolinUtils.LOG.debug("JSONBODY: " + json);
      final RequestBody body = RequestBody.create(JSON, json);
      return myRequestBuilder.post(body).build();
    } else {
      RequestBody body = new FormBody.Builder().build();
      return myRequestBuilder.post(body).build();
    }
  }

  @SneakyThrows
  public <E> E fireAndBuild(ResponseBuilder<E> builder) {
    final Request request = isPost ? makeRequest() : makeGetRequest();
    ObrolinUtils.LOG.debug("Firing as String " + request.url());
    ApplicationManager.getApplication().isDispatchThread();

    try (Response response = client.newCall(request).execute()) {
      return builder.build(response);
    } catch (IOException e) {
      AssistantBridge.instance().onFailedRequest(e, request);
      throw e;
    }
  }

  /**
   * Returns the raw body text whatever the status code, for example the error body of a 500
   * response.
   */
  public String fireAsString() {
    return fireAndBuild(new ResponseBuilder<String>() {
      @Override
      @SneakyThrows
      public String build(Response response) {
        return response.body().string();
      }
    });
  }

  public <E> E fireAsObject(Class<E> clazz) {
    final String string = fireAsString();
    return gson.fromJson(string, clazz);
  }

  /**
   * The callback runs on an OkHttp worker thread, not the caller's thread. It receives either a
   * result or an exception, never both. A non-2xx status becomes an IOException and the builder is
   * not called.
   */
  public <E> void fireAndBuildAsync(final ResponseBuilder<E> builder, final BiConsumer<E, Exception> callback) {
    final Request request = isPost ? makeRequest() : makeGetRequest();

    client.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        AssistantBridge.instance().onFailedRequest(e, request);
        callback.accept(null, e);
      }

      @Override
      public void onResponse(Call call, final Response response) throws IOException {
        // Marks that the callback already ran. An exception thrown inside the callback is then
        // rethrown instead of being passed to the callback a second time, while exceptions from
        // builder.build come before the flag is set and go to the callback.
        boolean delivered = false;
        try {
          if (!response.isSuccessful()) {
            IOException ioException = new IOException("Unexpected code " + response);
            delivered = true;
            callback.accept(null, ioException);
          } else {
            E result = builder.build(response);
            delivered = true;
            callback.accept(result, null);
          }
        } catch (Exception e) {
          if (delivered) {
            throw e;
          }
          callback.accept(null, e);
        } finally {
          // Releases the response even when the builder or the callback throws.
          response.close();
        }
      }
    });
  }

  /**
   * Fire-and-forget send. It goes out only when there is no payload or the payload allows sending,
   * and the outcome is discarded. Failed calls still reach onFailedRequest.
   */
  public void asStringAsync() {
    if (payload == null || payload.shouldBeSent()) {
      fireAndBuildAsync(new ResponseBuilder<Response>() {
        @Override
        public Response build(Response response) {
          return response;
        }
      }, new BiConsumer<Response, Exception>() {
        @Override
        public void accept(Response response, Exception e) {
        }
      });
    } else {
      ObrolinUtils.LOG.debug("Not sending payload");
    }
  }

  public void header(String name, String value) {
    myRequestBuilder.header(name, value);
  }

  /**
   * Equality depends only on the class and the payload. URL, client and headers are not compared,
   * so two builders for different URLs with equal payloads are equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (obj == null || getClass() != obj.getClass())
      return false;

    EventBuilder<?> that = (EventBuilder) obj;

    return Objects.equals(this.payload, that.payload);
  }

  @Override
  public int hashCode() {
    return payload != null ? payload.hashCode() : 0;
  }

  /**
   * Overwrites the payload's client fields with those of the project. The unchecked cast relies on
   * the subclass having declared itself as T.
   */
  public T withClient(@NotNull ObrolinProject project) {
    getOrCreatePayload().setClient(project);
    return (T) this;
  }

  protected Payload getOrCreatePayload() {
    if (payload == null) {
      payload = new Payload();
    }
    return payload;
  }

  public T withProperty(@NotNull String key, Object value) {
    getOrCreatePayload().setProperty(key, value);
    return (T) this;
  }

  /**
   * Behaves exactly like withProperty; the non-null rule comes only from the annotation.
   */
  public T withNonNullProperty(@NotNull String key, @NotNull Object value) {
    return withProperty(key, value);
  }
}
