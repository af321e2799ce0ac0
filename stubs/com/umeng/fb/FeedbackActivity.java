/*
 * Small working replacement for the feedback library's screen (declared in the app's manifest):
 * views built in code, the messages sent so far, a box to write in and a "Send" button.
 */
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class FeedbackActivity extends Activity {
    private FeedbackAgent agent;
    private TextView sent;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        agent = new FeedbackAgent(this);
        agent.sync();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        sent = new TextView(this);
        scroll.addView(sent);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        input = new EditText(this);
        input.setHint("Your feedback");
        root.addView(input);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> {
            if (agent.send(input.getText().toString())) {
                input.setText("");
                showSent();
            }
        });
        root.addView(send);
        setContentView(root);
        showSent();
    }

    private void showSent() {
        sent.setText(TextUtils.join("\n\n", agent.getMessages()));
    }
}
