/*
 * Lazily caches the account's first pack and account name from the search client's user info,
 * running init on a get while that value is still null.
 */
package com.obrolin.intellij.utils;

import com.obrolin.intellij.core.ObrolinMain;
import com.obrolin.service.model.UserInfo;

public class PackInfo {

    private static String pack;
    private static String name;

    public static String getPack() {
        if (pack == null) {
            init();
        }
        return pack;
    }

    public static String getName() {
        if (name == null) {
            init();
        }
        return name;
    }

    private static void init() {
        final UserInfo userInfo = ObrolinMain.getSearchClient().userInfo();
        // For UNKNOWN nothing is stored, so the getters return null and retry next call.
        if (userInfo != UserInfo.UNKNOWN) {
            final String firstPack = userInfo.getFirstPack();
            pack = firstPack != null ? firstPack : "";
            name = userInfo.getAccountName();
        }
    }
}
