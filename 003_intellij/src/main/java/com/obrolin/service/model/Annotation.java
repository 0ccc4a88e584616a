package com.obrolin.service.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks lines of a code fragment; line numbers start at 1.
 */
public class Annotation {
    public List<Integer> lines = new ArrayList<>();
}
