/*
 * Stand-in for the Smooch chat SDK's conversation screen (io.smooch.ui.ConversationActivity): it
 * lists the local conversation's messages and marks them read.
 */
package io.smooch.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.smooch.core.Conversation;
import io.smooch.core.Message;
import io.smooch.core.Smooch;

/**
 * Shows the local conversation as a scrolling list of texts, the user's end-aligned and the
 * assistant's start-aligned, rebuilt on every resume, and then marks all messages read.
 */
public class ConversationActivity extends Activity {

    public static void show(Context context) {
        Intent intent = new Intent(context, ConversationActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Conversation conversation = Smooch.getConversation();
        if (conversation != null) {
            for (Message message : conversation.getMessages()) {
                TextView text = new TextView(this);
                text.setText(message.getText());
                text.setGravity(message.isFromUser() ? Gravity.END : Gravity.START);
                list.addView(text);
            }
            conversation.markAllAsRead();
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }
}
