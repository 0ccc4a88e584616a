/*
 * Serializable learning counters: a source-file count that grows by one per call, a type total
 * that the package sets directly, and a set of qualified type names.
 */
package com.obrolin.intellij.lean.local;

import com.obrolin.intellij.common.local.LearningStatistics;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class LearningStatisticsImpl implements LearningStatistics, Serializable {
    private static final long serialVersionUID = -2600978587152055243L;
    private int totalSourceFiles = 0;
    private int totalTypes = 0;
    private Set<String> localTypes = new HashSet<>();

    @Override
    public int getTotalSourceFiles() {
        return totalSourceFiles;
    }

    @Override
    public int getTotalTypes() {
        return totalTypes;
    }

    @Override
    public int getTotalLocalTypes() {
        // Counts the distinct names passed to foundJavaType, so a repeated name counts once; the
        // isLocal argument does not change the result.
        return localTypes.size();
    }

    public void foundSourceFile() {
        totalSourceFiles++;
    }

    public void foundJavaType(String qualifiedName, boolean isLocal) {
        localTypes.add(qualifiedName);
    }

    /**
     * Package-private; LocalModel.save sets this to the number of classes in its histogram just
     * before writing the model.
     */
    void setTotalTypes(int totalTypesNumber) {
        totalTypes = totalTypesNumber;
    }
}
