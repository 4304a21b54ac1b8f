/*
 * The chat input row: a layout inflated into this view, whose send button, more button and
 * text-box touches are forwarded to one Listener. EaseChatInputMenu sets that listener in its own
 * init. Until it does, taps do nothing and typed text stays in the box.
 */
package com.veldefen.linglong.EM.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.veldefen.linglong.R;

/**
 * The input row of the chat screen: a button that opens the extend menu, the text box and the
 * send button. EaseChatInputMenu hosts it and hears its actions.
 */
public class ChatBottomMenu extends LinearLayout {

    interface Listener {
        void onSendClick(String text);

        void onMoreClick();

        /**
         * The result becomes the touch listener's return value; true consumes the touch, so the
         * EditText does not handle it itself.
         */
        boolean onEditTextTouch(View v, MotionEvent event);
    }

    private final EditText editText;
    private Listener listener;

    public ChatBottomMenu(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(0xFFF5F5F5);
        LayoutInflater.from(context).inflate(R.layout.ease_chat_bottom_menu, this);
        editText = (EditText) findViewById(R.id.et_sendmessage);
        findViewById(R.id.btn_send).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = editText.getText().toString();
                // Text made only of spaces is ignored, but other text is passed on untrimmed, so "
                // hi " is sent as typed. The box is cleared only when a listener will receive the
                // text, so nothing is lost without one.
                if (!TextUtils.isEmpty(text.trim()) && listener != null) {
                    editText.setText("");
                    listener.onSendClick(text);
                }
            }
        });
        findViewById(R.id.btn_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick();
                }
            }
        });
        editText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a listener this returns false, and the EditText handles the touch as
                // usual.
                return listener != null && listener.onEditTextTouch(v, event);
            }
        });
    }

    /**
     * Package-private, so only classes in this package, such as EaseChatInputMenu, can attach
     * themselves.
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }
}
