// Part of the server stand-in (see StandInServer): the endpoints of salons, drafts and banners.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Salons, favourites, take-part permission, reports, drafts, feeds (the following feed of several kinds), banners and the salons of a label. */
public final class SalonsApi {

    /** What the editor sends for a salon or a draft of one. */
    public static class Written {
        public String title = "";
        public String content = "[]";
        public String img = "";
        public String rules = "[]";
        public int type;
        public int labelId;
        public long updateAt = System.currentTimeMillis();

        /** Takes the fields the form holds and keeps the others. */
        void write(Map<String, String> p) {
            title = p.getOrDefault("title", title);
            content = p.getOrDefault("content", content);
            img = p.getOrDefault("img", img);
            rules = p.getOrDefault("rules", rules);
            type = num(p, "type", type);
            labelId = num(p, "label_id", labelId);
            updateAt = System.currentTimeMillis();
        }
    }

    /** A salon as the server keeps it. Other modules read and update it (posts move involve). */
    public static class Salon extends Written {
        public int id;
        public int createrId;
        public long createAt = updateAt;
        public int pv;
        public final Set<Integer> favs = ConcurrentHashMap.newKeySet();
        /** When each user favourited it (favourites made through the app). */
        public final Map<Integer, Long> favedAt = new ConcurrentHashMap<>();
        /** Users who took part (wrote a post); PostsApi calls tookPart. */
        public final Set<Integer> takers = ConcurrentHashMap.newKeySet();
        public int involve;
    }

    /** A draft kept on the server for its user. */
    public static class Draft extends Written {
        public int draftId;
        public int userId;
    }

    /** The salons not deleted, by id. */
    public static final Map<Integer, Salon> salons = new ConcurrentHashMap<>();
    public static final Map<Integer, Draft> drafts = new ConcurrentHashMap<>();
    /** Banners: id, title, img, url (the page a tap opens), salon_id (the salon it recommends, 0 for none). */
    public static final List<Map<String, Object>> banners = new CopyOnWriteArrayList<>();
    /** Reports received: id, report_cate, content_id, reason_type, user. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** Times (ms) a user took part, for the daily limit of actauth/get. */
    public static final Map<Integer, List<Long>> takeParts = new ConcurrentHashMap<>();
    /** Whether user a follows user b; the module owning user/setRelation may set it. */
    public static volatile java.util.function.BiPredicate<Integer, Integer> follows = (a, b) -> false;
    static final int TAKE_PARTS_PER_DAY = 3;
    private static int lastSalonId;
    private static int lastDraftId;

    private static StandInServer server;

    private SalonsApi() {
    }

    public static Salon salon(int id) {
        return salons.get(id);
    }

    /** A post was written in the salon (take part): counts it and the user's daily take-parts. */
    public static void tookPart(int salonId, int userId) {
        Salon s = salons.get(salonId);
        if (s != null) {
            s.involve++;
            s.takers.add(userId);
        }
        takeParts.computeIfAbsent(userId, k -> new CopyOnWriteArrayList<>()).add(System.currentTimeMillis());
    }

    public static synchronized Salon newSalon(int createrId, String title) {
        Salon s = new Salon();
        s.id = ++lastSalonId;
        s.createrId = createrId;
        s.title = title;
        salons.put(s.id, s);
        return s;
    }

    public static Map<String, Object> addBanner(String title, String img, String url, int salonId) {
        Map<String, Object> banner = StandInServer.map("id", banners.size() + 1, "title", title, "img", img, "url", url,
                "salon_id", salonId, "createAt", System.currentTimeMillis());
        banners.add(banner);
        return banner;
    }

    public static String labelName(int labelId) {
        for (Map<String, Object> label : server.labels) {
            if (String.valueOf(labelId).equals(label.get("id"))) {
                return (String) label.get("name");
            }
        }
        return "";
    }

    private static Map<String, Object> creater(Salon s) {
        StandInServer.User u = server.users.get(s.createrId);
        return u != null ? u.info() : StandInServer.map("id", s.createrId, "name", "");
    }

    /** The salon as the app's SalonCard reads it (ama_type 0; type 6 for the followed feed). */
    public static Map<String, Object> card(Salon s) {
        StandInServer.User u = server.users.get(s.createrId);
        return StandInServer.map("ama_type", 0, "type", 6, "salon_id", s.id, "salonId", s.id, "id", s.id,
                "salon_title", s.title, "salon_creater_id", s.createrId, "salon_creater_name", u == null ? "" : u.name,
                "salon_creater_head_img", u == null ? "" : u.headImg, "salon_label", labelName(s.labelId),
                "salon_label_id", s.labelId, "salon_bg_img", s.img, "salon_type", s.type, "fav_count", s.favs.size(),
                "favCount", s.favs.size(), "pv_count", s.pv, "involve_count", s.involve, "usaStamp", s.createAt,
                "remind", "发起了话题");
    }

    /** A card of the following feed: the salon's card as {@code kind}, by {@code who}, at {@code at}, with more fields. */
    private static Map<String, Object> feedCard(Salon s, int kind, String remind, StandInServer.User who, long at,
                                                Object... more) {
        Map<String, Object> card = card(s);
        card.putAll(StandInServer.map("type", kind, "remind", remind, "usaStamp", at));
        card.putAll(StandInServer.map(more));
        if (who != null) {
            card.putAll(StandInServer.map("post_creater_id", who.id, "post_creater_name", who.name,
                    "post_creater_head_img", who.headImg));
        }
        return card;
    }

    /**
     * The following feed of a user, newest first, in AttentionAdapter's kinds: 6 a salon a followed user created,
     * 2 a salon a followed user favourited, 5 a followed user's post, 1 a followed salon owner's reply to a post
     * (the card carries the post replied to), 105 a followed user's post in an event, 101 a salon by someone
     * else in a label the user subscribed, 102 a banner that recommends a followed user's salon.
     */
    static List<Map<String, Object>> followingFeed(int me) {
        List<Map<String, Object>> feed = new ArrayList<>();
        Set<Integer> labels = DiscoverApi.subscriptions.getOrDefault(me, Collections.<Integer>emptySet());
        for (Salon s : salons.values()) {
            if (follows.test(me, s.createrId)) {
                feed.add(feedCard(s, 6, "发起了话题", null, s.createAt));
            } else if (labels.contains(s.labelId)) {
                feed.add(feedCard(s, 101, "新话题", null, s.createAt));
            }
            for (int fan : s.favs) {
                if (follows.test(me, fan)) {
                    feed.add(feedCard(s, 2, "收藏了话题", server.users.get(fan), s.favedAt.getOrDefault(fan, s.createAt)));
                }
            }
        }
        for (PostsApi.Post post : PostsApi.posts.values()) {
            Salon s = salons.get(post.salonId);
            PostsApi.Post replied = PostsApi.posts.get(post.replyId);
            if (s != null && post.type == 2 && replied != null && follows.test(me, post.createrId)) {
                feed.add(feedCard(s, 1, "回复了", server.users.get(replied.createrId), post.createAt,
                        "post_id", replied.id, "post_content", PostsApi.text(replied.content)));
            } else if (s != null && post.type == 1 && follows.test(me, post.createrId)) {
                feed.add(feedCard(s, 5, "参与了话题", server.users.get(post.createrId), post.createAt,
                        "post_id", post.id, "post_content", PostsApi.text(post.content)));
            }
        }
        for (PostsApi.EventPost post : PostsApi.eventPosts.values()) {
            PostsApi.Event event = PostsApi.events.get(post.activityId);
            if (event != null && follows.test(me, post.createrId)) {
                feed.add(StandInServer.map("type", 105, "remind", "参与了活动", "usaStamp", post.createAt,
                        "salon_id", event.id, "salon_title", event.title, "salon_bg_img", event.img,
                        "post_id", post.id, "post_content", post.content, "post_creater_id", post.createrId,
                        "post_creater_name", server.users.get(post.createrId).name,
                        "post_creater_head_img", server.users.get(post.createrId).headImg));
            }
        }
        for (Map<String, Object> banner : banners) {
            Salon s = salons.get((Integer) banner.get("salon_id"));
            if (s != null && follows.test(me, s.createrId)) {
                feed.add(feedCard(s, 102, (String) banner.get("title"), null, (Long) banner.get("createAt"),
                        "show_img", banner.get("img")));
            }
        }
        feed.sort(Comparator.comparingLong(card -> -(Long) card.get("usaStamp")));
        return feed;
    }

    private static Map<String, Object> salonJson(Salon s, StandInServer.User viewer) {
        StandInServer.User u = server.users.get(s.createrId);
        return StandInServer.map("id", s.id, "title", s.title, "content", s.content, "img", s.img, "type", s.type,
                "label", labelName(s.labelId), "label_id", s.labelId, "favCount", s.favs.size(), "pv_count", s.pv,
                "is_focus", viewer != null && s.favs.contains(viewer.id) ? 1 : 0, "createrId", s.createrId,
                "updateAt", s.updateAt, "rules", s.rules, "commodity", hasGoods(s) ? 1 : 0, "creater_name", u == null ? "" : u.name,
                "involve_count", s.involve);
    }

    private static boolean hasGoods(Salon s) {
        for (ShopApi.Good g : ShopApi.GOODS) {
            if (g.salonId == s.id) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> draftJson(Draft d) {
        return StandInServer.map("draftId", d.draftId, "title", d.title, "content", d.content, "img", d.img,
                "type", d.type, "label_id", d.labelId, "rules", d.rules, "updateAt", d.updateAt);
    }

    private static int num(Map<String, String> p, String key, int dflt) {
        try {
            return p.get(key) == null || p.get(key).isEmpty() ? dflt : (int) Double.parseDouble(p.get(key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** One page of the list: {page:{current_page,total_page}, KEY:[...]}. */
    private static <T> Map<String, Object> page(List<T> all, Map<String, String> p, String key,
                                                java.util.function.Function<T, Object> json) {
        List<Object> items = new ArrayList<>();
        for (T item : StandInServer.page(all, p)) {
            items.add(json.apply(item));
        }
        Map<String, Object> info = StandInServer.pageInfo(all, p);
        return StandInServer.map("page", info, key, items, "current_page", info.get("current_page"), "total_page", info.get("total_page"));
    }

    private static List<Salon> select(Predicate<Salon> keep, Comparator<Salon> order) {
        return StandInServer.select(salons.values(), keep, order);
    }

    /** The user's salons of a kind: 1 favourited, 3 taken part in, any other created. */
    static Predicate<Salon> personal(int userId, int type) {
        return type == 1 ? s -> s.favs.contains(userId) : type == 3 ? s -> s.takers.contains(userId) : s -> s.createrId == userId;
    }

    /** How many of the user's salons are of the kind (as personal). */
    static int count(int userId, int type) {
        return (int) salons.values().stream().filter(personal(userId, type)).count();
    }

    private static final Comparator<Salon> LATEST = (a, b) -> Integer.compare(b.id, a.id);
    private static final Comparator<Salon> HOT = Comparator.<Salon>comparingInt(s -> -(s.favs.size() + s.involve + s.pv))
            .thenComparing(LATEST);

    static void register(StandInServer server) {
        SalonsApi.server = server;
        server.api("salon/queryHotSalon_v3r", p -> StandInServer.ok(page(select(s -> true, HOT), p, "mainpage", SalonsApi::card)));
        server.api("salon/goodSalonList", p -> StandInServer.ok(page(select(s -> true, LATEST), p, "mainpage", SalonsApi::card)));
        server.api("salon/queryHotSalon_v3f", p -> {
            List<Map<String, Object>> feed = followingFeed(server.user(p).id);
            return StandInServer.ok(page(feed, p, "mainpage", card -> card));
        });
        server.api("salon/banner", p -> StandInServer.ok(StandInServer.map("banners", banners)));
        server.api("salon/queryMainPageSalon", p -> StandInServer.ok(page(select(s -> true, LATEST), p, "mainpage", SalonsApi::card)));
        // The salons of a label: mode 1 recommended (hot), 2 latest, 3 the label's creators.
        server.api("explore/salons/v2/list", p -> {
            int tag = num(p, "tag", 0);
            List<Salon> list = select(s -> tag == 0 || s.labelId == tag, num(p, "type", 1) == 2 ? LATEST : HOT);
            Map<String, Object> r = page(list, p, "results", SalonsApi::card);
            List<Object> users = new ArrayList<>();
            Set<Integer> seen = ConcurrentHashMap.newKeySet();
            for (Salon s : list) {
                if (seen.add(s.createrId) && server.users.containsKey(s.createrId)) {
                    users.add(DiscoverApi.row(server.users.get(s.createrId), server.userOrNull(p)));
                }
            }
            r.put("users", users);
            return StandInServer.ok(r);
        });
        server.api("explore/salons/v3/list", p -> {
            int tag = num(p, "tag", 0);
            return StandInServer.ok(page(select(s -> s.labelId == tag, HOT), p, "results", SalonsApi::card));
        });
        server.api("salon/querySalonById", p -> {
            Salon s = salons.get(num(p, "id", -1));
            if (s == null) {
                return StandInServer.fail(-1, "话题不存在");
            }
            StandInServer.User viewer = server.userOrNull(p);
            s.pv++;
            Map<String, Object> creater = creater(s);
            creater.put("friend_type", String.valueOf(viewer == null ? 0 : DiscoverApi.relation(viewer.id, s.createrId)));
            int folded = 0;
            for (PostsApi.Post post : PostsApi.posts.values()) {
                if (post.salonId == s.id && post.type == 1 && post.folded) {
                    folded++;
                }
            }
            return StandInServer.ok(StandInServer.map("salon", salonJson(s, viewer),
                    "del_btn", viewer != null && viewer.id == s.createrId ? 1 : 0, "salon_tag", StandInServer.map(),
                    "creater", creater, "fold_count", folded));
        });
        server.api("salon/relate", p -> {
            Salon s = salons.get(num(p, "id", -1));
            List<Object> related = new ArrayList<>();
            if (s != null) {
                for (Salon o : select(o -> o.labelId == s.labelId && o.id != s.id, HOT)) {
                    related.add(salonJson(o, null));
                }
            }
            return StandInServer.ok(StandInServer.map("relatesalons", related));
        });
        server.api("salon/publishSalon", p -> {
            StandInServer.User u = server.user(p);
            if (p.getOrDefault("title", "").trim().isEmpty()) {
                return StandInServer.fail(-1, "标题不能为空");
            }
            Salon s = newSalon(u.id, "");
            s.write(p);
            return StandInServer.ok(StandInServer.map("salonId", s.id));
        });
        server.api("salon/updateSalon", p -> {
            StandInServer.User u = server.user(p);
            Salon s = salons.get(num(p, "id", -1));
            if (s == null) {
                return StandInServer.fail(-1, "话题不存在");
            }
            if (s.createrId != u.id) {
                return StandInServer.fail(-3, "只有发起人可以编辑");
            }
            s.write(p);
            return StandInServer.ok(StandInServer.map("salonId", s.id));
        });
        server.api("salon/deleteSalon", p -> {
            StandInServer.User u = server.user(p);
            Salon s = salons.get(num(p, "id", -1));
            if (s == null) {
                return StandInServer.fail(-1, "话题不存在");
            }
            if (s.createrId != u.id) {
                return StandInServer.fail(-3, "只有发起人可以删除");
            }
            salons.remove(s.id);
            return StandInServer.ok(null);
        });
        // type 2: created by the user, 1: favourited by the user, 3: taken part in by the user.
        server.api("salon/personalSalonList", p -> {
            int id = num(p, "id", -1);
            int type = num(p, "type", 2);
            return StandInServer.ok(page(select(personal(id, type), LATEST), p, "salon", SalonsApi::card));
        });
        server.api("report/new", p -> {
            StandInServer.User u = server.user(p);
            Map<String, String> r = new java.util.HashMap<>(p);
            r.put("user", String.valueOf(u.id));
            reports.add(r);
            return StandInServer.ok(null);
        });
        server.api("actauth/get", p -> {
            StandInServer.User u = server.user(p);
            long dayStart = System.currentTimeMillis() / 86_400_000L * 86_400_000L;
            int today = 0;
            for (long t : takeParts.getOrDefault(u.id, Collections.emptyList())) {
                if (t >= dayStart) {
                    today++;
                }
            }
            return StandInServer.ok(StandInServer.map("post_auth", today < TAKE_PARTS_PER_DAY ? "1" : "0"));
        });
        server.api("salondraft/save", p -> {
            StandInServer.User u = server.user(p);
            Draft d = drafts.get(num(p, "draft_id", -1));
            if (d == null || d.userId != u.id) {
                d = new Draft();
                synchronized (SalonsApi.class) {
                    d.draftId = ++lastDraftId;
                }
                d.userId = u.id;
            }
            d.write(p);
            drafts.put(d.draftId, d);
            return StandInServer.ok(StandInServer.map("salonId", d.draftId, "draftId", d.draftId));
        });
        server.api("salondraft/delete", p -> {
            StandInServer.User u = server.user(p);
            Draft d = drafts.get(num(p, "id", -1));
            if (d == null || d.userId != u.id) {
                return StandInServer.fail(-1, "草稿不存在");
            }
            drafts.remove(d.draftId);
            return StandInServer.ok(null);
        });
        server.api("salondraft/count", p -> StandInServer.ok(StandInServer.map("count", draftsOf(server.user(p).id).size())));
        server.api("salondraft/list", p -> StandInServer.ok(page(draftsOf(server.user(p).id), p, "mainpage", SalonsApi::draftJson)));
        server.api("salondraft/drafttime", p -> {
            List<Object> times = new ArrayList<>();
            for (Draft d : draftsOf(server.user(p).id)) {
                times.add(StandInServer.map("draftid", String.valueOf(d.draftId), "updateat", String.valueOf(d.updateAt)));
            }
            return StandInServer.ok(StandInServer.map("drafttime", times));
        });
    }

    /** The user's server drafts, last changed first. */
    public static List<Draft> draftsOf(int userId) {
        List<Draft> list = new ArrayList<>();
        for (Draft d : drafts.values()) {
            if (d.userId == userId) {
                list.add(d);
            }
        }
        list.sort((a, b) -> Long.compare(b.updateAt, a.updateAt));
        return list;
    }
}
