/*
 * Combines a description label and a SwitchButton in one inflated layout. The label text comes
 * from the first attribute of the TextSwitchButtonLayout styleable. The checked state and its
 * listener pass straight through to the SwitchButton.
 */
package com.veldefen.linglong.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldefen.linglong.R;

public class TextSwitchButtonLayout extends LinearLayout {

    private String describe = "";

    private TextView describeView;
    private SwitchButton switchButton;
    private View rootView;

    public TextSwitchButtonLayout(Context context) {
        this(context, null);
    }

    public TextSwitchButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSwitchButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Index 0 is the first attribute declared in the styleable; if that attribute is absent,
        // describe becomes null. The TypedArray is recycled at once, since only that value is
        // needed.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextSwitchButtonLayout);
        describe = a.getString(0);
        a.recycle();
        initViews();
    }

    private void initViews() {
        // The context must be an Activity, or this cast throws ClassCastException. Inflating with
        // this as the root attaches the layout's views to this layout and returns this.
        Activity activity = (Activity) getContext();
        rootView = activity.getLayoutInflater().inflate(R.layout.switch_text_layout, this);
        describeView = (TextView) rootView.findViewById(R.id.tv_describe);
        switchButton = (SwitchButton) rootView.findViewById(R.id.sbtn_on_off);
        setDescribe(describe);
    }

    public void setDescribe(String str) {
        describeView.setText(str);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener){
        switchButton.setOnCheckedChangeListener(listener);
    }

    public void setChecked(boolean checked){
        switchButton.setChecked(checked);
    }

    // The second argument is ignored.
    public void setChecked(boolean checked, boolean flag){
        switchButton.setChecked(checked);
    }

    public boolean isChecked(){
        return switchButton.isChecked();
    }
}
