package com.obrolin.service.client;

/**
 * One typeahead suggestion: the task it stands for and its text.
 */
public class TypeaheadResult {
    public String taskId;
    public String text;
}
