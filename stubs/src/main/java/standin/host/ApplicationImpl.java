// Stand-in for IntelliJ IDEA: the application: Swing's event thread is the UI thread, a cached pool runs background tasks, read and write actions run at once.
package standin.host;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Condition;
import com.intellij.util.ui.UIUtil;

import javax.swing.SwingUtilities;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Read and write actions run the task at once with no lock, unlike the IDE, which takes its
 * read-write lock. Modality states are ignored, and idle time counts from the last activity()
 * call, which Launcher makes for each command.
 */
class ApplicationImpl extends ComponentContainerImpl implements Application {
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "ApplicationImpl pooled thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long lastActivity = System.currentTimeMillis();

    ApplicationImpl(Map<String, String> services) {
        super(services);
    }

    @Override
    public boolean isUnitTestMode() {
        // Tests of the plug-in set idea.is.unit.test, as the IDE's own test runs do.
        return Boolean.getBoolean("idea.is.unit.test");
    }

    @Override
    public boolean isDispatchThread() {
        return SwingUtilities.isEventDispatchThread();
    }

    @Override
    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeLater(Runnable runnable, ModalityState state) {
        SwingUtilities.invokeLater(runnable);
    }

    @Override
    public void invokeAndWait(Runnable runnable) {
        UIUtil.invokeAndWaitIfNeeded(runnable);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invokeLater(Runnable runnable, Condition<?> expired) {
        SwingUtilities.invokeLater(() -> {
            if (!((Condition<Object>) expired).value(null)) {
                runnable.run();
            }
        });
    }

    @Override
    public boolean isDisposeInProgress() {
        return isDisposed();
    }

    @Override
    public Future<?> executeOnPooledThread(Runnable runnable) {
        return pool.submit(runnable);
    }

    @Override
    public <T> Future<T> executeOnPooledThread(Callable<T> callable) {
        return pool.submit(callable);
    }

    @Override
    public void runReadAction(Runnable runnable) {
        runnable.run();
    }

    @Override
    public <T> T runReadAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public void runWriteAction(Runnable runnable) {
        runnable.run();
    }

    @Override
    public <T> T runWriteAction(Computable<T> computation) {
        return computation.compute();
    }

    @Override
    public long getIdleTime() {
        return System.currentTimeMillis() - lastActivity;
    }

    /** A user command came in: the IDE is no longer idle. */
    void activity() {
        lastActivity = System.currentTimeMillis();
    }
}
