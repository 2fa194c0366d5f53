/*
 * Stand-in for CocoaDialog (com.berwin.cocoadialog), an iOS-style alert and action sheet: a plain
 * Dialog built in code with the title, the message and one button per action, the cancel actions
 * last. A click closes the dialog and then runs the action's listener. An action sheet sits at the
 * bottom of the screen.
 */
package com.berwin.cocoadialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The Builder collects the context, style, title, message and actions, and build passes itself to
 * the private constructor, so every view is made once, at build time. A null or empty title or
 * message adds no text view. Buttons keep the order their actions were added within each group. An
 * action without a listener only closes the dialog.
 */
public class CocoaDialog extends Dialog {
    private CocoaDialog(Builder builder) {
        super(builder._context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout layout = new LinearLayout(builder._context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 36, 48, 24);

        if (!TextUtils.isEmpty(builder._title)) {
            TextView title = new TextView(builder._context);
            title.setText(builder._title);
            title.setTextSize(18);
            title.setGravity(Gravity.CENTER);
            layout.addView(title);
        }
        if (!TextUtils.isEmpty(builder._message)) {
            TextView message = new TextView(builder._context);
            message.setText(builder._message);
            message.setGravity(Gravity.CENTER);
            message.setPadding(0, 16, 0, 16);
            layout.addView(message);
        }

        List<CocoaDialogAction> actions = new ArrayList<>();
        for (CocoaDialogAction action : builder._actions) {
            if (action.style != CocoaDialogActionStyle.cancel) {
                actions.add(action);
            }
        }
        for (CocoaDialogAction action : builder._actions) {
            if (action.style == CocoaDialogActionStyle.cancel) {
                actions.add(action);
            }
        }
        for (CocoaDialogAction action : actions) {
            Button button = new Button(builder._context);
            button.setText(action.title);
            button.setTextColor(action.color);
            button.setOnClickListener(v -> {
                dismiss();
                if (action.listener != null) {
                    action.listener.onClick(this);
                }
            });
            layout.addView(button);
        }

        setContentView(layout);
        if (builder._style == CocoaDialogStyle.actionSheet) {
            getWindow().setGravity(Gravity.BOTTOM);
        }
    }

    public static class Builder {
        private final Context _context;
        private final CocoaDialogStyle _style;
        private final List<CocoaDialogAction> _actions = new ArrayList<>();
        private String _title;
        private String _message;

        public Builder(Context context, CocoaDialogStyle style) {
            _context = context;
            _style = style;
        }

        public Builder setTitle(String title) {
            _title = title;
            return this;
        }

        public Builder setMessage(String message) {
            _message = message;
            return this;
        }

        public Builder addAction(CocoaDialogAction action) {
            _actions.add(action);
            return this;
        }

        public CocoaDialog build() {
            return new CocoaDialog(this);
        }
    }
}
