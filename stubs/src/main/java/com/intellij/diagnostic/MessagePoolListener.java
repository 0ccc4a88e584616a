// Stand-in for IntelliJ IDEA: a listener of the IDE error pool.
package com.intellij.diagnostic;

public interface MessagePoolListener {
    void newEntryAdded();

    void poolCleared();

    void entryWasRead();
}
