package com.obrolin.intellij.common.utils;

import com.intellij.openapi.application.PermanentInstallationID;

/**
 * Identifies this machine: the IDE's permanent installation id, which the IDE creates once and
 * shares between its installations.
 */
public class MachineId {

    public static String getOrCreate() {
        return PermanentInstallationID.get();
    }
}
