/*
 * Turns an HTTP response into a result object that records an outcome status and the response
 * time. A JSON body is parsed with Gson into the class given at construction. When there is
 * nothing to parse, a fresh instance from the supplier is returned, marked as ignored, error or
 * empty. Subclasses can replace the parsing in innerBuild.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.intellij.common.model.IMeasureableResult;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.okhttp3.Response;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.function.Supplier;

import lombok.SneakyThrows;

public class GsonResponseBuilder<T extends IMeasureableResult> implements ResponseBuilder<T> {
  private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
  private Supplier<T> instanceCreator;
  private TypeToken<T> instanceTypeToken;

  public GsonResponseBuilder(Supplier<T> instanceCreator, Class<T> clazz) {
    this.instanceCreator = instanceCreator;
    this.instanceTypeToken = TypeToken.of(clazz);
  }

  protected Gson getGson() {
    return gson;
  }

  protected TypeToken<T> getInstanceTypeToken() {
    return instanceTypeToken;
  }

  protected Supplier<T> getInstanceCreator() {
    return instanceCreator;
  }

  protected T innerBuild(String string) {
    return gson.fromJson(string, instanceTypeToken.getType());
  }

  @Override
  @SneakyThrows
  public final T build(Response response) {
    if (response.code() == 204) {
      T result = instanceCreator.get();
      result.setResult(Result.IGNORED);
      return result;
    }
    if (response.code() >= 400) {
      T result = instanceCreator.get();
      result.setResult(Result.ERROR);
      return result;
    }
    String body = response.body().string();
    ObrolinUtils.LOG.debug("Response: " + body);
    T result = innerBuild(body);
    if (result != null) {
      result.setResult(Result.SUCCESS);
    } else {
      result = instanceCreator.get();
      result.setResult(Result.EMPTY);
    }
    // Uses OkHttp's send and receive timestamps; sent at 1000 ms and received at 1250 ms gives
    // 250.
    final long responseTimeMs = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
    result.setMeasurementValue(responseTimeMs);
    return result;
  }
}
