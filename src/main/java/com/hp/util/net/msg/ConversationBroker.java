/*
 * Routes conversation creation and removal to a provider chosen by topic, and is itself a
 * provider, so it can be passed wherever one is expected. Providers sit in a concurrent map, so
 * topics may be added or removed while other threads look them up.
 */
package com.hp.util.net.msg;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ConversationBroker implements ConversationProvider {

	private Map<String,ConversationProvider> providers = new ConcurrentHashMap<String, ConversationProvider>();
	
	public void addProvider( String topic, ConversationProvider provider ) {
		providers.put(topic, provider);
	}
	
	public void removeProvider( String topic ) {
		providers.remove(topic);
	}
		
	public ConversationProvider getProvider( String topic ) {
		return providers.get(topic);
	}

	public Set<String> getTopics() {
		return Collections.unmodifiableSet(providers.keySet());
	}
	
	/**
	 * An unregistered topic throws IllegalArgumentException instead of returning null; a null
	 * topic makes the ConcurrentHashMap lookup throw NullPointerException.
	 */
	public Conversation newConversation(String topic, int cid, int parentId) {
		ConversationProvider provider = providers.get(topic);
		if ( provider == null )
			throw new IllegalArgumentException("Unsupported topic: ["+topic+"]");
		return provider.newConversation(topic, cid, parentId);
	}

	/**
	 * The provider is looked up again by the conversation's topic, so removing a topic's provider
	 * first makes this call throw.
	 */
	public void removeConversation(Conversation c) {
		ConversationProvider provider = providers.get(c.topic());
		if ( provider == null )
			throw new IllegalArgumentException("Unsupported topic: ["+c.topic()+"]");
		provider.removeConversation(c);
	}

}
