package com.obrolin.service.model;

import java.util.HashMap;

/**
 * Indexed classes by name.
 */
public class XRefTypeaheadResult extends HashMap<String, XRefTypeaheadInfo> {
}
