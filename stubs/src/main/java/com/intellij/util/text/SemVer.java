// Stand-in for IntelliJ IDEA: a semantic version.
package com.intellij.util.text;

public class SemVer {
    private final String raw;

    private SemVer(String raw) {
        this.raw = raw;
    }

    /** Null when the text is no version (major.minor.patch, maybe with a pre-release or build part). */
    public static SemVer parseFromText(String text) {
        return text != null && text.trim().matches("v?\\d+\\.\\d+\\.\\d+([-+].*)?") ? new SemVer(text.trim()) : null;
    }

    public String getRawVersion() {
        return raw;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SemVer && ((SemVer) o).raw.equals(raw);
    }

    @Override
    public int hashCode() {
        return raw.hashCode();
    }

    @Override
    public String toString() {
        return raw;
    }
}
