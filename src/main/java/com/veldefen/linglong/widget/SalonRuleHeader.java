/*
 * A header that inflates header_salon_rule, whose root must be a LinearLayout, and lists each rule
 * string as a TextView added to that container.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils2;

import java.util.List;

/**
 * 头部view
 */

public class SalonRuleHeader extends FrameLayout {
    private LinearLayout container;

    public SalonRuleHeader(Context context) {
        this(context, null);
    }

    public SalonRuleHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SalonRuleHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        container = (LinearLayout) View.inflate(getContext(), R.layout.header_salon_rule, null);
        addView(container);
    }

    /**
     * Appends one TextView per rule after any already present; rules must not be null. Side
     * margins are 18 dp; the first view of each call gets 16 dp above it and later ones 10 dp, so
     * three rules get top margins of 16, 10 and 10 dp.
     */
    public void setData(List<String> rules) {
        for (int i = 0; i < rules.size(); i++) {
            TextView ruleView = (TextView) View.inflate(getContext(), R.layout.simple_textview_rule, null);
            ruleView.setText(rules.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i == 0) {
                params.setMargins(AppUtils2.dpToPx(getContext(), 18), AppUtils2.dpToPx(getContext(), 16), AppUtils2.dpToPx(getContext(), 18), 0);
            } else {
                params.setMargins(AppUtils2.dpToPx(getContext(), 18), AppUtils2.dpToPx(getContext(), 10), AppUtils2.dpToPx(getContext(), 18), 0);
            }
            container.addView(ruleView, params);
        }

    }
}
