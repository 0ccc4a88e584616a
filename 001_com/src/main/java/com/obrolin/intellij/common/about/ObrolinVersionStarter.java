/*
 * A headless IDE command named obrolin-version that prints the plugin version to standard output
 * and then ends the process with exit status zero. Both premain overloads are empty, so nothing is
 * set up before main runs.
 */
package com.obrolin.intellij.common.about;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationStarter;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * ApplicationStarter with command `obrolin-version`
 */
public class ObrolinVersionStarter implements ApplicationStarter {

    private static final String AWT_HEADLESS = "java.awt.headless";

    @Override
    public void premain(@NotNull List<String> args) {
    }

    @Override
    public void premain(@NotNull String[] args) {
    }

    @Override
    public String getCommandName() {
        return "obrolin-version";
    }

    @Override
    public void main(@NotNull String[] args) {
        System.out.println(ObrolinUtils.getPluginVersion());
        System.exit(0);
    }

    @Override
    public boolean isHeadless() {
        // Returning true tells the platform the command needs no UI, so it can run from a terminal
        // without a display.
        return true;
    }
}
