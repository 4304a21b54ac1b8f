/*
 * Builds a vertical block from a Content: its trimmed text, with web links made clickable, and a
 * hidden toggle label under it. After the first layout, the text's line count decides whether
 * folding is needed; only then does the toggle appear and the text collapse. Each tap on the
 * toggle flips between the folded and the full view.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.utils.AppUtils;

/**
 * Text block of a Content: text longer than COLLAPSED_LINES lines is folded to that many, with a
 * "全文" / "收起" switch below it.
 */
public class CollapsibleTextView extends LinearLayout implements View.OnClickListener {

    private static final int COLLAPSED_LINES = 6;

    private final TextView contentView;
    private final TextView toggleView;
    /**
     * Starts false; it only matters once the posted check has found more than COLLAPSED_LINES
     * lines.
     */
    private boolean collapsed;

    public CollapsibleTextView(Context context, AttributeSet attrs, Content content) {
        super(context, attrs);
        setOrientation(VERTICAL);
        contentView = new TextView(context);
        contentView.setTextColor(Color.parseColor("#333333"));
        contentView.setTextSize(16);
        contentView.setText(AppUtils.formatContentText(content.getText()));
        AppUtils.applyContentLinks(contentView, content);
        addView(contentView);
        toggleView = new TextView(context);
        toggleView.setTextColor(getResources().getColor(R.color.linglong_vi_color));
        toggleView.setVisibility(GONE);
        toggleView.setOnClickListener(this);
        addView(toggleView);
        // The line count is known once the text has been laid out at its full length.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                if (contentView.getLineCount() > COLLAPSED_LINES) {
                    toggleView.setVisibility(VISIBLE);
                    setCollapsed(true);
                }
            }
        });
    }

    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // Integer.MAX_VALUE lifts the limit so the full text shows; the label names the action the
        // next tap will take.
        contentView.setMaxLines(collapsed ? COLLAPSED_LINES : Integer.MAX_VALUE);
        toggleView.setText(collapsed ? "全文" : "收起");
    }

    @Override
    public void onClick(View v) {
        setCollapsed(!collapsed);
    }
}
