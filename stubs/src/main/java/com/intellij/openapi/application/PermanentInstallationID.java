// Stand-in for IntelliJ IDEA: the id of this installation, made once per run here.
package com.intellij.openapi.application;

import java.util.UUID;

public class PermanentInstallationID {
    private static final String ID = UUID.randomUUID().toString();

    public static String get() {
        return ID;
    }
}
