/*
 * Holds the account part of the user_info answer as Gson fills it; its getters give null or an
 * empty list when accountInfo or the pack list is missing.
 */
package com.obrolin.service.model;

import java.util.Collections;
import java.util.List;

/**
 * The signed-in user's account: its name, indexed code packs and decrypt service.
 */
public class UserInfo {
    /**
     * Has no accountInfo, so every getter gives null or an empty list.
     */
    public static final UserInfo UNKNOWN = new UserInfo();

    public AccountInfo accountInfo;

    public static class AccountInfo {
        public String name;
        public List<String> packs;
        public String decryptionUrl;
    }

    public String getDecryptURL() {
        return accountInfo == null ? null : accountInfo.decryptionUrl;
    }

    public List<String> getCodePacks() {
        return accountInfo == null || accountInfo.packs == null ? Collections.emptyList() : accountInfo.packs;
    }

    public String getFirstPack() {
        List<String> packs = getCodePacks();
        return packs.isEmpty() ? null : packs.get(0);
    }

    public String getAccountName() {
        return accountInfo == null ? null : accountInfo.name;
    }
}
