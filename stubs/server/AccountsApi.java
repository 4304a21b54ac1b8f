// Part of the server stand-in (see StandInServer): the endpoints of accounts and settings: sign-up with SMS codes, log-in, passwords, profile, WeChat binding.
package server;

import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountsApi {

    private static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;
    private static final Random RANDOM = new Random();
    /** SMS codes issued, by phone: {code, expiry time}. */
    private static final Map<String, Object[]> CODES = new ConcurrentHashMap<>();
    /** WeChat names of the users who bound WeChat, by user id. */
    public static final Map<Integer, String> WECHAT_NAMES = new ConcurrentHashMap<>();

    private AccountsApi() {
    }

    /** The SMS code last issued to the phone and still valid (what the user reads on the phone), or null. */
    public static String codeSentTo(String phone) {
        Object[] entry = CODES.get(phone);
        return entry == null || (Long) entry[1] < System.currentTimeMillis() ? null : (String) entry[0];
    }

    static void register(StandInServer server) {
        server.api("user/sendAuthCode", p -> sendCode(p.get("phone")));
        server.api("user/sendVoiceCode", p -> sendCode(p.get("phone")));
        server.api("user/checkAuthCode", p -> codeMatches(p) ? StandInServer.ok(StandInServer.map())
                : StandInServer.fail(-1, "验证码错误或已过期"));
        server.api("user/signup", p -> {
            if (!codeMatches(p)) {
                return StandInServer.fail(-1, "验证码错误或已过期");
            }
            if (byPhone(server, p.get("phone")) != null) {
                return StandInServer.fail(-1, "该手机号已注册");
            }
            if (empty(p.get("pwd")) || empty(p.get("nickname"))) {
                return StandInServer.fail(-1, "信息不完整");
            }
            CODES.remove(p.get("phone"));
            StandInServer.User user = server.addUser();
            user.phone = p.get("phone");
            user.passwordHash = p.get("pwd");
            user.name = p.get("nickname");
            user.gender = empty(p.get("gender")) ? "1" : p.get("gender");
            return StandInServer.ok(account(server, user, p));
        });
        server.api("user/login", p -> {
            StandInServer.User user = p.containsKey("email") ? byEmail(server, p.get("email")) : byPhone(server, p.get("phone"));
            if (user == null) {
                return StandInServer.fail(-1, "账号不存在");
            }
            if (user.passwordHash == null) {
                return StandInServer.fail(-10010, "你的手机还没设置密码");
            }
            if (!user.passwordHash.equals(p.get("pwd"))) {
                return StandInServer.fail(-1, "密码错误");
            }
            return StandInServer.ok(account(server, user, p));
        });
        server.api("user/logout", p -> {
            server.user(p);
            server.signOut(p.get("token"));
            return StandInServer.ok(null);
        });
        server.api("user/updateUserInfor", p -> {
            StandInServer.User user = server.user(p);
            if (p.containsKey("name")) {
                if (empty(p.get("name"))) {
                    return StandInServer.fail(-1, "昵称不能为空");
                }
                user.name = p.get("name");
            }
            if (!empty(p.get("gender"))) {
                user.gender = p.get("gender");
            }
            if (!empty(p.get("headimg"))) {
                user.headImg = p.get("headimg");
            }
            if (p.containsKey("description")) {
                user.description = p.get("description");
            }
            return StandInServer.ok(null);
        });
        server.api("user/updatepwd", p -> {
            StandInServer.User user = server.user(p);
            if (user.passwordHash == null || !user.passwordHash.equals(p.get("oldpwd"))) {
                return StandInServer.fail(-1, "原密码错误");
            }
            user.passwordHash = p.get("newpwd");
            return StandInServer.ok(null);
        });
        server.api("user/setPwd", p -> {
            StandInServer.User user = server.user(p);
            if (user.passwordHash != null) {
                return StandInServer.fail(-1, "密码已设置");
            }
            user.passwordHash = p.get("pwd");
            return StandInServer.ok(null);
        });
        server.api("user/findPassword", p -> {
            if (p.containsKey("email")) {
                return byEmail(server, p.get("email")) == null ? StandInServer.fail(-1, "邮箱未注册")
                        : StandInServer.ok(null);
            }
            return byPhone(server, p.get("phone")) == null ? StandInServer.fail(-1, "手机号未注册") : sendCode(p.get("phone"));
        });
        server.api("user/resetPwd", p -> {
            StandInServer.User user = byPhone(server, p.get("phone"));
            if (user == null || !codeMatches(p)) {
                return StandInServer.fail(-1, "验证码错误或已过期");
            }
            if (empty(p.get("pwd")) || !p.get("pwd").equals(p.get("re_pwd"))) {
                return StandInServer.fail(-1, "两次密码不一致");
            }
            CODES.remove(p.get("phone"));
            user.passwordHash = md5(p.get("pwd")); // sent as typed; kept as the hash the log-in sends
            return StandInServer.ok(null);
        });
        server.api("util/setPushConfig", p -> setConfig(CoreApi.pushConfig, server.user(p).id, p));
        server.api("connect/login", p -> {
            if (empty(p.get("openid"))) {
                return StandInServer.fail(-1, "授权失败");
            }
            StandInServer.User user = byOpenid(server, p.get("openid"));
            boolean isNew = user == null;
            if (isNew) {
                user = server.addUser();
                user.openid = p.get("openid");
                user.name = p.get("nickname") == null ? "" : p.get("nickname");
                user.headImg = p.get("img") == null ? "" : p.get("img");
                user.gender = empty(p.get("gender")) ? "1" : p.get("gender");
                WECHAT_NAMES.put(user.id, user.name);
            }
            return StandInServer.ok(StandInServer.map("status", isNew || user.phone == null ? "0" : "1",
                    "userid", String.valueOf(user.id), "token", server.signIn(user), "openid", user.openid,
                    "uuid", "dui-" + p.get("uuid")));
        });
        server.api("connect/bindwechat", p -> {
            StandInServer.User user = server.user(p);
            String phone = p.get("phone");
            String openid = p.get("openid");
            if (!empty(phone) && !phone.equals(user.phone)) {
                StandInServer.User other = byPhone(server, phone);
                if (other != null) {
                    return StandInServer.fail(-1, "该手机号已绑定其他账号");
                }
                user.phone = phone;
            }
            if (!empty(openid) && !openid.equals(user.openid)) {
                if (byOpenid(server, openid) != null) {
                    return StandInServer.fail(-1, "该微信已绑定其他账号");
                }
                user.openid = openid;
                WECHAT_NAMES.put(user.id, p.get("nickname") == null ? "" : p.get("nickname"));
            }
            return StandInServer.ok(null);
        });
    }

    /** Stores one of the 8 settings ("0".."7") of the user in the core's table (read back by the core's get). */
    private static Object setConfig(Map<Integer, Map<String, Integer>> all, int userId, Map<String, String> p) {
        String type = p.get("type");
        if (type == null || !type.matches("[0-7]") || p.get("value") == null || !p.get("value").matches("\\d+")) {
            return StandInServer.fail(-1, "参数错误");
        }
        Map<String, Integer> config = all.computeIfAbsent(userId, id -> {
            Map<String, Integer> m = new java.util.LinkedHashMap<>();
            for (int i = 0; i < 8; i++) {
                m.put(String.valueOf(i), 1);
            }
            return m;
        });
        config.put(type, Integer.valueOf(p.get("value")));
        return StandInServer.ok(null);
    }

    private static Object sendCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) {
            return StandInServer.fail(-1, "手机号格式错误");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        CODES.put(phone, new Object[]{code, System.currentTimeMillis() + CODE_LIFETIME_MS});
        return StandInServer.ok(null);
    }

    private static boolean codeMatches(Map<String, String> p) {
        String code = codeSentTo(p.get("phone"));
        return code != null && code.equals(p.get("code"));
    }

    private static Map<String, Object> account(StandInServer server, StandInServer.User user, Map<String, String> p) {
        return StandInServer.map("userid", user.id, "token", server.signIn(user), "uuid", "dui-" + p.get("uuid"),
                "openid", user.openid);
    }

    static StandInServer.User byPhone(StandInServer server, String phone) {
        for (StandInServer.User user : server.users.values()) {
            if (phone != null && phone.equals(user.phone)) {
                return user;
            }
        }
        return null;
    }

    private static StandInServer.User byEmail(StandInServer server, String email) {
        for (StandInServer.User user : server.users.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    private static StandInServer.User byOpenid(StandInServer server, String openid) {
        for (StandInServer.User user : server.users.values()) {
            if (openid != null && openid.equals(user.openid)) {
                return user;
            }
        }
        return null;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
