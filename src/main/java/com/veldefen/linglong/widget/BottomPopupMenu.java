/*
 * Builds and shows a full-width list menu that slides up from the bottom of an activity, with one
 * tappable row per string and a cancel row at the end. Callers queue rows with addItem or pass
 * them to setItems, which rebuilds the popup content. showAtBottom dims the activity window and
 * shows the popup. Tapping any row dismisses the popup and hands that row's text to the selection
 * listener. The dismiss callback restores the window alpha, then forwards to an optional external
 * dismiss listener.
 */
package com.veldefen.linglong.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;

import java.util.ArrayList;
import java.util.List;

public class BottomPopupMenu implements View.OnClickListener{

    /**
     * Row height in dp; each row's layout params convert it to pixels.
     */
    private static final int ITEM_HEIGHT = 49;

    private Activity activity;
    private PopupWindow popupWindow;

    private final int sideMargin;
    private final int cancelTopMargin;
    private final int itemSpacing;
    private String cancelText = "取 消";

    private List<String> items;
    /**
     * Strings passed to addItem since the last setItems; setItems appends them after its own list
     * and then clears them.
     */
    private final List<String> addedItems = new ArrayList<>();
    private OnItemSelectedListener listener;

    private PopupWindow.OnDismissListener externalDismissListener;

    public BottomPopupMenu(Activity activity) {
        this.activity = activity;
        // Matches the parent width and wraps its content height, so the popup's height follows the
        // number of rows.
        popupWindow = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // A background drawable, combined with outside-touchable and focusable, lets a tap outside
        // the menu or the back key dismiss it. The drawable is transparent, so the rows supply all
        // the visuals.
        ColorDrawable dw = new ColorDrawable();
        dw.setColor(Color.TRANSPARENT);
        popupWindow.setBackgroundDrawable(dw);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);
        // dismissListener is set by a field initializer, which runs before this constructor body,
        // so it is already non-null here.
        popupWindow.setOnDismissListener(dismissListener);
        cancelTopMargin = AppUtils2.dpToPx(this.activity, 8f);
        itemSpacing = AppUtils2.dpToPx(this.activity, 1f);
        sideMargin = AppUtils2.dpToPx(this.activity, 0f);
    }

    /**
     * Undoes the dimming from showAtBottom whenever the popup closes, however it closes, then
     * notifies the caller's listener if one is set.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {

        @Override
        public void onDismiss() {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = 1f;
            activity.getWindow().setAttributes(lp);
            if(externalDismissListener != null)
                externalDismissListener.onDismiss();
        }
    };

    /**
     * Rebuilds the whole content view. Rows appear in the order given, followed by any strings
     * queued with addItem. For example, addItem("A") then setItems(["B","C"]) shows B, C, A and
     * then the cancel row. Strings added with addItem after this call do not appear until setItems
     * runs again.
     */
    public void setItems(List<String> items){
        if(this.items == null)
            this.items = new ArrayList<>();
        this.items.clear();
        this.items.addAll(items);
        this.items.addAll(addedItems);
        addedItems.clear();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        for(int i=0;i<this.items.size();i++){
            TextView tv = (TextView) activity.getLayoutInflater().inflate(R.layout.item_common_popup, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils2.dpToPx(activity,ITEM_HEIGHT));
            tv.setText(this.items.get(i));
            tv.setOnClickListener(this);
            // The first row sits flush at the top. Each later row gets a 1 dp top gap, so the
            // popup background shows through as a separator line.
            if(i == 0)
                params.setMargins(sideMargin,0,sideMargin,0);
            else
                params.setMargins(sideMargin,itemSpacing,sideMargin,0);
            content.addView(tv,params);
        }

        TextView cancel = (TextView) activity.getLayoutInflater().inflate(R.layout.item_common_popup, null);
        cancel.setText(cancelText);
        cancel.setOnClickListener(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtils2.dpToPx(activity,ITEM_HEIGHT));
        // An 8 dp gap sets the cancel row apart from the list.
        params.setMargins(sideMargin,cancelTopMargin,sideMargin,0);
        content.addView(cancel,params);
        popupWindow.setContentView(content);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener){
        this.externalDismissListener = listener;
    }

    /**
     * Every row routes here, the cancel row included. Because the cancel row is also a TextView, a
     * set listener receives cancelText when it is tapped. The popup is dismissed before the
     * listener runs.
     */
    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        popupWindow.dismiss();
        if(v instanceof TextView && listener != null){
            CharSequence item = ((TextView)v).getText();
            listener.onItemSelected(item.toString());
        }
    }

    /**
     * Sets the activity window alpha to 0.33 before showing, so the page behind the menu appears
     * faded; dismissListener resets it to 1.
     */
    public void showAtBottom(View parent){
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.33f;
        activity.getWindow().setAttributes(lp);
        popupWindow.showAtLocation(parent, Gravity.BOTTOM,0,0);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener){
        this.listener = listener;
    }

    /**
     * Returns this so calls can be chained before setItems.
     */
    public BottomPopupMenu addItem(String item){
        if(items == null)
            items = new ArrayList<>();
        items.add(item);
        addedItems.add(item);
        return this;
    }

    public interface OnItemSelectedListener{
        void onItemSelected(String item);
    }
}
