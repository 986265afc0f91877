/* Stand-in for the Smooch chat SDK (io.smooch.core.Message): one chat message. */
package io.smooch.core;

public class Message {
    private final String text;
    private boolean fromUser = true;

    public Message(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public boolean isFromUser() {
        return fromUser;
    }

    void setFromUser(boolean fromUser) {
        this.fromUser = fromUser;
    }
}
