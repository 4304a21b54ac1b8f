// Part of the server stand-in (see StandInServer): the endpoints of the shop, web pages and medals.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ShopApi {

    /** A goods item of the shop (a Youzan goods page). salonId 0: sold by no salon. */
    public static final class Good {
        public final int id;
        public final String title;
        public final String price;
        public final int tagId;
        public final int salonId;

        Good(int id, String title, String price, int tagId, int salonId) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.tagId = tagId;
            this.salonId = salonId;
        }

        public String url() {
            return "https://h5.koudaitong.com/v2/goods/" + id;
        }
    }

    /** The catalogue, newest last. */
    public static final List<Good> GOODS = new CopyOnWriteArrayList<>();
    /** Upcoming goods (advances): {id, title, remark, salon_id, advance_time}. */
    public static final List<Map<String, Object>> ADVANCES = new CopyOnWriteArrayList<>();
    /** Advances ids each user asked to be reminded of, by user id. */
    public static final Map<Integer, Set<Integer>> REMINDERS = new ConcurrentHashMap<>();
    /** Medals of each user, by user id: {medal_id, medal_name, medal_surl, medal_url}. */
    public static final Map<Integer, List<Map<String, Object>>> MEDALS = new ConcurrentHashMap<>();
    private static final String[] TAGS = {"美食", "家居", "服饰"};
    private static final String[] SALONS = {"茶话会", "手作坊", "旅行家"};
    /** The shop's own salons (SHOP_SALON + 0..2; the first is recommended, the others are previous). */
    private static final int SHOP_SALON = 1001;

    private ShopApi() {
    }

    /** The user's medals, as UserInfo.medals reads them (for user/getinfo). */
    public static List<Map<String, Object>> medals(int userId) {
        return new ArrayList<>(MEDALS.getOrDefault(userId, new ArrayList<>()));
    }

    /** Lists a new goods item in the shop (a salon's products when salonId is not 0). */
    public static synchronized Good addGood(String title, String price, int tagId, int salonId) {
        Good good = new Good(GOODS.size() + 1, title, price, tagId, salonId);
        GOODS.add(good);
        return good;
    }

    static void register(StandInServer server) {
        if (GOODS.isEmpty()) {
            for (int i = 1; i <= 30; i++) {
                addGood(TAGS[i % 3] + "好物" + i, (10 + i) + ".00", i % 3 + 1, i <= 9 ? SHOP_SALON + (i - 1) / 3 : 0);
            }
            ADVANCES.add(StandInServer.map("id", 101, "img", "", "title", "明前龙井预售", "remark", "限量", "salon_id", SHOP_SALON,
                    "advance_time", 3600));
        }
        server.api("ecommerce/main", p -> {
            StandInServer.User user = server.userOrNull(p);
            Set<Integer> mine = user == null ? null : REMINDERS.get(user.id);
            List<Map<String, Object>> advances = new ArrayList<>();
            for (Map<String, Object> a : ADVANCES) {
                Map<String, Object> row = new java.util.LinkedHashMap<>(a);
                row.put("notice", mine != null && mine.contains((Integer) a.get("id")) ? 1 : 0);
                advances.add(row);
            }
            List<Object> labels = new ArrayList<>(server.labels);
            return StandInServer.ok(StandInServer.map("advances", advances, "labels", labels,
                    "recommend", salonsWithGoods(0, 0), "previous", salonsWithGoods(1, 2)));
        });
        // The medal page (MedalH5Activity, "?id=<medal id>&token=..&p=android"): the medal of that id, found among
        // the medals of its holders.
        server.route("/linglong/h5/medal.html", p -> {
            Map<String, Object> medal = null;
            for (List<Map<String, Object>> medals : MEDALS.values()) {
                for (Map<String, Object> m : medals) {
                    medal = String.valueOf(m.get("medal_id")).equals(p.get("id")) ? m : medal;
                }
            }
            if (medal == null) {
                return "<!DOCTYPE html><html><body>勋章不存在</body></html>";
            }
            String name = String.valueOf(medal.get("medal_name")).replace("&", "&amp;").replace("<", "&lt;");
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head>\n<body><img src=\"http://"
                    + server.address() + "/files/" + medal.get("medal_url") + "\"><h1>" + name + "</h1></body></html>";
        });
        server.api("ecommerce/list", p -> StandInServer.ok(StandInServer.map("results", salonsWithGoods(1, 2))));
        server.api("ecommerce/notice", p -> {
            StandInServer.User user = server.user(p);
            int id = Integer.parseInt(p.get("id"));
            boolean known = false;
            for (Map<String, Object> a : ADVANCES) {
                known |= a.get("id").equals(id);
            }
            if (!known) {
                return StandInServer.fail(-1, "商品不存在");
            }
            Set<Integer> mine = REMINDERS.computeIfAbsent(user.id, k -> ConcurrentHashMap.newKeySet());
            // type is the state the user sees: 0 asks to be reminded, 1 cancels
            if ("0".equals(p.get("type"))) {
                mine.add(id);
            } else {
                mine.remove(id);
            }
            return StandInServer.ok(StandInServer.map());
        });
        server.api("salon/tag", p -> {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < TAGS.length; i++) {
                list.add(StandInServer.map("tagid", i + 1, "tagname", TAGS[i], "tagimg", ""));
            }
            return StandInServer.ok(StandInServer.map("tag", StandInServer.map("list", list)));
        });
        server.api("salon/good", p -> {
            int tagId = Integer.parseInt(p.getOrDefault("tagid", "0"));
            String keyword = p.get("keyword");
            List<Object> found = new ArrayList<>();
            for (int i = GOODS.size() - 1; i >= 0; i--) {
                Good g = GOODS.get(i);
                if ((tagId == 0 || g.tagId == tagId) && (keyword == null || g.title.contains(keyword))) {
                    found.add(StandInServer.map("img", "", "title", g.title, "price", g.price, "url", g.url()));
                }
            }
            return StandInServer.ok(page(found, p, "good"));
        });
        server.api("commodity/list", p -> {
            int salonId = Integer.parseInt(p.getOrDefault("id", "0"));
            List<Object> found = new ArrayList<>();
            for (Good g : GOODS) {
                if (g.salonId == salonId) {
                    found.add(StandInServer.map("id", g.id, "img", "", "title", g.title, "price", g.price,
                            "old_price", String.format("%.2f", Double.parseDouble(g.price) + 10), "content", "", "url", g.url()));
                }
            }
            Map<String, Object> page = page(found, p, "good");
            return StandInServer.ok(StandInServer.map("page", StandInServer.map("current_page", page.get("current_page"),
                    "total_page", page.get("total_page")), "commodity", ((Map<?, ?>) page.get("good")).get("list")));
        });
    }

    /** One page (params page, size) of the list: {current_page, total_page, key: {list}}. */
    private static Map<String, Object> page(List<Object> all, Map<String, String> p, String key) {
        Map<String, Object> page = StandInServer.pageInfo(all, p);
        page.put(key, StandInServer.map("list", StandInServer.page(all, p)));
        return page;
    }

    /** The shop's salons first..last with the goods they sell, as CommodityAndSalon. */
    private static List<Object> salonsWithGoods(int first, int last) {
        List<Object> rows = new ArrayList<>();
        for (int salon = SHOP_SALON + first; salon <= SHOP_SALON + last; salon++) {
            List<Object> goods = new ArrayList<>();
            for (Good g : GOODS) {
                if (g.salonId == salon) {
                    goods.add(StandInServer.map("id", g.id, "yzimg", "", "title", g.title, "price", g.price, "url", g.url()));
                }
            }
            rows.add(StandInServer.map("ecommerce", StandInServer.map("salon_id", salon, "title", SALONS[salon - SHOP_SALON],
                    "remark", "", "img", ""), "commodity", goods));
        }
        return rows;
    }
}
