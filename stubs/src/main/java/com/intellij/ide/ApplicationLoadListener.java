// Stand-in for IntelliJ IDEA: called before the application loads.
package com.intellij.ide;

import com.intellij.openapi.application.Application;

public interface ApplicationLoadListener {
    void beforeApplicationLoaded(Application application, String configPath);
}
