package com.obrolin.intellij.common.utils;

/**
 * The IDE products told apart by name; each constant's lowercase name starts the product's
 * lowercase version name ("IntelliJ IDEA", "Android Studio", ...).
 */
public enum IDE {
    WebStorm,
    PhpStorm,
    CLion,
    GoLand,
    PyCharm,
    RubyMine,
    IntelliJ,
    Android,
    Unknown
}
