/*
 * Holds a user's profile and account details. Its getters turn a missing account block into empty
 * results instead of exceptions: an empty pack list, a null decrypt URL or first pack, and an
 * empty account name.
 */
package com.obrolin.intellij.common.auth;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserInfo {

  /**
   * UNKNOWN and INVALID carry identical data, so only reference identity distinguishes them.
   */
  static final UserInfo UNKNOWN = new UserInfo(false);
  static final UserInfo INVALID = new UserInfo(false);

  private boolean isVerified;

  UserInfo(boolean isVerified) {
    this.isVerified = isVerified;
  }

  /**
   * The no-argument constructor marks the instance as verified.
   */
  UserInfo() {
    this(true);
  }

  boolean isVerified() {
    return isVerified;
  }

  public String identifier;
  public String email;
  public String displayName;
  public String avatarUrl;
  public boolean hasTrackingAlias;
  public boolean justLoggedIn;
  public AccountInfo accountInfo;

  public String getEmail() {
    return email;
  }

  public List<String> getCodePacks() {
    if (accountInfo == null || accountInfo.packs == null) {
      return Collections.emptyList();
    }
    return accountInfo.packs;
  }

  @Nullable
  public String getDecryptURL() {
    if (accountInfo == null || accountInfo.decryptionUrl == null) {
      return null;
    }
    return accountInfo.decryptionUrl;
  }

  @Nullable
  public String getFirstPack() {
    if (accountInfo == null) {
      return null;
    }
    return accountInfo.firstPack();
  }

  /**
   * Prefers the account's display name and falls back to its name when that is null or empty. With
   * no account info the result is "", but it can still be null if the name itself is null.
   */
  public String getAccountName() {
    String accountName = "";
    if (accountInfo != null) {
      accountName = accountInfo.displayName;
      if (accountName == null || accountName.isEmpty()) {
        accountName = accountInfo.name;
      }
    }
    return accountName;
  }

  @NotNull
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append(identifier).append("\n");
    sb.append(email).append("\n");
    sb.append(displayName).append("\n");
    sb.append(avatarUrl).append("\n");
    sb.append(hasTrackingAlias).append("\n");
    sb.append(justLoggedIn).append("\n");
    if (accountInfo != null) {
      sb.append(accountInfo.toString());
    }
    return sb.toString();
  }
}
