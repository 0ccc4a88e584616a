/*
 * Decrypts batches of bookmarks through a search client, asking the server's user info for the
 * decrypt URL once and reusing it.
 */
package com.obrolin.intellij.core;

import com.obrolin.intellij.utils.ObrolinUtils;
import com.obrolin.service.client.ObrolinHttpException;
import com.obrolin.service.client.SearchClient;
import com.obrolin.service.model.Bookmark;

import java.util.Collection;

public class Decrypt {

    /**
     * Captures the connector when this class first loads, so ObrolinMain must be initialized
     * before.
     */
    static final SearchClient sc = SearchClient.client(ObrolinMain.getConnector());
    private static final String DEBUG_DEFAULT_URL = "#";
    private static String decryptUrl = null;

    public static String getDecryptUrl() {
        // If the server gives no URL, "#" is stored in its place. Because the field is then
        // non-null, the server is not asked again.
        if (decryptUrl == null) {
            decryptUrl = sc.userInfo().getDecryptURL();
            if (decryptUrl == null) {
                decryptUrl = DEBUG_DEFAULT_URL;
            }
        }
        return decryptUrl;
    }

    public static Collection<Bookmark> decryptBookmarkBatch(Collection<Bookmark> bookmarks) {
        try {
            return sc.decryptBatch(getDecryptUrl(), bookmarks);
        } catch (ObrolinHttpException e) {
            ObrolinUtils.LOG.debug("decryptBookmarkBatch - ObrolinHttpException " + e.toString());
            e.printStackTrace();
        }
        ObrolinUtils.LOG.debug("decryptBookmarkBatch - failed");
        // On an HTTP failure the input collection is returned unchanged, so the return value alone
        // does not show whether decryption happened.
        return bookmarks;
    }

}
