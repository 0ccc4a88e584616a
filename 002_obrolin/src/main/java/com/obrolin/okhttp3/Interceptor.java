package com.obrolin.okhttp3;

import java.io.IOException;

/**
 * Observes, modifies, and potentially short-circuits requests going out and the
 * corresponding responses coming back in. Typically interceptors add, remove, or
 * transform headers on the request or response.
 */
public interface Interceptor {
  /**
   * Returns the response for the chain's request, either by calling proceed or by producing one
   * directly.
   */
  Response intercept(Chain chain) throws IOException;

  interface Chain {
    Request request();

    /**
     * Passes the request to the next link in the chain and returns its response.
     */
    Response proceed(Request request) throws IOException;

    /**
     * Returns the connection the request will be executed on. This is only available in the chains
     * of network interceptors; for application interceptors this is always null.
     */
    Connection connection();
  }
}
