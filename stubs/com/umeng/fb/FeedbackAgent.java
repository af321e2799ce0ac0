/*
 * Small working replacement for the feedback library's agent (its service can't be had): the
 * player's sent messages are kept in the app's SharedPreferences; sync() loads them and
 * startFeedbackActivity() opens FeedbackActivity, where they are written and shown.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FeedbackAgent {
    private static final String PREFS = "umeng_feedback";
    private static final String KEY_MESSAGES = "messages";

    private final Context context;
    private final List<String> messages = new ArrayList<String>();

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void sync() {
        messages.clear();
        try {
            JSONArray kept = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_MESSAGES, "[]"));
            for (int i = 0; i < kept.length(); i++) {
                messages.add(kept.getString(i));
            }
        } catch (JSONException e) {
            // nothing readable is kept
        }
    }

    public void startFeedbackActivity() {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    List<String> getMessages() {
        return messages;
    }

    /** Keeps a message unless it is empty; answers whether it was sent. */
    boolean send(String message) {
        if (message == null || message.trim().isEmpty()) {
            return false;
        }
        messages.add(message.trim());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_MESSAGES, new JSONArray(messages).toString()).apply();
        return true;
    }
}
