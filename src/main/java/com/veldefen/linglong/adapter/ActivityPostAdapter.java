/*
 * Binds a list of activity posts to Android list rows, each showing the author, time, like and
 * comment counts, and a body built from content blocks parsed from the post's JSON. Data arrives
 * through setPosts or appendPosts. Opening a detail screen needs setParentFragment to have been
 * called first, and sharing does nothing until setShareContainer has been called. The adapter is
 * the click listener for each row's wrapper, like, comment and share views; it tells them apart by
 * view id and reads the post from the clicked view's tag. A like changes the row on screen at once
 * and then calls the server, whose reply updates the stored post.
 */
package com.veldefen.linglong.adapter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.ActivityApi;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.ActivityDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.ActivityPostInfo;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.ShareContent;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.yokeyword.fragmentation.SupportFragment;

import org.greenrobot.eventbus.EventBus;

public class ActivityPostAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * The request code used when opening the detail screen.
     */
    public static final int REQ_START_ACTIVITY_DETAIL = 10;

    /**
     * Width-to-height ratio for body images: the first value from getScreenSize is divided by it,
     * so 1080 / 1.79 gives a height of 603 px.
     */
    private static final float SCALE_ICON = 1.79f;

    private final Activity activity;
    private final ColorStateList linkColors;
    private final ShareMenu shareHelper;

    /**
     * Shared margin templates that renderContents changes before each add; every added view gets
     * its own copy, so later changes do not move views already added.
     */
    private final LinearLayout.LayoutParams textParams;
    private final LinearLayout.LayoutParams imageParams;
    private final int zeroMargin;
    private final int smallMargin;
    private final int mediumMargin;
    private final int sideMargin;
    private final float[] screenSize;
    /**
     * Backing list for getCount and getView, indexed by list position.
     */
    private List<ActivityPostInfo> posts = new ArrayList<>();
    /**
     * Indexed by a post's up-state: entry 0 for 0 (not liked), entry 1 for any other value.
     */
    private int[] likeDrawables = new int[]{
            R.drawable.like, R.drawable.liked
    };
    /**
     * Null until setShareContainer is called; shareActivity skips showing the menu while it is
     * null.
     */
    private ViewGroup shareContainer;
    /**
     * Host used by openActivityDetail to start the detail screen for a result; it must be set
     * before any wrapper or comment click.
     */
    private SupportFragment parentFragment;

    /**
     * Passed unchanged to the detail screen as KEY_SINGLE_TEXT.
     */
    private boolean singleText;

    public ActivityPostAdapter(Activity activity) {
        this.activity = activity;
        this.shareHelper = new ShareMenu(activity);
        this.linkColors = this.activity.getResources().getColorStateList(R.color.link_text_color);
        this.textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.zeroMargin = AppUtils2.dpToPx(this.activity, 0f);
        this.smallMargin = AppUtils2.dpToPx(this.activity, 4f);
        this.mediumMargin = AppUtils2.dpToPx(this.activity, 8f);
        this.sideMargin = AppUtils2.dpToPx(this.activity, 16f);
        this.screenSize = AppUtils2.getScreenSize(this.activity);
        // A height of 0 (for example, when the screen value is below 1.79) falls back to
        // WRAP_CONTENT, so images are never given a zero height.
        int imageHeight = (int) (this.screenSize[0] / SCALE_ICON);
        this.imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : imageHeight);
    }

    public void setParentFragment(SupportFragment parentFragment) {
        this.parentFragment = parentFragment;
    }

    public void setShareContainer(ViewGroup shareContainer) {
        this.shareContainer = shareContainer;
    }

    public int getCount() {
        return this.posts.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rebinds every part of the row on each call, because recycled rows still hold the previous
     * post's views, tags and listeners.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = this.activity.getLayoutInflater().inflate(R.layout.item_activity, null);
        }
        // The holder is cached in the row root's tag, while the wrapper and buttons carry the post
        // itself as their tag; the click handlers read the post from there.
        ViewHolder holder = ViewHolder.obtain(view);
        ActivityPostInfo post = this.posts.get(position);
        holder.titleText.setVisibility(View.GONE);
        // Clears and rebuilds the body views whenever parsed contents exist; a post with null
        // contents keeps whatever body the recycled row last showed.
        renderContents(holder.contentLayout, post);
        holder.likeIcon.setImageResource(post.getUpState() == 0 ? this.likeDrawables[0] : this.likeDrawables[1]);
        holder.likeCount.setText(String.valueOf(post.getUpCount()));
        holder.likeIcon.setTag(post);
        holder.commentCount.setText(String.valueOf(post.getCommentCount()));
        ImageLoader.loadThumbnail(this.activity, post.getCreaterImg(), holder.avatar);
        holder.nameText.setText(post.getCreaterName());
        holder.timeText.setText(AppUtils2.formatTime(String.valueOf(post.getCreateAt())));
        holder.likeButton.setOnClickListener(this);
        holder.shareButton.setOnClickListener(this);
        holder.commentButton.setOnClickListener(this);
        holder.contentWrapper.setTag(post);
        holder.likeButton.setTag(post);
        holder.shareButton.setTag(post);
        holder.commentButton.setTag(post);
        holder.contentWrapper.setOnClickListener(this);
        // A new listener is made on each bind so it captures this row's post rather than a
        // recycled one.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NBSEventTrace.onClickEvent(v);
                ActivityPostAdapter.this.openUserProfile((int) post.getCreaterId());
            }
        });
        return view;
    }


    /**
     * Replaces the list and parses each post's JSON content into Content blocks. The posts are
     * added before parsing, but they are the same objects, so the parsed blocks are visible
     * through the adapter's list. Returns the argument it was given.
     */
    public List<ActivityPostInfo> setPosts(List<ActivityPostInfo> posts) {
        if (posts == null) {
            posts = null;
        } else {
            // Copies the elements in, so later changes to the caller's list do not affect the
            // adapter.
            this.posts.clear();
            this.posts.addAll(posts);
            Iterator it = posts.iterator();
            while (it.hasNext()) {
                ActivityPostInfo post = (ActivityPostInfo) it.next();
                String jsonContent = post.getContent();
                // Parse the JSON content into a list of content blocks
                List<Content> contents = (List) new com.google.gson.Gson().fromJson(jsonContent, new com.google.gson.reflect.TypeToken<List<Content>>() {
                }.getType());
                post.setContents(contents);
            }
            notifyDataSetChanged();
        }
        return posts;
    }

    public void clearPosts() {
        this.posts.clear();
        notifyDataSetChanged();
    }

    /**
     * Parses and appends in the same way as setPosts, but does not call notifyDataSetChanged, so
     * rows refresh only when something else notifies.
     */
    public void appendPosts(List<ActivityPostInfo> posts) {
        if (posts != null) {
            Iterator it = posts.iterator();
            while (it.hasNext()) {
                ActivityPostInfo post = (ActivityPostInfo) it.next();
                String jsonContent = post.getContent();
                List<Content> contents = (List) new com.google.gson.Gson().fromJson(jsonContent, new com.google.gson.reflect.TypeToken<List<Content>>() {
                }.getType());
                post.setContents(contents);
            }
            this.posts.addAll(posts);
        }
    }

    public void setSingleText(boolean singleText) {
        this.singleText = singleText;
    }

    /**
     * Dispatches on the id of the clicked view; views with other ids are ignored. Comment clicks
     * open the same detail screen as a wrapper click.
     */
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        switch (v.getId()) {
            case R.id.wrapper:
                openActivityDetail(v);
                return;
            case R.id.post_like:
                toggleLike(v);
                return;
            case R.id.post_comment:
                onCommentClick(v);
                return;
            case R.id.post_op_share:
                shareActivity(v);
                return;
            default:
                return;
        }
    }

    /**
     * v is the like button, and the icon and count are looked up inside it. The count shown is
     * parsed back from its own text, so it must always hold a plain integer. The row changes
     * before the request returns; if the request fails, the error handler re-renders from the
     * stored post, which was not changed, and the optimistic change is undone.
     */
    private void toggleLike(final View v) {
        if (AppUtils.checkLogin(this.activity)) {
            final ActivityPostInfo post = (ActivityPostInfo) v.getTag();
            final ImageView likeIcon = (ImageView) v.findViewById(R.id.iv_post_like);
            TextView likeCount = (TextView) v.findViewById(R.id.tv_post_like);
            int count = Integer.parseInt(likeCount.getText().toString());
            // An up-state of 0 means not yet liked: for example, a count of 5 shows 6 at once and
            // the like request is sent. Any other state sends the unlike request and shows 4.
            if (post.getUpState() == 0) {
                likePost((int) post.getId());
                likeIcon.setImageResource(this.likeDrawables[1]);
                likeCount.setText(String.valueOf(count + 1));
                return;
            }
            unlikePost((int) post.getId());
            likeIcon.setImageResource(this.likeDrawables[0]);
            likeCount.setText(String.valueOf(count - 1));
        }
    }

    /**
     * On success, marks every stored post with this id as liked and adds one to its count, so the
     * next bind matches what was shown; nothing is re-rendered here.
     */
    private void likePost(final int tzId) {
        ActivityApi.upPost(tzId, new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                for (int i = 0; i < ActivityPostAdapter.this.posts.size(); i++) {
                    if (ActivityPostAdapter.this.posts.get(i).getId() == tzId) {
                        ActivityPostInfo t = ActivityPostAdapter.this.posts.get(i);
                        t.setUpState(1);
                        t.setUpCount(t.getUpCount() + 1);
                    }
                }
            }

            @Override
            public void onError(String msg, int statusCode) {
                ToastUtils.showShort(msg);
                ActivityPostAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors likePost: on success, every post with the id is set to state 0 and its count drops
     * by one; on error, a toast is shown and the list re-renders from the unchanged model.
     */
    private void unlikePost(final int tzId) {
        ActivityApi.delPost(tzId, new IResponseCallback<Object>() {
            @Override
            public void onSuccess(Object o) {
                for (int i = 0; i < ActivityPostAdapter.this.posts.size(); i++) {
                    if (ActivityPostAdapter.this.posts.get(i).getId() == tzId) {
                        ActivityPostInfo t = ActivityPostAdapter.this.posts.get(i);
                        t.setUpState(0);
                        t.setUpCount(t.getUpCount() - 1);
                    }
                }
            }

            @Override
            public void onError(String msg, int statusCode) {
                ToastUtils.showShort(msg);
                ActivityPostAdapter.this.notifyDataSetChanged();
            }
        });
    }

    private void onCommentClick(View v) {
        openActivityDetail(v);
    }

    /**
     * Asks whoever listens on the default EventBus to open the profile; the request uses
     * FragmentStartRequest's defaults of no request code and a plain start.
     */
    private void openUserProfile(int userId) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("extra_user_id", userId);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }

    /**
     * Passes the post's id and the singleText flag to the detail screen; the result comes back to
     * the parent fragment under REQ_START_ACTIVITY_DETAIL.
     */
    private void openActivityDetail(View v) {
        ActivityPostInfo post = (ActivityPostInfo) v.getTag();
        ActivityDetailFragment detailFragment = new ActivityDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_ACTIVITY_POST_ID", post.getActivityId());
        args.putInt("KEY_ACTIVITY_POST_ID", (int) post.getId());
        args.putBoolean("KEY_SINGLE_TEXT", this.singleText);
        detailFragment.setArguments(args);
        this.parentFragment.startForResult(detailFragment, REQ_START_ACTIVITY_DETAIL);

    }

    /**
     * Each content block can add an image, then a text view. contentView remembers the last view
     * added, across blocks, and sets the image spacing: the first block gets no top margin, an
     * image after an image gets 4 dp, and an image after text gets 8 dp. Text gets 16 dp side
     * margins, with no top margin in the first block and 8 dp otherwise.
     */
    private void renderContents(LinearLayout layout, ActivityPostInfo post) {
        if (post.getContents() != null) {
            layout.removeAllViews();
            View contentView = null;
            List<Content> contents = post.getContents();
            int i = 0;
            while (i < contents.size()) {
                Content content = contents.get(i);
                String image = content.getImage();
                // An empty image or the value "0" means the block has no image.
                if (!TextUtils.isEmpty(image) && !"0".equals(image)) {
                    // Images directly following another image get a smaller top margin
                    if (i == 0) {
                        this.imageParams.setMargins(0, this.zeroMargin, 0, 0);
                    } else if (i <= 0 || !(contentView instanceof ImageView)) {
                        this.imageParams.setMargins(0, this.mediumMargin, 0, 0);
                    } else {
                        this.imageParams.setMargins(0, this.smallMargin, 0, 0);
                    }
                    // The default drawable shows until the loader fills the view; the error
                    // drawable is passed for a failed load.
                    ImageView imageView = new ImageView(this.activity);
                    contentView = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ((ImageView) contentView).setImageResource(R.drawable.default_salon_content_img);
                    ImageLoader.loadFullWithPlaceholder(this.activity, image, (ImageView) contentView, R.drawable.salon_error_bg);
                    // Copying the shared params keeps this view's margins fixed when the next
                    // block changes imageParams.
                    layout.addView(contentView, new LinearLayout.LayoutParams(this.imageParams));
                }
                String text = AppUtils.formatContentText(content.getText());
                if (!TextUtils.isEmpty(text)) {
                    if (i == 0) {
                        this.textParams.setMargins(this.sideMargin, this.zeroMargin, this.sideMargin, 0);
                    } else {
                        this.textParams.setMargins(this.sideMargin, this.mediumMargin, this.sideMargin, 0);
                    }
                    TextView textView = (TextView) this.activity.getLayoutInflater().inflate(R.layout.item_activity_list_textview, null);
                    contentView = textView;
                    textView.setText(text);
                    layout.addView(contentView, new LinearLayout.LayoutParams(this.textParams));
                }
                i++;
            }
        }
    }

    /**
     * Does nothing when the share helper builds no content or no share container has been set.
     */
    private void shareActivity(View view) {
        ActivityPostInfo post = (ActivityPostInfo) view.getTag();
        ShareContent shareContent = this.shareHelper.buildPostShareContent(this.activity, post);
        if (shareContent != null && this.shareContainer != null) {
            shareContent.source = 2;
            this.shareHelper.setLinkTag(AppUtils.buildPostLinkTag((int) post.getId()));
            this.shareHelper.show(this.shareContainer, shareContent);
        }
    }

    /**
     * Caches the row's child views so each bind avoids repeated findViewById calls.
     */
    public static class ViewHolder {
        public ImageView avatar;
        public ImageView likeIcon;

        public TextView nameText;
        public TextView timeText;
        public TextView likeCount;
        public TextView commentCount;

        public View likeButton;
        public View commentButton;
        public View shareButton;

        public View contentWrapper;
        public View titleText;
        public LinearLayout contentLayout;

        public ViewHolder(View view) {
            this.avatar = (ImageView) view.findViewById(R.id.hiv_avatar);
            this.likeIcon = (ImageView) view.findViewById(R.id.iv_post_like);
            this.nameText = (TextView) view.findViewById(R.id.tv_name);
            this.timeText = (TextView) view.findViewById(R.id.tv_time);
            this.likeCount = (TextView) view.findViewById(R.id.tv_post_like);
            this.commentCount = (TextView) view.findViewById(R.id.tv_post_comment);

            this.likeButton = view.findViewById(R.id.post_like);
            this.commentButton = view.findViewById(R.id.post_comment);
            this.shareButton = view.findViewById(R.id.post_op_share);
            this.contentWrapper = view.findViewById(R.id.wrapper);
            this.titleText = view.findViewById(R.id.tv_activity_title);
            this.contentLayout = (LinearLayout) view.findViewById(R.id.ll_content);

        }

        /**
         * Returns the holder cached in the view's tag, creating and storing one on first use; the
         * row's tag must not be used for anything else.
         */
        public static ViewHolder obtain(View view) {
            ViewHolder holder = (ViewHolder) view.getTag();
            if (holder != null) {
                return holder;
            }
            holder = new ViewHolder(view);
            view.setTag(holder);
            return holder;
        }
    }

}
