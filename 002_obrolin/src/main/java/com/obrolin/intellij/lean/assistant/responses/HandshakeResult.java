/*
 * Models the outcome of a handshake as an interface whose one method reports success. Only the
 * Success variant returns true and carries optional process id, user id and email. Each other
 * constant or class returns false. The two token constants carry no data and differ only by
 * instance, while CommunicationError keeps the IOException that caused it.
 */
package com.obrolin.intellij.lean.assistant.responses;

import java.io.IOException;
import java.util.Optional;

public interface HandshakeResult {

  boolean success();

  /**
   * Neither token constant carries data, so a caller can tell them apart only by reference.
   */
  HandshakeResult INVALID_TOKEN = () -> false;

  HandshakeResult UNVERIFIED_TOKEN = () -> false;

  /**
   * The factory always passes a null pid, so pid() on its result is empty.
   */
  static Success successOf(final String userId, final String userEmail) {
    return new Success(null, userId, userEmail);
  }

  class Success implements HandshakeResult {

    private final Integer pid;
    private final String userId;
    private final String userEmail;

    Success(final Integer pid, final String userId, final String userEmail) {
      this.pid = pid;
      this.userId = userId;
      this.userEmail = userEmail;
    }

    /**
     * Nullable fields are wrapped with Optional.ofNullable, so a missing value comes back as an
     * empty Optional rather than null.
     */
    public Optional<Integer> pid() {
      return Optional.ofNullable(pid);
    }

    public Optional<String> userId() {
      return Optional.ofNullable(userId);
    }

    public Optional<String> userEmail() {
      return Optional.ofNullable(userEmail);
    }

    @Override
    public boolean success() {
      return true;
    }
  }

  class AssistantTooOld implements HandshakeResult {
    @Override
    public boolean success() {
      return false;
    }
  }

  class PluginTooOld implements HandshakeResult {
    @Override
    public boolean success() {
      return false;
    }
  }

  class CommunicationError implements HandshakeResult {

    private final IOException error;

    public CommunicationError(final IOException error) {
      this.error = error;
    }

    @Override
    public boolean success() {
      return false;
    }

    public IOException error() {
      return this.error;
    }
  }
}
