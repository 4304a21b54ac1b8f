// Part of the server stand-in (see StandInServer): the endpoints of messages, chat and push.
// Notifications by category (1..7, the message settings' keys) and type, read marks, message settings, chat limits,
// message reports, private messages the server sends, and the chat relay the Easemob stand-in posts to.
package server;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessagesApi {

    /** New people one may start a private chat with per day (easemsg/get answers isallow 1 beyond it). */
    static final int NEW_CHATS_PER_DAY = 10;

    /** A notification: its receiver and category, and the row as the app's Message model reads it. */
    static final class Note {
        final int to;
        final int category;
        final Map<String, Object> row;

        Note(int to, int category, Map<String, Object> row) {
            this.to = to;
            this.category = category;
            this.row = row;
        }
    }

    static final List<Note> notes = new CopyOnWriteArrayList<>();
    /** Chat messages waiting for their receiver (by chat user name "linglong_<id>"), as the relay got them. */
    static final Map<String, List<Map<String, String>>> inbox = new ConcurrentHashMap<>();
    /** Private messages the server sends a user on easemsg/push: {from user id, text}. */
    static final Map<Integer, List<Object[]>> pending = new ConcurrentHashMap<>();
    /** Per user: the peers whose chat was started (easemsg/set), and the texts saved (easemsg/save). */
    static final Map<Integer, Set<Integer>> chatsStarted = new ConcurrentHashMap<>();
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> savedChats = new CopyOnWriteArrayList<>();

    private MessagesApi() {
    }

    /**
     * Gives the user a notification of the category (1 like .. 7 comment) unless the user's message settings turn
     * that category (or all) off. fields are the Message keys (type, name, message, title, url, postId, ...).
     * Returns its id, or 0 when it was not given.
     */
    public static synchronized int notify(int toUserId, int category, Map<String, Object> fields) {
        Map<String, Integer> config = CoreApi.messageConfig.get(toUserId);
        if (config != null && (config.getOrDefault("0", 1) == 0 || config.getOrDefault(String.valueOf(category), 1) == 0)) {
            return 0;
        }
        Map<String, Object> row = StandInServer.map("id", notes.size() + 1, "readFlag", 0);
        row.putAll(fields);
        notes.add(new Note(toUserId, category, row));
        return notes.size();
    }

    /**
     * Gives {@code to} the notification of an action {@code from} took, as notify does (nobody is told of their own
     * action), under the settings' narrower values too: 赞 (1) set to 2 takes likes only from users {@code to}
     * follows; 我收藏的 (6) set to 4 takes only the owner's replies (type 11). The row names {@code from} (sourceId).
     */
    static int notifyOf(StandInServer.User from, int to, int category, Object... fields) {
        Map<String, Integer> config = CoreApi.messageConfig.get(to);
        int setting = config == null ? 1 : config.getOrDefault(String.valueOf(category), 1);
        Map<String, Object> row = StandInServer.map(fields);
        if (from.id == to || category == 1 && setting == 2 && !DiscoverApi.following(to).contains(from.id)
                || category == 6 && setting == 4 && !Integer.valueOf(11).equals(row.get("type"))) {
            return 0;
        }
        row.putAll(StandInServer.map("name", from.name, "sourceId", from.id));
        return notify(to, category, row);
    }

    /** How many notifications of the category the user has not read. */
    public static int unread(int userId, int category) {
        int count = 0;
        for (Note note : notes) {
            if (note.to == userId && note.category == category && Integer.valueOf(0).equals(note.row.get("readFlag"))) {
                count++;
            }
        }
        return count;
    }

    /** A private message the server will send through chat when the user's app asks (easemsg/push). */
    public static void sendPrivate(int fromUserId, int toUserId, String text) {
        pending.computeIfAbsent(toUserId, id -> new CopyOnWriteArrayList<>()).add(new Object[]{fromUserId, text});
    }

    static void register(StandInServer server) {
        server.api("message/getMessage/v3", p -> page(server.user(p).id, p, true));
        server.api("message/getMessage/v2", p -> page(server.user(p).id, p, false));
        server.api("message/readMessage", p -> {
            int me = server.user(p).id;
            for (String pair : p.getOrDefault("msgids", "").split(",")) {
                String[] typeAndId = pair.split(":");
                for (Note note : notes) {
                    if (typeAndId.length == 2 && note.to == me && typeAndId[1].equals(String.valueOf(note.row.get("id")))
                            && typeAndId[0].equals(String.valueOf(note.row.get("type")))) {
                        note.row.put("readFlag", 1);
                    }
                }
            }
            return StandInServer.ok(null);
        });
        server.api("message/readAllMessage", p -> {
            int me = server.user(p).id;
            for (Note note : notes) {
                if (note.to == me && String.valueOf(note.category).equals(p.get("type"))) {
                    note.row.put("readFlag", 1);
                }
            }
            return StandInServer.ok(null);
        });
        server.api("message/setConfig", p -> {
            int me = server.user(p).id;
            int type = Integer.parseInt(p.get("type"));
            if (type < 0 || type > 7) {
                return StandInServer.fail(-1, "参数错误");
            }
            CoreApi.messageConfig.computeIfAbsent(me, id -> {
                Map<String, Integer> m = new java.util.LinkedHashMap<>();
                for (int i = 0; i < 8; i++) {
                    m.put(String.valueOf(i), 1);
                }
                return m;
            }).put(String.valueOf(type), Integer.parseInt(p.get("value")));
            return StandInServer.ok(null);
        });
        server.api("report/easemob", p -> {
            server.user(p);
            if (p.get("message_id") == null || p.get("reported_user") == null) {
                return StandInServer.fail(-1, "参数错误");
            }
            reports.add(p);
            return StandInServer.ok(StandInServer.map("invitationCode",
                    Integer.parseInt(server.settings.getOrDefault("invitationCode", "0"))));
        });
        server.api("easemsg/get", p -> {
            int me = server.user(p).id;
            Set<Integer> started = chatsStarted.getOrDefault(me, new HashSet<>());
            boolean allowed = started.contains(Integer.valueOf(p.get("id"))) || started.size() < NEW_CHATS_PER_DAY;
            return StandInServer.ok(StandInServer.map("isallow", allowed ? 0 : 1,
                    "msg", allowed ? "" : "今天已和" + NEW_CHATS_PER_DAY + "位新朋友打过招呼，明天再来吧"));
        });
        server.api("easemsg/set", p -> {
            chatsStarted.computeIfAbsent(server.user(p).id, id -> ConcurrentHashMap.newKeySet()).add(Integer.valueOf(p.get("id")));
            return StandInServer.ok(null);
        });
        server.api("easemsg/save", p -> {
            p.put("senderId", String.valueOf(server.user(p).id));
            savedChats.add(p);
            return StandInServer.ok(null);
        });
        server.api("easemsg/push", p -> {
            int me = server.user(p).id;
            List<Object[]> mine = pending.remove(me);
            for (Object[] message : mine == null ? new ArrayList<Object[]>() : mine) {
                String id = "s" + System.nanoTime();
                relay(StandInServer.map("id", id, "from", "linglong_" + message[0], "to", "linglong_" + me,
                        "time", String.valueOf(System.currentTimeMillis()), "type", "TXT", "text", (String) message[1]));
            }
            return StandInServer.ok(StandInServer.map("userId", me));
        });
        // The chat relay (Easemob's service, stood in here): a message goes in for a user of the app, who takes it.
        server.api("chat/send", p -> {
            String to = p.getOrDefault("to", "");
            if (!to.matches("linglong_\\d+") || !server.users.containsKey(Integer.valueOf(to.substring(9)))) {
                return StandInServer.fail(-1, "no such user: " + to);
            }
            if (p.containsKey("image")) {
                String key = "chat-" + p.get("id");
                server.files.put(key, Base64.getDecoder().decode(p.remove("image")));
                p.put("url", "http://" + server.address() + "/files/" + key);
            }
            relay(new java.util.HashMap<String, Object>(p));
            return StandInServer.ok(StandInServer.map("url", p.get("url")));
        });
        server.api("chat/receive", p -> {
            List<Map<String, String>> mine = inbox.remove(p.getOrDefault("user", ""));
            return StandInServer.ok(mine == null ? new ArrayList<>() : mine);
        });
    }

    private static void relay(Map<String, Object> message) {
        Map<String, String> copy = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, Object> e : message.entrySet()) {
            copy.put(e.getKey(), String.valueOf(e.getValue()));
        }
        inbox.computeIfAbsent(copy.get("to"), u -> new CopyOnWriteArrayList<>()).add(copy);
    }

    /** One page (newest first) of the user's notifications of a category (v3) or type (v2). */
    private static Object page(int me, Map<String, String> p, boolean byCategory) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = notes.size() - 1; i >= 0; i--) {
            Note note = notes.get(i);
            Object key = byCategory ? note.category : note.row.get("type");
            if (note.to == me && String.valueOf(key).equals(p.get("type"))) {
                rows.add(note.row);
            }
        }
        Map<String, Object> info = StandInServer.pageInfo(rows, p);
        return StandInServer.ok(StandInServer.map("messages", StandInServer.map("currentPage", info.get("current_page"),
                "totalPage", info.get("total_page"), "results", StandInServer.page(rows, p))));
    }
}
