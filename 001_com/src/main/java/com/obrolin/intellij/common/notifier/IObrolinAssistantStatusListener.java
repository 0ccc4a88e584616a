/*
 * Declares the application message-bus topic and callback that subscribers use to receive the
 * assistant's liveness status.
 */
package com.obrolin.intellij.common.notifier;

import com.intellij.util.messages.Topic;

import java.util.EventListener;

public interface IObrolinAssistantStatusListener extends EventListener {
	Topic<IObrolinAssistantStatusListener> TOPIC = Topic.create("Obrolin liveliness status", IObrolinAssistantStatusListener.class);

	void heartbeat(boolean aliveStatus);
}
