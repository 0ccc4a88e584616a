/*
 * Message-bus topic whose listeners receive a Boolean through Consumer.accept; the interface
 * itself only fixes the listener type and creates the topic.
 */
package com.obrolin.intellij.javascript;

import com.intellij.util.messages.Topic;

import java.util.function.Consumer;

public interface ObrolinJavaScriptActiveNotifier extends Consumer<Boolean>  {

  Topic<ObrolinJavaScriptActiveNotifier> JAVASCRIPT_ACTIVE = Topic.create("Token Validated Notifier", ObrolinJavaScriptActiveNotifier.class);

}
