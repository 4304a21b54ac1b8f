// Part of the server stand-in (see StandInServer): the endpoints of discover, topics, search and people.
// Follows are kept here: follow/unfollow change both users' lists and counts; others read them through
// the public static members.
package server;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the app's discover, specials, search, relation, subscription and phone-contact endpoints
 * from static in-memory maps, which register wires to the given StandInServer and which the
 * salons, posts and messages modules also read or feed; follow and block state lives here, and
 * relation, row and counts derive from it how one user sees another.
 */
public final class DiscoverApi {

    /** Who each user follows (user id -> followed ids, in order of following). */
    public static final Map<Integer, Set<Integer>> follows = new ConcurrentHashMap<>();
    /** Whom each user has blocked. */
    public static final Map<Integer, Set<Integer>> blocks = new ConcurrentHashMap<>();
    /** The labels each user subscribed (label ids). */
    public static final Map<Integer, Set<Integer>> subscriptions = new ConcurrentHashMap<>();
    /** Users who switched on "don't let others find me by my phone number". */
    public static final Set<Integer> hidden = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /** Each user's uploaded phone contacts ({name, phone}). */
    public static final Map<Integer, List<Map<String, String>>> contacts = new ConcurrentHashMap<>();
    /** Specials (editorial topics): id, title, img, saloncount, label. */
    public static final List<Map<String, Object>> specials = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static StandInServer server;

    private DiscoverApi() {
    }

    public static synchronized Map<String, Object> addSpecial(String title, int label, int saloncount) {
        Map<String, Object> special = StandInServer.map("id", specials.size() + 1, "title", title, "img", "",
                "saloncount", saloncount, "label", label);
        specials.add(special);
        return special;
    }

    public static Set<Integer> following(int user) {
        Set<Integer> set = follows.get(user);
        return set == null ? Collections.<Integer>emptySet() : set;
    }

    public static List<Integer> followers(int user) {
        List<Integer> list = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : follows.entrySet()) {
            if (e.getValue().contains(user)) {
                list.add(e.getKey());
            }
        }
        Collections.sort(list);
        return list;
    }

    static List<Integer> blockedBy(int user) {
        List<Integer> list = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> e : blocks.entrySet()) {
            if (e.getValue().contains(user)) {
                list.add(e.getKey());
            }
        }
        return list;
    }

    /** The relation of {@code me} to {@code other}: 1 following, 2 followed by, 3 both; +4 blocked by me, +8 by them. */
    public static int relation(int me, int other) {
        int r = (following(me).contains(other) ? 1 : 0) + (following(other).contains(me) ? 2 : 0);
        if (blocks.containsKey(me) && blocks.get(me).contains(other)) {
            r = 4;
        }
        if (blocks.containsKey(other) && blocks.get(other).contains(me)) {
            r = r == 4 ? 12 : 8;
        }
        return r;
    }

    /**
     * The user as a row of a list seen by {@code me} (null for guests): UserInfoDetail with friend_type, fav_count
     * (followers), up_count (likes of their posts) and hot_count (banners that recommend their salons).
     */
    public static Map<String, Object> row(StandInServer.User user, StandInServer.User me) {
        Map<String, Object> info = user.info();
        info.put("friend_type", String.valueOf(me == null ? 0 : relation(me.id, user.id) & 3));
        info.put("fav_count", String.valueOf(followers(user.id).size()));
        int ups = 0;
        for (PostsApi.Post post : PostsApi.posts.values()) {
            ups += post.createrId == user.id ? post.upCount() : 0;
        }
        for (PostsApi.EventPost post : PostsApi.eventPosts.values()) {
            ups += post.createrId == user.id ? post.upCount() : 0;
        }
        info.put("up_count", String.valueOf(ups));
        int recommended = 0; // banners that recommend one of the user's salons
        for (Map<String, Object> banner : SalonsApi.banners) {
            SalonsApi.Salon salon = SalonsApi.salon((Integer) banner.get("salon_id"));
            recommended += salon != null && salon.createrId == user.id ? 1 : 0;
        }
        info.put("hot_count", String.valueOf(recommended));
        return info;
    }

    /** The follow counts and relation of user/getinfo: follow, followed, block, blocked, relation. */
    public static Map<String, Object> counts(StandInServer.User user, StandInServer.User me) {
        Set<Integer> blocked = blocks.get(user.id);
        return StandInServer.map("follow", following(user.id).size(), "followed", followers(user.id).size(),
                "block", blocked == null ? 0 : blocked.size(), "blocked", blockedBy(user.id).size(),
                "relation", me == null || me.id == user.id ? 0 : relation(me.id, user.id));
    }

    public static void follow(int me, int other, boolean on) {
        Set<Integer> set = follows.get(me);
        if (set == null) {
            follows.put(me, set = Collections.synchronizedSet(new LinkedHashSet<Integer>()));
        }
        if (on) {
            set.add(other);
        } else {
            set.remove(other);
        }
    }

    static List<StandInServer.User> usersByRank() {
        List<StandInServer.User> all = new ArrayList<>(server.users.values());
        Collections.sort(all, (a, b) -> a.id - b.id);
        Collections.sort(all, (a, b) -> followers(b.id).size() - followers(a.id).size());
        return all;
    }

    static void register(final StandInServer s) {
        server = s;
        SalonsApi.follows = (a, b) -> following(a).contains(b);
        // The user with follow counts, salon counts (created, favourited, taken part in, event posts), the relation
        // to the asker and medals.
        s.api("user/getinfo", p -> {
            StandInServer.User user = p.get("id") == null || p.get("id").isEmpty() ? s.user(p)
                    : s.users.get(Integer.valueOf(p.get("id")));
            if (user == null) {
                return StandInServer.fail(-1, "用户不存在");
            }
            Map<String, Object> info = counts(user, s.userOrNull(p));
            Map<String, Object> detail = row(user, s.userOrNull(p));
            int eventPosts = 0;
            for (PostsApi.EventPost post : PostsApi.eventPosts.values()) {
                eventPosts += post.createrId == user.id ? 1 : 0;
            }
            detail.put("pub_salon_num", String.valueOf(SalonsApi.count(user.id, 2)));
            detail.put("fav_salon_num", String.valueOf(SalonsApi.count(user.id, 1)));
            detail.put("inv_salon_num", String.valueOf(SalonsApi.count(user.id, 3)));
            detail.put("post_activity_num", String.valueOf(eventPosts));
            detail.put("wx_name", AccountsApi.WECHAT_NAMES.get(user.id));
            info.put("userInfo", detail);
            info.put("medals", ShopApi.medals(user.id));
            return StandInServer.ok(info);
        });
        // A user's head image and name (the chat screen asks for its peer's).
        s.api("user/getheadimg", p -> {
            StandInServer.User user = s.users.get(Integer.valueOf(p.get("id")));
            return user == null ? StandInServer.fail(-1, "用户不存在")
                    : StandInServer.ok(StandInServer.map("user", StandInServer.map("name", user.name, "head_img", user.headImg)));
        });
        // Specials, whole or of a label ("0" = all).
        StandInServer.Handler specialsByPage = p -> {
            List<Map<String, Object>> all = new ArrayList<>();
            synchronized (specials) {
                for (Map<String, Object> special : specials) {
                    if ("0".equals(p.get("label")) || String.valueOf(special.get("label")).equals(p.get("label"))) {
                        all.add(special);
                    }
                }
            }
            Collections.reverse(all);
            return StandInServer.ok(StandInServer.map("specials", StandInServer.page(all, p), "page", StandInServer.pageInfo(all, p)));
        };
        s.api("special/getByPage", specialsByPage);
        s.api("special/getByMPage", specialsByPage);
        // Hot labels: each label with its newest salons.
        s.api("salon/hotLabels", p -> {
            List<Object> labels = new ArrayList<>();
            for (Map<String, Object> label : s.labels) {
                int id = Integer.parseInt(String.valueOf(label.get("id")));
                labels.add(StandInServer.map("id", id, "name", label.get("name"), "salonlist", salonsOfLabel(id)));
            }
            return StandInServer.ok(StandInServer.map("labels", labels));
        });
        s.api("user/topgreatuser", p -> {
            List<StandInServer.User> ranked = usersByRank();
            return StandInServer.ok(StandInServer.map("head_img", ranked.isEmpty() ? "" : ranked.get(0).headImg));
        });
        s.api("user/greatuser", p -> {
            StandInServer.User me = s.userOrNull(p);
            List<Object> rows = new ArrayList<>();
            List<StandInServer.User> ranked = usersByRank();
            for (StandInServer.User u : StandInServer.page(ranked, p)) {
                List<Map<String, Object>> salons = new ArrayList<>();
                for (Map<String, Object> salon : salonsOfLabel(0)) {
                    if (salon.get("creater_id").equals(u.id) && salons.size() < 2) {
                        salons.add(salon);
                    }
                }
                int posts = 0;
                for (PostsApi.Post post : PostsApi.posts.values()) {
                    posts += post.createrId == u.id ? 1 : 0;
                }
                rows.add(StandInServer.map("id", u.id, "name", u.name, "head_img", u.headImg, "post_count", posts,
                        "fav_count", followers(u.id).size(), "friend_type", me == null ? 0 : relation(me.id, u.id) & 3,
                        "salons", salons.isEmpty() ? null : salons)); // the app reads the first salon when the list is there
            }
            return StandInServer.ok(StandInServer.map("users", rows, "page", StandInServer.pageInfo(ranked, p)));
        });
        // Search: type 1 people by name, type 3 salons by title.
        s.api("util/search", p -> {
            StandInServer.User me = s.userOrNull(p);
            String key = p.getOrDefault("keyword", "");
            if ("1".equals(p.get("type"))) {
                List<Map<String, Object>> found = new ArrayList<>();
                for (StandInServer.User u : usersByRank()) {
                    if (!key.isEmpty() && u.name.contains(key)) {
                        found.add(row(u, me));
                    }
                }
                Map<String, Object> users = StandInServer.pageInfo(found, p);
                users.put("results", StandInServer.page(found, p));
                return StandInServer.ok(StandInServer.map("users", users));
            }
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> salon : salonsOfLabel(0)) {
                if (!key.isEmpty() && String.valueOf(salon.get("title")).contains(key)) {
                    found.add(StandInServer.map("id", salon.get("id"), "salon_id", salon.get("id"), "result_type", 1,
                            "title", salon.get("title"), "salon_title", salon.get("title"), "content", "",
                            "label", SalonsApi.labelName(SalonsApi.salon((Integer) salon.get("id")).labelId),
                            "involve_count", salon.get("involve_count"), "favCount", salon.get("favCount"),
                            "commentCount", 0, "up_count", 0));
                }
            }
            return StandInServer.ok(StandInServer.map("salon", StandInServer.map("mainpage", StandInServer.page(found, p), "page", StandInServer.pageInfo(found, p))));
        });
        // Users who favourited a salon (favourites are kept by the salons module), in order of id.
        s.api("salon/favUserList", p -> {
            SalonsApi.Salon salon = SalonsApi.salon(Integer.parseInt(p.getOrDefault("id", "0")));
            if (salon == null) {
                return StandInServer.fail(-1, "话题不存在");
            }
            List<Integer> ids = new ArrayList<>(salon.favs);
            Collections.sort(ids);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Integer id : ids) {
                if (s.users.containsKey(id)) {
                    rows.add(row(s.users.get(id), s.userOrNull(p)));
                }
            }
            Map<String, Object> result = StandInServer.pageInfo(rows, p);
            result.put("results", StandInServer.page(rows, p));
            return StandInServer.ok(result);
        });
        // The special's H5 page: its title, a link to the specials of its label, and share(), which the app
        // calls after loading (alert(share())) for the share JSON, built from the special.
        s.route("/linglong/h5/special.html", p -> {
            Map<String, Object> special = null;
            synchronized (specials) {
                for (Map<String, Object> sp : specials) {
                    special = String.valueOf(sp.get("id")).equals(p.get("specialid")) ? sp : special;
                }
            }
            if (special == null) {
                return "<!DOCTYPE html><html><body>专题不存在</body></html>";
            }
            String title = String.valueOf(special.get("title")).replace("&", "&amp;").replace("<", "&lt;");
            String content = special.get("saloncount") + "个话题";
            String share = new Gson().toJson(StandInServer.map("shareimage", special.get("img"), "sharetitle", special.get("title"),
                    "sharecontent", content, "shareurl", "http://" + s.address() + "/linglong/h5/special.html?specialid=" + special.get("id")));
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n<script>var shareInfo = "
                    + share + ";\nfunction share() { return JSON.stringify(shareInfo); }</script></head>\n<body><h1>" + title
                    + "</h1><p>" + content + "</p><a href=\"linglongsalon://openspecial?specialId=" + special.get("label")
                    + "\">更多专题</a></body></html>";
        });
        // Relations: 1 follow, 2 unfollow, 3 block (also ends both follows), 4 unblock; "ids" for a batch.
        s.api("user/setRelation", p -> {
            StandInServer.User me = s.user(p);
            String type = p.getOrDefault("type", "1");
            String ids = p.containsKey("ids") ? p.get("ids") : p.get("id");
            for (String id : ids.split(",")) {
                int other = Integer.parseInt(id.trim());
                if (other == me.id || !s.users.containsKey(other)) {
                    return StandInServer.fail(-1, "用户不存在");
                }
                if ("1".equals(type)) {
                    if (relation(me.id, other) >= 8) {
                        return StandInServer.fail(-1, "对方已将你拉黑，无法关注");
                    }
                    if (blocks.containsKey(me.id)) {
                        blocks.get(me.id).remove(other); // following one I blocked ends the block
                    }
                    follow(me.id, other, true);
                    MessagesApi.notifyOf(me, other, 2, "type", 81, "message", "关注了你", "title", "");
                } else if ("2".equals(type)) {
                    follow(me.id, other, false);
                } else if ("3".equals(type)) {
                    follow(me.id, other, false);
                    follow(other, me.id, false);
                    if (!blocks.containsKey(me.id)) {
                        blocks.put(me.id, Collections.synchronizedSet(new LinkedHashSet<Integer>()));
                    }
                    blocks.get(me.id).add(other);
                    MessagesApi.notifyOf(me, other, 3, "type", 82, "message", "拉黑了你", "title", "");
                } else if ("4".equals(type) && blocks.containsKey(me.id) && blocks.get(me.id).remove(other)) {
                    MessagesApi.notifyOf(me, other, 3, "type", 83, "message", "解除了对你的拉黑", "title", "");
                }
            }
            return StandInServer.ok(StandInServer.map("relation", p.containsKey("id") ? relation(me.id, Integer.parseInt(p.get("id"))) : 0));
        });
        // Relation lists of a user (absent id = me): 1 following, 2 followers, 3 blocking, 4 blocked by.
        s.api("user/relationList", p -> {
            StandInServer.User me = p.containsKey("id") ? s.userOrNull(p) : s.user(p);
            int of = p.containsKey("id") ? Integer.parseInt(p.get("id")) : me.id;
            String type = p.getOrDefault("type", "1");
            List<Integer> ids = "1".equals(type) ? new ArrayList<>(following(of)) : "2".equals(type) ? followers(of)
                    : "3".equals(type) ? new ArrayList<>(blocks.containsKey(of) ? blocks.get(of) : Collections.<Integer>emptySet())
                    : blockedBy(of);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Integer id : ids) {
                rows.add(row(s.users.get(id), me));
            }
            Map<String, Object> result = StandInServer.pageInfo(rows, p);
            result.put("relationList", StandInServer.page(rows, p));
            result.put("size", rows.size());
            result.put("relationType", Integer.parseInt(type));
            return StandInServer.ok(result);
        });
        // Recommended users for a new user, in groups.
        s.api("user/hotUsers", p -> {
            StandInServer.User me = s.user(p);
            List<Object> users = new ArrayList<>();
            for (StandInServer.User u : usersByRank()) {
                if (u.id != me.id && !following(me.id).contains(u.id) && users.size() < 9) {
                    users.add(row(u, me));
                }
            }
            return StandInServer.ok(StandInServer.map("hotusers", Collections.singletonList(
                    StandInServer.map("type", StandInServer.map("name", "人气达人", "icon", ""), "users", users))));
        });
        s.api("subscribe/add", p -> {
            StandInServer.User me = s.user(p);
            Set<Integer> set = subscriptions.get(me.id);
            if (set == null) {
                subscriptions.put(me.id, set = Collections.synchronizedSet(new LinkedHashSet<Integer>()));
            }
            for (String v : p.getOrDefault("value", "").split(",")) {
                if (!v.trim().isEmpty()) {
                    set.add(Integer.parseInt(v.trim()));
                }
            }
            return StandInServer.ok(StandInServer.map("value", set));
        });
        s.api("subscribe/unadd", p -> {
            StandInServer.User me = s.user(p);
            if (subscriptions.containsKey(me.id)) {
                subscriptions.get(me.id).remove(Integer.parseInt(p.get("id")));
            }
            return StandInServer.ok(StandInServer.map("id", p.get("id")));
        });
        s.api("subscribe/get", p -> {
            StandInServer.User me = s.user(p);
            Set<Integer> set = subscriptions.get(me.id);
            return StandInServer.ok(StandInServer.map("subscribestatus", set != null && set.contains(Integer.parseInt(p.get("id"))) ? 1 : 0));
        });
        // "Don't let others find me by my phone number": type 2 on, 1 off; isforbid "0" while on.
        s.api("user/forbid", p -> {
            StandInServer.User me = s.user(p);
            if ("2".equals(p.get("type"))) {
                hidden.add(me.id);
            } else {
                hidden.remove(me.id);
            }
            return StandInServer.ok(StandInServer.map("isforbid", hidden.contains(me.id) ? "0" : "1"));
        });
        s.api("user/getUserForbidStatus", p -> StandInServer.ok(StandInServer.map("isforbid", hidden.contains(s.user(p).id) ? "0" : "1")));
        s.api("user/uploadPhone", p -> {
            StandInServer.User me = s.user(p);
            List<Map<String, String>> list = new Gson().fromJson(p.get("phone"), new TypeToken<List<Map<String, String>>>() {
            }.getType());
            contacts.put(me.id, list == null ? new ArrayList<Map<String, String>>() : list);
            return StandInServer.ok(String.valueOf(contacts.get(me.id).size()));
        });
        // My contacts: those on the app (and findable) as users, the others to invite (no id).
        s.api("user/getPhoneUsersList", p -> {
            StandInServer.User me = s.user(p);
            List<Map<String, Object>> rows = new ArrayList<>();
            List<Map<String, Object>> invites = new ArrayList<>();
            List<Map<String, String>> mine = contacts.get(me.id);
            for (Map<String, String> c : mine == null ? new ArrayList<Map<String, String>>() : mine) {
                StandInServer.User found = null;
                for (StandInServer.User u : s.users.values()) {
                    if (u.id != me.id && c.get("phone") != null && c.get("phone").replace(" ", "").equals(u.phone) && !hidden.contains(u.id)) {
                        found = u;
                    }
                }
                if (found != null) {
                    Map<String, Object> r = row(found, me);
                    r.put("phone", found.phone);
                    rows.add(r);
                } else {
                    invites.add(StandInServer.map("name", c.get("name"), "phone", c.get("phone")));
                }
            }
            rows.addAll(invites);
            Map<String, Object> users = StandInServer.pageInfo(rows, p);
            users.put("results", StandInServer.page(rows, p));
            return StandInServer.ok(StandInServer.map("users", users));
        });
        s.api("user/removePhoneUser", p -> {
            StandInServer.User me = s.user(p);
            List<Map<String, String>> mine = contacts.get(me.id);
            StandInServer.User other = s.users.get(Integer.parseInt(p.get("id")));
            if (mine != null && other != null) {
                mine.removeIf(c -> other.phone != null && other.phone.equals(c.get("phone")));
            }
            return StandInServer.ok(StandInServer.map("id", p.get("id")));
        });
    }

    /** Salons of a label (0 = all), newest first, as {id, title, img}; read from the salons module when it keeps them. */
    static List<Map<String, Object>> salonsOfLabel(int label) {
        List<SalonsApi.Salon> all = new ArrayList<>(SalonsApi.salons.values());
        Collections.sort(all, (a, b) -> b.id - a.id);
        List<Map<String, Object>> list = new ArrayList<>();
        for (SalonsApi.Salon salon : all) {
            if (label == 0 || salon.labelId == label) {
                list.add(StandInServer.map("id", salon.id, "title", salon.title, "img", salon.img,
                        "creater_id", salon.createrId, "involve_count", salon.involve, "favCount", salon.favs.size()));
            }
        }
        return list;
    }
}
