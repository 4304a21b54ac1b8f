/*
 * A LinearLayout of editable RuleItemLayout rows, capped at maxRules, that starts with one empty
 * row. validateRules appends a row when every row has text, and onRuleRemoved drops a row when its
 * icon is clicked; both reset the rows' icons and hints from the stored firstHint and otherHint.
 * setData fills rows from saved rules, and getRules reads back the non-empty trimmed texts. Each
 * row's icon listener captures that row, so removal always targets the clicked row.
 */
package com.veldefen.linglong.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 沙龙规则列表
 */

public class SalonRulesLayout extends LinearLayout {
    //默认最多5条规则
    public int maxRules = 5;
    /**
     * Hints used by onRuleRemoved and validateRules; stored by setHintText and null until then.
     */
    private String firstHint;
    private String otherHint;
    private OnRuleTouchListener clickListener;


    public SalonRulesLayout(Context context) {
        this(context, null);
    }

    public SalonRulesLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SalonRulesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addEmptyRule();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * 设置空规则
     */
    private void addEmptyRule() {
        // The first row starts with no icon, so a lone row offers no delete.
        final RuleItemLayout ruleItem = new RuleItemLayout(getContext());
        ruleItem.setInitIcon(RuleItemLayout.NOT_ICON);
        ruleItem.setOnIconClicked(new RuleItemLayout.OnIconClickListener() {
            @Override
            public boolean onIconClick(View v, RuleItemLayout itemLayout) {
                // Removal uses the captured row itself; RuleItemLayout passes that same row as
                // itemLayout.
                return onRuleRemoved(ruleItem, itemLayout);
            }
        });
        addView(ruleItem);
        ruleItem.getEt_rule().clearFocus();
    }


    /**
     * 删除rule
     */
    private boolean onRuleRemoved(View view, RuleItemLayout itemLayout) {

        removeView(view);
        // When one row is left, it loses its icon and takes firstHint, which keeps the last row
        // from being clicked away. Otherwise every row, the first included, gets the delete icon
        // and otherHint.
        if (getChildCount() <= 1) {
            RuleItemLayout rule = ((RuleItemLayout) getChildAt(0));
            rule.setInitIcon(RuleItemLayout.NOT_ICON);
            //只剩一条规则时，切换为第一条的提示文字
            rule.setHint(firstHint);
        } else {
            for (int i = 0; i < getChildCount(); i++) {
                RuleItemLayout rive = (RuleItemLayout) getChildAt(i);
                //可删除
                rive.setInitIcon(RuleItemLayout.DELETE_ICON);
                rive.setHint(otherHint);
            }
        }
        // RuleItemLayout does not use this result.
        return false;
    }


    /**
     * Returns false with a toast when any row is empty, adding nothing. Otherwise it returns
     * addRule's result: true when maxRules rows already exist and no row was added, false when a
     * new row was appended.
     */
    public boolean validateRules(RuleItemLayout itemLayout) {
        boolean ruleValidate = true;
        for (int i = 0, count = getChildCount(); i < count; i++) {
            if ((getChildAt(i) instanceof RuleItemLayout) && TextUtils.isEmpty(((RuleItemLayout) getChildAt(i)).getRuleText())) {
                ruleValidate = false;
                ToastUtils.showShort("请输入规则");
                return ruleValidate;
            }
        }
        if (addRule(null, itemLayout)) {
            ruleValidate = true;
        } else {
            ruleValidate = false;
        }

        // With several rows, every row gets the delete icon, row 0 gets firstHint and the rest get
        // otherHint; this runs after addRule, so it also re-shows the icon that addRule hides on
        // itemLayout at the limit.
        if (getChildCount() > 1) {
            for (int i = 0; i < getChildCount(); i++) {
                RuleItemLayout rive = (RuleItemLayout) getChildAt(i);
                rive.setInitIcon(RuleItemLayout.DELETE_ICON);
                if (i == 0) {
                    rive.setHint(firstHint);
                } else {
                    rive.setHint(otherHint);
                }
            }
        }
        return ruleValidate;
    }


    /**
     * 添加一条新的规则
     */
    private boolean addRule(String rule, RuleItemLayout itemLayout) {
        // Returns true when at the limit and nothing was added, false when a row was added. With
        // maxRules 5 and five rows, it shows a toast and hides itemLayout's icon if one is given.
        boolean result = true;
        if (getChildCount() >= maxRules) {
            ToastUtils.showShort("最多" + maxRules + "条规则");
            if (null != itemLayout) {
                itemLayout.setInitIcon(RuleItemLayout.NOT_ICON);
            }
        } else {
            final RuleItemLayout rule1 = new RuleItemLayout(getContext());
            rule1.setInitIcon(RuleItemLayout.DELETE_ICON);
            rule1.requestFocus();
            if (!TextUtils.isEmpty(rule))
                rule1.setText(rule);
            rule1.setOnIconClicked(new RuleItemLayout.OnIconClickListener() {
                @Override
                public boolean onIconClick(View v, RuleItemLayout itemLayout) {
                    return onRuleRemoved(rule1, itemLayout);
                }
            });
            // A new row never has a parent, so it is always added; getParent() must be non-null
            // here, so rows can only be appended once this layout sits in a parent.
            if (rule1.getParent() == null) {
                addView(rule1);
                getParent().requestLayout();
            }
            result = false;
        }
        return result;
    }

    /**
     * 获取规则的数据
     */
    public List<String> getRules() {
        // Keeps child order and skips empty rows: rows holding a, a blank and b give [a, b].
        ArrayList<String> rules = new ArrayList<>();
        for (int i = 0, count = getChildCount(); i < count; i++) {
            if (getChildAt(i) instanceof RuleItemLayout) {
                String rule = ((RuleItemLayout) getChildAt(i)).getRuleText();
                if (!TextUtils.isEmpty(rule))
                    rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * 设置已有的规则
     */
    public void setData(List<String> rules) {
        // Null or empty input leaves the rows unchanged. One rule fills the initial row with no
        // icon. More rules fill the initial row, give it the delete icon and append the rest
        // through addRule, which drops any beyond maxRules with a toast, so seven rules give five
        // rows.
        if (null != rules && rules.size() > 0) {
            if (rules.size() == 1) {
                RuleItemLayout child = (RuleItemLayout) getChildAt(0);
                child.setInitIcon(RuleItemLayout.NOT_ICON);
                child.setText(rules.get(0));
            } else {
                for (int i = 0; i < rules.size(); i++) {
                    if (i == 0) {
                        RuleItemLayout child = (RuleItemLayout) getChildAt(0);
                        child.setInitIcon(RuleItemLayout.DELETE_ICON);
                        child.setText(rules.get(i));
                    } else {
                        // Row i does not exist yet when this runs, so getChildAt(i) is null here;
                        // addRule checks for that.
                        addRule(rules.get(i), (RuleItemLayout) getChildAt(i));
                    }
                }
            }

        }
    }

    /**
     * Only stores the hints; current rows change at the next removal or validation, while setHint
     * changes them now.
     */
    public void setHintText(String first, String other) {
        firstHint = first;
        otherHint = other;
    }

    /**
     * 改变提示文字
     */
    public void setHint(String first, String other) {
        // Casts each child, so every child must be a RuleItemLayout.
        for (int i = 0; i < getChildCount(); i++) {
            if (i == 0) {
                ((RuleItemLayout) getChildAt(i)).setHint(first);
            } else {
                ((RuleItemLayout) getChildAt(i)).setHint(other);
            }
        }
    }

    public interface OnRuleTouchListener {
        public void onRuleTouch(MotionEvent ev);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        //按下时通知监听器
        if (ev.getAction() == MotionEvent.ACTION_DOWN && clickListener != null) {
            clickListener.onRuleTouch(ev);
        }
        // The listener runs before children get the down and can't stop dispatch; the result comes
        // from LinearLayout as usual.
        return super.dispatchTouchEvent(ev);
    }

    public void setOnclicked(OnRuleTouchListener listener) {
        this.clickListener = listener;
    }
}
