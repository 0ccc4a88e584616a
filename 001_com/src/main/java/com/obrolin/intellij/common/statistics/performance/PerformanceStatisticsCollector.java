/*
 * Gathers per-caller timing statistics, plus two shared-resource tallies (dispatch-thread use and
 * read-lock holds) and keystroke counts for Java and JavaScript files. getId turns each caller
 * object into an id that keys a concurrent map of PerformanceStatisticsData. started creates the
 * entry, running and notRunning bracket each active stretch, and ended closes the cycle. Running
 * and notRunning calls made on the dispatch thread also feed the shared dispatch-thread tally
 * under the same id. getData flattens everything into one list of maps, and reset swaps in fresh
 * state and a new keystroke listener, which ends a report period.
 */
package com.obrolin.intellij.common.statistics.performance;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.LatencyListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.MessageBusConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class PerformanceStatisticsCollector implements IPerformanceStatisticsCollector {
    /**
     * Ids of the two shared-resource tallies; PerformanceStatisticsData compares its own id
     * against these to decide whether a zero-invocation warning is needed.
     */
    static final String EDT_THREAD_INVOKER_ID = "EDT_thread_obrolin";
    static final String READ_LOCK_INVOKER_ID = "readLock_obrolin";

    /**
     * Keyed by the getId result and concurrent because callers may report from several threads;
     * reset replaces the map rather than clearing it.
     */
    private Map<String, PerformanceStatisticsData> statisticsMap;
    private CommonResourceStatisticsData edtThreadStatistics;
    private CommonResourceStatisticsData readLockStatistics;
    private KeyTypesListener keyTypesListener;


    public PerformanceStatisticsCollector() {
       reset();
    }

    public void started(Object invoker) {
        try {
            // computeIfAbsent creates the entry on first use, so each caller id gets one record
            // that counts every later start.
            statisticsMap.computeIfAbsent(getId(invoker), PerformanceStatisticsData::new).started();
        } catch (Throwable th) {
            ObrolinUtils.LOG.warn("Error in performance statistics \"started\" for " + invoker, th);
        }
    }
    public void ended(Object invoker) {
        String id = getId(invoker);
        // A missing entry is only logged; notRunning still runs first so the stopwatch is stopped
        // before PerformanceStatisticsData.ended checks it, and ended itself is skipped when there
        // is no entry.
        PerformanceStatisticsData performanceStatisticsData = statisticsMap.get(id);
        if (performanceStatisticsData == null) {
            ObrolinUtils.LOG.warn("Ended called but no statistics data for id: " + id);
        }
        //If error in stat counting no need to bother user with exception
        notRunning(id);
        if (performanceStatisticsData != null) {
            performanceStatisticsData.ended();
        }
    }

    public void running(Object invoker) {
        running(getId(invoker));
    }
    public void running(String id) {
        try {
            // Only calls made on the dispatch thread count toward the shared dispatch-thread
            // tally, which records them under the caller's id.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                edtThreadStatistics.running(id);
            }
            // A running call that comes before started has no entry to update, so it is only
            // logged.
            PerformanceStatisticsData performanceStatisticsData = statisticsMap.get(id);
            if (performanceStatisticsData == null) {
                ObrolinUtils.LOG.warn("Running called but no statistics data for id: " + id);
                return;
            }
            performanceStatisticsData.running();
        } catch (Throwable th) {
            ObrolinUtils.LOG.warn("Error in performance statistics \"running\" for " + id, th);
        }
    }

    public void notRunning(Object invoker) {
        notRunning(getId(invoker));
    }

    public void notRunning(String id) {
        try {
            // Mirrors running: the dispatch-thread tally is closed only when this call is also
            // made on the dispatch thread.
            if (ApplicationManager.getApplication().isDispatchThread()) {
                edtThreadStatistics.notRunning(id);
            }
            PerformanceStatisticsData performanceStatisticsData = statisticsMap.get(id);
            if (performanceStatisticsData == null) {
                ObrolinUtils.LOG.warn("Not running called but no statistics data for id: " + id);
                return;
            }
            performanceStatisticsData.notRunning();
        } catch (Throwable th) {
            ObrolinUtils.LOG.warn("Error in performance statistics \"not running\" for " + id, th);
        }
    }

    @Override
    public void readLockAcquired(Object invoker) {
        // A String invoker is used as the id itself, so callers can name a lock user directly; any
        // other object goes through getId.
        String id = invoker instanceof String ? (String)invoker : getId(invoker);
        readLockStatistics.running(id);
    }

    @Override
    public void readLockReleased(Object invoker) {
        String id = invoker instanceof String ? (String)invoker : getId(invoker);
        readLockStatistics.notRunning(id);
    }

    @Override
    public List<Map<String, Number>> getData() {
        // Per-caller maps come first, followed by the dispatch-thread, keystroke and read-lock
        // maps, in that order.
        List<Map<String, Number>> result = statisticsMap.values().stream()
               .map(PerformanceStatisticsData::getData).collect(Collectors.toList());
        result.add(edtThreadStatistics.getData());
        result.add(keyTypesListener.getData());
        result.add(readLockStatistics.getData());

        return result;
    }

    @Override
    public void reset() {
        statisticsMap = new ConcurrentHashMap<>();

        edtThreadStatistics = new CommonResourceStatisticsData(EDT_THREAD_INVOKER_ID);
        readLockStatistics = new CommonResourceStatisticsData(READ_LOCK_INVOKER_ID, true);
        // Disconnecting the old listener before creating a new one keeps only one listener
        // subscribed and restarts the keystroke counts at zero.
        if (keyTypesListener != null) {
            keyTypesListener.dispose();
        }
        keyTypesListener = new KeyTypesListener();

    }

    public static String getId(Object invoker) {
        String id;
        try {
            Class cls = invoker.getClass();
            // Walks out of anonymous, member and local classes to the enclosing top-level class,
            // so all inner helpers of one class share an id. Example: an anonymous class inside
            // member class Outer.Inner steps to Inner, then to Outer, which gives "Outer".
            while (cls.isAnonymousClass() || cls.isMemberClass() || cls.isLocalClass()) {
                cls = cls.getEnclosingClass();
            }
            id = cls.getSimpleName();
        } catch (Throwable th) {
            ObrolinUtils.LOG.warn("Error getting id for invoker: " + String.valueOf(invoker), th);
            // The fallback id is the full Class.toString text, such as "class a.b.C", rather than
            // the simple name.
            id = invoker.getClass().toString();
        }
        return id;
    }

    /**
     * Counts typed keys by file type from the application-wide latency topic; the subscription
     * starts in the constructor and lasts until dispose is called.
     */
    class KeyTypesListener implements LatencyListener {
        private int javaKeyTypes;
        private int jsKeyTyes;
        private final MessageBusConnection connection;

        public KeyTypesListener() {
            connection = ApplicationManager.getApplication().getMessageBus().connect();
            connection.subscribe(LatencyListener.TOPIC, this);
        }

        public int getJavaKeyTypes() {
            return javaKeyTypes;
        }

        public int getJsKeyTyes() {
            return jsKeyTyes;
        }

        @Override
        public void recordTypingLatency(Editor editor, String actionId, long elapsed) {
            // Editors without a backing file are ignored, and so are file types other than the two
            // names matched below.
            VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
            if (file != null) {
                String fileType = file.getFileType().getName();
                switch (fileType) {
                    case ("JAVA"):
                        javaKeyTypes++;
                        break;
                    case ("JavaScript"):
                        jsKeyTyes++;
                        break;
                }
            }
        }

        public Map<String, Number> getData() {
            Map<String, Number> result = new HashMap<>();
            result.put("java_key_types", javaKeyTypes);
            result.put("js_key_types", jsKeyTyes);
            return result;
        }

        public void dispose() {
            connection.disconnect();
        }
    }
}
