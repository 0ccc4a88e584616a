/*
 * Source labels whose toString returns the lowercase text, or N/A for UNKNOWN, instead of the
 * constant name.
 */
package com.obrolin.intellij.common.model;

public enum MetaVoteDataProviders {
    SOF("sof"),
    MAVEN("maven"),
    GITHUB("github"),
    PRIVATE("private"),
    OBROLIN("obrolin"),
    UNKNOWN("N/A");

    private final String text;

    MetaVoteDataProviders(final String s) {
        text = s;
    }

    public final String toString() {
        return text;
    }

}
