// Stand-in for IntelliJ IDEA: a list tuned for few elements.
package com.intellij.util;

import java.util.ArrayList;

public class SmartList<E> extends ArrayList<E> {
}
