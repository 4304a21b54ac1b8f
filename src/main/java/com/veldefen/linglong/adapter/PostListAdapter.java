/*
 * Binds a list of Post objects into list rows and handles taps on each row's controls. getView
 * inflates post_item_layout only when no recycled view is given, caches its children in a
 * ViewHolder, tags each clickable child with its row position, and builds the post body from JSON
 * through renderContent. onClick reads that position back, stores the post and position in the
 * shared fields currentPost and selectedPosition, and dispatches to the follow, reply, edit, vote,
 * menu, delete, fold, comment and profile handlers. Those handlers call the server APIs
 * asynchronously; their callbacks re-check the post id at the saved position before changing the
 * list, then redraw rows or notify the registered listeners.
 */
package com.veldefen.linglong.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.api.SalonApi;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.CommentListFragment;
import com.veldefen.linglong.fragment.PostEditorFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.ActLikeResponse;
import com.veldefen.linglong.model.Content;
import com.veldefen.linglong.model.Post;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.BitmapUtils;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ShareMenu;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.GoodAttentionDialog;
import com.veldefen.linglong.widget.PostImageView;
import com.veldefen.linglong.widget.RoundedCornerTransform;
import com.veldefen.linglong.widget.TiledImageTarget;
import com.veldefen.linglong.widget.TiledImageVIew;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.AppUtils2;

/**
 * The adapter is its own click and popup-menu listener, so one instance serves every row; handlers
 * tell rows apart only through the Integer position tag set in getView.
 */
public class PostListAdapter extends BaseAdapter implements
		View.OnClickListener, PopupMenu.OnMenuItemClickListener {
	private static final String TAG = PostListAdapter.class.getSimpleName();
	/**
	 * Key for a second tag on the like button, which holds that row's follow Button;
	 * View.setTag(int, Object) rejects keys whose top byte is below 2, and this key's top byte is
	 * 0x10.
	 */
	private static int TAG_KEY = 0x10000000;
	/**
	 * Action and extra of the local broadcast that deletePost sends after a successful delete,
	 * carrying the removed post's id.
	 */
	public static final String EXTRA_POST_ID = "EXTRA_POST_ID";
	public static final String ACTION_POST_DELETED = "ACTION_POST_DELETED";
	/**
	 * Backing list; setPosts replaces it by reference, and the async callbacks index into it by
	 * positions saved at click time.
	 */
	private List<Post> posts;
	private Context context;
	/**
	 * Post of the most recent click, set in onClick and read by every handler; a later click on
	 * another row changes what an open menu or confirmation dialog acts on.
	 */
	private Post currentPost;
	private final ShareMenu shareMenu;
	private int userId;
	private OnDataChangeListener dataChangeListener;
	private OnImageClickListener imageClickListener;
	private OnPostActionListener actionListener;
	/**
	 * Fixed at construction; decides whether showMoreMenu offers fold or unfold.
	 */
	private boolean folded;
	private int imageWidth;

	/**
	 * Controls the reply button on type 1 rows, edit and delete on type 2 rows, the menu item set,
	 * and whether loaded body images are saved to the cache.
	 */
	private boolean replyEnabled = false;

	public void setReplyEnabled(boolean replyEnabled) {
		this.replyEnabled = replyEnabled;
	}

	public PostListAdapter(Context context, boolean folded) {
		this.context = context;
		this.shareMenu = new ShareMenu(this.context);
		this.posts = new ArrayList<Post>();
		Account account = Account.getAccount();
		this.userId = account.getUserid();
		this.folded = folded;
		// Screen width and padding are read once here, so imageWidth stays fixed for the adapter's
		// life; for example a 1080px screen with 24px padding gives 1032.
		int screenWidth = LinglongApplication.getInstance().getScreenWidth();
		int editorImagePadding = (int) context.getResources().getDimension(
				R.dimen.editor_image_padding);
		// This width is used for both arguments of getScaledHeight in renderContent.
		this.imageWidth = screenWidth - editorImagePadding * 2;
		linkColorStateList = context.getResources().getColorStateList(
				R.color.link_text_color);
	}

	/**
	 * Row position of the most recent click, -1 before any click; refreshPost's bounds check
	 * returns early on -1.
	 */
	private int selectedPosition = -1;

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int pos) {
		return posts.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Children are looked up and listeners attached only when a new view is inflated; recycled
		// views reuse the ViewHolder stored in their tag.
		if (convertView == null) {
			ViewHolder vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.post_item_layout, parent, false);
			vh.topPart = convertView.findViewById(R.id.post_item_top_part);
			vh.headBox = convertView.findViewById(R.id.ll_box_head);
			vh.headBox.setOnClickListener(this);
			vh.creatorHead = (ImageView) convertView
					.findViewById(R.id.post_creater_head);
			vh.creatorName = (TextView) convertView
					.findViewById(R.id.post_creater_name);
			vh.creatorType = (TextView) convertView
					.findViewById(R.id.creater_type);
			vh.heheCount = (TextView) convertView
					.findViewById(R.id.tv_post_hehe);
			vh.heheIcon = (ImageView) convertView
					.findViewById(R.id.iv_post_hehe);
			vh.heheButton = convertView.findViewById(R.id.post_hehe);
			vh.heheButton.setOnClickListener(this);

			vh.likeCount = (TextView) convertView
					.findViewById(R.id.tv_post_like);
			vh.likeIcon = (ImageView) convertView
					.findViewById(R.id.iv_post_like);
			vh.likeButton = convertView.findViewById(R.id.post_like);
			vh.likeButton.setOnClickListener(this);

			vh.commentCount = (TextView) convertView
					.findViewById(R.id.tv_post_comment);
			vh.commentButton = convertView.findViewById(R.id.post_comment);
			vh.commentButton.setOnClickListener(this);
			vh.replyButton = (TextView) convertView.findViewById(R.id.btn_reply);
			vh.replyButton.setOnClickListener(this);
			vh.attentionButton = (Button) convertView.findViewById(R.id.btn_attention);
			vh.attentionButton.setOnClickListener(this);
			vh.replyDivider = convertView.findViewById(R.id.reply_divider);
			vh.detailContent = (LinearLayout) convertView
					.findViewById(R.id.post_detail_content);
			vh.ownerTag = convertView.findViewById(R.id.post_owner_tag);
			vh.editButton = convertView.findViewById(R.id.post_op_edit);
			vh.editButton.setOnClickListener(this);
			vh.shareButton = convertView.findViewById(R.id.post_op_share);
			vh.shareButton.setOnClickListener(this);
			vh.deleteButton = convertView.findViewById(R.id.post_op_delete);
			vh.deleteButton.setOnClickListener(this);
			vh.moreButton = convertView.findViewById(R.id.btn_op_more);
			vh.moreButton.setOnClickListener(this);
			vh.bottomPadding = convertView
					.findViewById(R.id.post_item_bottom_padding);
			vh.replyPadding = convertView
					.findViewById(R.id.post_item_reply_padding);
			vh.headWrapper = convertView.findViewById(R.id.post_head_wrapper);
			convertView.setTag(vh);
		}
		// Everything below runs for both new and recycled views, so each tag and visibility must
		// be set on every call or the row keeps the previous post's state.
		ViewHolder vh = (ViewHolder) convertView.getTag();
		Post item = posts.get(position);
		int type = item.getType();
		vh.creatorName.setText(item.getCreaterName());
		String createrHeadImg = item.getCreaterHeadImg();
		// An empty head image path shows the default drawable instead of loading the base URL with
		// no file name.
		if (!TextUtils.isEmpty(createrHeadImg)) {
			com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + createrHeadImg + "?imageView2/1/w/160")
					.placeholder(R.drawable.default_salon_card_head_img)
					.bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)})
					.into(vh.creatorHead);
		} else {
			vh.creatorHead.setImageResource(R.drawable.default_salon_card_head_img);
		}
		// Each clickable child stores this row's position as its tag; onClick casts it back to
		// Integer to find the post.
		vh.headBox.setTag(position);
		vh.replyButton.setTag(position);
		vh.editButton.setTag(position);
		vh.deleteButton.setTag(position);
		vh.moreButton.setTag(position);
		vh.shareButton.setTag(position);
		vh.attentionButton.setTag(position);
		vh.heheButton.setTag(position);
		vh.likeButton.setTag(position);
		vh.commentButton.setTag(position);
		// Only the like button carries the follow Button under TAG_KEY, so
		// ActionResponseCallback's follow dialog can disable it.
		vh.likeButton.setTag(TAG_KEY, vh.attentionButton);
		// Any up/down value outside 0 to 2 leaves the icons and colors as the recycled view had
		// them.
		switch (item.getUpDownType()) {
			/**
			 * 0 没有顶或踩 1 顶 2 踩
			 */
			case 0:
				vh.heheIcon.setImageResource(R.drawable.dislike);
				vh.likeIcon.setImageResource(R.drawable.like);
				vh.heheCount.setTextColor(Color.parseColor("#CCCCCC"));
				vh.likeCount.setTextColor(Color.parseColor("#CCCCCC"));
				break;
			case 1:
				vh.heheIcon.setImageResource(R.drawable.dislike);
				vh.likeIcon.setImageResource(R.drawable.liked);
				vh.heheCount.setTextColor(Color.parseColor("#CCCCCC"));
				vh.likeCount.setTextColor(context.getResources().getColor(R.color.linglong_vi_color));
				break;
			case 2:
				vh.heheIcon.setImageResource(R.drawable.disliked);
				vh.likeIcon.setImageResource(R.drawable.like);
				vh.heheCount.setTextColor(context.getResources().getColor(R.color.linglong_vi_color));
				vh.likeCount.setTextColor(Color.parseColor("#CCCCCC"));
				break;
			default:
				break;
		}
		vh.heheCount.setText(context.getString(R.string.post_card_hehe,
				item.getDown_count()));
		vh.likeCount.setText(context.getString(R.string.post_card_like,
				item.getUp_count()));
		vh.commentCount.setText(context.getString(R.string.post_card_comment,
				item.getCommentCount()));
		// Only type 2 rows set this; it gives their text mLinkColor instead of mTextColor and,
		// with replies enabled, makes renderContent save loaded images.
		boolean hasDetailBackground = false;
		// A type outside 1 to 3 changes no visibility, so such a row shows whatever the recycled
		// view last had.
		switch (type) {
			// Type 1 rows show the reply button only when replies are enabled, and never show
			// edit, delete or the owner tag.
			case 1:
				if (replyEnabled) {
					vh.replyButton.setVisibility(View.VISIBLE);
					vh.replyDivider.setVisibility(View.VISIBLE);
				} else {
					vh.replyButton.setVisibility(View.GONE);
					vh.replyDivider.setVisibility(View.GONE);
				}
				vh.ownerTag.setVisibility(View.GONE);
				vh.editButton.setVisibility(View.GONE);
				vh.deleteButton.setVisibility(View.GONE);
				vh.moreButton.setVisibility(View.VISIBLE);
				vh.bottomPadding.setVisibility(View.VISIBLE);
				vh.replyPadding.setVisibility(View.GONE);
				break;
			// Type 2 rows show the owner tag, offer edit and delete only with replies enabled, and
			// hide the more button.
			case 2: // 回复
				vh.replyButton.setVisibility(View.GONE);
				vh.replyDivider.setVisibility(View.GONE);
				vh.ownerTag.setVisibility(View.VISIBLE);
				if (replyEnabled) {
					vh.editButton.setVisibility(View.VISIBLE);
					vh.deleteButton.setVisibility(View.VISIBLE);
				} else {
					vh.editButton.setVisibility(View.GONE);
					vh.deleteButton.setVisibility(View.GONE);
				}
				vh.moreButton.setVisibility(View.GONE);
				vh.bottomPadding.setVisibility(View.VISIBLE);
				vh.replyPadding.setVisibility(View.GONE);
				hasDetailBackground = true;
				break;
			// Type 3 rows keep the more button but swap the bottom padding for the reply padding.
			case 3: // 引用
				vh.replyButton.setVisibility(View.GONE);
				vh.replyDivider.setVisibility(View.GONE);
				vh.ownerTag.setVisibility(View.GONE);
				vh.editButton.setVisibility(View.GONE);
				vh.deleteButton.setVisibility(View.GONE);
				vh.moreButton.setVisibility(View.VISIBLE);
				vh.bottomPadding.setVisibility(View.GONE);
				vh.replyPadding.setVisibility(View.VISIBLE);
				break;
		}
		renderContent(item.getContent(), vh.detailContent, hasDetailBackground);
		int friend_type = item.getFriend_type();
		AppUtils.logDebug(TAG, "getView  post.getFriend_type()==" + item.getFriend_type() + " relation==" + friend_type);
		// Friend type 1 or 3 disables the follow button; followUser sets 1 through
		// updateFriendType, so a follow disables it on the next bind.
		if (friend_type == 1 || friend_type == 3) {
			vh.attentionButton.setEnabled(false);
		} else {
			vh.attentionButton.setEnabled(true);
		}
		// The follow button is hidden on the viewer's own posts, compared against the current
		// account on every bind.
		if(item.getCreater_id() == Account.getAccount().getUserid()) {
			vh.attentionButton.setVisibility(View.GONE);
		} else {
			vh.attentionButton.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Keeps the caller's list by reference, not a copy; null leaves the old list. Neither this nor
	 * appendPosts calls notifyDataSetChanged, so callers refresh the view themselves.
	 */
	public void setPosts(List<Post> data) {
		if (data != null) {
			this.posts = data;
		}
	}

	public void appendPosts(List<Post> data) {
		if (data != null) {
			this.posts.addAll(data);
		}
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		// Every view with this listener gets an Integer tag in getView; a view without one would
		// fail this cast.
		int position = (Integer) v.getTag();
		// Delete and fold keep the post and position from when they were requested. Async
		// replies from refresh and the menu read currentPost and selectedPosition when they
		// arrive, not when the click happened. Each reply checks the post id before changing the list.
		currentPost = posts.get(position);
		selectedPosition = position;
		switch (v.getId()) {
			case R.id.ll_box_head:
				openUserProfile();
				break;
			case R.id.btn_reply:
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""), "LSSalonDetailViewController", "WriteAnswertoAttendEvent", String.valueOf(v.getId()), "0");
				replyToPost();
				com.umeng.analytics.MobclickAgent.onEvent(context, "WriteAnswertoAttendEvent");
				break;
			case R.id.post_op_edit:
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
						"duiuuid", ""), "LSSalonDetailViewController",
						"ModifyAnswertoAttendEvent", String.valueOf(v.getId()), "0");
				editPost();
				com.umeng.analytics.MobclickAgent.onEvent(context, "ModifyAnswertoAttendEvent");
				break;
			case R.id.post_hehe:
				hehePost(v);
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
						"duiuuid", ""), "LSSalonDetailViewController", "HeHeBtnClickEvent", String.valueOf(v.getId()), "0");
				com.umeng.analytics.MobclickAgent.onEvent(context, "HeHeBtnClickEvent");
				break;
			case R.id.post_like:
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
						"duiuuid", ""), "LSSalonDetailViewController",
						"ZanBtnClickEvent", String.valueOf(v.getId()), "0");
				likePost(v);
				com.umeng.analytics.MobclickAgent.onEvent(context, "ZanBtnClickEvent");
				break;
			case R.id.btn_op_more:
				showMoreMenu(v);
				break;
			case R.id.post_op_delete:
				confirmDeletePost();
				break;
			// Share is handed to the registered listener with the clicked post; with no listener
			// the tap does nothing.
			case R.id.post_op_share:
				if (actionListener != null) {
					actionListener.onPostAction(v, currentPost);
				}
				break;
			case R.id.post_comment:
				UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
						"duiuuid", ""), "LSSalonDetailViewController",
						"GotoCommentListEvent", String.valueOf(v.getId()), "0");
				openComments();
				com.umeng.analytics.MobclickAgent.onEvent(context, "GotoCommentListEvent");
				break;
			case R.id.btn_attention:
				followUser(v);
				break;
			default:
				break;
		}
	}

	/**
	 * Optimistic follow: the button is disabled and every row by the same creator shows friend
	 * type 1 before the server answers; on error all of them are reset to the type saved here.
	 */
	private void followUser(final View v) {
		if (AppUtils.checkLogin(context)) {
			((Button)v).setEnabled(false);
			// The post is captured so the error callback restores the right creator even after
			// another click changes currentPost.
			final Post post = currentPost;
			int creater_id = post.getCreater_id();
			final int originalType = post.getFriend_type();
			post.setFriend_type(1);
			updateFriendType(post, 1);
			UserApi.setRelationship(creater_id + "", "1", new IResponseCallback<Object>() {
				@Override
				public void onSuccess(Object obj) {
					ToastUtils.showShort("关注成功");
				}

				@Override
				public void onError(String msg, int errorCode) {
					ToastUtils.showShort(msg);
					//服务器关注失败，恢复原来关注状态
					updateFriendType(post, originalType);
				}
			});
		}
	}

	/**
	 * Matches by creator id, not post id, so all posts from one author change together; for
	 * example three rows by creator 42 all get the new type, then the list redraws once.
	 */
	private void updateFriendType(Post post, int friendType) {
		for (int i = 0; i < posts.size(); i++) {
			Post p = posts.get(i);
			if(post.getCreater_id() == p.getCreater_id()) {
				p.setFriend_type(friendType);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Records a view event with the salon id and post id, then asks the host through EventBus to
	 * start the comment list for this post.
	 */
	private void openComments() {
		HashMap<String, String> attributes = new HashMap<>();
		if (currentPost != null) {
			attributes.put("salon_id", String.valueOf(currentPost.getSalon_id()));
		}
		attributes.put("join_id", String.valueOf(currentPost.getId()));
		UserLogManager.getInstance().record("comment_view", attributes);
		CommentListFragment commentListFragment = new CommentListFragment();
		Bundle args = new Bundle();
		args.putInt("extra_post_id", currentPost.getId());
		commentListFragment.setArguments(args);
		EventBus.getDefault().post(
				new FragmentStartRequest(commentListFragment, 4));
		com.umeng.analytics.MobclickAgent.onEvent(context,"GotoCommentListEvent");
	}

	/**
	 * Fetches the current post again and swaps the fresh copy into the list at selectedPosition
	 * when the ids still match; does nothing before the first click.
	 */
	public void refreshPost() {
		if (currentPost != null) {
			PostApi.queryPostById(String.valueOf(currentPost.getId()), new IResponseCallback() {
				@Override
				public void onSuccess(Object obj) {
					Post.PostWrapper postWrapper = (Post.PostWrapper) obj;
					updatePost(postWrapper);
				}

				// Errors leave the list unchanged.
				@Override
				public void onError(String msg, int errorCode) {

				}

				public void updatePost(Post.PostWrapper postWrapper) {
					if (selectedPosition >= posts.size() || selectedPosition < 0) {
						return;
					}
					Post post = posts.get(selectedPosition);
					if (post.getId() == postWrapper.getPost().getId()) {
						// keep the locally known friend type
						postWrapper.getPost().setFriend_type(post.getFriend_type());
						posts.set(selectedPosition, postWrapper.getPost());
						notifyDataSetChanged();
					}
				}
			});
		}
	}

	/**
	 * Visibility depends on replyEnabled, folded, and whether the viewer owns a non-quote post.
	 * Delete shows only for owners; with replies enabled, fold shows when not folded and unfold
	 * when folded, and with replies disabled neither does. Share is always hidden, and the report
	 * item is never touched, so it keeps the visibility set in the menu resource.
	 */
	private void showMoreMenu(View v) {
		PopupMenu popup = new PopupMenu(context, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.post_popup_menu, popup.getMenu());
		popup.setOnMenuItemClickListener(this);
		Menu menu = popup.getMenu();

		if (replyEnabled) {
			// The owner check uses the current account and excludes type 3, so a quote never
			// offers delete here.
			if (currentPost.getCreater_id() == Account.getAccount().getUserid() &&
					currentPost.getType() != 3) {
				if (folded) {
					menu.findItem(R.id.post_popup_item_delete).setVisible(true);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(true);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				} else {
					menu.findItem(R.id.post_popup_item_delete).setVisible(true);
					menu.findItem(R.id.post_popup_item_fold).setVisible(true);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				}
			} else {
				if (folded) {
					menu.findItem(R.id.post_popup_item_delete).setVisible(false);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(true);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				} else {
					menu.findItem(R.id.post_popup_item_delete).setVisible(false);
					menu.findItem(R.id.post_popup_item_fold).setVisible(true);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				}
			}
		} else {
			if (currentPost.getCreater_id() == Account.getAccount().getUserid() &&
					currentPost.getType() != 3) {
				if (folded) {
					menu.findItem(R.id.post_popup_item_delete).setVisible(true);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);

				} else {
					menu.findItem(R.id.post_popup_item_delete).setVisible(true);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				}
			} else {
				if (folded) {
					menu.findItem(R.id.post_popup_item_delete).setVisible(false);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				} else {
					menu.findItem(R.id.post_popup_item_delete).setVisible(false);
					menu.findItem(R.id.post_popup_item_fold).setVisible(false);
					menu.findItem(R.id.post_popup_item_unfold).setVisible(false);
					menu.findItem(R.id.post_popup_item_share).setVisible(false);
				}
			}
		}
		popup.show();
	}

	/**
	 * Returns true for each handled item and false when no row was ever clicked; the action uses
	 * currentPost at the moment of the tap.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		boolean result = false;

		if (currentPost == null) {
			return result;
		}

		switch (item.getItemId()) {
			case R.id.post_popup_item_delete:
				confirmDeletePost();
				result = true;

				break;
			case R.id.post_popup_item_report:
				reportPost();
				result = true;
				break;
			// The share item is consumed with no action.
			case R.id.post_popup_item_share:

				result = true;
				break;
			case R.id.post_popup_item_fold:
				confirmFoldPost();
				result = true;
				break;
			case R.id.post_popup_item_unfold:
				// Unfold calls the server with state 0 directly, with no confirmation dialog,
				// unlike fold.
				foldPost(0);
				result = true;
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * Passes the whole current post as a Serializable argument to the editor started through
	 * EventBus.
	 */
	private void editPost() {
		if (AppUtils.checkLogin(context)) {
			PostEditorFragment editorFragment = new PostEditorFragment();
			Bundle args = new Bundle();
			args.putSerializable("extra_post", currentPost);
			editorFragment.setArguments(args);
			EventBus.getDefault().post(
					new FragmentStartRequest(editorFragment, 2));
		}
	}

	/**
	 * Friend types 4, 8 and 12 block the reply with a toast; any other value opens the editor as
	 * post type 2 with this post's id as the reply id and its salon id.
	 */
	private void replyToPost() {
		if (AppUtils.checkLogin(context)) {
			int relation = currentPost.getFriend_type();
			if((relation == 8 || relation == 12) || relation == 4){
				Toast.makeText(context, "哎呀，你被话题嘉宾拉黑，所以无法回应了！", Toast.LENGTH_SHORT).show();
			} else {
				PostEditorFragment editorFragment = new PostEditorFragment();
				Bundle args = new Bundle();
				args.putInt("extra_salon_id", currentPost.getSalon_id());
				args.putInt("extra_post_type", 2);
				args.putInt("extra_reply_id", currentPost.getId());
				editorFragment.setArguments(args);
				EventBus.getDefault().post(
						new FragmentStartRequest(editorFragment, 2));
			}
		}
	}

	/**
	 * Chooses the call from the current up/down type: from 0 or 2 it sends the act request with
	 * target 1, from 1 the undo request with target 0, and any other value sends nothing. The
	 * callback carries the post, the clicked position and the button so it can update that row in
	 * place.
	 */
	private void likePost(View view) {
		if (AppUtils.checkLogin(context)) {
			if (Account.getAccount().getUserid() == currentPost.getCreater_id()) {
				Toast.makeText(LinglongApplication.getInstance(), "不能给自己点赞哦", Toast.LENGTH_SHORT).show();
				return;
			}
			/**
			 * 0 没有顶或踩 1 顶 2 踩
			 */
			int userId = Account.getAccount().getUserid();
			switch (currentPost.getUpDownType()) {
				case 0:
				case 2:
					SalonApi.actWithSalon(userId + "",
							currentPost.getId() + "",
							String.valueOf(3),
							new ActionResponseCallback(currentPost,
									selectedPosition, 1, view));

					break;
				case 1:
					SalonApi.undoActWithSalon(userId + "",
							currentPost.getId() + "",
							String.valueOf(3),
							new ActionResponseCallback(currentPost,
									selectedPosition, 0, view));
					break;
			}
		}
	}

	/**
	 * Mirrors likePost for the other vote: from 0 or 1 the target is 2, and from 2 the undo
	 * request targets 0; own posts are rejected with a toast first.
	 */
	private void hehePost(View view) {
		if (AppUtils.checkLogin(context)) {
			if (Account.getAccount().getUserid() == currentPost.getCreater_id()) {
				Toast.makeText(LinglongApplication.getInstance(), "不能给自己点呵呵哦", Toast.LENGTH_SHORT).show();
				return;
			}
			switch (currentPost.getUpDownType()) {
				case 0:
				case 1:
					SalonApi.actWithSalon(null,
							currentPost.getId() + "",
							String.valueOf(4),
							new ActionResponseCallback(currentPost,
									selectedPosition, 2, view));

					break;
				case 2:
					SalonApi.undoActWithSalon(null,
							currentPost.getId() + "",
							String.valueOf(4),
							new ActionResponseCallback(currentPost,
									selectedPosition, 0, view));
					break;
			}
		}
	}

	/**
	 * Opens the creator's profile through EventBus; unlike the vote and edit handlers it does not
	 * check login.
	 */
	private void openUserProfile() {
		int creater_id = currentPost.getCreater_id();
		UserProfileFragment userProfileFragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putInt("extra_user_id", creater_id);
		userProfileFragment.setArguments(args);
		EventBus.getDefault().post(
				new FragmentStartRequest(userProfileFragment));
	}

	/**
	 * Rebuilds the post body from a string that parses into a list of Content. Each entry adds its
	 * text view first, then its image view, with 16dp side margins and a 12dp top margin. The old
	 * views are cleared first, and nothing is rebuilt when the string is empty.
	 */
	private void renderContent(String content,
	                           final LinearLayout detailContent, boolean hasDetailBackground) {
		detailContent.removeAllViews();
		if (!TextUtils.isEmpty(content)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int topMargin = AppUtils2.dpToPx(context, 12);
			int horizontalMargin = AppUtils2.dpToPx(context, 16);
			params.setMargins(horizontalMargin, topMargin, horizontalMargin, 0);
			detailContent.removeAllViews();

			// Gson needs a TypeToken subclass to keep the generic List<Content> type; text that is
			// not valid JSON makes fromJson throw, and that exception leaves renderContent and
			// getView.
			Type type = new com.google.gson.reflect.TypeToken<List<Content>>() {
			}.getType();
			List<Content> contentList = new com.google.gson.Gson().fromJson(content, type);
			for (int i = 0; i < contentList.size(); i++) {
				Content c = contentList.get(i);
				String text = c.getText();
				// Text is formatted before the empty check, so an entry whose formatted text is
				// empty gets no text view.
				text = AppUtils.formatContentText(text);
				if (!TextUtils.isEmpty(text)) {
					TextView textView = new TextView(context);
					textView.setLinksClickable(true);
					textView.setTextSize(16f);
					int lineSpace = AppUtils2.dpToPx(context, 8);
					textView.setLineSpacing(lineSpace, 1f); // 设置间距
					textView.setLinkTextColor(linkColorStateList);
					if (hasDetailBackground) {
						// Type 2 rows use mLinkColor as the plain text color; links in every row
						// use linkColorStateList.
						textView.setTextColor(mLinkColor);
					} else {
						textView.setTextColor(mTextColor);
					}
					textView.setTextIsSelectable(true);
					textView.setText(text);
					AppUtils.applyContentLinks(textView, c);
					detailContent.addView(textView, params);
				}
				String image = c.getImage();
				// An image value of "0" is handled the same as no image.
				if (!TextUtils.isEmpty(image) && !"0".equals(image)) {
					// Scaled height comes from BitmapUtils with imageWidth for both bounds; a
					// result of 0 falls back to WRAP_CONTENT below.
					int height = BitmapUtils.getScaledHeight(image, imageWidth, imageWidth);
					PostImageView imageView = new PostImageView(context);
					// The key is what imageClickHandler passes to the image listener and what
					// imageLoadListener turns into the cache name.
					imageView.setKey(image);
					imageView.setOnClickListener(imageClickHandler);
					imageView
							.setImageResource(R.drawable.default_salon_content_img);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					height = height == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT
							: height;
					LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							height);
					imgParams.setMargins(horizontalMargin, topMargin,
							horizontalMargin, 0);
					detailContent.addView(imageView, imgParams);

					// The image is downloaded to a file rather than decoded straight into the
					// view; TiledImageTarget gets imageLoadListener only on type 2 rows with
					// replies enabled, so only those save the file to the cache.
					com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + image
							+ "?imageView2/2/w/750")
							.downloadOnly(new TiledImageTarget(imageView,
									hasDetailBackground && replyEnabled ? imageLoadListener : null));
				}
			}
		}
	}

	/**
	 * Type 1 gets one title wording and every other type the other; only the positive button calls
	 * deletePost, which reads currentPost when pressed.
	 */
	private void confirmDeletePost() {
		if (AppUtils.checkLogin(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			if (currentPost.getType() == 1) {
				builder.setTitle("确定删除此参与么？");
			} else {
				builder.setTitle("确定删除此回应么？");
			}
			builder.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							deletePost();
						}
					}).show();
		}
	}

	/**
	 * Fold always goes through this confirmation and calls foldPost with state 1.
	 */
	private void confirmFoldPost() {
		if (AppUtils.checkLogin(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("确定折叠此参与么？");
			builder.setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							foldPost(1);
						}
					}).show();
		}
	}

	/**
	 * The chosen dialog index is mapped through reportReasons.keyAt to the reason sent; a failure
	 * with a null message shows no toast.
	 */
	private void reportPost() {
		if (AppUtils.checkLogin(context)) {
			AppUtils.showReportDialog(context, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (currentPost != null) {
						String userId = "1";
						String joinId = String.valueOf(currentPost.getId());
						String reason = String.valueOf(LinglongConstants.reportReasons
								.keyAt(which));
						PostApi.reportPost(userId, joinId, reason,
								new IResponseCallback<Object>() {
									@Override
									public void onSuccess(Object obj) {
										Toast.makeText(context, "举报成功！",
												Toast.LENGTH_SHORT).show();
									}

									@Override
									public void onError(String msg, int errorCode) {
										if (msg != null) {
											Toast.makeText(context, "举报失败",
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}
				}
			});
		}
	}

	/**
	 * state is 1 from the confirm dialog and 0 from the unfold item; on success the post leaves
	 * the list in either case and the listener gets onPostFolded(false). Errors change nothing.
	 */
	private void foldPost(final int state) {
		final Post foldedPost = currentPost;
		final int foldedPosition = selectedPosition;
		PostApi.foldPost(currentPost.getId() + "", state + "",

				new IResponseCallback<Object>() {
					@Override
					public void onSuccess(Object obj) {
						try {
							// foldedPosition may no longer point at this post by the time the
							// reply arrives. The id check prevents removing a different row.
							Post post = posts.get(foldedPosition);
							if (post.getId() == foldedPost.getId()) {
								posts.remove(foldedPosition);
								// A quote (type 3) is removed together with the reply (type 2)
								// directly after it, if that reply's reply_id is the quote's id.
								// After the first remove, that reply has shifted into
								// foldedPosition.
								if (post.getType() == 3 && foldedPosition < posts.size()) {
									Post replyPost = posts
											.get(foldedPosition);
									if (replyPost.getType() == 2
											&& replyPost.getReply_id() == post
											.getId()) {
										posts.remove(foldedPosition);
									}
								}
								notifyDataSetChanged();
								if (dataChangeListener != null) {
									dataChangeListener.onPostFolded(false);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(String msg, int errorCode) {
					}
				});
	}

	/**
	 * On success removes the row, sets the post now at the previous position to type 1 so it binds
	 * with the type 1 layout, notifies the listener, shows a toast and broadcasts
	 * ACTION_POST_DELETED. Example: deleting index 4 removes it and retypes the post at index 3;
	 * deleting index 0 retypes nothing.
	 */
	private void deletePost() {
		final Post deletedPost = currentPost;
		final int deletedPosition = selectedPosition;
		PostApi.deletePost(currentPost.getId() + "",
				new IResponseCallback<Object>() {
					@Override
					public void onSuccess(Object obj) {
						try {
							Post post = posts.get(deletedPosition);
							if (post.getId() == deletedPost.getId()) {
								posts.remove(deletedPosition);
								if (deletedPosition > 0) {
									Post prePost = posts.get(deletedPosition - 1);
									if (prePost != null) {
										prePost.setType(1);
										posts.set(deletedPosition - 1, prePost);
									}
								}
								notifyDataSetChanged();
								if (dataChangeListener != null) {
									dataChangeListener.onPostDeleted();
								}
								Toast.makeText(LinglongApplication.getInstance(), "删除成功", Toast.LENGTH_SHORT).show();

								// LocalBroadcastManager delivers only to receivers registered in
								// this process.
								Intent intent = new Intent(ACTION_POST_DELETED);
								intent.putExtra(EXTRA_POST_ID, post.getId());
								android.support.v4.content.LocalBroadcastManager.getInstance(LinglongApplication.getInstance())
										.sendBroadcast(intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onError(String msg, int errorCode) {

					}
				});
	}

	/**
	 * Applies a finished vote to the row it was made on. It holds the post, row position and
	 * tapped button from the click, plus the target up/down type: 0 none, 1 up, 2 down.
	 */
	private class ActionResponseCallback implements IResponseCallback {
		private Post post;
		private View anchorView;
		private int actionType;
		private int position;

		public ActionResponseCallback(Post post, int position, int actionType,
		                              View anchorView) {
			this.position = position;
			this.actionType = actionType;
			this.post = post;
			this.anchorView = anchorView;
		}

		@Override
		public void onSuccess(Object obj) {
			handleResponse((ActLikeResponse) obj);
		}

		@Override
		public void onError(String msg, int errorCode) {
			// An empty server message is replaced by a generic toast text; counts and icons stay
			// unchanged on error.
			if (TextUtils.isEmpty(msg)) {
				msg = "操作未成功";
			}
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		public void handleResponse(ActLikeResponse response) {
			try {
				// The row is updated only if the post at the saved position is still the same post
				// and the tapped button still carries that position, which means its view was not
				// recycled to another row.
				Post postByPos = posts.get(position);

				if (postByPos.getId() == post.getId()
						&& position == (Integer) anchorView.getTag()) {
					// Counts and icons are found under the tapped button's parent, so the layout
					// must keep both vote buttons' children inside that parent.
					ViewGroup parent = (ViewGroup) anchorView.getParent();
					TextView likeCount = (TextView) parent
							.findViewById(R.id.tv_post_like);
					ImageView likeIcon = (ImageView) parent
							.findViewById(R.id.iv_post_like);
					ImageView heheIcon = (ImageView) parent
							.findViewById(R.id.iv_post_hehe);
					TextView heheCount = (TextView) parent
							.findViewById(R.id.tv_post_hehe);
					// Counts are adjusted locally from the old and new up/down types rather than
					// taken from the response. Example: type 2 with up 5 and down 3 and target 1
					// gives down 2 and up 6.
					int up_count = postByPos.getUp_count();
					int down_count = postByPos.getDown_count();
					/**
					 * 0 没有顶或踩 1 顶 2 踩
					 */
					switch (postByPos.getUpDownType()) {
						case 0:
							if (actionType == 1) {
								up_count++;
								postByPos.setUp_count(up_count);
							} else if (actionType == 2) {
								down_count++;
								postByPos.setDown_count(down_count);
							}
							break;
						case 1:
							// From 1, target 0 removes the up vote; target 2 moves it, adding a
							// down and removing an up.
							if (actionType == 0) {
								up_count--;
								postByPos.setUp_count(up_count);
							} else if (actionType == 2) {
								down_count++;
								postByPos.setDown_count(down_count);
								up_count--;
								postByPos.setUp_count(up_count);
							}
							break;
						case 2:
							if (actionType == 0) {
								down_count--;
								postByPos.setDown_count(down_count);
							} else if (actionType == 1) {
								down_count--;
								postByPos.setDown_count(down_count);
								up_count++;
								postByPos.setUp_count(up_count);
							}
							break;
					}
					// The new type is stored before the icon switch, which then redraws this row
					// the same way getView would.
					postByPos.setUpDownType(actionType);
					switch (postByPos.getUpDownType()) {
						case 0:
							heheIcon.setImageResource(R.drawable.dislike);
							likeIcon.setImageResource(R.drawable.like);
							heheCount.setTextColor(Color.parseColor("#CCCCCC"));
							likeCount.setTextColor(Color.parseColor("#CCCCCC"));
							break;
						case 1:
							heheIcon.setImageResource(R.drawable.dislike);
							likeIcon.setImageResource(R.drawable.liked);
							heheCount.setTextColor(Color.parseColor("#CCCCCC"));
							likeCount.setTextColor(context.getResources().getColor(R.color.linglong_vi_color));
							break;
						case 2:
							heheIcon.setImageResource(R.drawable.disliked);
							likeIcon.setImageResource(R.drawable.like);
							heheCount.setTextColor(context.getResources().getColor(R.color.linglong_vi_color));
							likeCount.setTextColor(Color.parseColor("#CCCCCC"));
							break;
					}
					heheCount.setText(context.getString(
							R.string.post_card_hehe,
							postByPos.getDown_count()));
					likeCount.setText(context.getString(
							R.string.post_card_like,
							postByPos.getUp_count()));

					// The follow dialog appears only for a like whose response up_count is 2, 5 or
					// 10, and only if the creator's friend type is neither 1 nor 3.
					if (response.isLike && (post.getFriend_type() != 1 && post.getFriend_type() != 3) &&
							(response.up_count == 2 || response.up_count == 5 || response.up_count == 10)) {
						GoodAttentionDialog dialog = new GoodAttentionDialog(context, 0, response.up_count, post);
						dialog.setOnAttentionListener(new GoodAttentionDialog.OnAttentionListener() {
							@Override
							public void onAttention() {
								// On success the row's follow Button from TAG_KEY is disabled and
								// this post marked type 1; on error the saved type is restored.
								// Only this post changes, not other rows by the same creator as in
								// updateFriendType.
								final int originalType = post.getFriend_type();
								UserApi.setRelationship(post.getCreater_id() + "", "1", new IResponseCallback<Object>() {

									@Override
									public void onSuccess(Object obj) {
										Button button = (Button) anchorView.getTag(TAG_KEY);
										button.setEnabled(false);
										ToastUtils.showShort("关注成功");
										post.setFriend_type(1);
									}

									@Override
									public void onError(String msg, int errorCode) {
										ToastUtils.showShort(msg);
										post.setFriend_type(originalType);
									}
								});

							}
						});
						dialog.show();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnDataChangeListener(OnDataChangeListener dataChangeListener) {
		this.dataChangeListener = dataChangeListener;
	}

	public void setOnImageClickListener(
			OnImageClickListener imageClickListener) {
		this.imageClickListener = imageClickListener;
	}

	/**
	 * Shared listener for every body image; it forwards the PostImageView key only when the key is
	 * non-empty and an image listener is set.
	 */
	private View.OnClickListener imageClickHandler = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NBSEventTrace.onClickEvent(v);
			try {
				PostImageView imageView = (PostImageView) v;
				String itemKey = imageView.getKey();
				if (!TextUtils.isEmpty(itemKey) && imageClickListener != null) {
					imageClickListener.onImageClick(itemKey);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void setOnPostActionListener(OnPostActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * linkColorStateList is loaded in the constructor; mTextColor colors body text on rows without
	 * the detail background, mLinkColor on rows with it.
	 */
	ColorStateList linkColorStateList;
	int mTextColor = Color.parseColor("#333333");
	int mLinkColor = Color.parseColor("#22736F");

	public static interface OnPostActionListener {
		public void onPostAction(View sender, Post post);
	}

	/**
	 * Called only after a successful server reply: onPostFolded with false from foldPost,
	 * onPostDeleted from deletePost.
	 */
	public static interface OnDataChangeListener {

		public void onPostFolded(boolean b);

		public void onPostDeleted();
	}

	public static interface OnImageClickListener {
		public void onImageClick(String key);
	}

	/**
	 * Saves each downloaded image file under a cache name derived from its key; renderContent only
	 * hands TiledImageTarget PostImageView instances, which this cast relies on.
	 */
	private TiledImageTarget.LoadListener imageLoadListener = new TiledImageTarget.LoadListener() {

		@Override
		public void onFileReady(File sender, TiledImageVIew imageView) {
			AppUtils.saveFile(sender, AppUtils.getCacheName(((PostImageView)imageView).getKey()));
		}
	};

	/**
	 * Child views found once per inflated row and stored as the row's tag so rebinding skips
	 * findViewById.
	 */
	class ViewHolder {
		ImageView creatorHead;
		TextView creatorName;
		TextView creatorType;
		TextView heheCount;
		ImageView heheIcon;
		View heheButton;
		View likeButton;
		TextView likeCount;
		ImageView likeIcon;
		View commentButton;
		TextView commentCount;
		TextView replyButton;
		Button attentionButton;
		View replyDivider;
		LinearLayout detailContent;
		View ownerTag;
		View editButton;
		View deleteButton;
		View moreButton;
		View shareButton;
		View topPart;
		View headWrapper;
		View bottomPadding;
		View replyPadding;
		View headBox;
	}
}
