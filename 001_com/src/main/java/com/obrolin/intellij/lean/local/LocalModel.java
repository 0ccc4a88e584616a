/*
 * Holds what local learning gathered for one project and turns it into completion suggestions.
 * getModelFor caches one model per project as user data, and when local learning is permitted it
 * first tries to load it from a file in the project's external configuration directory. The
 * updateHistogram overloads feed two stores: per-class method models in histogram, read by
 * getMethodCompletions, and a type-sequence model, read by getNewLineCompletions. save writes the
 * whole object with Java serialization through a byte-counting stream to record the file size.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.completion.LightPrefixMatcher;
import com.obrolin.intellij.common.local.LearningStatistics;
import com.obrolin.intellij.common.model.NewLineCompletionBean;
import com.obrolin.intellij.common.model.Result;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.utils.ObjectCommonUtils;
import com.obrolin.intellij.lean.assistant.model.Completions;
import com.obrolin.intellij.lean.assistant.model.MethodCompletionBean;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.utils.CompletionUtils;
import com.obrolin.intellij.lean.local.contexts.MethodCallInContext;
import com.obrolin.intellij.lean.xref.XRefItem;
import com.obrolin.intellij.lean.xref.XRefUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.NullUtils;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.LocalModelMethodCompletion;
import unnamed.LocalLearningNewLineCompletion;

public class LocalModel implements Serializable {
    private static final long serialVersionUID = 3900620272890195473L;
    /**
     * User-data key under which getModelFor and save register the project's single cached model.
     */
    private static final Key<LocalModel> MODEL_KEY = new Key<>("PROJECT_LOCAL_MODEL_KEY");
    /**
     * Maps a qualified class name to its per-class model; entries are created only in
     * updateHistogram and never removed here.
     */
    private Map<String, NaiveClassModel> histogram = new HashMap<>();
    private NaiveNGramModel classesModel = new NaiveNGramModel(1);
    /**
     * Transient, so a deserialized model has no project; getModelFor puts it back before handing
     * the model out.
     */
    private transient Project project;
    /**
     * Set only by save, so a model read from disk with this null triggers the empty-model warning
     * in readModel.
     */
    private Date lastModified;
    /**
     * Size in KiB, assigned after writeObject, so the file on disk carries the value from the
     * previous save.
     */
    private int size;
    private LearningStatistics learningStatistics;

    public LocalModel(Project project) {
        this.project = project;
    }

    @NotNull
    public static LocalModel getModelFor(Project project) {
        // Returns the cached model when there is one; loading and creating happen only on the
        // first call for a project.
        LocalModel model = project.getUserData(MODEL_KEY);
        if (model == null) {
            if (ObrolinUtils.isLocalLearningPermitted()) {
                model = readModel(getPath(project));
            }
            // Covers both a missing or unreadable file and local learning not being permitted:
            // either way a fresh empty model is used.
            if (model == null) {
                model = new LocalModel(project);
            } else if (model.getProject() == null) {
                model.setProject(project);
            }
            project.putUserData(MODEL_KEY, model);
        }
        return model;
    }

    @NotNull
    private static String getPath(Project project) {
        // The model file sits under the project's external configuration directory with a fixed
        // file name.
        String dir = ProjectUtil.getExternalConfigurationDir(project).resolve("obrolin-local.model").toString();
        return dir;
    }

    @Nullable
    private static LocalModel readModel(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }

            ObrolinUtils.LOG.debug("-- reading model from file");
            try (FileInputStream fis = new FileInputStream(file)) {
                ObjectInputStream ois = new ObjectInputStream(fis);

                LocalModel model = (LocalModel) ois.readObject();
                ois.close();
                // Only logs a warning; a model that was never saved is still returned and used.
                if (ObjectCommonUtils.notNullAndPredicate(model, model1 -> model1.lastModified == null)) {
                    ObrolinUtils.LOG.warn("Empty model", new RuntimeException("Read empty local model"));
                }
                return model;
            }
        } catch (Throwable t) {
            ObrolinUtils.LOG.warn("failed to read model", t);
            return null;
        }
    }

    public Project getProject() {
        return project;
    }

    protected void setProject(Project project) {
        this.project = project;
    }

    @NotNull
    public Completions<MethodCompletionBean> getMethodCompletions(@Nullable QueryEventBuilder event) {
        // A null event means no query was made, reported as IGNORED; a class with no histogram
        // entry gives EMPTY.
        if (event == null) {
            return new Completions<>(Result.IGNORED);
        }
        String qualifiedClassName = event.getPayload().getQualifiedClassName();

        NaiveClassModel naiveClassModel = histogram.get(qualifiedClassName);
        if (naiveClassModel != null) {
            return makeCompletionsFromNaiveClassModel(naiveClassModel);
        }

        return new Completions<>(Result.EMPTY);
    }

    /**
     * Convert NaiveClassModel to Completions model
     *
     * @param naiveClassModel NaiveClassModel to be converted
     * @return Completions containing MethodCompletionBeans
     */
    @NotNull
    private Completions<MethodCompletionBean> makeCompletionsFromNaiveClassModel(@NotNull NaiveClassModel naiveClassModel) {
        // Turns each distribution entry into a completion, with the method key and its value, in
        // the map's iteration order.
        List<MethodCompletionBean> methodCompletionBeans = naiveClassModel.getDistribution().entrySet().stream()
                .map(entry -> LocalModelMethodCompletion.make(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        return new Completions<>(methodCompletionBeans);
    }

    @NotNull
    public Completions<NewLineCompletionBean> getNewLineCompletions(@NotNull PsiFile file, @Nullable QueryEventBuilder event,
                                                                    @NotNull LightPrefixMatcher prefixMatcher) {
        // IGNORED when either the event or classesModel is null.
        if (NullUtils.hasNull(event, classesModel)) {
            return new Completions<>(Result.IGNORED);
        }
        List<XRefItem> linesBeforeFocal = new ArrayList<>();
        final Collection<XRefItem> variables = event.getPayload().getContext().getVariables();
        // Only variables marked as coming before the focal point are used as context; a null or
        // empty collection leaves the list empty.
        if (!ContainerUtil.isEmpty(variables)) {
            linesBeforeFocal = variables.stream().filter(XRefItem::isBeforeFocal).collect(Collectors.toList());
        }

        return makeCompletionsFromTypes(file, prefixMatcher, linesBeforeFocal);
    }

    @NotNull
    private Completions<NewLineCompletionBean> makeCompletionsFromTypes(@NotNull PsiFile file, @NotNull LightPrefixMatcher prefixMatcher, @NotNull List<XRefItem> items) {
        // deep qualified types of the given items
        String[] itemsTypes = items.stream()
                .map(XRefUtils::toDeepQualifiedName)
                .filter(Objects::nonNull)
                .toArray(String[]::new);
        List<NewLineCompletionBean> completionBeans = new ArrayList<>();
        if (classesModel != null) {
            // Keeps predictions scoring at least 0.05 whose class is on the file's classpath, then
            // sorts by score from highest to lowest: {A=0.3, B=0.04, C=0.1} gives A then C.
            classesModel.getPredictions(itemsTypes, prefixMatcher).entrySet().stream()
                    .filter(e -> e.getValue() >= 0.05)
                    .filter(e -> CompletionUtils.isInClassPath(project, file, e.getKey()))
                    .sorted(Map.Entry.<String, Double>comparingByValue().reversed())
                    .map(e -> LocalLearningNewLineCompletion.fromClassName(e.getKey(), e.getValue()))
                    .forEach(completionBeans::add);
        }
        return new Completions<>(completionBeans);
    }

    public void save(LearningStatisticsImpl learningStatistics) {
        // When local learning is not permitted, nothing changes, not even in memory.
        if (!ObrolinUtils.isLocalLearningPermitted()) {
            return;
        }
        ObrolinUtils.LOG.debug("--Writing model");
        try {
            String path = getPath(project);
            // The date and statistics are updated in memory before any I/O, so they stay set even
            // if the write below fails.
            lastModified = new Date();
            learningStatistics.setTotalTypes(histogram.size());
            this.learningStatistics = learningStatistics;
            // Registers this instance as the project's cached model, so later getModelFor calls
            // return it.
            project.putUserData(MODEL_KEY, this); // make sure the model is registered

            File file = new File(path);
            // Deletes the old file first, and the parent directory is created if absent, so the
            // stream below starts on a new file.
            if (file.exists()) file.delete();

            Path fileParentPath = file.toPath().getParent();
            if (!Files.exists(fileParentPath)) {
                Files.createDirectories(fileParentPath);
            }

            // The counting stream sits between the file and the object stream, so every serialized
            // byte is counted, including the stream header.
            try (FileOutputStream fos = new FileOutputStream(path); CountingOutputStream cos = new CountingOutputStream(fos); ObjectOutputStream oos = new ObjectOutputStream(cos)) {
                oos.writeObject(this);
                oos.flush();
                // Integer division to KiB, read after flush so buffered bytes are included: 5000
                // bytes gives 4.
                size = (int) (cos.getSize() / (long) 1024);
            }
        } catch (Throwable t) {
            // Any failure, including I/O errors, is logged and swallowed, so callers get no signal
            // that saving failed.
            ObrolinUtils.LOG.warn("failed to write model", t);
        }
    }

    public void updateHistogram(@NotNull MethodCallInContext signatureAndItemContext) {
        String qualifiedName = signatureAndItemContext.getQualifiedClassName();
        ObrolinUtils.LOG.debug("---> updateHistogram with: " + qualifiedName + "," + signatureAndItemContext);
        // The first call for a class creates its model; later calls add to the same one.
        NaiveClassModel naiveClassModel = histogram.computeIfAbsent(qualifiedName, key -> new NaiveClassModel());
        naiveClassModel.process(signatureAndItemContext);
    }

    public void updateHistogram(@NotNull List<String> typesSequence) {
        String[] sequence = typesSequence.toArray(new String[0]);
        // The list is copied into an array in its original order before it is passed to the n-gram
        // model.
        classesModel.updateNgram(sequence);
    }

    public void dumpHistogram() {
        // Logs each class name and then that class model's own dump at debug level.
        for (Map.Entry<String, NaiveClassModel> entry : histogram.entrySet()) {
            String className = entry.getKey();
            ObrolinUtils.LOG.debug("---" + className + "---");
            NaiveClassModel naiveClassModel = entry.getValue();
            naiveClassModel.dumpHistogram();
            ObrolinUtils.LOG.debug("------");
            naiveClassModel.getDistribution();
        }
    }

    public Date getLastModified() {
        return lastModified;
    }

    public LearningStatistics getLearningStatistics() {
        return learningStatistics;
    }

    public Map<String, NaiveClassModel> getHistogram() {
        return histogram;
    }

    public int getSize() {
        return size;
    }

    /**
     * Forwards writes to the wrapped stream and keeps a running total of bytes written, which save
     * reads after flushing.
     */
    static class CountingOutputStream extends FilterOutputStream {
        private long size = 0;

        public long getSize() {
            return this.size;
        }

        public CountingOutputStream(@NotNull OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            if (size >= 0) size++;
        }

        @Override
        public void write(@NotNull byte[] bts, int st, int end) throws IOException {
            // Forwards the block in one call rather than byte by byte; the third argument, which
            // OutputStream.write takes as a length, is what gets added to the count.
            out.write(bts, st, end);
            if (size >= 0) size += (long) end;
        }

        @Override
        public void flush() throws IOException {
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // Closing this stream closes the wrapped stream, so the file is closed when the object
            // stream is closed.
            out.close();
        }
    }
}
