// Part of the server stand-in (see StandInServer): the endpoints of posts, comments and events.
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class PostsApi {

    private PostsApi() {
    }

    /** A post of a salon: type 1 takes part, type 2 is the salon owner's reply to the post reply_id. */
    public static final class Post {
        public int id, type, salonId, createrId, replyId;
        public String content;
        public boolean folded;
        long createAt = System.currentTimeMillis();
        final Map<Integer, Integer> acts = new ConcurrentHashMap<>(); // user -> 1 like, 2 hehe

        public int upCount() {
            return count(this, 1);
        }

        public int downCount() {
            return count(this, 2);
        }
    }

    public static final class Comment {
        public int id, postId, createrId, replyId;
        public String content;
        long createAt = System.currentTimeMillis();
    }

    /** An event ("activity"): type 1 takes text posts, type 2 image posts. */
    public static final class Event {
        public int id, type;
        public String title, img = "", content = "[]";
    }

    public static final class EventPost {
        public int id, activityId, createrId;
        public String content;
        long createAt = System.currentTimeMillis();
        final Set<Integer> ups = ConcurrentHashMap.newKeySet();

        public int upCount() {
            return ups.size();
        }
    }

    public static final class EventComment {
        public int id, postId, createrId, targetId;
        public String content;
        long createAt = System.currentTimeMillis();
    }

    private static final AtomicInteger ids = new AtomicInteger(1000);
    public static final Map<Integer, Post> posts = new ConcurrentHashMap<>();
    public static final Map<Integer, Comment> comments = new ConcurrentHashMap<>();
    public static final Map<Integer, Event> events = new ConcurrentHashMap<>();
    public static final Map<Integer, EventPost> eventPosts = new ConcurrentHashMap<>();
    public static final Map<Integer, EventComment> eventComments = new ConcurrentHashMap<>();

    /** Salons shown as events in the "活动" list (salon/activity), in order. */
    public static final List<Integer> eventSalons = Collections.synchronizedList(new ArrayList<>());

    /** Folded posts of a salon (the salon detail's fold_count). */
    public static int foldedCount(int salonId) {
        return (int) posts.values().stream().filter(p -> p.salonId == salonId && p.folded).count();
    }

    public static Post addPost(int salonId, int createrId, int type, int replyId, String content) {
        Post p = new Post();
        p.id = ids.incrementAndGet();
        p.salonId = salonId;
        p.createrId = createrId;
        p.type = type;
        p.replyId = replyId;
        p.content = content;
        posts.put(p.id, p);
        return p;
    }

    public static Event addEvent(String title, int type) {
        Event e = new Event();
        e.id = ids.incrementAndGet();
        e.title = title;
        e.type = type;
        events.put(e.id, e);
        return e;
    }

    public static EventPost addEventPost(int activityId, int createrId, String content) {
        EventPost e = new EventPost();
        e.id = ids.incrementAndGet();
        e.activityId = activityId;
        e.createrId = createrId;
        e.content = content;
        eventPosts.put(e.id, e);
        return e;
    }

    static void register(StandInServer server) {
        server.api("post/queryPostsBySalonId", p -> {
            StandInServer.User me = server.userOrNull(p);
            int salon = num(p, "id"), filter = num(p, "type");
            boolean latest = "1".equals(p.get("sort"));
            List<Post> tops = StandInServer.select(posts.values(), post -> post.salonId == salon && post.type == 1 && !post.folded
                            && (filter != 6 || me != null && following(me.id, post.createrId))
                            && (filter != 3 || !replies(post).isEmpty()),
                    (a, b) -> latest ? b.id - a.id : b.acts.size() != a.acts.size() ? b.acts.size() - a.acts.size() : b.id - a.id);
            return page(server, me, tops, p);
        });
        server.api("post/queryFoldedPostsBySalonId", p -> {
            List<Post> tops = StandInServer.select(posts.values(),
                    post -> post.salonId == num(p, "id") && post.type == 1 && post.folded, (a, b) -> b.id - a.id);
            return page(server, server.userOrNull(p), tops, p);
        });
        server.api("post/queryPostReplyById", p -> {
            Post post = posts.get(num(p, "id"));
            if (post == null) {
                return StandInServer.fail(-1, "帖子不存在");
            }
            p.put("page", "1");
            return page(server, server.userOrNull(p), Collections.singletonList(post), p);
        });
        server.api("post/queryPostById", p -> {
            Post post = posts.get(num(p, "id"));
            return post == null ? StandInServer.fail(-1, "帖子不存在")
                    : StandInServer.ok(StandInServer.map("post", json(server, server.userOrNull(p), post, post.type)));
        });
        server.api("post/publishPost", p -> {
            StandInServer.User me = server.user(p);
            int type = num(p, "type"), salon = num(p, "salon_id");
            if (type == 2) {
                Post of = posts.get(num(p, "reply_id"));
                if (of == null || of.salonId != salon || !isOwner(salon, me.id)) {
                    return StandInServer.fail(-1, "只有话题主人可以回应");
                }
            }
            if (type == 1) {
                SalonsApi.tookPart(salon, me.id);
            }
            Post post = addPost(salon, me.id, type, type == 2 ? num(p, "reply_id") : 0, p.get("content"));
            notifyOfPost(me, post);
            return StandInServer.ok(StandInServer.map("id", post.id));
        });
        server.api("post/updatePost", p -> {
            Post post = own(server, p);
            if (post == null) {
                return StandInServer.fail(-1, "只能编辑自己的帖子");
            }
            post.content = p.get("content");
            return StandInServer.ok(null);
        });
        server.api("post/deletePost", p -> {
            Post post = own(server, p);
            if (post == null) {
                return StandInServer.fail(-1, "只能删除自己的帖子");
            }
            posts.remove(post.id);
            posts.values().removeIf(r -> r.type == 2 && r.replyId == post.id);
            comments.values().removeIf(c -> c.postId == post.id);
            return StandInServer.ok(null);
        });
        server.api("post/foldPost", p -> {
            StandInServer.User me = server.user(p);
            Post post = posts.get(num(p, "id"));
            if (post == null || !isOwner(post.salonId, me.id)) {
                return StandInServer.fail(-1, "只有话题主人可以折叠");
            }
            post.folded = "1".equals(p.get("type"));
            return StandInServer.ok(null);
        });
        // salon/actWithSalon and undoActWithSalon carry the likes ("3") and "hehe" ("4") of posts as well as the
        // favourites of salons ("1", one per user, kept in SalonsApi's salons).
        for (boolean undo : new boolean[]{false, true}) {
            server.api(undo ? "salon/undoActWithSalon" : "salon/actWithSalon", p -> {
                StandInServer.User me = server.user(p);
                int kind = num(p, "action") - 2; // 3 like -> 1, 4 hehe -> 2
                if (kind < 1 || kind > 2) {
                    SalonsApi.Salon s = SalonsApi.salon(num(p, "target_id"));
                    if (s == null) {
                        return StandInServer.fail(-1, "话题不存在");
                    }
                    if (undo) {
                        s.favs.remove(me.id);
                    } else if (s.favs.add(me.id)) {
                        s.favedAt.put(me.id, System.currentTimeMillis());
                        MessagesApi.notifyOf(me, s.createrId, 5, "type", 10, "message", "收藏了你的话题", "title", s.title,
                                "salonId", s.id);
                    }
                    return StandInServer.ok(StandInServer.map("isLike", !undo, "up_count", s.favs.size()));
                }
                Post post = posts.get(num(p, "target_id"));
                if (post == null || post.createrId == me.id) {
                    return StandInServer.fail(-1, "操作未成功");
                }
                if (undo) {
                    post.acts.remove(me.id, kind);
                } else if (!Integer.valueOf(1).equals(post.acts.put(me.id, kind)) && kind == 1) {
                    MessagesApi.notifyOf(me, post.createrId, 1, "type", 3, "message", "赞了你的参与",
                            "title", salonTitle(post.salonId), "salonId", post.salonId, "postId", post.id);
                }
                return StandInServer.ok(StandInServer.map("isLike", !undo && kind == 1, "up_count", count(post, 1)));
            });
        }
        server.api("post/queryCommentsByPostId", p -> {
            List<Comment> list = StandInServer.select(comments.values(), c -> c.postId == num(p, "id"), (a, b) -> a.id - b.id);
            List<Object> rows = new ArrayList<>();
            for (Comment c : StandInServer.page(list, p)) {
                rows.add(json(server, server.userOrNull(p), c));
            }
            Map<String, Object> page = StandInServer.pageInfo(list, p);
            page.put("results", rows);
            return StandInServer.ok(StandInServer.map("comment", page));
        });
        server.api("post/getComment", p -> {
            Comment c = comments.get(num(p, "id"));
            return c == null ? StandInServer.fail(-1, "评论不存在") : StandInServer.ok(StandInServer.map("comment",
                    StandInServer.map("current_page", 1, "total_page", 1, "results", Collections.singletonList(json(server, server.userOrNull(p), c)))));
        });
        server.api("post/publishComment", p -> {
            StandInServer.User me = server.user(p);
            Post post = posts.get(num(p, "post_id"));
            Comment of = p.containsKey("reply_id") ? comments.get(num(p, "reply_id")) : null;
            String text = p.getOrDefault("content", "").trim();
            if (post == null || text.isEmpty() || p.containsKey("reply_id") && (of == null || of.postId != post.id)) {
                return StandInServer.fail(-1, "评论失败");
            }
            Comment c = new Comment();
            c.id = ids.incrementAndGet();
            c.postId = post.id;
            c.createrId = me.id;
            c.replyId = of == null ? 0 : of.id;
            c.content = text;
            comments.put(c.id, c);
            String title = salonTitle(post.salonId);
            if (of != null) {
                MessagesApi.notifyOf(me, of.createrId, 7, "type", 16, "message", "回复了你的评论：" + text, "title", title,
                        "salonId", post.salonId, "postId", post.id, "commentId", c.id);
            }
            if (of == null || of.createrId != post.createrId) {
                MessagesApi.notifyOf(me, post.createrId, 7, "type", 15, "message", "评论了你的参与：" + text, "title", title,
                        "salonId", post.salonId, "postId", post.id, "commentId", c.id);
            }
            return StandInServer.ok(null);
        });
        server.api("post/deleteComment", p -> {
            StandInServer.User me = server.user(p);
            Comment c = comments.get(num(p, "id"));
            if (c == null || c.createrId != me.id) {
                return StandInServer.fail(-1, "只能删除自己的评论");
            }
            comments.remove(c.id);
            return StandInServer.ok(null);
        });

        // Events ("activities") and their posts.
        server.api("salon/activity", p -> {
            List<Object> list = new ArrayList<>();
            for (int id : new ArrayList<>(eventSalons)) {
                SalonsApi.Salon salon = SalonsApi.salon(id);
                if (salon != null) {
                    list.add(StandInServer.map("salonId", id, "img", salon.img));
                }
            }
            return StandInServer.ok(StandInServer.map("activities", list));
        });
        server.api("activity/queryActivityList", p -> {
            List<Event> list = new ArrayList<>(events.values());
            list.sort((a, b) -> b.id - a.id);
            return StandInServer.ok(slice(list, p, e -> StandInServer.map("id", e.id, "title", e.title, "img", e.img,
                    "content", e.content, "type", e.type)));
        });
        server.api("activity/queryActivityById", p -> {
            Event e = events.get(num(p, "id"));
            return e == null ? StandInServer.fail(-1, "活动不存在") : StandInServer.ok(StandInServer.map("id", e.id,
                    "title", e.title, "img", e.img, "content", e.content, "type", e.type));
        });
        server.api("activityPost/queryPostList", p -> {
            List<EventPost> list = StandInServer.select(eventPosts.values(), e -> e.activityId == num(p, "id"), (a, b) -> b.id - a.id);
            StandInServer.User me = server.userOrNull(p);
            return StandInServer.ok(slice(list, p, e -> json(server, me, e)));
        });
        server.api("activityPost/queryMyPostList", p -> {
            List<EventPost> list = StandInServer.select(eventPosts.values(), e -> e.createrId == num(p, "id"), (a, b) -> b.id - a.id);
            StandInServer.User me = server.userOrNull(p);
            return StandInServer.ok(slice(list, p, e -> json(server, me, e)));
        });
        server.api("activityPost/queryPostById", p -> {
            EventPost e = eventPosts.get(num(p, "id"));
            return e == null ? StandInServer.fail(-1, "帖子不存在")
                    : StandInServer.ok(StandInServer.map("post", json(server, server.userOrNull(p), e)));
        });
        server.api("activityPost/publishPost", p -> {
            StandInServer.User me = server.user(p);
            if (!events.containsKey(num(p, "activity_id"))) {
                return StandInServer.fail(-1, "活动不存在");
            }
            addEventPost(num(p, "activity_id"), me.id, p.get("content"));
            return StandInServer.ok(null);
        });
        server.api("activityPost/updatePost", p -> {
            StandInServer.User me = server.user(p);
            EventPost e = eventPosts.get(num(p, "id"));
            if (e == null || e.createrId != me.id) {
                return StandInServer.fail(-1, "只能编辑自己的帖子");
            }
            e.content = p.get("content");
            return StandInServer.ok(null);
        });
        server.api("activityPost/delPost", p -> {
            StandInServer.User me = server.user(p);
            EventPost e = eventPosts.get(num(p, "id"));
            if (e == null || e.createrId != me.id) {
                return StandInServer.fail(-1, "只能删除自己的帖子");
            }
            eventPosts.remove(e.id);
            eventComments.values().removeIf(c -> c.postId == e.id);
            return StandInServer.ok(null);
        });
        for (boolean undo : new boolean[]{false, true}) {
            server.api(undo ? "activityPost/undoAddUp" : "activityPost/addUp", p -> {
                StandInServer.User me = server.user(p);
                EventPost e = eventPosts.get(num(p, "id"));
                if (e == null) {
                    return StandInServer.fail(-1, "帖子不存在");
                }
                if (undo) {
                    e.ups.remove(me.id);
                } else {
                    e.ups.add(me.id);
                }
                return StandInServer.ok(null);
            });
        }
        server.api("activityComment/queryCommentList", p -> {
            List<EventComment> list = StandInServer.select(eventComments.values(), c -> c.postId == num(p, "id"), (a, b) -> a.id - b.id);
            return StandInServer.ok(slice(list, p, c -> {
                StandInServer.User u = server.users.get(c.createrId);
                EventComment t = eventComments.get(c.targetId);
                StandInServer.User tu = t == null ? null : server.users.get(t.createrId);
                return StandInServer.map("id", c.id, "createrId", c.createrId, "createrName", u == null ? "" : u.name,
                        "createrImg", u == null ? "" : u.headImg, "createAt", c.createAt, "content", c.content,
                        "targetId", c.targetId, "targetContent", t == null ? null : t.content,
                        "targetCreaterName", tu == null ? null : tu.name);
            }));
        });
        server.api("activityComment/publishComment", p -> {
            StandInServer.User me = server.user(p);
            EventPost e = eventPosts.get(num(p, "post_id"));
            EventComment t = p.containsKey("comment_id") ? eventComments.get(num(p, "comment_id")) : null;
            if (e == null || e.activityId != num(p, "activity_id") || p.containsKey("comment_id") && (t == null || t.postId != e.id)) {
                return StandInServer.fail(-1, "评论失败");
            }
            EventComment c = new EventComment();
            c.id = ids.incrementAndGet();
            c.postId = e.id;
            c.createrId = me.id;
            c.targetId = t == null ? 0 : t.id;
            c.content = p.get("content");
            eventComments.put(c.id, c);
            return StandInServer.ok(null);
        });
        server.api("activityComment/delComment", p -> {
            StandInServer.User me = server.user(p);
            EventComment c = eventComments.get(num(p, "id"));
            if (c == null || c.createrId != me.id) {
                return StandInServer.fail(-1, "只能删除自己的评论");
            }
            eventComments.remove(c.id);
            return StandInServer.ok(null);
        });
    }

    /** The words of a stored body (a JSON array of parts): its text parts, a line each; any other body as it is. */
    static String text(String content) {
        try {
            List<Map<String, Object>> parts = new com.google.gson.Gson().fromJson(content,
                    new com.google.gson.reflect.TypeToken<List<Map<String, Object>>>() {
                    }.getType());
            List<String> words = new ArrayList<>();
            for (Map<String, Object> part : parts) {
                if (part.get("text") != null) {
                    words.add(String.valueOf(part.get("text")));
                }
            }
            return String.join("\n", words);
        } catch (RuntimeException notParts) {
            return content;
        }
    }

    private static String salonTitle(int salonId) {
        SalonsApi.Salon s = SalonsApi.salon(salonId);
        return s == null ? "" : s.title;
    }

    /**
     * A post taking part tells the salon's owner (参与, type 5) and those who favourited the salon (我收藏的, type 7);
     * the owner's reply tells those who favourited it (type 11, replyId the post replied to, whose page shows both).
     */
    private static void notifyOfPost(StandInServer.User me, Post post) {
        SalonsApi.Salon s = SalonsApi.salon(post.salonId);
        if (s == null) {
            return;
        }
        if (post.type == 1) {
            MessagesApi.notifyOf(me, s.createrId, 4, "type", 5, "message", "参与了你的话题", "title", s.title,
                    "salonId", s.id, "postId", post.id);
        }
        for (int fan : s.favs) {
            if (fan != s.createrId) {
                MessagesApi.notifyOf(me, fan, 6, "type", post.type == 1 ? 7 : 11, "message",
                        post.type == 1 ? "在你收藏的话题中参与了" : "回应了参与", "title", s.title, "salonId", s.id,
                        "postId", post.id, "replyId", post.replyId);
            }
        }
    }

    private static boolean isOwner(int salon, int user) {
        SalonsApi.Salon s = SalonsApi.salon(salon);
        return s != null && s.createrId == user;
    }

    private static boolean following(int user, int other) {
        return DiscoverApi.following(user).contains(other);
    }

    private static List<Post> replies(Post post) {
        return StandInServer.select(posts.values(), r -> r.type == 2 && r.replyId == post.id, (a, b) -> a.id - b.id);
    }

    private static int count(Post post, int kind) {
        return (int) post.acts.values().stream().filter(k -> k == kind).count();
    }

    private static int num(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.get(key));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Post own(StandInServer server, Map<String, String> p) throws StandInServer.SignedOut {
        StandInServer.User me = server.user(p);
        Post post = posts.get(num(p, "id"));
        return post != null && post.createrId == me.id ? post : null;
    }

    /** A page of top posts as PostList: each post (type 3 when replied to) followed by its replies. */
    private static Object page(StandInServer server, StandInServer.User me, List<Post> tops, Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        for (Post top : StandInServer.page(tops, p)) {
            List<Post> replies = replies(top);
            rows.add(json(server, me, top, replies.isEmpty() ? 1 : 3));
            for (Post r : replies) {
                rows.add(json(server, me, r, 2));
            }
        }
        Map<String, Object> page = StandInServer.pageInfo(tops, p);
        page.put("post", rows);
        return StandInServer.ok(page);
    }

    private static Map<String, Object> json(StandInServer server, StandInServer.User me, Post post, int type) {
        StandInServer.User u = server.users.get(post.createrId);
        int commentCount = 0;
        for (Comment c : comments.values()) {
            commentCount += c.postId == post.id ? 1 : 0;
        }
        return StandInServer.map("id", post.id, "type", type, "salon_id", post.salonId, "creater_id", post.createrId,
                "createrName", u == null ? "" : u.name, "createrHeadImg", u == null ? "" : u.headImg,
                "upDownType", me == null ? 0 : post.acts.getOrDefault(me.id, 0), "up_count", count(post, 1),
                "down_count", count(post, 2), "commentCount", commentCount, "content", post.content,
                "friend_type", me == null ? 0 : DiscoverApi.relation(me.id, post.createrId), "reply_id", post.replyId);
    }

    private static Map<String, Object> json(StandInServer server, StandInServer.User me, Comment c) {
        StandInServer.User u = server.users.get(c.createrId);
        Comment of = comments.get(c.replyId);
        StandInServer.User ou = of == null ? null : server.users.get(of.createrId);
        return StandInServer.map("id", c.id, "reply_id", c.replyId, "post_id", c.postId, "creater_id", c.createrId,
                "create_at", String.valueOf(c.createAt), "creater_name", u == null ? "" : u.name,
                "reply_creater_id", ou == null ? 0 : ou.id, "reply_creater_name", ou == null ? "" : ou.name,
                "content", c.content, "creater_head_img", u == null ? "" : u.headImg, "relation", me == null ? 0 : DiscoverApi.relation(me.id, c.createrId));
    }

    private static Map<String, Object> json(StandInServer server, StandInServer.User me, EventPost e) {
        StandInServer.User u = server.users.get(e.createrId);
        Event ev = events.get(e.activityId);
        int commentCount = 0;
        for (EventComment c : eventComments.values()) {
            commentCount += c.postId == e.id ? 1 : 0;
        }
        return StandInServer.map("id", e.id, "activityId", e.activityId, "activityTitle", ev == null ? "" : ev.title,
                "createrId", e.createrId, "createrName", u == null ? "" : u.name, "createrImg", u == null ? "" : u.headImg,
                "createAt", e.createAt, "upState", me != null && e.ups.contains(me.id) ? 1 : 0, "upCount", e.ups.size(),
                "commentCount", commentCount, "content", e.content,
                "friend_type", me == null ? 0 : DiscoverApi.relation(me.id, e.createrId));
    }

    private static <T> Map<String, Object> slice(List<T> list, Map<String, String> p,
                                                 java.util.function.Function<T, Object> row) {
        List<Object> rows = new ArrayList<>();
        for (T item : StandInServer.page(list, p)) {
            rows.add(row.apply(item));
        }
        return StandInServer.map("page", StandInServer.pageInfo(list, p), "list", rows);
    }
}
