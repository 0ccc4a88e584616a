package com.obrolin.service.model;

/**
 * A position in a source unit. Locations order by line, then column; every location comes after
 * null.
 */
public class Location implements Comparable<Location> {
    public int line;
    public int col;
    public String unitName;

    @Override
    public int compareTo(Location other) {
        if (other == null) {
            return 1;
        }
        return line != other.line ? Integer.compare(line, other.line) : Integer.compare(col, other.col);
    }
}
