// Stand-in for IntelliJ IDEA: a progress indicator that shows nothing.
package com.intellij.openapi.progress;

public class EmptyProgressIndicator implements ProgressIndicator {
}
