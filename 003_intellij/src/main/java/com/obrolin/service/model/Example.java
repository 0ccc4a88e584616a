package com.obrolin.service.model;

/**
 * A scenario's example, with the text to copy.
 */
public class Example {
    public Formatted formatted;

    public static class Formatted {
        public String copySummary;
    }
}
