/*
 * Test helpers that install a test authentication token and wait until the assistant bridge
 * reports connectivity. getTestToken supplies the token that ensureValidToken installs, and
 * ensureIsAlive polls AssistantBridge until it is alive or the wait times out.
 */
package com.obrolin.intellij.common;

import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.intellij.util.concurrency.AppExecutorUtil;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;

public class TestUtils {
    String testTokenFile = "test_token.txt";

    /**
     * This method will ensure that there is authentication token and that it is valid
     */
    public void ensureValidToken() {
        String token = getTestToken();
        AuthTokenHandler.instance().updateToken(token);
        AuthTokenHandler.instance().validateToken();
        // A missing or invalid token only prints a warning; the test is not failed here.
        if (!AuthTokenHandler.instance().hasValidToken()) {
            System.err.println("------------------------------------");
            System.err.println("Test will fail without a valid token");
            System.err.println("------------------------------------");
        }
    }

    /**
     * This method will wait until the assistant bridge reports it is alive, otherwise, it will fail the test
     */
    public void ensureIsAlive() {
        CountDownLatch cdl = new CountDownLatch(1);
        ScheduledFuture
                future = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(() -> {
            if (AssistantBridge.instance().isAlive()) {
                cdl.countDown();
            }
        }, 0, 1000, TimeUnit.MILLISECONDS);

        try {
            // Waits up to 15 s, which is about 16 polls; Assert.fail throws, and the finally block
            // still cancels the polling task.
            if (!cdl.await(15, TimeUnit.SECONDS)) {
                Assert.fail("Waiting for isAlive timed out.");
            }
            if (!future.isDone()) {
                future.cancel(true);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Assert.fail("Waiting for isAlive interrupted.");
        } finally {
            future.cancel(true);
        }
    }

    public String getTestToken()   {
        String token;
        // The environment variable takes precedence over the classpath file.
        if ( (token = System.getenv().get("obrolin_test_token")) != null) {
            return token;
        }
        URL tokenFileResource = Thread.currentThread().getContextClassLoader().getResource(testTokenFile);
        if (tokenFileResource == null) {
            return null;
        }
        try {
            Path fullPath = Paths.get(tokenFileResource.toURI());
            // The bytes are decoded with the platform default charset and are not trimmed, so a
            // trailing newline in the file stays part of the token.
            return new String(Files.readAllBytes(fullPath));
        } catch (URISyntaxException | IOException e) {
            e.printStackTrace();
        }
        // Read failures are printed and yield null, the same as when no token is found.
        return null;
    }
}
