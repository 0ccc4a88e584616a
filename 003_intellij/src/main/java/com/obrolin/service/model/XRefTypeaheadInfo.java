package com.obrolin.service.model;

/**
 * An indexed class; key names it in cross-reference requests.
 */
public class XRefTypeaheadInfo {
    public String key;
}
