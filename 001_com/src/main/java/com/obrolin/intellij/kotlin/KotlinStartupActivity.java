/*
 * Once at startup, and only when Kotlin support is reported, one caret listener is attached to
 * every editor through the editor factory's multicaster; passing the lifecycle disposable as
 * parent removes the listener when that disposable is disposed.
 */
package com.obrolin.intellij.kotlin;

import com.obrolin.intellij.common.core.ObrolinStartupActivity;
import com.obrolin.intellij.common.core.LifecycleHelper;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.kotlin.listeners.ObrolinKotlinCaretListener;
import com.intellij.openapi.editor.EditorFactory;

public class KotlinStartupActivity implements ObrolinStartupActivity {
  @Override
  public void runOneTimeActivity() {
    if (ObrolinUtils.isKotlinSupported()) {
      ObrolinKotlinCaretListener listener = new ObrolinKotlinCaretListener();
      EditorFactory.getInstance()
          .getEventMulticaster()
          .addCaretListener(listener, LifecycleHelper.getInstance());
    }
  }
}
