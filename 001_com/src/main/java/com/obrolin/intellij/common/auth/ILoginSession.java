package com.obrolin.intellij.common.auth;

/**
 * One attempt to sign in; LoginState starts it.
 */
public interface ILoginSession {

  /**
   * Sends the user to the browser to sign in.
   */
  void gotoLogin();
}
