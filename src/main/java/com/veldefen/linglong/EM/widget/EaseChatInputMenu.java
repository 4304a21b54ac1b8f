package com.veldefen.linglong.EM.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.veldefen.linglong.EM.domain.LocationInfo;
import com.veldefen.linglong.R;

import java.util.List;

/**
 * The bottom of the chat screen: the primary menu (text box and send) and, under it, the extend
 * menu with camera and gallery, opened by the primary menu's more button.
 */
public class EaseChatInputMenu extends LinearLayout implements ChatBottomMenu.Listener {

    public interface ChatInputMenuListener {
        void onSendMessage(String text);

        boolean onMenuTouch(View v, MotionEvent event);

        void onCameraClick();

        void onGalleryClick();

        void onLocationSelected(LocationInfo locInfo);
    }

    private final View extendMenu;
    private ChatBottomMenu primaryMenu;
    private ChatInputMenuListener listener;

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ease_chat_input_menu, this);
        extendMenu = findViewById(R.id.extend_menu);
        findViewById(R.id.btn_camera).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCameraClick();
                }
            }
        });
        findViewById(R.id.btn_gallery).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGalleryClick();
                }
            }
        });
    }

    public void setCustomPrimaryMenu(ChatBottomMenu menu) {
        primaryMenu = menu;
    }

    /**
     * Puts the primary menu in place (a plain ChatBottomMenu unless one was set). The extend menu
     * items are the fixed camera and gallery ones, so the list is not read.
     */
    public void init(List<?> emojiconGroups) {
        if (primaryMenu == null) {
            primaryMenu = new ChatBottomMenu(getContext());
        }
        ViewGroup container = (ViewGroup) findViewById(R.id.primary_menu_container);
        container.removeAllViews();
        container.addView(primaryMenu);
        primaryMenu.setListener(this);
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.listener = listener;
    }

    public void hideExtendMenu() {
        extendMenu.setVisibility(GONE);
    }

    /** Closes the extend menu if open; true when nothing was left to close. */
    public boolean onBackPressed() {
        if (extendMenu.getVisibility() == VISIBLE) {
            hideExtendMenu();
            return false;
        }
        return true;
    }

    @Override
    public void onSendClick(String text) {
        if (listener != null) {
            listener.onSendMessage(text);
        }
    }

    @Override
    public void onMoreClick() {
        extendMenu.setVisibility(extendMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    @Override
    public boolean onEditTextTouch(View v, MotionEvent event) {
        hideExtendMenu();
        return listener != null && listener.onMenuTouch(v, event);
    }
}
