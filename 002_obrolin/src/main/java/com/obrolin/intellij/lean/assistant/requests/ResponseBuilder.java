/*
 * Turns an HTTP response into a value of type E.
 */
package com.obrolin.intellij.lean.assistant.requests;

import com.obrolin.okhttp3.Response;

import java.io.IOException;

public interface ResponseBuilder<E> {
  E build(Response response) throws IOException;
}
