/*
 * Result of a handshake. success() is true only for Success, and the failure variants let callers
 * tell why the handshake failed.
 */
package com.obrolin.intellij.common.responses;

import java.io.IOException;
import java.util.Optional;

public interface HandshakeResult {
  /**
   * Both token constants are separate lambda instances that return false, so only identity tells
   * them apart.
   */
  static HandshakeResult INVALID_TOKEN = () -> false;
  static HandshakeResult UNVERIFIED_TOKEN = () -> false;

  /**
   * Leaves pid unset, so pid() on the result is empty.
   */
  static Success successOf(String userId, String userEmail) {
    return new Success(null, userId, userEmail);
  }

  boolean success();

  class Success implements HandshakeResult {

    private final Integer pid;
    private final String userId;
    private final String userEmail;

    Success(Integer pid, String userId, String userEmail) {
      this.pid = pid;
      this.userId = userId;
      this.userEmail = userEmail;
    }

    /**
     * Each accessor wraps a nullable field, so an absent value comes back as an empty Optional
     * rather than null.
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

  /**
   * Keeps the underlying IOException so callers can report the cause.
   */
  class CommunicationError implements HandshakeResult {
    private final IOException error;

    public CommunicationError(IOException error) {
      this.error = error;
    }

    @Override
    public boolean success() {
      return false;
    }

    public IOException error() {
      return error;
    }
  }
}
