package com.obrolin.intellij.common.core;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/** The plug-in started the way the host starts it, against the server stand-in. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
    }

    @Test
    public void startSendsTheStartedEvent() {
        assertNotNull("no started event reached the server: " + TestIde.server.requests(), TestIde.awaitEvent("started", 10_000));
    }
}
