package com.obrolin.service.model;

/**
 * A usage scenario of code found by the search; url is its page, relative to the base.
 */
public class Scenario extends CodeFragment {
    public String url;
    public Example example;

    public String url() {
        return url;
    }

    public Example getExample() {
        return example;
    }
}
