/*
 * Stand-in for the Smooch chat SDK (io.smooch.core.Conversation): a local conversation that keeps
 * its messages and counts the assistant's messages that the user has not read yet.
 */
package io.smooch.core;

import java.util.ArrayList;
import java.util.List;

public class Conversation {
    private final List<Message> messages = new ArrayList<>();
    private int unreadCount;

    /** Sends a message from the user. */
    public synchronized void sendMessage(Message message) {
        message.setFromUser(true);
        messages.add(message);
    }

    /** Delivers a message from the assistant, unread until the conversation is shown. */
    public synchronized void receiveMessage(Message message) {
        message.setFromUser(false);
        messages.add(message);
        unreadCount++;
    }

    public synchronized List<Message> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized int getUnreadCount() {
        return unreadCount;
    }

    public synchronized void markAllAsRead() {
        unreadCount = 0;
    }
}
