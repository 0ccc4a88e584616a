// Stand-in for IntelliJ IDEA: the IDE's clipboard, in memory.
package com.intellij.openapi.ide;

import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    private final List<ContentChangedListener> listeners = new CopyOnWriteArrayList<>();
    private Transferable contents;

    public void addContentChangedListener(ContentChangedListener listener) {
        listeners.add(listener);
    }

    public void removeContentChangedListener(ContentChangedListener listener) {
        listeners.remove(listener);
    }

    /** A copy in the IDE: the listeners hear of the new contents. */
    public void setContents(Transferable content) {
        Transferable old = contents;
        contents = content;
        listeners.forEach(listener -> listener.contentChanged(old, content));
    }

    public Transferable getContents() {
        return contents;
    }

    public interface ContentChangedListener {
        void contentChanged(Transferable oldTransferable, Transferable newTransferable);
    }
}
