package com.veldefen.linglong.EM.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;

/**
 * Title bar of the chat screen: a back button on the left, the title in the middle and a clear
 * button on the right.
 */
public class EaseTitleBar extends RelativeLayout {

    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ease_title_bar, this);
        setBackgroundColor(0xFFFFFFFF);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    public void setLeftLayoutClickListener(OnClickListener listener) {
        findViewById(R.id.left_layout).setOnClickListener(listener);
    }

    public void setRightLayoutClickListener(OnClickListener listener) {
        findViewById(R.id.right_layout).setOnClickListener(listener);
    }
}
