// Stand-in for IntelliJ IDEA: the extension that runs the IDE for a command given on its command line.
package com.intellij.openapi.application;

import java.util.List;

public interface ApplicationStarter {
    String getCommandName();

    void premain(List<String> args);

    void premain(String[] args);

    void main(String[] args);

    boolean isHeadless();
}
