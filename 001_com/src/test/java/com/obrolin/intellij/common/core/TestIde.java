package com.obrolin.intellij.common.core;

import com.intellij.openapi.project.Project;
import standin.host.Launcher;
import standin.server.VendorServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One stand-in IDE and server stand-in for all tests of a JVM, started on first use: the plug-in
 * reads its server's address once, so every test class shares them. Everything printed is kept.
 */
public final class TestIde {
    public static VendorServer server;
    public static Launcher launcher;
    public static Project project;
    public static String base;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    private TestIde() {
    }

    public static synchronized void start() throws Exception {
        if (launcher != null) return;
        System.setProperty("java.awt.headless", "true");
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (OUT) {
                    OUT.write(b);
                }
            }
        }, true));
        server = VendorServer.start(0);
        base = "http://127.0.0.1:" + server.port();
        System.setProperty("obrolin.url", base);
        System.setProperty("obrolin.sentry.dsn", "http://public@127.0.0.1:" + server.port() + "/1");
        File folder = Files.createTempDirectory("project").toFile();
        folder.deleteOnExit();
        Launcher started = new Launcher();
        project = started.start(folder);
        launcher = started;
    }

    public static String output() {
        synchronized (OUT) {
            return OUT.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits until the output holds the text. */
    public static boolean awaitOutput(String text, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !output().contains(text); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) return false;
        }
        return true;
    }

    /** Waits for an event of the kind posted to /api/ide/notify that holds all the texts; returns its line. */
    public static String awaitEvent(String kind, long millis, String... texts) {
        return server.await(r -> {
            if (!r.startsWith("POST /api/ide/notify") || !r.contains("\"kind\":\"" + kind + "\"")) return false;
            for (String text : texts) {
                if (!r.contains(text)) return false;
            }
            return true;
        }, millis);
    }
}
