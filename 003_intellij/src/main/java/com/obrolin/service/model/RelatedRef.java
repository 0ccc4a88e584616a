package com.obrolin.service.model;

/**
 * A reference related to the sent code: its name and its page.
 */
public class RelatedRef {
    public String name;
    public String url;
}
