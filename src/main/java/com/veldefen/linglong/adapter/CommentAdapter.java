/*
 * Lists Comment rows and handles the actions on each one: opening the author's profile, and a menu
 * to reply or delete, copy, and report. getView writes each row's position into the tags of its
 * two clickable wrappers. The adapter is their click listener, so onClick reads the position back
 * and records selectedComment and selectedPosition before it acts. The menu callbacks and the
 * delete request work from that selection. After a successful delete, the row is removed only if
 * the comment at the saved position still has the same id. Screens are opened by posting
 * FragmentStartRequest events; server calls go through PostApi.
 */
package com.veldefen.linglong.adapter;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.PostApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.CommentEditorFragment;
import com.veldefen.linglong.fragment.ProfileFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.Comment;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Comment adapter.
 */
public class CommentAdapter extends BaseAdapter implements View.OnClickListener {
    private static final String TAG = CommentAdapter.class.getSimpleName();

    /**
     * The two menus match at indexes 1 (copy) and 2 (report), so one switch on which covers both;
     * only index 0 differs.
     */
    private static final String[] replyMenuItems = {"回复", "复制", "举报"};

    private static final String[] ownMenuItems = {"删除", "复制", "举报"};

    private Context context;

    private List<Comment> comments;

    private int currentUserId;

    /**
     * Stays -1 until the first row click sets it.
     */
    private int selectedPosition = -1;

    private Comment selectedComment;

    public CommentAdapter(Context context) {
        this.context = context;
        comments = new ArrayList<>();
        currentUserId = Account.getAccount().getUserid();
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public Object getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
        	// Passing the parent with attachToRoot false keeps the layout params from the item
        	// XML.
        	convertView = LayoutInflater.from(context).inflate(R.layout.comment_item_layout, parent, false);
            CommentHolder holder = new CommentHolder();
            
            holder.avatarWrapper = convertView.findViewById(R.id.comment_creater_head_wrapper);
            // Listeners are attached once, when the row is created. Each later bind only updates
            // the position tag that onClick reads.
            holder.avatarWrapper.setOnClickListener(this);
            holder.avatar = (ImageView) convertView.findViewById(R.id.comment_creater_head);
            holder.nameView = (TextView) convertView.findViewById(R.id.comment_creater_name);
            holder.contentView = (TextView) convertView.findViewById(R.id.comment_content);
            holder.contentWrapper = convertView.findViewById(R.id.comment_content_wrapper);
            holder.contentWrapper.setOnClickListener(this);
            
            convertView.setTag(holder);
        }
        CommentHolder holder = (CommentHolder) convertView.getTag();
        Comment comment = comments.get(position);
        holder.nameView.setText(comment.getCreater_name());
        String avatarUrl = comment.getCreater_head_img();
        // An empty or null path skips Glide. Otherwise the path is appended to the image base URL
        // with a fixed query suffix.
        if (!TextUtils.isEmpty(avatarUrl)) {
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + avatarUrl + "?imageView2/1/w/160").placeholder(R.drawable.default_salon_card_head_img)
                    .transform(new RoundedCornerTransform(com.bumptech.glide.Glide.get(context).getBitmapPool(), 100, 0)).into(holder.avatar);
        } else {
            // Recycled rows need this explicit reset, or they would keep the previous comment's
            // avatar.
            holder.avatar.setImageResource(R.drawable.default_salon_card_head_img);
        }

        String prefix = "";
        // A non-zero reply_id adds a prefix. With reply_creater_name N and content C, the row
        // shows "回复 N：C".
        if (comment.getReply_id() != 0) {
            prefix = "回复 " + comment.getReply_creater_name() + "：";
        }
        holder.contentView.setText(prefix + comment.getContent());

        // The tags are rewritten on every bind, so a recycled wrapper reports its current
        // position.
        holder.avatarWrapper.setTag(Integer.valueOf(position));
        holder.contentWrapper.setTag(Integer.valueOf(position));
        return convertView;
    }

    /**
     * Null input is ignored. Otherwise the caller's list is kept by reference. Neither this method
     * nor addComments notifies the list widget.
     */
    public void setComments(List<Comment> comments) {
        if (comments != null) {
            this.comments = comments;
        }
    }

    public void addComments(List<Comment> comments) {
        if (comments != null) {
            this.comments.addAll(comments);
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        // The tag is always the Integer set in getView, so unboxing it succeeds.
        int position = (Integer) v.getTag();
        selectedComment = comments.get(position);
        selectedPosition = position;
        int id = v.getId();
        switch (id) {
            case R.id.comment_creater_head_wrapper:
                openCreaterProfile();
                break;
            case R.id.comment_content_wrapper:
                showCommentMenu();
                break;
        }
    }

    class CommentHolder {
        View avatarWrapper;
        ImageView avatar;
        TextView nameView;
        TextView contentView;
        View contentWrapper;
    }

    private void showCommentMenu() {
        // Ownership is checked against the account as it is at click time, so the menu follows the
        // current login.
        final boolean own = selectedComment.getCreater_id() == Account.getAccount().getUserid();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] items = own ? ownMenuItems : replyMenuItems;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 means delete for one's own comment and reply for anyone else's; the copy
                // and report indexes match in both menus.
                switch (which) {
                    case 0:
                        // reply or delete
                        if (own) {
                            confirmDeleteComment();
                        } else {
                            replyToComment();
                        }
                        break;
                    case 1:
                        // copy
                        copyComment();
                        break;
                    case 2:
                        // report
                        reportComment();
                        break;
                }
            }
        };
        builder.setItems(items, listener).setNegativeButton("取消", null).show();
    }

    /**
     * Logs a comment_create event with the post id, then opens the editor. The editor gets the
     * post id and this comment's id as the reply target.
     */
    private void replyToComment() {

        // Nothing happens when AppUtils.checkLogin returns false or nothing is selected.
        if (AppUtils.checkLogin(context)) {
            if (selectedComment != null) {
                int relation = selectedComment.getRelation();
                // A relation of 8 or 12 shows a toast and does not open the editor.
                if (relation == 8 || relation == 12) {
                    Toast.makeText(context, "哎呀，你被评论者拉黑，所以无法回复了！", Toast.LENGTH_SHORT).show();
                } else {
                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("join_id", String.valueOf(selectedComment.getPost_id()));
                    UserLogManager.getInstance().recordWithView("comment_create", data, "评论列表");
                    CommentEditorFragment fragment = new CommentEditorFragment();

                    Bundle arguments = new Bundle();
                    arguments.putInt("extra_post_id", selectedComment.getPost_id());
                    arguments.putInt("extra_reply_id", selectedComment.getId());
                    fragment.setArguments(arguments);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment, 1));
                }
            }
        }

    }

    /**
     * Copies the raw content, without the reply prefix shown in the row.
     */
    private void copyComment() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText("linglong", selectedComment.getContent());
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
    }

    /**
     * For the current user it opens ProfileFragment with no arguments; for anyone else it opens
     * UserProfileFragment with the user id.
     */
    private void openCreaterProfile() {
        int userId = selectedComment.getCreater_id();
        if (Account.isSelf(userId)) {
            EventBus.getDefault().post(new FragmentStartRequest(new ProfileFragment()));
        } else {
            UserProfileFragment fragment = new UserProfileFragment();
            Bundle params = new Bundle();
            params.putInt("extra_user_id", userId);
            fragment.setArguments(params);

            EventBus.getDefault().post(new FragmentStartRequest(fragment));
        }
    }

    /**
     * The delete request runs only after the login check passes and the user taps the positive
     * button.
     */
    private void confirmDeleteComment() {
        if (AppUtils.checkLogin(context)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("确定删除此评论么？").setNegativeButton("取消", null).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteComment();
                }
            }).show();
        }
    }

    private void reportComment() {
        AppUtils.showReportDialog(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (selectedComment != null) {
                    // The reason key is taken from reportReasons by the dialog's index, so the
                    // dialog's items must follow that map's order.
                    PostApi.reportPost("3", String.valueOf(selectedComment.getId()), String.valueOf(LinglongConstants.reportReasons.keyAt(which)), new IResponseCallback<Object>() {
						
						@Override
						public void onSuccess(Object result) {
							Toast.makeText(context, "举报成功！", Toast.LENGTH_SHORT).show();
						}
						
						@Override
						public void onError(String msg, int code) {
							// A null message suppresses the failure toast entirely.
							if (msg != null) {
								Toast.makeText(context, "举报失败", Toast.LENGTH_SHORT).show();
							}
						}
					});
                }
            }
        });
    }

    private void deleteComment() {
        // The selection is copied into finals because a later click can change selectedComment and
        // selectedPosition before the server replies.
        final Comment target = selectedComment;
        final int targetPosition = selectedPosition;
        PostApi.deleteComment(String.valueOf(target.getId()), new IResponseCallback<Object>() {
			
			@Override
			public void onSuccess(Object result) {
				try {
                    Comment comment = comments.get(targetPosition);
                    // Suppose comment 57 was deleted at position 3. If the list has changed and
                    // position 3 now holds comment 60, nothing is removed. If the list has shrunk
                    // below 4 rows, get throws and the exception is caught below.
                    if (comment.getId() == target.getId()) {
                        comments.remove(targetPosition);
                        notifyDataSetChanged();

                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}
			
			@Override
			public void onError(String msg, int code) {
				 // Shows the server's message when one is given, or a generic failure text
				 // otherwise.
				 Toast.makeText(context, msg == null ? "删除失败" : msg, Toast.LENGTH_SHORT).show();
			}
		});
    }
}
