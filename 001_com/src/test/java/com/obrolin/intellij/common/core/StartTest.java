package com.obrolin.intellij.common.core;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.host.Launcher;
import standin.server.VendorServer;

import static org.junit.Assert.assertNotNull;

/** The plug-in started the way the host starts it, against the server stand-in. */
public class StartTest {
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();
    private static VendorServer server;
    private static Launcher launcher;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        server = VendorServer.start(0);
        System.setProperty("obrolin.url", "http://127.0.0.1:" + server.port());
        launcher = new Launcher();
        launcher.start(folder.newFolder("project"));
    }

    @AfterClass
    public static void stop() throws Exception {
        launcher.quit();
        server.stop();
    }

    @Test
    public void startSendsTheStartedEvent() {
        String started = server.await(r -> r.startsWith("POST /api/ide/notify") && r.contains("\"kind\":\"started\""), 10_000);
        assertNotNull("no started event reached the server: " + server.requests(), started);
    }
}
