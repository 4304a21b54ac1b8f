/*
 * Feeds a ListView with salon cards of several kinds. getItemViewType maps each card's ama_type to
 * a row type, and getView uses that type to pick the layout, the holder and the binding. Cards are
 * kept in a list and in a map keyed by salon id; setCards and appendCards fill both so that
 * appended pages can skip salons already shown. Most clickable row parts call back into this
 * adapter's onClick, which reads the card and position from view tags and posts a
 * FragmentStartRequest on the default EventBus. The constructor casts the context to Activity for
 * the zoom animator, so the context must be an Activity.
 */
package com.veldefen.linglong.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.networkbench.agent.impl.instrumentation.NBSEventTrace;
import com.veldefen.linglong.LinglongApplication;
import com.veldefen.linglong.LinglongConstants;
import com.veldefen.linglong.R;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.ActivityDetailFragment2;
import com.veldefen.linglong.fragment.ProfileFragment;
import com.veldefen.linglong.fragment.SalonCategoryFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.TopicDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.model.SalonCardSmail;
import com.veldefen.linglong.model.UserMainHot;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.ImageLoader;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.utils.ZoomAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import com.veldefen.linglong.utils.StringUtils;

public class SalonCardAdapter extends BaseAdapter implements View.OnClickListener{

	private static final String TAG = SalonCardAdapter.class.getSimpleName();
	
	/**
	 * Row view types returned by getItemViewType. Each must stay below getViewTypeCount, which is
	 * 8, so only 0 to 7 are valid. Types 1 and 2 arise only from ama_type 4 and 5 cards whose
	 * sublists have entries.
	 */
	private static final int AMA_TYPE_HOT_LINK = 4;
	private static final int AMA_TYPE_NEW_ACTIVITY = 5 ;
	private static final int AMA_TYPE_SPECIAL = 3 ;
	private static final int AMA_TYPE_XIANXIA_ACTIVITY = 7 ;
	private static final int AMA_TYPE_YOUZAN_URL = 6 ;
	private static final int RECOMMEND_SALON = 1 ;
	private static final int RECOMMEND_USER = 2 ;
	private static final int USER_SALON = 0 ;

	/**
	 * One zoom animator is shared by every row. openSalon binds it to the clicked row's icon
	 * before each open, so it only ever holds the latest clicked view.
	 */
	private ZoomAnimator animController ;
	
	private List<SalonCard> cards ;
	/**
	 * Maps salon id to card. setCards rebuilds it, and the filtering path of appendCards extends
	 * it. When ids repeat, the map keeps the later card but the list keeps both, so the map ends
	 * up smaller than the list.
	 */
	private Map<Integer, SalonCard> salonCardsById = new HashMap<Integer, SalonCard>();
	
	private Context context ;
	public SalonCardAdapter(Context context) {
		super();
		this.context = context ;
		animController = new ZoomAnimator((Activity) this.context);
		cards = new ArrayList<SalonCard>() ;
	}
	
	public List<SalonCard> getCards() {
		return cards;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, the same as a list with no cards.
		if (cards == null || cards.size() == 0) {
			return 0 ;
		}
		return cards.size();
	}

	@Override
	public Object getItem(int position) {
		return cards.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever the list is replaced or
		// reordered.
		return position;
	}

	/**
	 * Only layouts for types 0, 3, 4, 5, 6 and 7 are inflated here, and types 1 and 2 get an empty
	 * row; a recycled convertView is reused only when the list reports the same view type for it.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The type is computed once and used by both the inflate chain and the bind chain below.
		// Both chains must map each type to the same layout and holder, or getHolder finds views
		// missing.
		int itemType = getItemViewType(position) ;
	 	
		final SalonCard card = cards.get(position) ;
		
		if (convertView == null) {
			if (itemType == USER_SALON) {
				convertView = View.inflate(context, R.layout.item_salon_card, null);
			}else if (itemType == AMA_TYPE_SPECIAL) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_special, null);
			}else if (itemType == AMA_TYPE_NEW_ACTIVITY || itemType == AMA_TYPE_XIANXIA_ACTIVITY) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_activity, null);
			}else if (itemType == AMA_TYPE_HOT_LINK || itemType == AMA_TYPE_YOUZAN_URL ) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.item_hot_link, null);
			}else {
				// RECOMMEND_SALON and RECOMMEND_USER have no layout here: an empty row, as the list
				// takes no null view.
				convertView = new View(context);
			}
			
		}
		
		//自己的salon 
		if (itemType == 0) {
			// getHolder runs findViewById only once per row view and keeps the result in the
			// view's plain tag.
			SalonHolder holder = SalonHolder.getHolder(convertView);
			holder.salonTitle.setText(card.getSalon_title());
			holder.salonTitle.setLineSpacing(AppUtils2.dpToPx(context, 2.0f), 1.0f);
			holder.creatorName.setText(card.getSalon_creater_name());
			String tempTag = card.getSalon_label() ;
			holder.salonTag.setText(AppUtils.formatLabel(tempTag, "  ")); 
			ImageLoader.loadThumbnail(context, card.getSalon_creater_head_img(), holder.avatar);
			holder.salonIcon.setTag(R.id.salon_adapter_item_icon_tag, card.getSalon_bg_img());
			ImageLoader.loadFullWithPlaceholderAndError(context, card.getSalon_bg_img(), holder.salonIcon, R.drawable.salon_error_bg, R.drawable.salon_loading_bg);
			holder.browseCount.setText(AppUtils.formatCount(card.getPv_count()));
			holder.collectCount.setText(AppUtils.formatCount(card.getFav_count()));
			// The root, the label and the avatar all go to onClick, which tells them apart by view
			// id. The root carries the card as its plain tag and its position under a keyed tag.
			// The avatar carries only the position.
			holder.itemRoot.setOnClickListener(this);
			holder.itemRoot.setTag(card);
			holder.itemRoot.setTag(R.id.tag_salon_adapter_position, position);
			
			
			
			holder.salonTag.setOnClickListener(this);
			holder.salonTag.setTag(card);
			
			holder.avatar.setOnClickListener(this);
			holder.avatar.setTag(R.id.tag_salon_adapter_position, position);
			
			
			
			// The remind line is hidden when the text is blank or equals the one fixed literal
			// compared here; otherwise the text is shown.
			if (StringUtils.isBlank(card.getRemind()) || "示例推荐".equals(card.getRemind())) {
				holder.topContent.setVisibility(View.GONE);
	        } else {
	        	holder.topContent.setText(card.getRemind());
	        	holder.topContent.setVisibility(View.VISIBLE);
			}
			
			// The badges follow a precedence of commodity over live over hot: each later flag
			// equal to "1" hides the icons before it. For example, fireflag "1" with live "1"
			// shows only the live icon. A null flag leaves that icon's visibility as the row view
			// already had it.
			if (card.getFireflag() != null) {
				if (card.getFireflag().equals("1")) {
					holder.hotIcon.setVisibility(View.VISIBLE);
				}else {
					holder.hotIcon.setVisibility(View.GONE);
				}
			}
			if (card.getLive() != null) {
				if (card.getLive().equals("1")) {
					holder.liveIcon.setVisibility(View.VISIBLE);
					holder.hotIcon.setVisibility(View.GONE);
				}else {
					holder.liveIcon.setVisibility(View.GONE);
				}
			}
			if (card.getCommodity() != null) {
				if (card.getCommodity().equals("1")) {
					holder.commodityIcon.setVisibility(View.VISIBLE);
					holder.hotIcon.setVisibility(View.GONE);
					holder.liveIcon.setVisibility(View.GONE);
				}else {
					holder.commodityIcon.setVisibility(View.GONE);
				}
			}
			
		}else if (itemType == AMA_TYPE_SPECIAL) {
			
			SpecialHolder holder = SpecialHolder.getHolder(convertView);
			// The relative image path goes after the image base URL, with a fixed query suffix
			// appended.
			com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl()+card.getImg()+"?imageView2/2/w/750").centerCrop().error(R.drawable.salon_error_bg).into(holder.bgImage);
			holder.title.setText(card.getTitle());
			// Favourite counts above 99 show as "N", so 150 becomes "N" and 42 stays "42".
			holder.count.setText(card.getFav_count() > 99 ? "N" : String.valueOf(card.getFav_count()));
			// The special root carries the card, and onClick routes it by the special_content id.
			holder.root.setTag(card);
			holder.root.setOnClickListener(this);
		}else if (itemType == AMA_TYPE_NEW_ACTIVITY ) {
			
			// Only ama_type 8 cards reach this branch. Their banner skips onClick and opens the
			// activity detail by the card's salonId.
			ActivityHolder holder = ActivityHolder.getHolder(convertView);
			com.bumptech.glide.Glide.with(context)
				.load( AppUtils.getImageBaseUrl()+card.getImg()+"?imageView2/2/w/750" )
				.centerCrop()
				.error(R.drawable.default_replace_banner_error)
				.placeholder(R.drawable.default_replace_banner_error)
				.into(holder.activityImage);
			
			// A new listener is set on each bind and replaces the old one, so a recycled row opens
			// the card it now shows.
			holder.bannerBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					openActivity(card.getSalonId());
				}
			});
			
		}else if (itemType == AMA_TYPE_NEW_ACTIVITY || itemType == AMA_TYPE_XIANXIA_ACTIVITY) {
			
			// Only type 7 rows (ama_type 1) reach this branch, because type 5 is handled above.
			// The banner goes through onClick under ratio_banner_box, which opens the salon
			// without a zoom capture.
			ActivityHolder holder = ActivityHolder.getHolder(convertView);
			com.bumptech.glide.Glide.with(context)
				.load( AppUtils.getImageBaseUrl()+card.getImg()+"?imageView2/2/w/750" )
				.centerCrop()
				.error(R.drawable.default_replace_banner_error)
				.placeholder(R.drawable.default_replace_banner_error)
				.into(holder.activityImage);
			holder.bannerBox.setOnClickListener(this);
			holder.bannerBox.setTag(card);
			holder.bannerBox.setTag(R.id.tag_salon_adapter_position, position);
			
		}else if (itemType == AMA_TYPE_HOT_LINK || itemType == AMA_TYPE_YOUZAN_URL ) {
			
			BannerHolder holder = BannerHolder.getHolder(convertView);
			com.bumptech.glide.Glide.with(context)
				.load(AppUtils.getImageBaseUrl() + card.getImg()+"?imageView2/2/w/750")
				.centerCrop()
				.error(R.drawable.default_replace_banner_error)
				.placeholder(R.drawable.default_replace_banner_error)
				.into(holder.icon);
			// The same per-bind replacement applies here, so the icon always opens the URL of the
			// current card.
			holder.icon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NBSEventTrace.onClickEvent(v);
					AppUtils.openUrl(context, card.getUrl()) ;
				}
			});
		}
		
		return convertView;
	}

	/**
	 * The activity id goes under KEY_ACTIVITY_ID. The fragment is shown by whatever receives
	 * FragmentStartRequest on the default EventBus.
	 */
	private void openActivity(int id) {

		ActivityDetailFragment2 fragment = new ActivityDetailFragment2() ;
		Bundle extra = new Bundle() ;
		extra.putInt("KEY_ACTIVITY_ID", id) ;
		fragment.setArguments(extra);
		EventBus.getDefault().post(
				new FragmentStartRequest(fragment));
	}

	/**
	 * Maps ama_type to a row type: 0 to USER_SALON, 1 to XIANXIA_ACTIVITY, 2 to SPECIAL, 3 to
	 * HOT_LINK, 7 to YOUZAN_URL and 8 to NEW_ACTIVITY. 4 and 5 give RECOMMEND_SALON or
	 * RECOMMEND_USER only when their salons or users list has entries. Any other value falls back
	 * to USER_SALON. For example, an ama_type 4 card with a null salons list is drawn as an
	 * ordinary salon card.
	 */
	@Override
	public int getItemViewType(int position) {
		SalonCard card = cards.get(position) ;
		int type = USER_SALON ;
		if (card.getAma_type() == 0) {
			type = USER_SALON ;
		}else if (card.getAma_type() == 1) {
			type = AMA_TYPE_XIANXIA_ACTIVITY ;
		}else if (card.getAma_type() == 2) {
			type = AMA_TYPE_SPECIAL ;
		}else if (card.getAma_type() == 4) {
			
			List<SalonCardSmail> list = card.getSalons() ;
			if (list==null || list.size() <= 0) {
				type = USER_SALON ;
			}else {
				type = RECOMMEND_SALON;
			}
		}else if (card.getAma_type() == 5) {
			List<UserMainHot> list = card.getUsers();
			if (list==null || list.size() <= 0) {
				type = USER_SALON ;
			}else {
				type = RECOMMEND_USER;
			}
		}else if (card.getAma_type() == 3) {
			type = AMA_TYPE_HOT_LINK ;
		}else if (card.getAma_type() == 7) {
			type = AMA_TYPE_YOUZAN_URL ;
		}else if (card.getAma_type() == 8) {
			type = AMA_TYPE_NEW_ACTIVITY ;
		}
		return type ; 
	}

	@Override
	public int getViewTypeCount() {
		// Must be larger than every value getItemViewType can return; the largest is 7.
		return 8;
	}

	
	/**
	 * Keeps the caller's list by reference and rebuilds the id map from it, so appendCards and
	 * clearCards later change that same list object. A null argument leaves the list and the map
	 * untouched and returns null. No redraw is requested here, so callers must call
	 * notifyDataSetChanged.
	 */
	public List<SalonCard> setCards(List<SalonCard> cards) {
		
		if (cards == null) {
			cards = null ;
		}else {
			salonCardsById.clear() ;
			for (SalonCard salonCard : cards) {
				salonCardsById.put(salonCard.getSalon_id(), salonCard) ;
			}
			this.cards = cards;
		}
		
		return cards;
	}
	
	/**
	 * clear to show empty case.
	 */
	public void clearCards() {
		// When a list came from setCards, clear() also empties the caller's list, since the
		// adapter holds that same object.
		if(cards == null) {
			cards = new ArrayList<SalonCard>() ;
		} else {
			cards.clear();
		}
		salonCardsById.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Filters by salon id only while the map and the list have the same size, meaning every listed
	 * card has its own map entry. For example, with ids 1 and 2 shown, appending 2 and 3 adds only
	 * 3. Once the sizes differ, every card is added and the map is no longer extended. Callers
	 * must notify the list afterwards.
	 */
	public void appendCards(List<SalonCard> cards) {
		if(cards != null) {
			if (salonCardsById.size() == this.cards.size()) {
				for (SalonCard salonCard : cards) {
					if (!salonCardsById.containsKey(salonCard.getSalon_id())) {
						salonCardsById.put(salonCard.getSalon_id(), salonCard);
						this.cards.add(salonCard) ;
					}
				}
			}else {
				this.cards.addAll(cards);
			}
		}
	}


	@Override
	public void onClick(View v) {
		// Any exception thrown while opening is printed and dropped, so the click does nothing
		// instead of propagating it.
		NBSEventTrace.onClickEvent(v);
		try {
			
			SalonCard card = null ;
			
			if (v.getTag() instanceof SalonCard) {
				card = (SalonCard) v.getTag() ;
			}
			
			// A view with no position tag is treated as position 0.
			int position = 0 ;
			if (v.getTag(R.id.tag_salon_adapter_position) != null) {
				position = (Integer) v.getTag(R.id.tag_salon_adapter_position) ;
			}
			
			switch (v.getId()) {
			case R.id.item_root:
				
				openSalon(v,card ,position) ;
				
				break;
			case R.id.hiv_avatar:
				
				// The avatar carries no card tag, so its card is looked up by the stored position.
				SalonCard card2 = cards.get(position) ;
				openUserProfile(card2);
				
				break;
				
			case R.id.tv_salon_tag:
				
				openTopicLabel(card) ;
				break;
			case R.id.special_content:
				
				openSpecialTopic(card) ;
				
				break;
			case R.id.ratio_banner_box:
				
				// A null view skips the zoom capture and keeps the animator out of the fragment
				// arguments.
				openSalon(null, card, position);
				
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace() ;
		}
	}
	
	private void openSpecialTopic(SalonCard card) {
		TopicDetailFragment fragment = new TopicDetailFragment() ;
		Bundle extra = new Bundle() ;
		extra.putString("extra_title", "专题") ;
		// The topic URL is the constant base followed by the card's id as specialid.
		extra.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL+"specialid="+card.getId()) ;
		fragment.setArguments(extra);
		
		EventBus.getDefault().post(
				new FragmentStartRequest(fragment));
	}

	/**
	 * open topic label 
	 */
	private void openTopicLabel(SalonCard card) {
		SalonCategoryFragment fragment = new SalonCategoryFragment() ;
		Bundle extra = new Bundle() ;
		extra.putString("EXTRA_TOPIC", card.getSalon_label()) ;
		extra.putString("EXTRA_TOPIC_ID", String.valueOf(card.getSalon_label_id())) ;
		fragment.setArguments(extra);
		EventBus.getDefault().post(
				new FragmentStartRequest(fragment));
		
		// The label click is logged with the card's id under salon_id, after the fragment request
		// has been posted.
		HashMap<String, String> eventMap_labelClick = new HashMap<String, String>();
		eventMap_labelClick.put("salon_id" , String.valueOf(card.getId())) ;
		UserLogManager.getInstance().recordWithView(
				"lable_click", eventMap_labelClick,
				LinglongApplication.getInstance().getPageName());
	}


	/**
	 * When a view is given, captures its salon icon for the zoom transition. It then logs the
	 * click to UserLogManager, UmenApi and MobclickAgent, and posts SalonDetailFragment with the
	 * resolved salon id.
	 */
	private void openSalon(View clickView ,SalonCard card ,int position) {
		if (clickView != null) {
			final ImageView iconView = (ImageView) clickView.findViewById(R.id.iv_salon_icon);
			animController.bindHost(new ZoomAnimator.Host() {
				
				@Override
				public ImageView getView() {
					return iconView;
				}

			});
			// captureViews must run after bindHost, so it captures this row's icon rather than an
			// earlier one.
			animController.captureViews();
		}
		
		// A salon_id of 0 falls back to salonId. For example, a card with salon_id 0 and salonId
		// 12 opens salon 12, while the salon_view log below still records salon_id.
		int salonId = card.getSalon_id() ;
		if (salonId == 0) {
			salonId = card.getSalonId() ;
		}
		
		HashMap<String, String> eventMap_salonClick = new HashMap<String, String>();
		eventMap_salonClick.put("salon_id" , String.valueOf(card.getSalon_id())) ;
		eventMap_salonClick.put("salon_list_position" , String.valueOf(position)) ;
		UserLogManager.getInstance().recordWithView(
				"salon_view", eventMap_salonClick,
				LinglongApplication.getInstance().getPageName());
		// Sends the uuid preference when there is no valid account and the duiuuid preference
		// otherwise; both default to an empty string.
		if (!Account.hasValidAccount()) {
			UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), 
					"uuid", ""),
					"LSAMAHotViewController",
					"GotoSalonEvent",
					String.valueOf(salonId), "0");
		}else {
			UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(), "duiuuid", ""),
					"LSAMAHotViewController",
					"GotoSalonEvent",
					String.valueOf(salonId), "0");
		}
		
		
		com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent") ;

		SalonDetailFragment fragment = new SalonDetailFragment() ;
		Bundle extra = new Bundle() ;
		extra.putInt("extra_salon_id", salonId) ;
		if (clickView != null) {
			// The animator is added only when an icon was captured for it above.
			extra.putSerializable("EXTRA_SALON_ANIM_CONTROL", animController) ;
		}
		fragment.setArguments(extra);
		
		EventBus.getDefault().post(
				new FragmentStartRequest(fragment));
	}
	
	private void openUserProfile(SalonCard card) {
		int userId = card.getSalon_creater_id() ;
		// Clicking your own avatar opens ProfileFragment instead of the user profile page.
		if(Account.isSelf(userId)) {
			EventBus.getDefault().post(
	                new FragmentStartRequest(ProfileFragment.newInstance()));
		} else {
			// open user profile
			UserProfileFragment fragment = new UserProfileFragment() ;
			Bundle extra = new Bundle() ;
			extra.putInt("extra_user_id", userId) ;
			fragment.setArguments(extra);
			
			EventBus.getDefault().post(
					new FragmentStartRequest(fragment));
		}
	}
	

	/**
	 * Caches the child views of item_salon_card so that binding a recycled row does not search the
	 * view tree again.
	 */
	static class SalonHolder {
		
		ImageView avatar ;
		ImageView salonIcon ;
		TextView creatorName ;
		TextView salonTitle ;
		TextView salonTag ;
		TextView browseCount ;
		TextView collectCount ;
		TextView topContent;
		View itemRoot ;
		View hotIcon;
		View liveIcon;
		View commodityIcon;
		
		SalonHolder(View v) {
			avatar = (ImageView) v.findViewById(R.id.hiv_avatar);
			salonIcon = (ImageView) v.findViewById(R.id.iv_salon_icon) ;
			creatorName = (TextView) v.findViewById(R.id.salon_creater_name);
			salonTitle = (TextView) v.findViewById(R.id.tv_salon_title) ;
			salonTag = (TextView) v.findViewById(R.id.tv_salon_tag) ;
			browseCount = (TextView) v.findViewById(R.id.tv_brose_count);
			collectCount = (TextView) v.findViewById(R.id.tv_collection_count);
			topContent = (TextView) v.findViewById(R.id.tv_top_content) ;
			itemRoot = v.findViewById(R.id.item_root);
			hotIcon = v.findViewById(R.id.iv_hot);
			liveIcon = v.findViewById(R.id.iv_live);
			commodityIcon = v.findViewById(R.id.iv_Commodity);
		}
		
		/**
		 * Returns the holder kept in the row view's plain tag, creating and storing one on first
		 * use. The cast assumes that tag holds nothing else.
		 */
		public static SalonHolder getHolder(View v) {
			SalonHolder holder = (SalonHolder) v.getTag() ;
			if (holder == null) {
				holder = new SalonHolder(v) ;
				v.setTag(holder) ;
			}
			return holder ;
		}
		
	}
	
	/**
	 * Caches the views of the special-topic row, whose root carries the click.
	 */
	static class SpecialHolder {
		
		View root ;
		ImageView bgImage ;
		TextView title ;
		TextView count ;
		
		
		SpecialHolder(View v) {
			root = v.findViewById(R.id.special_content) ;
			bgImage = (ImageView) v.findViewById(R.id.special_bg_img) ;
			title = (TextView) v.findViewById(R.id.special_title) ;
			count = (TextView) v.findViewById(R.id.special_count) ;
		}
		
		public static SpecialHolder getHolder(View v) {
			SpecialHolder holder = (SpecialHolder) v.getTag() ;
			if (holder == null) {
				holder = new SpecialHolder(v) ;
				v.setTag(holder) ;
			}
			return holder ;
		}
		
	}
	
	/**
	 * Shared by both activity row types; bannerBox receives the click and activityImage receives
	 * the picture.
	 */
	static class ActivityHolder {
		
		View bannerBox ;
		ImageView activityImage ;
		
		ActivityHolder(View v) {
			bannerBox = v.findViewById(R.id.ratio_banner_box) ;
			activityImage = (ImageView) v.findViewById(R.id.activity_img) ;
		}
		
		public static ActivityHolder getHolder(View v) {
			ActivityHolder holder = (ActivityHolder) v.getTag() ;
			if (holder == null) {
				holder = new ActivityHolder(v) ;
				v.setTag(holder) ;
			}
			return holder ;
		}
		
	}
	
	/**
	 * Caches the single image of a hot-link or URL banner row.
	 */
	static class BannerHolder {
		
		ImageView icon ;
		
		BannerHolder(View v) {
			icon = (ImageView) v.findViewById(R.id.iv_icon) ;
		}
		
		public static BannerHolder getHolder(View v) {
			BannerHolder holder = (BannerHolder) v.getTag() ;
			if (holder == null) {
				holder = new BannerHolder(v) ;
				v.setTag(holder) ;
			}
			return holder ;
		}
		
	}

}
