/*
 * Stand-in for the Smooch chat SDK (io.smooch.core.Smooch): init opens a local conversation for
 * the user; there is no chat server behind it.
 */
package io.smooch.core;

import android.app.Application;

public class Smooch {
    private static Settings settings;
    private static Conversation conversation;

    public static void init(Application application, Settings newSettings) {
        if (conversation == null || settings == null || !String.valueOf(newSettings.getUserId()).equals(settings.getUserId())) {
            conversation = new Conversation();
        }
        settings = newSettings;
    }

    /** The user's conversation, or null before init. */
    public static Conversation getConversation() {
        return conversation;
    }
}
