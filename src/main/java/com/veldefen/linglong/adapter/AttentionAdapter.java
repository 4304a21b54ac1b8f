/*
 * Feeds SalonCard items to a list widget: it inflates item_main_attention rows and reuses each one
 * through an AttentionHolder cached in the row's tag. getView clears click state left by the row's
 * previous binding, then picks one bind method by the card's numeric type. Each binder fills the
 * same holder fields in its own way and attaches its own click listeners. A click never opens a
 * screen itself: the open helpers build a fragment, put ids into its argument Bundle, and post a
 * FragmentStartRequest on the default EventBus. setCards, addCards and clear share one card list,
 * and only clear calls notifyDataSetChanged.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.R;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.ActivityDetailFragment2;
import com.veldefen.linglong.fragment.SalonCategoryFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.SalonTakePartFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AttentionAdapter extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * setCards assigns the caller's list object itself, so afterwards addCards and clear change
	 * that same object.
	 */
	private List<SalonCard> cards;
	private final Context context;

	public AttentionAdapter(Context context) {
		this.context = context;
		cards = new ArrayList<SalonCard>();
	}

	@Override
	public int getCount() {
		// A null list and an empty list both count as zero rows; with three cards the result is 3.
		return cards == null || cards.size() == 0 ? 0 : cards.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		// A recycled row arrives as convertView and keeps its views and tag; only a fresh row is
		// inflated, with no parent.
		if (convertView == null) {
            v = View.inflate(context, R.layout.item_main_attention, null);
        } else {
            v = convertView;
        }
		
		// The holder lives in the row's tag, so findViewById runs once per inflated row, not on
		// every bind.
		AttentionHolder holder = AttentionHolder.getOrCreate(v);
		// A recycled row can still hold listeners from a card of another type. For example, a row
		// bound as type 5 has a description listener, and type 6 sets none. Without this reset,
		// tapping the description would open the old card's post. Clearing a listener leaves the
		// view clickable, so each clear is paired with setClickable(false).
		holder.getRoot().setOnClickListener(null);
		holder.getRoot().setClickable(false);
		holder.detailWrapper.setOnClickListener(null);
		holder.detailWrapper.setClickable(false);
		holder.descriptionView.setOnClickListener(null);
		holder.descriptionView.setClickable(false);
		
		// position is expected to be below getCount(), so get cannot go out of range.
		final SalonCard card =  cards.get(position);
		// Dispatch by type: 102 image, 101 label, 1 post with reply, 2 creater, 6 salon, 5 post,
		// 105 or 111 status. Any other value, such as 3, falls to bindDefaultCard.
		if(card.getType()==102){
			bindShowImageCard(holder, card);
		}else if(card.getType()==101){
			bindLabelCard(holder, card);
		}else if(card.getType()==1){
			bindPostWithReplyCard(holder,card);
		}else if(card.getType()==2){
			bindCreaterCard(holder,card);
		}else if(card.getType()==6){
			bindSalonCard(holder,card);
		}else if(card.getType()==5){
			bindPostCard(holder,card);
		}else if(card.getType()==105 || card.getType()==111){
			bindStatusCard(holder,card);
		}else{
			bindDefaultCard(holder,card);
		}
		
		return v;
	}

	/**
	 * Binds types 105 and 111 the same way as bindDefaultCard. The one difference is the root tap,
	 * which goes through openActivity with the salon id, not to salon detail.
	 */
	private void bindStatusCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getPost_creater_name());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.stateView.setText(card.getRemind());
		// The stamp is turned into its decimal String form, because formatTime takes a String.
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		// Hides the description when the post content is null; setText(null) then runs on a view
		// that is already gone.
		holder.descriptionView.setVisibility(card.getPost_content()!=null?View.VISIBLE:View.GONE);
		holder.descriptionView.setText(card.getPost_content());
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getPost_creater_head_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getPost_creater_id();
				openUserProfile(user);
			}

		});
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int activity_id = card.getSalon_id();
				openActivity(activity_id);
			}
		});
	}
	
	/**
	 * Passes the id under KEY_ACTIVITY_ID; the card's salon id is what arrives here.
	 */
	private void openActivity(int activity_id) {
		 ActivityDetailFragment2 fragment = new ActivityDetailFragment2();
	        Bundle params = new Bundle();
	        params.putInt("KEY_ACTIVITY_ID", activity_id);
	        fragment.setArguments(params);
	        // The fragment only appears if some EventBus subscriber handles FragmentStartRequest.
	        EventBus.getDefault().post(new FragmentStartRequest(fragment));
	}
	
	/**
	 * Fallback binder: post creator name and avatar, an optional description, and a root tap that
	 * opens salon detail.
	 */
	private void bindDefaultCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getPost_creater_name());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.stateView.setText(card.getRemind());
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(card.getPost_content()!=null?View.VISIBLE:View.GONE);
		holder.descriptionView.setText(card.getPost_content());
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getPost_creater_head_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getPost_creater_id();
				openUserProfile(user);
			}

		});
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_id();
				openSalonDetail(user);
			}
		});
		
	}
	
	/**
	 * The root gets no listener here, so the reset in getView leaves it unclickable. The
	 * description opens the take-part screen with the salon and post ids. The detail wrapper opens
	 * salon detail. The description stays visible even when the content is null.
	 */
	private void bindPostCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getPost_creater_name());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.stateView.setText(card.getRemind());
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.VISIBLE);
		holder.descriptionView.setText(card.getPost_content());
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getPost_creater_head_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getPost_creater_id();
				openUserProfile(user);
			}

		});
		holder.descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int salon_id = card.getSalon_id();
				int post_id = card.getPost_id();
				openSalonTakePart(salon_id,post_id);
			}
		});
		holder.detailWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int salon_id = card.getSalon_id();
				openSalonDetail(salon_id);
			}
		});
		
	}
	
	/**
	 * The arguments go in the opposite order to the parameters: post_id under SALON_TAKEPART_ID
	 * and salon_id under EXTRA_SALON_ID.
	 */
	private void openSalonTakePart(int salon_id, int post_id) {
		 SalonTakePartFragment fragment = new SalonTakePartFragment();
	        Bundle params = new Bundle();
	        params.putInt("SALON_TAKEPART_ID",post_id );
	        params.putInt("EXTRA_SALON_ID", salon_id);
	        fragment.setArguments(params);
	        EventBus.getDefault().post(new FragmentStartRequest(fragment));
	}
	
	/**
	 * Uses the salon creator's name, head image and id in place of the post creator's. The
	 * description is hidden, and the root opens salon detail.
	 */
	private void bindSalonCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getSalon_creater_name());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.stateView.setText(card.getRemind());
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.GONE);
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getSalon_creater_head_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_creater_id();
				openUserProfile(user);
			}

		});
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_id();
				openSalonDetail(user);
			}
		});
	}
	
	/**
	 * Same layout and clicks as bindSalonCard, but the name, avatar and profile link come from the
	 * post creator.
	 */
	private void bindCreaterCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getPost_creater_name());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.stateView.setText(card.getRemind());
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.GONE);
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getPost_creater_head_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getPost_creater_id();
				openUserProfile(user);
			}

		});
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_id();
				openSalonDetail(user);
			}
		});
		
	}
	
	/**
	 * Has the same three tap regions as bindPostCard: avatar, description and detail wrapper, with
	 * no root listener.
	 */
	private void bindPostWithReplyCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getSalon_creater_name());
		holder.stateView.setText(card.getRemind());
		holder.stateView.setVisibility(View.VISIBLE);
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.VISIBLE);
		holder.descriptionView.setText(card.getPost_content());
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getSalon_creater_head_img(), holder.avatar);
		holder.contentView.setText(card.getSalon_title());
		
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getPost_creater_id();
				openUserProfile(user);
			}

		});
		holder.descriptionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int salon_id = card.getSalon_id();
				int post_id = card.getPost_id();
				openSalonTakePart(salon_id,post_id);
			}
		});
		holder.detailWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int salon_id = card.getSalon_id();
				openSalonDetail(salon_id);
			}
		});
		
	}
	
	/**
	 * The name shows the label text and the avatar shows the big label image. An avatar tap opens
	 * SalonCategoryFragment for that label; the root opens salon detail.
	 */
	private void bindLabelCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getSalon_label());
		holder.stateView.setText(card.getRemind());
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.GONE);
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getSalon_label_img_big(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		holder.avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				SalonCategoryFragment topicFragment = new SalonCategoryFragment();
	            Bundle arguments = new Bundle();
	            arguments.putString("EXTRA_TOPIC", card.getSalon_label());
	            // The label id is passed as text, so an id of 42 becomes "42".
	            arguments.putString("EXTRA_TOPIC_ID", String.valueOf(card.getSalon_label_id()));
	            topicFragment.setArguments(arguments);

	            EventBus.getDefault().post(new FragmentStartRequest(topicFragment));
			}

		});
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_id();
				openSalonDetail(user);
			}
		});
		
	}
	
	/**
	 * The remind text goes in the name view, and the state view is set to a single space instead
	 * of the remind text.
	 */
	private void bindShowImageCard(AttentionHolder holder, final SalonCard card) {
		holder.nameView.setText(card.getRemind());
		holder.stateView.setText(" ");
		holder.timeView.setText(AppUtils2.formatTime(String.valueOf(card.getUsaStamp())));
		holder.descriptionView.setVisibility(View.GONE);
		holder.detailWrapper.setVisibility(View.VISIBLE);
		
		ImageLoader.loadFullImage(context, card.getSalon_bg_img(), holder.background);
		ImageLoader.loadThumbnail(context, card.getShow_img(), holder.avatar);
		
		holder.contentView.setText(card.getSalon_title());
		// getView does not reset the avatar. A recycled row may still carry another card's profile
		// listener, so this clears it.
		holder.avatar.setOnClickListener(null);
		holder.getRoot().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NBSEventTrace.onClickEvent(v);
				int user = card.getSalon_id();
				openSalonDetail(user);
			}
		});
		
	}

	/**
	 * A null argument is ignored and returns null. Otherwise the list is stored and returned as
	 * given. The caller must call notifyDataSetChanged.
	 */
	public List<SalonCard> setCards(List<SalonCard> cards) {
		if (cards == null) {
            return null;
        }
        this.cards = cards;
        return cards;
	}

	public void clear() {
		 // This restores a list if none is held; otherwise it empties the held list object, which
		 // may be the one a caller passed to setCards.
		 if (cards == null) {
	            cards = new ArrayList<SalonCard>();
	        } else {
	            cards.clear();
	        }
	        notifyDataSetChanged();
	}

	/**
	 * Appends to the current list and ignores null. It does not notify, so the caller must refresh
	 * the list widget.
	 */
	public void addCards(List<SalonCard> cards2) {
		if (cards2 != null) {
            cards.addAll(cards2);
        }
	}

	@Override
	public void onClick(View v) {
		NBSEventTrace.onClickEvent(v);
		v.getId();
	}
	
	/**
	 * Opens the salon detail screen, passing the id under extra_salon_id.
	 */
	private void openSalonDetail(int salon) {
        SalonDetailFragment salonDetailFragment = new SalonDetailFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("extra_salon_id", salon);
        salonDetailFragment.setArguments(arguments);

        EventBus.getDefault().post(new FragmentStartRequest(salonDetailFragment));
    }
	
	/**
	 * Opens a user profile by id under extra_user_id for every user, with no check for the current
	 * account.
	 */
	private void openUserProfile(int userid) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle params = new Bundle();
        params.putInt("extra_user_id", userid);
        fragment.setArguments(params);

        EventBus.getDefault().post(new FragmentStartRequest(fragment));
    }
	
	/**
	 * Holds direct references to one row's views, looked up once by id in the constructor.
	 */
	public static class AttentionHolder{
		private View root;
		public ImageView avatar;
		public ImageView background;
		public TextView nameView;
		public TextView stateView;
		public TextView timeView;
		public TextView descriptionView;
		public TextView contentView;
		public View detailWrapper;
		
		public AttentionHolder(View v) {
			this.root = v;
			avatar = (ImageView) v.findViewById(R.id.hiv_avatar);
			background = (ImageView) v.findViewById(R.id.iv_icon);
			nameView = (TextView) v.findViewById(R.id.tv_name);
			stateView = (TextView) v.findViewById(R.id.tv_state);
			timeView = (TextView) v.findViewById(R.id.tv_time);
			descriptionView = (TextView) v.findViewById(R.id.tv_description);
			contentView = (TextView) v.findViewById(R.id.tv_salon_content);
			detailWrapper = v.findViewById(R.id.ll_salon_detail);
		}

		public View getRoot() {
			return root;
		}

		/**
		 * Uses the view's tag as storage. The tag must be null or an AttentionHolder, because any
		 * other tag object makes the cast throw ClassCastException.
		 */
		public static AttentionHolder getOrCreate(View v) {
			AttentionHolder holder = (AttentionHolder) v.getTag();
            if (holder == null) {
                holder = new AttentionHolder(v);
                v.setTag(holder);
            }
            return holder;
		}
		
	}

}
