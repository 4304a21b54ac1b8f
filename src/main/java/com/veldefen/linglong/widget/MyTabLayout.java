package com.veldefen.linglong.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * TabLayout that can show an icon left of each tab title.
 */
public class MyTabLayout extends TabLayout {

    public MyTabLayout(Context context) {
        super(context);
    }

    public MyTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets up the tabs from the pager's page titles, with icons[i] left of the title of tab i.
     */
    public void setupWithViewPager(ViewPager viewPager, Drawable[] icons) {
        setupWithViewPager(viewPager);
        for (int i = 0; i < getTabCount(); i++) {
            Tab tab = getTabAt(i);
            TextView title = new TextView(getContext());
            title.setGravity(Gravity.CENTER);
            title.setText(tab.getText());
            title.setTextColor(getTabTextColors());
            title.setCompoundDrawablesWithIntrinsicBounds(icons[i], null, null, null);
            tab.setCustomView(title);
        }
    }
}
