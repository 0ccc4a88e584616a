package com.obrolin.intellij.common.auth;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The account part of the user info the server returns (filled by Gson).
 */
public class AccountInfo {

  public String name;
  public String displayName;
  public List<String> packs;
  public String decryptionUrl;

  /**
   * Null when the account has no code packs.
   */
  @Nullable
  public String firstPack() {
    return packs == null || packs.isEmpty() ? null : packs.get(0);
  }

  @NotNull
  @Override
  public String toString() {
    return name + "\n" + displayName + "\n" + packs + "\n" + decryptionUrl;
  }
}
