package com.callavex.utils;

import io.smooch.core.Conversation;
import io.smooch.core.Smooch;

public class ChatUtils {

	/** The assistant chat's unread message count as text, or null when there is none to show. */
	public static String getNumberOfUnreadMessages() {
		Conversation conversation = Smooch.getConversation();
		if (conversation == null || conversation.getUnreadCount() == 0) {
			return null;
		}
		return String.valueOf(conversation.getUnreadCount());
	}
}
