/*
 * Shows a dialog that tells the user how many times they have liked a post's creator, shows the
 * creator's avatar, and offers a button to follow them. onCreate sizes the window, then initViews
 * fills in the avatar and the formatted HTML message from the rank and Post given to the
 * four-argument constructor. Any button tap closes the dialog; only the attention button first
 * calls the registered OnAttentionListener.
 */
package com.veldefen.linglong.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.utils.ImageLoader;

import java.text.MessageFormat;

public class GoodAttentionDialog extends Dialog implements View.OnClickListener {

    private String creatorName = "汤姆";

    /**
     * MessageFormat replaces {0} with rank and {1} with creatorName, then Html.fromHtml turns the
     * spans and font tags into colored text. MessageFormat formats the int rank with the locale's
     * digit grouping, so 1234 may appear as 1,234.
     */
    String messageTemplate = "<html><body><span style=\"color:#666666\">^嘻嘻^</span><span style=\"color:#666666\">我们发现这是你第</span><span >" +
            "<font color=\"#00bbaa\">{0}</font></span><span style=\"color:#666666\">次</span><br>" +
            "<span style=\"color:#666666\">给</span><span >" +
            "<font color=\"#00bbaa\">{1}</font></span><span style=\"color:#666666\">点赞啦，</span>" +
            "<span style=\"color:#666666\">要不要加个好友？</span></body></html>";

    private int rank;
    private Post post;
    private OnAttentionListener listener;

    public GoodAttentionDialog(Context context) {
        super(context);
    }

    public GoodAttentionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only this constructor sets post. initViews dereferences post in onCreate, so the other
     * constructors leave the dialog unable to build its views.
     */
    public GoodAttentionDialog(Context context, int themeResId, int rank, Post post) {
        super(context, themeResId);
        this.rank = rank;
        this.post = post;
        this.creatorName = this.post.getCreaterName();
    }

    protected GoodAttentionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requesting a window feature after content is
        // set makes the platform throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_good_attention);

        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = dialogWindow.getWindowManager();
        Display d = m.getDefaultDisplay();
        // Makes the dialog 80% of the display width, e.g. 864 px on a 1080 px display; the height
        // stays as the layout defines it.
        lp.width = (int) (d.getWidth() * 0.8);
        dialogWindow.setAttributes(lp);

        initViews();
    }

    private void initViews() {
        TextView contentView = (TextView) findViewById(R.id.tv_content);
        findViewById(R.id.btn_attention).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        ImageView hiv = (ImageView) findViewById(R.id.hiv_avatar);
        ImageLoader.loadThumbnail(getContext(), post.getCreaterHeadImg(), hiv);
        contentView.setText(Html.fromHtml(MessageFormat.format(messageTemplate, rank, creatorName)));
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.btn_attention:
                if (listener != null)
                    listener.onAttention();
                break;
            default:
                break;
        }
        // Runs for both the attention button and the cancel text, so either tap closes the dialog.
        dismiss();
    }

    public void setOnAttentionListener(OnAttentionListener listener) {
        this.listener = listener;
    }

    public interface OnAttentionListener {
        void onAttention();
    }

}
