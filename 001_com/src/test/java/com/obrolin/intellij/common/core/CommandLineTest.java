/*
 * Runs the host launcher as a separate JVM that has the test server's address and this test's
 * class path, writes its standard input, and checks its combined output and exit code.
 * TestIde.start must have run first, because run passes TestIde.base to the child.
 */
package com.obrolin.intellij.common.core;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The IDE run from its command line, in its own process, against the shared server stand-in. */
public class CommandLineTest {
    @BeforeClass
    public static void start() throws Exception {
        TestIde.start();
    }

    @Test
    public void versionCommandPrintsThePluginVersion() throws Exception {
        // Only the last line is compared, so any lines printed before the version do not affect
        // the result.
        String[] lines = run("", "obrolin-version").trim().split("\n");
        assertEquals(ObrolinUtils.getPluginVersion(), lines[lines.length - 1].trim());
    }

    @Test
    public void closingTheIdeSendsTheClosingEvent() throws Exception {
        // Given a project folder, the launcher opens it, and the quit input then closes it; the
        // test expects the host's closed line and a closing event with isRestart false.
        File folder = Files.createTempDirectory("project").toFile();
        folder.deleteOnExit();
        assertTrue(run("quit\n", folder.getPath()).contains("[host] closed"));
        assertNotNull(TestIde.awaitEvent("closing", 10_000, "\"isRestart\":false"));
    }

    private static String run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Dobrolin.url=" + TestIde.base, "-cp", System.getProperty("java.class.path"), "standin.host.Launcher"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets one read drain both streams, so the child cannot block
        // on an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        // Closing stdin lets the child see the end of its input after the given commands.
        process.getOutputStream().close();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the failure message, so a nonzero exit shows everything the child printed.
        assertEquals(out, 0, process.waitFor());
        return out;
    }
}
