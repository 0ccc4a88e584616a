package com.obrolin.service.client;

import com.obrolin.service.model.Bookmark;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The usages found by a cross-reference search. all is false when the server sent one page of
 * count.totalCount usages.
 */
public class CrossRefResults {
    public static final CrossRefResults EMPTY = new CrossRefResults();

    public Collection<Bookmark> bookmarks;
    public boolean all = true;
    public Count count = new Count();

    public static class Count {
        public int totalCount;
    }

    public boolean isEmpty() {
        return bookmarks == null || bookmarks.isEmpty();
    }

    public void addAll(CrossRefResults other) {
        addAll(other, null);
    }

    /**
     * Adds the other results; their bookmarks without a signature get methodKey as signature.
     */
    public void addAll(CrossRefResults other, String methodKey) {
        if (other.bookmarks != null) {
            if (bookmarks == null) {
                bookmarks = new ArrayList<>();
            }
            for (Bookmark b : other.bookmarks) {
                if (b.signature == null) {
                    b.signature = methodKey;
                }
                bookmarks.add(b);
            }
        }
        all &= other.all;
        count.totalCount += other.count == null ? 0 : other.count.totalCount;
    }
}
