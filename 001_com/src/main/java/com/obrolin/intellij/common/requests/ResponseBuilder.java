/*
 * Converts an HTTP response into a typed result, possibly throwing IOException.
 */
package com.obrolin.intellij.common.requests;

import com.obrolin.okhttp3.Response;

import java.io.IOException;

public interface ResponseBuilder<E> {
  E build(Response response) throws IOException;
}
