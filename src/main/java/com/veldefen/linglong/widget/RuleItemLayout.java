/*
 * One editable rule row. It inflates item_salon_rule into this FrameLayout and exposes its
 * EditText, a divider line and an optional icon. The icon starts hidden; setInitIcon shows it with
 * the delete drawable or hides it, and clicks on it go to the OnIconClickListener along with this
 * row. Typing shows a toast once the trimmed text reaches the 50-character limit, and Enter key
 * events are consumed by the editor listener.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.utils.ToastUtils;

/**
 * 每条规则的界面
 */

public class RuleItemLayout extends FrameLayout {
    private EditText ruleEditText;
    /**
     * Checked against the trimmed text in onTextChanged; reaching it only warns and does not cut
     * the text.
     */
    private static final int RULE_TEXT_COUNT = 50;
    /**
     * Style values for setInitIcon; any other value leaves the icon as it was.
     */
    public static final int DELETE_ICON = 1;
    public static final int NOT_ICON = 3;
    /**
     * Holds only the delete drawable, at index 0.
     */
    private int[] iconResIds = {R.drawable.draft_list_item_delete};
    private ImageView iconView;
    private OnIconClickListener iconClickListener;
    private View lineView;

    public EditText getEt_rule() {
        return ruleEditText;
    }

    public RuleItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public RuleItemLayout(Context context) {
        this(context, null);
    }

    public RuleItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {

        // Inflated without a parent and added at the end of this method with no params, so the
        // inflated root's own size attributes are dropped and FrameLayout's defaults apply.
        View view = View.inflate(getContext(), R.layout.item_salon_rule, null);
        lineView = view.findViewById(R.id.v_line);
        ruleEditText = (EditText) view.findViewById(R.id.et_rule);
        //拦截回车事件的焦点改变
        ruleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Consumes only hardware Enter key events; a null event, as from an IME action,
                // returns false, so the default editor action still runs.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });
        ruleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change while the trimmed length is 50 or more, so each keystroke
                // past the limit shows the toast again.
                if (s.toString().trim().length() >= RULE_TEXT_COUNT) {
                    ToastUtils.showShort("最多只能输入50个字符哦");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        iconView = (ImageView) view.findViewById(R.id.iv_icon);
        iconView.setVisibility(GONE);
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                // Clicks do nothing until a listener is set, and the listener's boolean result is
                // not used.
                if (null != iconClickListener) {
                    iconClickListener.onIconClick(v, RuleItemLayout.this);
                }
            }
        });
        addView(view);
    }

    public void setOnIconClicked(OnIconClickListener iconClicked) {
        this.iconClickListener = iconClicked;
    }

    /**
     * Trimmed, so a row holding only spaces reads as empty.
     */
    public String getRuleText() {
        return ruleEditText.getText().toString().trim();
    }

    /**
     * DELETE_ICON shows the icon with the delete drawable and NOT_ICON hides it; a style of 2, for
     * example, changes nothing.
     */
    public void setInitIcon(int style) {
        if (style == DELETE_ICON) {
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(iconResIds[0]);
        } else if (style == NOT_ICON) {
            iconView.setVisibility(GONE);
        }
    }

    public interface OnIconClickListener {
        public boolean onIconClick(View v, RuleItemLayout itemLayout);
    }

    public void setText(String text) {
        ruleEditText.setText(text);
    }

    public void setHint(String hint) {
        ruleEditText.setHint(hint);
    }

    public void setLineVisiable(int visible) {
        lineView.setVisibility(visible);
    }
}
