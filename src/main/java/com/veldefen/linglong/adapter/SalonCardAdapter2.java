/*
 * Supplies a ListView with rows built from a mutable list of SalonCard objects, and picks one of
 * six row layouts for each card from its ama_type, source_type and type fields. getItemViewType
 * chooses the layout. getView inflates that layout only when no recycled view is passed in, keeps
 * the child views in a holder stored as the view's tag, and then rebinds text, images, icon
 * visibility and click targets on every call. Clickable parts carry their SalonCard, and sometimes
 * the row position, as tags. The adapter's own onClick reads those tags and opens salon, profile,
 * topic, fav-list or reply screens by posting FragmentStartRequest events on EventBus. Callers
 * fill the list with setCards or addCards and must call notifyDataSetChanged themselves after
 * either one; removeByPostId and clearCards refresh the list on their own.
 */
package com.veldefen.linglong.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.veldefen.linglong.api.IResponseCallback;
import com.veldefen.linglong.api.UmenApi;
import com.veldefen.linglong.api.UserApi;
import com.veldefen.linglong.event.FragmentStartRequest;
import com.veldefen.linglong.fragment.FavUserListFragment;
import com.veldefen.linglong.fragment.ProfileFragment;
import com.veldefen.linglong.fragment.SalonCategoryFragment;
import com.veldefen.linglong.fragment.SalonDetailFragment;
import com.veldefen.linglong.fragment.SalonTakePartFragment;
import com.veldefen.linglong.fragment.TopicDetailFragment;
import com.veldefen.linglong.fragment.UserProfileFragment;
import com.veldefen.linglong.model.Account;
import com.veldefen.linglong.model.SalonCard;
import com.veldefen.linglong.model.SalonCardSmail;
import com.veldefen.linglong.model.UserMainHot;
import com.veldefen.linglong.utils.AppUtils;
import com.veldefen.linglong.utils.AppUtils2;
import com.veldefen.linglong.utils.PrefsStore;
import com.veldefen.linglong.utils.ToastUtils;
import com.veldefen.linglong.utils.UserLogManager;
import com.veldefen.linglong.widget.FriendButton;
import com.veldefen.linglong.widget.RecomendUserLayout;
import com.veldefen.linglong.widget.RoundedCornerTransform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 沙龙列表适配器
 */

public class SalonCardAdapter2 extends BaseAdapter implements View.OnClickListener {

    private static final String TAG = SalonCardAdapter2.class.getSimpleName();
    /**
     * Also used as the view-type id for cards whose ama_type is 2. Like every id returned by
     * getItemViewType, it must stay below the count returned by getViewTypeCount.
     */
    private static final int AMA_TYPE_SPECIAL = 3;//专题广告
    /**
     * View-type id for cards whose ama_type is 8, not 5. Cards with ama_type 5 map to
     * RECOMMEND_USER instead.
     */
    private static final int AMA_TYPE_ACTIVITY = 5;//活动
    /**
     * Text colours for the up and down counts in reply cards: WHITE when a background image sits
     * behind them, GRAY when there is none.
     */
    private static final int WHITE = Color.parseColor("#FFFFFF");//白色
    private static final int GRAY = Color.parseColor("#CCCCCC");//灰色
    /**
     * Used to inflate layouts, start Glide loads, resolve string resources and send analytics
     * events, so it must stay valid while rows are bound.
     */
    private Context context;
    /**
     * Backing list for every row. getCards returns this same reference and setCards adopts the
     * caller's list, so changes made outside the adapter appear at the next refresh.
     */
    private List<SalonCard> cards;
    /**
     * Fixed at construction. It changes how the hot, live and commodity icons behave, whether a
     * follow button shows for creators who are already followed, and which creator ids the follow
     * listener matches.
     */
    private boolean displayRelation;
    /**
     * USER_SALON, RECOMMEND_SALON, RECOMMEND_USER and TAKER_PART_REPLY, together with the two
     * AMA_TYPE ids, cover 0 to 5, which gives the six view types. ListView keeps a separate
     * recycle pool for each id.
     */
    private static final int USER_SALON = 0;//普通的沙龙
    private static final int RECOMMEND_SALON = 1;//小沙龙推荐
    private static final int RECOMMEND_USER = 2;//推荐
    private static final int TAKER_PART_REPLY = 4;//关注的最新动态

    /**
     * @param displayRelation 是否显示关注按钮
     */
    public SalonCardAdapter2(Context ctx, boolean displayRelation) {
        this.context = ctx;
        AppUtils.logDebug(TAG, "CONTEXT==" + ctx.getClass().getSimpleName());
        // Starting with an empty list lets getCount, getView and addCards work before setCards is
        // ever called.
        cards = new ArrayList<>();
        this.displayRelation = displayRelation;
    }

    /**
     * 通过帖子id删除卡片
     */
    public void removeByPostId(int postId) {
        // An id of zero or below is ignored. Only the first card with a matching post id is
        // removed, and the list refreshes only when a match is found.
        if (postId > 0) {
            for (int i = 0; i < cards.size(); i++) {
                if (cards.get(i).getPost_id() == postId) {
                    // Removing during the loop does not skip an element, because the method
                    // returns right after the single removal.
                    cards.remove(i);
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }

    /**
     * Returns the live list, not a copy. Edits made through it reach the screen only after
     * notifyDataSetChanged.
     */
    public List<SalonCard> getCards() {
        return cards;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing on a size
        // call.
        if (cards == null || cards.size() == 0) {
            return 0;
        } else {
            return cards.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return cards.get(position);
    }

    /**
     * The position is also used as the id, so ids shift down after a card is removed from the
     * middle of the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Six matches the ids 0 to 5 that getItemViewType can return. ListView requires every returned
     * type to be below this count, so adding a new row kind means raising this value.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Maps a card to its layout id. For example, ama_type 0 with source_type 1 and type 5 gives
     * TAKER_PART_REPLY (4), and ama_type 0 with source_type 2 and type 6 gives USER_SALON (0).
     * Ama_type 4 or 5 with a null or empty list, or any ama_type not listed, keeps the USER_SALON
     * default.
     */
    @Override
    public int getItemViewType(int position) {
        int item_view = USER_SALON;
        SalonCard card = cards.get(position);
        if (card.getAma_type() == 0) {
            int ntfType = card.getType();
            int sourceTyp = card.getSource_type();
            // Reply-group cards use the reply layout only when type is 1 or 5 and source_type is 0
            // or 1. Every other ama_type 0 combination uses the standard salon card.
            if (sourceTyp == 0 && (ntfType == 1 || ntfType == 5)) {
                //原创回复组
                item_view = TAKER_PART_REPLY;
            } else if (sourceTyp == 1 && (ntfType == 1 || ntfType == 5)) {
                //回复组的卡片
                item_view = TAKER_PART_REPLY;
            } else {
                item_view = USER_SALON;
            }
        } else if (card.getAma_type() == 8) {
            //活动
            item_view = AMA_TYPE_ACTIVITY;
        } else if (card.getAma_type() == 2) {
            item_view = AMA_TYPE_SPECIAL;
        } else if (card.getAma_type() == 4) {
            // A salon recommendation is laid out as one only when it actually carries salons.
            // Otherwise it keeps the USER_SALON id.
            List<SalonCardSmail> salons = card.getSalons();
            if (salons != null && salons.size() > 0) {
                item_view = RECOMMEND_SALON;
            }
        } else if (card.getAma_type() == 5) {
            // A user recommendation gets its own layout only when its users list is non-empty.
            List<UserMainHot> users = card.getUsers();
            if (users != null && users.size() > 0) {
                item_view = RECOMMEND_USER;
            }
        }
        return item_view;
    }

    /**
     * Works in two phases. If no recycled view arrives, it inflates the layout for the row's type
     * and caches the child views in a holder set as the view's tag. Then, on every call, it reads
     * the holder back and binds the current card. ListView passes back only views of the same
     * type, so the holder cast in the second phase matches the class stored in the first.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AppUtils.logDebug(TAG, "getView$$position==" + position + "  mDisplayrelation==" + this.displayRelation);
        CardHolder holder;
        HotSalonHolder hotHolder;
        UserHolder userHolder;

        // Computed once and used by both phases, so the inflated layout and the binding code
        // always agree on the row kind.
        int viewType = getItemViewType(position);
        if (convertView == null) {
            if (viewType == USER_SALON) {
                convertView = LayoutInflater.from(context).inflate(R.layout.salon_new_card, parent, false);
                holder = new CardHolder();
                holder.liveIcon = (ImageView) convertView.findViewById(R.id.iv_live);
                holder.commodityIcon = (ImageView) convertView.findViewById(R.id.iv_Commodity);
                holder.hotIcon = (ImageView) convertView.findViewById(R.id.iv_hot);

                // Clicks on the top part go to this adapter's onClick. That method reads the card
                // tag set during binding and opens either the fav user list or the creator's
                // profile.
                holder.topPart = convertView.findViewById(R.id.salon_card_top_part);
                holder.topPart.setOnClickListener(this);
                holder.createrHead = (ImageView) convertView.findViewById(R.id.salon_creater_head);
                holder.createrName = (TextView) convertView.findViewById(R.id.salon_creater_name);
                holder.salonBgImg = (ImageView) convertView.
                        findViewById(R.id.salon_bg_img);
                holder.salonTag = (TextView) convertView.findViewById(R.id.salon_tag);
                // This adapter-wide listener is replaced during binding by a per-card listener
                // that opens the label's category page.
                holder.salonTag.setOnClickListener(this);
                holder.salonType = (TextView) convertView.findViewById(R.id.salon_type);
                holder.salonTitle = (TextView) convertView.findViewById(R.id.salon_title);
                holder.involveCount = (TextView) convertView.findViewById(R.id.involve_count);
                holder.favCount = (TextView) convertView.findViewById(R.id.fav_count);
                holder.friendButton = (FriendButton) convertView.findViewById(R.id.btn_friendship);
                holder.bottomPart = convertView.findViewById(R.id.salon_card_bottom_part);
                // Clicks on the bottom part go to onClick, which opens the salon. The position tag
                // set during binding is passed along for logging.
                holder.bottomPart.setOnClickListener(this);
                holder.cardWrapper = convertView.findViewById(R.id.salon_card_wrapper);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                // The stored holder lets later calls with this recycled view skip every
                // findViewById lookup.
                convertView.setTag(holder);//设置holder
            } else if (viewType == RECOMMEND_SALON) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_hot_new, null);
                hotHolder = new HotSalonHolder();
                hotHolder.avatar = (ImageView) convertView.findViewById(R.id.iv_avatra);
                hotHolder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
                hotHolder.content = (TextView) convertView.findViewById(R.id.tv_content);
                hotHolder.name = (TextView) convertView.findViewById(R.id.tv_name);

                hotHolder.avatar1 = (ImageView) convertView.findViewById(R.id.iv_avatra_1);
                hotHolder.icon1 = (ImageView) convertView.findViewById(R.id.iv_icon_1);
                hotHolder.content1 = (TextView) convertView.findViewById(R.id.tv_content_1);
                hotHolder.name1 = (TextView) convertView.findViewById(R.id.tv_name_1);

                hotHolder.avatar2 = (ImageView) convertView.findViewById(R.id.iv_avatra_2);
                hotHolder.icon2 = (ImageView) convertView.findViewById(R.id.iv_icon_2);
                hotHolder.content2 = (TextView) convertView.findViewById(R.id.tv_content_2);
                hotHolder.name2 = (TextView) convertView.findViewById(R.id.tv_name_2);

                hotHolder.avatar3 = (ImageView) convertView.findViewById(R.id.iv_avatra_3);
                hotHolder.icon3 = (ImageView) convertView.findViewById(R.id.iv_icon_3);
                hotHolder.content3 = (TextView) convertView.findViewById(R.id.tv_content_3);
                hotHolder.name3 = (TextView) convertView.findViewById(R.id.tv_name_3);
                // Container for the third and fourth salon slots. Binding shows it only when the
                // card has four or more salons.
                hotHolder.secondBox = convertView.findViewById(R.id.rl_box_second);
                convertView.setTag(hotHolder);
            } else if (viewType == RECOMMEND_USER) {
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_main_hot_user, null);
                userHolder = new UserHolder();
                userHolder.avatar = (ImageView) convertView.findViewById(R.id.hiv_avatar);
                userHolder.name = (TextView) convertView.findViewById(R.id.tv_name);
                userHolder.labelName = (TextView) convertView.findViewById(R.id.tv_label_name);
                userHolder.attention = (ImageView) convertView.findViewById(R.id.iv_attention);

                userHolder.avatar1 = (ImageView) convertView.findViewById(R.id.hiv_avatar_1);
                userHolder.name1 = (TextView) convertView.findViewById(R.id.tv_name_1);
                userHolder.labelName1 = (TextView) convertView.findViewById(R.id.tv_label_name_1);
                userHolder.attention1 = (ImageView) convertView.findViewById(R.id.iv_attention_1);

                userHolder.avatar2 = (ImageView) convertView.findViewById(R.id.hiv_avatar_2);
                userHolder.name2 = (TextView) convertView.findViewById(R.id.tv_name_2);
                userHolder.labelName2 = (TextView) convertView.findViewById(R.id.tv_label_name_2);
                userHolder.attention2 = (ImageView) convertView.findViewById(R.id.iv_attention_2);
                convertView.setTag(userHolder);
            } else if (viewType == AMA_TYPE_SPECIAL) {
                //专题
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_special, null);
                holder = new CardHolder();
                // The whole topic area is clickable. onClick reads the card tag and opens a topic
                // page built from the card's id.
                holder.specialContent = convertView.findViewById(R.id.special_content);
                holder.specialContent.setOnClickListener(this);
                holder.specialBgImg = (ImageView) convertView.findViewById(R.id.special_bg_img);
                holder.specialTitle = (TextView) convertView.findViewById(R.id.special_title);
                holder.specialCount = (TextView) convertView.findViewById(R.id.special_count);
                convertView.setTag(holder);
            } else if (viewType == AMA_TYPE_ACTIVITY) {
                //活动
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_activity, null);
                holder = new CardHolder();
                // The banner's click opens the salon just like a standard card's bottom part, so
                // binding gives it both the card tag and the position tag.
                holder.bannerBox = convertView.findViewById(R.id.ratio_banner_box);
                holder.bannerBox.setOnClickListener(this);
                holder.activityImg = (ImageView) convertView.findViewById(R.id.activity_img);
                convertView.setTag(holder);
            } else if (viewType == TAKER_PART_REPLY) {
                //关注的最新动态
                convertView = LayoutInflater.from(this.context).inflate(R.layout.item_salon_taker_reply, null);
                holder = new CardHolder();
                holder.topPart = convertView.findViewById(R.id.salon_card_top_part);
                holder.topPart.setOnClickListener(this);
                holder.createrHead = (ImageView) convertView.findViewById(R.id.salon_creater_head);
                holder.createrName = (TextView) convertView.findViewById(R.id.salon_creater_name);
                holder.collectTip = (TextView) convertView.findViewById(R.id.tv_shoucang_dt);
                holder.subscribeTip = (TextView) convertView.findViewById(R.id.tv_dingyue_dt);
                //回复内容
                holder.takePartWrapper = convertView.findViewById(R.id.salon_take_part_post_wrapper);
                // Clicks on the reply block go to onClick, which opens the reply detail screen
                // through openTakePart.
                holder.takePartWrapper.setOnClickListener(this);
                holder.takePartTitle = (TextView) convertView.findViewById(R.id.salon_card_salon_title);
                holder.takePartCount = (TextView) convertView.findViewById(R.id.salon_card_salon_take_part_count);
                holder.replyView = convertView.findViewById(R.id.view_reply);
                holder.postContent = (TextView) convertView.findViewById(R.id.salon_card_post_content);
                holder.replyContent = (TextView) convertView.findViewById(R.id.salon_card_post_content2);
                holder.postContentImage = (ImageView) convertView.findViewById(R.id.post_content_image);
                holder.upCount = (TextView) convertView.findViewById(R.id.salon_card_post_count_zan);
                holder.downCount = (TextView) convertView.findViewById(R.id.salon_card_post_count_hehe);
                holder.typeText = (TextView) convertView.findViewById(R.id.type);
                convertView.setTag(holder);//设置holder
            }
        }

        // Read fresh on each call because a recycled view may still show another card's content.
        final SalonCard card = cards.get(position);
        if (viewType == USER_SALON) {
            holder = (CardHolder) convertView.getTag();
            // These tags feed onClick. The bottom part needs both the card and its position for
            // openSalon's salon_view log, while the top part needs only the card.
            holder.bottomPart.setTag(card);
            holder.bottomPart.setTag(R.id.tag_salon_adapter_position, position);

            holder.salonTag.setTag(card);
            holder.topPart.setTag(card);
            // A new listener is made on every bind so it captures this row's card. It opens the
            // category page with the label text and the label id as a string, then logs a
            // lable_click event keyed by the card's id.
            holder.salonTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NBSEventTrace.onClickEvent(v);
                    SalonCategoryFragment salonCategoryFragment = new SalonCategoryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("EXTRA_TOPIC", card.getSalon_label());
                    bundle.putString("EXTRA_TOPIC_ID", String.valueOf(card.getSalon_label_id()));
                    salonCategoryFragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(salonCategoryFragment));
                    HashMap<String, String> map = new HashMap<>();
                    map.put("salon_id", String.valueOf(card.getId()));
                    UserLogManager.getInstance().recordWithView("lable_click", map, LinglongApplication.getInstance().getPageName());
                }
            });
            // When the follow state changes, the new state is written into every card by the same
            // creator, so other rows by that person redraw to match. With displayRelation only the
            // salon creator id is compared; otherwise a nonzero post creator id or salon creator
            // id equal to userId matches.
            holder.friendButton.setListener(new FriendButton.RelationListener() {
                @Override
                public void onRelationChanged(int userId, int relation) {
                    //relation 为 1 或 3 时视为已关注
                    int friendtype = (relation == 1 || relation == 3) ? 1 : 0;
                    for (int i = 0, count = cards.size(); i < count; i++) {
                        SalonCard card = cards.get(i);
                        if (displayRelation) {
                            if (card.getSalon_creater_id() == userId) {
                                card.setFriend_type(friendtype);
                            }
                        } else {
                            if (card.getPost_creater_id() != 0 && card.getPost_creater_id() == userId) {
                                card.setFriend_type(friendtype);
                            }
                            if (card.getSalon_creater_id() != 0 && card.getSalon_creater_id() == userId) {
                                card.setFriend_type(friendtype);
                            }
                        }
                        // Refreshes the list so the rows of updated cards redraw their follow
                        // buttons from the new friend_type.
                        notifyDataSetChanged();
                    }
                }
            });

            // Content, page-view logging, icons and the follow button are bound only for ama_type
            // 0 cards.
            if (card.getAma_type() == 0) {
                HashMap<String, String> map = new HashMap<>();
                map.put("salon_id", String.valueOf(card.getSalon_id()));
                map.put("salon_card", "normal");
                // Logs a salon_card_pv event marked normal on every bind, so scrolling back over a
                // row logs it again.
                UserLogManager.getInstance().recordWithView("salon_card_pv", map, LinglongApplication.getInstance().getPageName());
                int ntfType = card.getType();    //1是回复 2是原创
                int sourceTyp = card.getSource_type();//2是订阅 0原创
                // The switch below fills this with a creator avatar path. It stays null for type
                // and source combinations the switch does not handle, which leads to the default
                // head image further down.
                String svatarUrl = null;
                // With displayRelation the three icons follow a priority: commodity hides hot and
                // live, and live hides hot. For example, fireflag, live and commodity all equal to
                // "1" leave only the commodity icon showing. Without displayRelation these checks
                // hide the icons, and the later branch decides which ones to show.
                if (cards.get(position).getFireflag() != null) {
                    if (cards.get(position).getFireflag().equals("1") && displayRelation) {
                        //显示
                        holder.hotIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.hotIcon.setVisibility(View.GONE);
                    }
                }
                if (card.getLive() != null) {
                    if (card.getLive().equals("1") && displayRelation) {
                        holder.liveIcon.setVisibility(View.VISIBLE);
                        holder.hotIcon.setVisibility(View.GONE);
                    } else {
                        holder.liveIcon.setVisibility(View.GONE);
                    }
                }
                if (card.getCommodity() != null) {
                    if (card.getCommodity().equals("1") && displayRelation) {
                        holder.commodityIcon.setVisibility(View.VISIBLE);
                        holder.hotIcon.setVisibility(View.GONE);
                        holder.liveIcon.setVisibility(View.GONE);
                    } else {
                        holder.commodityIcon.setVisibility(View.GONE);
                    }
                }
                // Decides whose name and avatar head the card. Type 6 uses the salon creator, type
                // 2 uses the post creator, and type 21 shows the post creator's name with no
                // avatar.
                switch (sourceTyp) {
                    case 0:  //原创
                        if (ntfType == 6) {
                            // Types 6 and 2 cap the name at 5 ems next to a visible avatar. Type
                            // 21 below hides the avatar and allows 20 ems.
                            holder.createrName.setMaxEms(5);
                            holder.createrHead.setVisibility(View.VISIBLE);
                            holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                            svatarUrl = card.getSalon_creater_head_img();
                            holder.createrName.setText(card.getSalon_creater_name());
                            bindSalonInfo(card, holder);
                        } else if (ntfType == 2) {
                            holder.createrName.setMaxEms(5);
                            holder.createrHead.setVisibility(View.VISIBLE);
                            holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                            svatarUrl = card.getPost_creater_head_img();
                            holder.createrName.setText(card.getPost_creater_name());
                            bindSalonInfo(card, holder);
                        } else if (ntfType == 21) {
                            //喜欢沙龙
                            holder.createrName.setMaxEms(20);
                            holder.createrHead.setVisibility(View.GONE);
                            String name = card.getPost_creater_name();
                            // A name longer than 14 characters is shortened: a 20-character name
                            // becomes its first 14 characters followed by "...".
                            if (name.length() > 14) {
                                name = name.substring(0, 14) + "...";
                            }
                            holder.createrName.setText(name);
                            // Builds "等", the fav_user_count, then "人", followed by the type's
                            // notification text. A count of 12 gives 等12人 and then that text.
                            holder.typeText.setText("等" + card.getFav_user_count() + "人" +
                                    LinglongConstants.notificationTexts.get(ntfType));
                            bindSalonInfo(card, holder);
                        }
                        break;
                    // Subscription cards handle only type 6. They add a "来自你订阅的标签" tip with the
                    // salon label when the holder has that view.
                    case 2: //订阅
                        if (ntfType == 6) {
                            holder.createrName.setMaxEms(5);
                            holder.createrHead.setVisibility(View.VISIBLE);
                            holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                            // Only the reply layout looks up subscribeTip. In a standard-card
                            // holder it is null, so the check is needed before use.
                            if (holder.subscribeTip != null) {
                                holder.subscribeTip.setVisibility(View.VISIBLE);
                                holder.subscribeTip.setText("来自你订阅的标签" + card.getSalon_label());
                            }
                            svatarUrl = card.getSalon_creater_head_img();
                            holder.createrName.setText(card.getSalon_creater_name());
                            bindSalonInfo(card, holder);
                        }
                        break;
                    default:
                        break;
                }

                // The post creator wins over the salon creator when it is nonzero. For example,
                // salon creator 7 and post creator 0 give 7, while salon creator 7 and post
                // creator 9 give 9.
                int friendId = card.getSalon_creater_id() != 0 ? card.getSalon_creater_id() : 0;
                friendId = card.getPost_creater_id() != 0 ? card.getPost_creater_id() : friendId;
                // With displayRelation the follow button is shown here and treats friend_type 1 or
                // 3 as already followed. Without it, creators who are already followed get no
                // button at all, and everyone else gets an unfollowed button.
                if (displayRelation) {
                    int friendtype = (card.getFriend_type() == 1 || card.getFriend_type() == 3) ? 1 : 0;
                    holder.friendButton.setCurrentIdType(friendId, friendtype);
                    holder.friendButton.setVisibility(View.VISIBLE);
                } else {
                    if (card.getFriend_type() == 1 || card.getFriend_type() == 3) {
                        holder.friendButton.setVisibility(View.GONE);
                    } else {
                        holder.friendButton.setCurrentIdType(friendId, 0);
                        holder.friendButton.setVisibility(View.VISIBLE);
                    }

                    // Without displayRelation, an icon shows only when the card has a background
                    // image, its flag is "1" and its type is neither 1 nor 5. A card without a
                    // background image hides all three icons.
                    if (!TextUtils.isEmpty(card.getSalon_bg_img())) {

                        if (card.getFireflag() != null) {
                            if (card.getFireflag().equals("1")) {
                                //显示
                                if (card.getType() != 5 && card.getType() != 1) {
                                    holder.hotIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.hotIcon.setVisibility(View.GONE);
                            }
                        }
                        if (card.getLive() != null) {
                            if (card.getLive().equals("1")) {
                                //显示
                                if (card.getType() != 5 && card.getType() != 1) {
                                    holder.liveIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.liveIcon.setVisibility(View.GONE);
                            }
                        }
                        if (card.getCommodity() != null) {
                            if (card.getCommodity().equals("1")) {
                                //显示
                                if (card.getType() != 5 && card.getType() != 1) {
                                    holder.commodityIcon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                holder.commodityIcon.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holder.hotIcon.setVisibility(View.GONE);
                        holder.liveIcon.setVisibility(View.GONE);
                        holder.commodityIcon.setVisibility(View.GONE);
                    }
                }
                holder.topPart.setTag(card);
                holder.bottomPart.setTag(card);
                holder.bottomPart.setTag(R.id.tag_salon_adapter_position, position);

                // A non-empty avatar path gets the image base URL in front and a fixed query
                // suffix after it, and is drawn through a RoundedCornerTransform built on Glide's
                // bitmap pool. Otherwise the default head image is set, so a recycled view does
                // not keep another creator's face.
                if (!TextUtils.isEmpty(svatarUrl)) {
                    com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + svatarUrl + "?imageView2/1/w/160").placeholder(R.drawable.default_salon_card_head_img).bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(this.context).getBitmapPool(), 100, 0)}).into(holder.createrHead);
                } else {
                    holder.createrHead.setImageResource(R.drawable.default_salon_card_head_img);
                }

                // The wrapper is made visible explicitly on each bind of an ama_type 0 card.
                holder.cardWrapper.setVisibility(View.VISIBLE);
            }
            // Runs after everything above for every standard-layout card. A card whose post or
            // salon creator is the signed-in user therefore ends with its follow button hidden,
            // whatever the earlier branches set.
            if (Account.isValidAccount(Account.getAccount()) && (card.getPost_creater_id() == Account.getAccount().getUserid() || card.getSalon_creater_id() == Account.getAccount().getUserid())) {
                holder.friendButton.setVisibility(View.GONE);
            }
        } else if (viewType == RECOMMEND_SALON) {
            // Salons are bound in pairs. With two or three salons, the first pair fills the top
            // row and the second box stays hidden. With four or more, the second block also fills
            // slots 2 and 3 and shows the box. For example, five salons show the first four.
            hotHolder = (HotSalonHolder) convertView.getTag();
            List<SalonCardSmail> salons = cards.get(position).getSalons();
            if (salons != null) {
                if (salons.size() > 1) {
                    hotHolder.secondBox.setVisibility(View.GONE);
                    // Declared final so the anonymous click listeners below can capture this salon
                    // and open it, or its creator, when tapped later.
                    final SalonCardSmail smail = salons.get(0);
                    hotHolder.name.setText(smail.getCreater_name());
                    // The cover image loads through Universal Image Loader from the image base
                    // URL, the salon's image path and a fixed query suffix.
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.getImageBaseUrl() + smail.getImg() + "?imageView2/2/w/750", hotHolder.icon);
                    // An avatar path that starts with http is used as a full URL. Any other path
                    // is relative and gets the image base URL and a fixed query suffix. Both loads
                    // show me_head_big while loading and on error.
                    if (!AppUtils2.isEmpty(smail.creater_img)) {
                        if ((smail.creater_img).startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((smail.creater_img)).centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (smail.creater_img) + "?imageView2/1/w/160").centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar);
                        }
                    }
                    hotHolder.content.setText(smail.getTitle());

                    // Tapping the avatar opens the signed-in user's own profile page when the
                    // creator is that user, and otherwise opens the public profile for creater_id.
                    hotHolder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            if (Account.isSelf(smail.creater_id)) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("extra_user_id", smail.creater_id);
                                userProfileFragment.setArguments(bundle1);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });

                    // Tapping the cover logs salon_view with this salon's id and the row's
                    // position, then opens its detail page.
                    hotHolder.icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("salon_id", String.valueOf(smail.getId()));
                            map.put("salon_list_position", String.valueOf(position));
                            UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());

                            SalonDetailFragment detailFragment = new SalonDetailFragment();
                            Bundle argument = new Bundle();
                            argument.putInt("extra_salon_id", smail.getId());
                            detailFragment.setArguments(argument);
                            EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
                        }
                    });

                    final SalonCardSmail smail1 = salons.get(1);
                    hotHolder.name1.setText(smail1.getCreater_name());
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.getImageBaseUrl() + smail1.getImg() + "?imageView2/2/w/750", hotHolder.icon1);
                    if (!AppUtils2.isEmpty(smail1.creater_img)) {
                        if (smail1.creater_img.startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((smail1.creater_img)).centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar1);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (smail1.creater_img) + "?imageView2/1/w/160").centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar1);
                        }
                    }
                    hotHolder.content1.setText(smail1.getTitle());

                    hotHolder.avatar1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            if (Account.isSelf(smail1.creater_id)) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("extra_user_id", smail1.creater_id);
                                userProfileFragment.setArguments(bundle1);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });

                    hotHolder.icon1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("salon_id", String.valueOf(smail1.getId()));
                            map.put("salon_list_position", String.valueOf(position));
                            UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());

                            SalonDetailFragment detailFragment = new SalonDetailFragment();
                            Bundle argument = new Bundle();
                            argument.putInt("extra_salon_id", smail1.getId());
                            detailFragment.setArguments(argument);
                            EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
                        }
                    });
                    // Logs one salon_card_pv, marked small, for each of the two salons shown. The
                    // same map is reused and only salon_id is swapped between the two records.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("salon_id", String.valueOf(smail.getId()));
                    map.put("salon_card", "small");
                    UserLogManager.getInstance().recordWithView("salon_card_pv", map, LinglongApplication.getInstance().getPageName());
                    map.put("salon_id", String.valueOf(smail1.getId()));
                    UserLogManager.getInstance().recordWithView("salon_card_pv", map, LinglongApplication.getInstance().getPageName());
                }
                // Runs after the first pair has been bound. It shows the second box and binds the
                // third and fourth salons the same way.
                if (salons.size() > 3) {
                    //显示第二个盒子
                    hotHolder.secondBox.setVisibility(View.VISIBLE);
                    final SalonCardSmail salonCardSmail = salons.get(2);
                    hotHolder.name2.setText(salonCardSmail.getCreater_name());

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.getImageBaseUrl() + salonCardSmail.getImg() + "?imageView2/2/w/750", hotHolder.icon2);
                    if (!AppUtils2.isEmpty(salonCardSmail.creater_img)) {
                        if (salonCardSmail.creater_img.startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((salonCardSmail.creater_img)).centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar2);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (salonCardSmail.creater_img) + "?imageView2/1/w/160").centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar2);
                        }
                    }
                    hotHolder.content2.setText(salonCardSmail.getTitle());

                    hotHolder.avatar2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            if (Account.isSelf((salonCardSmail.creater_id))) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("extra_user_id", (salonCardSmail.creater_id));
                                userProfileFragment.setArguments(bundle1);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });

                    hotHolder.icon2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("salon_id", String.valueOf(salonCardSmail.getId()));
                            map.put("salon_list_position", String.valueOf(position));
                            UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());
                            SalonDetailFragment detailFragment = new SalonDetailFragment();
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("extra_salon_id", salonCardSmail.getId());
                            detailFragment.setArguments(bundle1);
                            EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
                        }
                    });

                    final SalonCardSmail salonCardSmail1 = salons.get(3);
                    hotHolder.name3.setText(salonCardSmail1.getCreater_name());

                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(AppUtils.getImageBaseUrl() + salonCardSmail1.getImg() + "?imageView2/2/w/750", hotHolder.icon3);
                    if (!AppUtils2.isEmpty(salonCardSmail1.creater_img)) {
                        if (salonCardSmail1.creater_img.startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((salonCardSmail1.creater_img)).centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar3);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + salonCardSmail1.creater_img + "?imageView2/1/w/160").centerCrop().error(R.drawable.me_head_big).placeholder(R.drawable.me_head_big).into(hotHolder.avatar3);
                        }
                    }
                    hotHolder.content3.setText(salonCardSmail1.getTitle());

                    hotHolder.avatar3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            if (Account.isSelf(salonCardSmail1.creater_id)) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle1 = new Bundle();
                                bundle1.putInt("extra_user_id", salonCardSmail1.creater_id);
                                userProfileFragment.setArguments(bundle1);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });

                    hotHolder.icon3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("salon_id", String.valueOf(salonCardSmail1.getId()));
                            map.put("salon_list_position", String.valueOf(position));
                            UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());

                            SalonDetailFragment detailFragment = new SalonDetailFragment();
                            Bundle bundle1 = new Bundle();
                            bundle1.putInt("extra_salon_id", salonCardSmail1.getId());
                            detailFragment.setArguments(bundle1);
                            EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
                        }
                    });

                    // Page-view logging for the second pair, matching the first pair's pattern.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("salon_id", String.valueOf(salonCardSmail.getId()));
                    map.put("salon_card", "small");
                    UserLogManager.getInstance().recordWithView("salon_card_pv", map, LinglongApplication.getInstance().getPageName());
                    map.put("salon_id", String.valueOf(salonCardSmail1.getId()));
                    UserLogManager.getInstance().recordWithView("salon_card_pv", map, LinglongApplication.getInstance().getPageName());
                }
            }
        } else if (viewType == RECOMMEND_USER) {
            // Declared final so the follow listeners can disable their own button through this
            // holder.
            final UserHolder boundHolder = (UserHolder) convertView.getTag();
            List<UserMainHot> users = cards.get(position).getUsers();
            // Fills up to three user slots, one for each user in the list, starting with the
            // first.
            if (users != null && users.size() > 0) {
                final UserMainHot hot1 = users.get(0);
                boundHolder.name.setText(hot1.name);
                boundHolder.labelName.setText(hot1.recommend_reason);
                // Head image paths are handled like the salon avatars: an http path is used as is,
                // and anything else gets the image base URL and a fixed query suffix. No
                // placeholder is set here.
                if (!TextUtils.isEmpty(hot1.head_img)) {
                    if (hot1.head_img.startsWith("http")) {
                        com.bumptech.glide.Glide.with(this.context).load((hot1.head_img)).centerCrop().into(boundHolder.avatar);
                    } else {
                        com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (hot1.head_img) + "?imageView2/1/w/160").centerCrop().into(boundHolder.avatar);
                    }
                }
                boundHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NBSEventTrace.onClickEvent(v);
                        if (Account.isSelf(hot1.id)) {
                            EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                        } else {
                            UserProfileFragment userProfileFragment = new UserProfileFragment();
                            Bundle bundle = new Bundle();
                            bundle.putInt("extra_user_id", hot1.id);
                            userProfileFragment.setArguments(bundle);
                            EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                        }
                    }
                });
                // A user who is already followed (friend_type 1 or 3) gets a disabled follow icon.
                // Anyone else gets an enabled icon with a listener that sends a follow request.
                if (hot1.friend_type == 1 || hot1.friend_type == 3) {
                    boundHolder.attention.setEnabled(false);
                } else {
                    boundHolder.attention.setEnabled(true);
                    boundHolder.attention.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            NBSEventTrace.onClickEvent(view);
                            // Disabled before the request goes out, so a second tap cannot send
                            // another request while the first one runs.
                            boundHolder.attention.setEnabled(false);
                            // Sends the user id as a string along with the relation value. The
                            // only result the user sees is a toast; the user's friend_type is not
                            // changed here.
                            UserApi.setRelationship("" + hot1.id, "1", new IResponseCallback<Object>() {
                                @Override
                                public void onSuccess(Object response) {
                                    ToastUtils.showShort("关注成功");
                                }

                                @Override
                                public void onError(String msg, int rc) {
                                    ToastUtils.showShort(msg);
                                }
                            });
                        }
                    });
                }
                // The second slot is filled only when at least two users exist, and it follows the
                // same avatar, profile and follow steps as the first.
                if (users.size() > 1) {
                    final UserMainHot hot2 = users.get(1);
                    boundHolder.name1.setText(hot2.name);
                    boundHolder.labelName1.setText(hot2.recommend_reason);
                    if (!TextUtils.isEmpty(hot2.head_img)) {
                        if (hot2.head_img.startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((hot2.head_img)).centerCrop().into(boundHolder.avatar1);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (hot2.head_img) + "?imageView2/1/w/160").centerCrop().into(boundHolder.avatar1);
                        }
                    }
                    boundHolder.avatar1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            if (Account.isSelf(hot2.id)) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("extra_user_id", hot2.id);
                                userProfileFragment.setArguments(bundle);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });
                    if (hot2.friend_type == 1 || hot2.friend_type == 3) {
                        boundHolder.attention1.setEnabled(false);
                    } else {
                        boundHolder.attention1.setEnabled(true);
                        boundHolder.attention1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NBSEventTrace.onClickEvent(view);
                                boundHolder.attention1.setEnabled(false);
                                UserApi.setRelationship("" + hot2.id, "1isRecommend", new IResponseCallback<Object>() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        ToastUtils.showShort("关注成功");
                                    }

                                    @Override
                                    public void onError(String msg, int rc) {
                                        ToastUtils.showShort(msg);
                                    }
                                });
                            }
                        });
                    }
                }
                // The third slot needs at least three users and is bound the same way.
                if (users.size() > 2) {
                    final UserMainHot hot3 = users.get(2);
                    boundHolder.name2.setText(hot3.name);
                    boundHolder.labelName2.setText(hot3.recommend_reason);
                    if (!TextUtils.isEmpty(hot3.head_img)) {
                        if (hot3.head_img.startsWith("http")) {
                            com.bumptech.glide.Glide.with(this.context).load((hot3.head_img)).centerCrop().into(boundHolder.avatar2);
                        } else {
                            com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + (hot3.head_img) + "?imageView2/1/w/160").centerCrop().into(boundHolder.avatar2);
                        }
                    }
                    boundHolder.avatar2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            NBSEventTrace.onClickEvent(v);
                            if (Account.isSelf(hot3.id)) {
                                EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
                            } else {
                                UserProfileFragment userProfileFragment = new UserProfileFragment();
                                Bundle bundle = new Bundle();
                                bundle.putInt("extra_user_id", hot3.id);
                                userProfileFragment.setArguments(bundle);
                                EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
                            }
                        }
                    });
                    if (hot3.friend_type == 1 || hot3.friend_type == 3) {
                        boundHolder.attention2.setEnabled(false);
                    } else {
                        boundHolder.attention2.setEnabled(true);
                        boundHolder.attention2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                NBSEventTrace.onClickEvent(view);
                                boundHolder.attention2.setEnabled(false);
                                UserApi.setRelationship("" + hot3.id, "1", new IResponseCallback<Object>() {
                                    @Override
                                    public void onSuccess(Object response) {
                                        ToastUtils.showShort("关注成功");
                                    }

                                    @Override
                                    public void onError(String msg, int rc) {
                                        ToastUtils.showShort(msg);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        } else if (viewType == AMA_TYPE_SPECIAL) {
            //专题广告
            holder = (CardHolder) convertView.getTag();
            // The topic image loads from the image base URL and the card's image path.
            // salon_error_bg is shown if the load fails.
            com.bumptech.glide.Glide.with(this.context).load((AppUtils.getImageBaseUrl() + card.getImg()) + "?imageView2/2/w/750").centerCrop().error(R.drawable.salon_error_bg).into(holder.specialBgImg);
            holder.specialTitle.setText(card.getTitle());
            // Counts above 99 show as "N". For example, 150 shows N and 99 shows 99.
            holder.specialCount.setText(card.getFav_count() > 99 ? "N" : String.valueOf(card.getFav_count()));
            // onClick reads this tag to build the topic page URL from the card's id.
            holder.specialContent.setTag(card);
        } else if (viewType == AMA_TYPE_ACTIVITY) {
            //活动
            holder = (CardHolder) convertView.getTag();
            // If starting the image load throws, the stack trace is printed and binding goes on,
            // so the banner's tags below are still set.
            try {
                com.bumptech.glide.Glide.with(this.context).load((AppUtils.getImageBaseUrl() + card.getImg()) + "?imageView2/2/w/750").centerCrop().error(R.drawable.default_replace_banner_error).placeholder(R.drawable.default_replace_banner_error).into(holder.activityImg);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            // The position tag is read by onClick and passed to openSalon for its salon_view log.
            holder.bannerBox.setTag(card);
            holder.bannerBox.setTag(R.id.tag_salon_adapter_position, position);
        } else if (viewType == TAKER_PART_REPLY) {
            //关注的最新动态
            holder = (CardHolder) convertView.getTag();
            // Both clickable areas get the current card so onClick can open the reply screen or
            // the creator's profile for this row.
            holder.takePartWrapper.setTag(card);
            holder.topPart.setTag(card);

            // The reply holder has no lookups for liveIcon or hotIcon, so the null checks keep
            // this block from touching views that do not exist.
            if (card.getLive() != null && holder.liveIcon != null && holder.hotIcon != null) {
                if (card.getLive().equals("1") && displayRelation) {
                    holder.liveIcon.setVisibility(View.VISIBLE);
                    holder.hotIcon.setVisibility(View.GONE);
                } else {
                    holder.liveIcon.setVisibility(View.GONE);
                }
            }
            int sourceType = card.getSource_type();
            int ntfType = card.getType();
            String imgUrl = "";
            // Source 0 hides both tips, and source 1 shows the collect tip. Within each source,
            // type 1 heads the card with the salon creator and type 5 with the post creator.
            // getItemViewType sends every other combination to a different layout.
            if (sourceType == 0) {
                if (ntfType == 1) {
                    holder.collectTip.setVisibility(View.GONE);
                    holder.subscribeTip.setVisibility(View.GONE);
                    holder.createrName.setMaxEms(5);
                    holder.createrName.setText(card.getSalon_creater_name());
                    imgUrl = card.getSalon_creater_head_img();
                    holder.createrHead.setVisibility(View.VISIBLE);
                    holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                    bindTakePartReplyCard(card, holder);
                } else if (ntfType == 5) {
                    holder.collectTip.setVisibility(View.GONE);
                    holder.subscribeTip.setVisibility(View.GONE);
                    holder.createrName.setMaxEms(5);
                    holder.createrName.setText(card.getPost_creater_name());
                    imgUrl = card.getPost_creater_head_img();
                    holder.createrHead.setVisibility(View.VISIBLE);
                    holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                    bindTakePartReplyCard(card, holder);
                }
            } else if (sourceType == 1) {
                if (ntfType == 1) {
                    holder.createrName.setMaxEms(5);
                    holder.createrName.setText(card.getSalon_creater_name());
                    imgUrl = card.getSalon_creater_head_img();
                    holder.collectTip.setVisibility(View.VISIBLE);
                    holder.subscribeTip.setVisibility(View.GONE);
                    holder.createrHead.setVisibility(View.VISIBLE);
                    holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                    bindTakePartReplyCard(card, holder);
                } else if (ntfType == 5) {
                    holder.collectTip.setVisibility(View.VISIBLE);
                    holder.subscribeTip.setVisibility(View.GONE);
                    holder.createrName.setMaxEms(5);
                    holder.createrName.setText(card.getPost_creater_name());
                    imgUrl = card.getPost_creater_head_img();
                    holder.createrHead.setVisibility(View.VISIBLE);
                    holder.typeText.setText(LinglongConstants.notificationTexts.get(ntfType));
                    bindTakePartReplyCard(card, holder);
                }
            }
            // An empty or missing path shows the default head image. A non-empty path loads like
            // the standard card's avatar, with the base URL, a fixed suffix and a rounded
            // transform.
            if (!AppUtils2.isEmpty(imgUrl)) {
                com.bumptech.glide.Glide.with(this.context).load(AppUtils.getImageBaseUrl() + imgUrl + "?imageView2/1/w/160").placeholder(R.drawable.default_salon_card_head_img).bitmapTransform(new com.bumptech.glide.load.Transformation[]{new RoundedCornerTransform(com.bumptech.glide.Glide.get(this.context).getBitmapPool(), 100, 0)}).into(holder.createrHead);
            } else {
                holder.createrHead.setImageResource(R.drawable.default_salon_card_head_img);
            }
        }
        return convertView;
    }

    /**
     * Cached views for the four salon slots of a recommendation row. The unnumbered fields belong
     * to the first slot and the numbered fields to the second, third and fourth.
     */
    class HotSalonHolder {
        ImageView icon;
        ImageView avatar;
        TextView name;
        TextView content;
        ImageView icon1;
        ImageView avatar1;
        TextView name1;
        TextView content1;
        ImageView icon2;
        ImageView avatar2;
        TextView name2;
        TextView content2;
        ImageView icon3;
        ImageView avatar3;
        TextView name3;
        TextView content3;
        View secondBox;
    }

    /**
     * Cached views for the three user slots of a user recommendation row. The unnumbered fields
     * belong to the first slot and fields ending in 1 and 2 to the next two.
     */
    class UserHolder {
        ImageView avatar;
        TextView name;
        TextView labelName;
        ImageView attention;
        ImageView avatar1;
        TextView name1;
        TextView labelName1;
        ImageView attention1;
        ImageView avatar2;
        TextView name2;
        TextView labelName2;
        ImageView attention2;
    }

    /**
     * Shared by four layouts: standard, topic, activity and reply. Each inflation branch fills
     * only the fields its layout has and leaves the rest null, so binding code for one type must
     * use only that type's fields.
     */
    class CardHolder {
        View topPart;
        ImageView createrHead;
        TextView createrName;
        TextView typeText;
        FriendButton friendButton;
        View bottomPart;
        ImageView salonBgImg;
        TextView salonTag;
        TextView salonType;
        TextView salonTitle;
        TextView involveCount;
        TextView collectTip;
        TextView subscribeTip;
        TextView favCount;
        View takePartWrapper;
        TextView takePartTitle;
        TextView takePartCount;
        TextView postContent;
        TextView replyContent;
        TextView upCount;
        TextView downCount;
        ImageView postContentImage;
        View cardWrapper;
        View specialContent, bannerBox;
        ImageView activityImg;
        ImageView specialBgImg;
        TextView specialTitle, specialCount;
        ImageView hotIcon;
        ImageView liveIcon;
        ImageView commodityIcon;
        View replyView;
        RecomendUserLayout recommendUsers;
    }

    /**
     * Fills the reply block of a reply card: the salon title, involve count, up and down counts,
     * post text, optional reply text and optional background image. The caller sets the header
     * name and avatar beforehand.
     */
    private void bindTakePartReplyCard(SalonCard card, CardHolder holder) {
        holder.takePartTitle.setText(card.getSalon_title());
        // The involve count goes into a string resource as its format argument, so the wording
        // comes from resources.
        holder.takePartCount.setText(context.getString(R.string.salon_card_take_part_count, card.getInvolve_count()));
        holder.upCount.setText(String.valueOf(card.getUp()));
        holder.downCount.setText(String.valueOf(card.getDown()));

        String takepart_bg_img = card.getTakepart_bg_img();
        // Without a background image, the counts use gray text and plain icons, and the texts get
        // more room (6 lines for the post, 2 for the reply). With an image, the counts turn white
        // with the white icons and both texts shrink to one line over the loaded picture.
        if (AppUtils2.isEmpty(takepart_bg_img)) {
            holder.downCount.setTextColor(GRAY);
            holder.upCount.setTextColor(GRAY);
            holder.downCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.salon_card_hehe, 0, 0, 0);
            holder.upCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.salon_card_like, 0, 0, 0);
            holder.postContent.setMaxLines(6);
            holder.replyContent.setMaxLines(2);
            holder.postContentImage.setVisibility(View.GONE);
        } else {
            holder.postContentImage.setVisibility(View.VISIBLE);
            holder.downCount.setTextColor(WHITE);
            holder.upCount.setTextColor(WHITE);
            holder.downCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.salon_card_hehe_white, 0, 0, 0);
            holder.upCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.salon_card_like_white, 0, 0, 0);
            holder.postContent.setMaxLines(1);
            holder.replyContent.setMaxLines(1);
            com.bumptech.glide.Glide.with(context).load(AppUtils.getImageBaseUrl() + takepart_bg_img + "?imageView2/2/w/750").centerCrop().error(R.drawable.salon_error_bg).into(holder.postContentImage);
        }
        holder.postContent.setText(card.getPost_content());
        // An empty or null reply hides the whole reply view instead of leaving a blank box, and it
        // keeps the previous text unset.
        if (!TextUtils.isEmpty(card.getReply_content())) {
            holder.replyContent.setText(card.getReply_content());
            holder.replyView.setVisibility(View.VISIBLE);
        } else {
            holder.replyView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the salon part of a standard card. The type label is looked up in chatStyleLabels by
     * salon_type, and the involve and fav counts go into string resources as format arguments. The
     * bottom part and the background are always made visible here.
     */
    private void bindSalonInfo(SalonCard card, CardHolder holder) {
        holder.salonType.setText(LinglongConstants.chatStyleLabels.get(card.getSalon_type()));
        holder.salonTitle.setText(card.getSalon_title());
        holder.involveCount.setText(context.getString(R.string.involve_count, card.getInvolve_count()));
        holder.favCount.setText(context.getString(R.string.fav_count, card.getFav_count()));
        holder.bottomPart.setVisibility(View.VISIBLE);
        holder.salonBgImg.setVisibility(View.VISIBLE);
        String salon_bg_img = card.getSalon_bg_img();
        // A background image also gets the rounded mask behind the bottom part. Without one, the
        // error image is shown and the bottom part's background is cleared.
        if (!TextUtils.isEmpty(salon_bg_img)) {
            com.bumptech.glide.Glide.with(context).load((AppUtils.getImageBaseUrl() + salon_bg_img + "?imageView2/2/w/750")).centerCrop().error(R.drawable.salon_error_bg).into(holder.salonBgImg);
            holder.bottomPart.setBackgroundResource(R.drawable.salon_card_mask_rounded);
        } else {
            holder.salonBgImg.setImageResource(R.drawable.salon_error_bg);
            holder.bottomPart.setBackgroundDrawable(null);
        }
        holder.salonTag.setText(card.getSalon_label());
    }

    /**
     * Adopts the given list itself, so the caller and the adapter share one list. A null argument
     * keeps the current list and returns null. No refresh happens here, so the caller must call
     * notifyDataSetChanged.
     */
    public List<SalonCard> setCards(List<SalonCard> cards) {
        if (cards == null)
            return null;
        this.cards = cards;
        return cards;
    }

    /**
     * Shows an empty list. A new list takes the old one's place, so a list passed to setCards (a
     * tab's salons, say) stays as it is.
     */
    public void clearCards() {
        cards = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Appends to the current list, which after setCards is the caller's own list. Null is ignored,
     * and no refresh happens until notifyDataSetChanged is called.
     */
    public void addCards(List<SalonCard> cards) {
        if (cards != null) {
            this.cards.addAll(cards);
        }
    }

    /**
     * Handles every click registered with this adapter. Each such view carries its SalonCard as
     * its tag, and the bottom part and the banner also carry a position under
     * tag_salon_adapter_position. Any exception, such as a missing tag, is printed and that click
     * is dropped.
     */
    @Override
    public void onClick(View v) {
        NBSEventTrace.onClickEvent(v);
        try {
            SalonCard card = (SalonCard) v.getTag();
            switch (v.getId()) {
                case R.id.salon_card_bottom_part:
                    // The cast unboxes the Integer position tag. A missing position tag throws
                    // here, and the catch below handles it.
                    openSalon(card, (int) v.getTag(R.id.tag_salon_adapter_position));
                    break;
                case R.id.salon_card_top_part:
                    // Type 21 cards open the fav user list for the salon. Any other type opens the
                    // creator's profile.
                    if (card.getType() == 21) {
                        openFavUserList(card);
                    } else {
                        openCreaterProfile(card);
                    }
                    break;
                case R.id.salon_creater_head:

                    openCreaterProfile(card);
                    break;
                case R.id.salon_take_part_post_wrapper:
                    //参与回复 二级页面
                    UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
                            "duiuuid", ""), "LSAMAHotViewController", "GotoParticipationSecondaryPageEvent", String.valueOf(v.getId()), "0");
                    openTakePart(card);
                    break;
                case R.id.special_content:
                    //跳转专题详情Fragment
                    TopicDetailFragment fragment = new TopicDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_title", "专题");
                    // The topic page URL is SPECIAL_TOPIC_DETAIL followed by "specialid=" and the
                    // card's id, and the page title is fixed to 专题.
                    bundle.putString("KEY_URL", LinglongConstants.SPECIAL_TOPIC_DETAIL + "specialid=" + card.getId());
                    fragment.setArguments(bundle);
                    EventBus.getDefault().post(new FragmentStartRequest(fragment));
                    break;
                case R.id.ratio_banner_box:
                    //点击活动
                    openSalon(card, (int) v.getTag(R.id.tag_salon_adapter_position));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A salon_id of 0 falls back to salonId. For example, salon_id 0 and salonId 42 open the list
     * for 42. The fav user count goes along as a second argument, and a GotoFavUserList event is
     * sent to MobclickAgent.
     */
    private void openFavUserList(SalonCard card) {
        int salonId = card.getSalon_id();
        if (salonId == 0) {
            salonId = card.getSalonId();
        }
        FavUserListFragment favUserListFragment = new FavUserListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_FAV_SALON_ID", salonId);
        bundle.putInt("EXTRA_FAV_SALON_ID_COUNT", card.getFav_user_count());
        favUserListFragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(favUserListFragment));
        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoFavUserList");
    }

    /**
     * Resolves the salon id the same way as openFavUserList. It then logs salon_view with the id
     * and the list position, sends two tracking events and opens the salon detail page.
     */
    private void openSalon(SalonCard card, int position) {
        //带入position
        int salonId = card.getSalon_id();
        if (salonId == 0) {
            salonId = card.getSalonId();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("salon_id", String.valueOf(salonId));
        map.put("salon_list_position", String.valueOf(position));
        UserLogManager.getInstance().recordWithView("salon_view", map, LinglongApplication.getInstance().getPageName());
        // Signed-out users are reported under the uuid preference and signed-in users under
        // duiuuid. A missing value becomes an empty string.
        if (!Account.hasValidAccount()) {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
                    "uuid", ""), "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");
        } else {
            UmenApi.getUmenBuriedPointInfo(PrefsStore.getString(LinglongApplication.getInstance(),
                    "duiuuid", ""), "LSAMAHotViewController", "GotoSalonEvent", String.valueOf(salonId), "0");
        }
        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoSalonEvent");
        SalonDetailFragment detailFragment = new SalonDetailFragment();
        Bundle argument = new Bundle();
        argument.putInt("extra_salon_id", salonId);
        detailFragment.setArguments(argument);
        EventBus.getDefault().post(new FragmentStartRequest(detailFragment));
    }

    /**
     * Type 1 cards open the reply's id in place of the post id. For example, type 1 with post_id
     * 10 and reply_id 55 passes 55, while type 5 passes 10. The salon id uses the same zero
     * fallback as openSalon.
     */
    private void openTakePart(SalonCard card) {
        int ntfType = card.getType();
        int salonId = card.getSalon_id();
        if (salonId == 0) {
            salonId = card.getSalonId();
        }
        int postId = card.getPost_id();
        if (ntfType == 1) {
            postId = card.getReply_id();
        }
        SalonTakePartFragment fragment = new SalonTakePartFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_SALON_ID", salonId);
        bundle.putInt("SALON_TAKEPART_ID", postId);
        fragment.setArguments(bundle);
        EventBus.getDefault().post(new FragmentStartRequest(fragment));

        com.umeng.analytics.MobclickAgent.onEvent(context, "GotoParticipationSecondaryPageEvent");
    }

    /**
     * Chooses whose profile to open. A type equal to the key at index 0 or index 5 of
     * notificationTexts uses the salon creator, and any other type uses the post creator. If that
     * id is 0, it is passed on unchanged.
     */
    private void openCreaterProfile(SalonCard card) {
        int ntfType = card.getType();
        int userId = 0;
        if (ntfType == LinglongConstants.notificationTexts.keyAt(0) || ntfType == LinglongConstants.notificationTexts.keyAt(5)) {
            userId = card.getSalon_creater_id();
        } else {
            userId = card.getPost_creater_id();
        }
        // The signed-in user's own id opens their own profile page instead of the public profile
        // screen.
        if (Account.isSelf(userId)) {
            EventBus.getDefault().post(new FragmentStartRequest(ProfileFragment.newInstance()));
        } else {
            UserProfileFragment userProfileFragment = new UserProfileFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("extra_user_id", userId);
            userProfileFragment.setArguments(bundle);
            EventBus.getDefault().post(new FragmentStartRequest(userProfileFragment));
        }
    }
}
