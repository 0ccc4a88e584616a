/*
 * Holds a user's profile fields and optional account details, with accessors that fall back to an
 * empty list, null or an empty string when account details are absent. Instances count as verified
 * unless built with false.
 */
package com.obrolin.intellij.lean.assistant.auth;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserInfo {
    /**
     * UNKNOWN and INVALID hold the same unverified state, so code can tell them apart only by
     * reference.
     */
    static final UserInfo UNKNOWN = new UserInfo(false);
    static final UserInfo INVALID = new UserInfo(false);
    private boolean isVerified;
    public String identifier;
    public String email;
    public String displayName;
    public String avatarUrl;
    public boolean hasTrackingAlias;
    public boolean justLoggedIn;
    public AccountInfo accountInfo;

    /**
     * Instances built without arguments count as verified.
     */
    UserInfo() {
        this(true);
    }

    UserInfo(boolean isVerified) {
        this.isVerified = isVerified;
    }

    boolean isVerified() {
        return isVerified;
    }

    public String getEmail() {
        return email;
    }

    public List<String> getCodePacks() {
        // Returns the account's own list rather than a copy, and an immutable empty list when
        // either level is null.
        if (accountInfo != null && accountInfo.packs != null) {
            return accountInfo.packs;
        }
        return Collections.emptyList();
    }

    @Nullable
    public String getDecryptURL() {
        if (accountInfo != null && accountInfo.decryptionUrl != null)
            return accountInfo.decryptionUrl;
        return null;
    }

    @Nullable
    public String getFirstPack() {
        return accountInfo != null ? accountInfo.firstPack() : null;
    }

    public String getAccountName() {
        return accountInfo != null ? accountInfo.name : "";
    }

    /**
     * Writes each profile field on its own line, printing null for unset ones, then appends the
     * account details if present.
     */
    @Override
    @NotNull
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(identifier).append("\n");
        sb.append(email).append("\n");
        sb.append(displayName).append("\n");
        sb.append(avatarUrl).append("\n");
        sb.append(hasTrackingAlias).append("\n");
        sb.append(justLoggedIn).append("\n");

        if (accountInfo != null) {
            sb.append(accountInfo.toString());
        }

        String s = sb.toString();

        return s;
    }
}
