// Stand-in for the app's REST backend (data/ApiService.kt): accounts, users, follows, remarks, IM side, groups, app update, activities, VIP and redeem
package com.syrilia.chat.stubs.backend;

import com.tencent.imsdk.v2.ImCloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static com.syrilia.chat.stubs.backend.BackendStandIn.*;

final class Accounts {
    private Accounts() {}

    static void register() {
        // ── accounts ──
        open("POST", "/api/register", c -> {
            String name = trim(c.str("username")), pwd = c.str("password");
            if (name.isEmpty() || pwd == null || pwd.isEmpty()) throw new Fail(400, "用户名和密码不能为空");
            if (byName(name) != null) throw new Fail(409, "用户名已存在");
            User u = new User();
            u.uuid = s.nextUuid++; u.uid = String.valueOf(u.uuid); u.im = "app_" + u.uid;
            u.username = name; u.password = pwd;
            s.users.put(u.uuid, u);
            pushProfile(c, u);
            return auth(u);
        });
        open("POST", "/api/login", c -> {
            User u = byName(trim(c.str("username")));
            if (u == null || !u.password.equals(c.str("password"))) throw new Fail(401, "用户名或密码错误");
            return auth(u);
        });
        open("POST", "/api/login/code", c -> { throw new Fail(501, "不支持验证码登录，请使用用户名和密码"); });
        open("POST", "/api/sms/send", c -> { throw new Fail(501, "不支持短信验证码"); });
        on("GET", "/api/me", c -> me(c.me));
        on("POST", "/api/me/profile", c -> { editProfile(c); return me(c.me); });
        on("POST", "/api/me/complete_profile", c -> {
            editProfile(c);
            if (c.has("avatar_url")) c.me.avatar = c.str("avatar_url");
            pushProfile(c, c.me);
            return me(c.me);
        });
        on("POST", "/api/me/password", c -> {
            String np = c.str("new_password");
            if (!c.me.password.equals(c.str("old_password"))) throw new Fail(400, "原密码错误");
            if (np == null || np.isEmpty()) throw new Fail(400, "新密码不能为空");
            c.me.password = np;
            return null;
        });
        on("POST", "/api/me/avatar", c -> {
            c.me.avatar = c.upload("avatar");
            pushProfile(c, c.me);
            return map("avatar_url", c.me.avatar);
        });
        on("GET", "/api/me/vip", c -> {
            User u = c.me;
            boolean active = vipActive(u);
            return map("vip_level", active ? u.vipLevel : 0, "vip_type", u.vipType, "vip_status", active ? 1 : 0,
                    "vip_start_at", u.vipStart, "vip_expire_at", u.vipExpire, "is_vip", active,
                    "days_remaining", daysRemaining(u), "points", u.points);
        });
        on("GET", "/api/user/recharge_stats", c -> map("total_count", c.me.rechargeCount,
                "total_amount", c.me.rechargeTotal, "last_recharge_at", c.me.lastRecharge,
                "has_recharged", c.me.rechargeCount > 0));

        // ── users and follows ──
        on("GET", "/api/users/search", c -> {
            String q = trim(c.query("q"));
            List<Object> out = new ArrayList<>();
            if (q.isEmpty()) return out;
            for (User u : s.users.values())
                if (u.username.toLowerCase().contains(q.toLowerCase()) || u == findUser(q)) out.add(userItem(u));
            return out;
        });
        on("POST", "/api/users/{uid}/follow", c -> {
            User t = findUser(c.p(0));
            if (t == null) throw new Fail(404, "用户不存在");
            if (t == c.me) throw new Fail(400, "不能关注自己");
            Map<Integer, String> mine = s.follows.computeIfAbsent(c.me.uuid, k -> new LinkedHashMap<>());
            boolean following = mine.remove(t.uuid) == null;
            if (following) {
                mine.put(t.uuid, now());
                notifyOwner(c, t, "👤 新的关注", "关注了你", "快去看看TA的主页吧", "<!--USER:" + c.me.im + "-->");
            }
            return map("following", following);
        });
        on("GET", "/api/users/{uid}/follow/status", c -> {
            User t = findUser(c.p(0));
            return map("following", t != null && follows(c.me, t));
        });
        on("GET", "/api/users/following", c -> {
            List<Object> items = new ArrayList<>();
            s.follows.getOrDefault(c.me.uuid, Map.of()).forEach((id, at) -> items.add(followItem(s.users.get(id), at)));
            return map("items", items);
        });
        on("GET", "/api/users/followers", c -> {
            List<Object> items = new ArrayList<>();
            s.follows.forEach((id, set) -> {
                if (set.containsKey(c.me.uuid)) items.add(followItem(s.users.get(id), set.get(c.me.uuid)));
            });
            return map("items", items);
        });

        // ── remarks ──
        on("POST", "/api/remarks/set", c -> {
            String target = trim(c.str("target_uid")), remark = trim(c.str("remark"));
            if (target.isEmpty()) throw new Fail(400, "缺少 target_uid");
            if (remark.isEmpty()) remarks(c).remove(target); else remarks(c).put(target, remark);
            return map("target_uid", target, "remark", remark);
        });
        on("GET", "/api/remarks/get", c -> {
            String target = trim(c.query("target_uid"));
            return map("target_uid", target, "remark", remarks(c).get(target));
        });
        on("POST", "/api/remarks/delete", c -> map("deleted", remarks(c).remove(trim(c.str("target_uid"))) != null));
        on("POST", "/api/remarks/batch", c -> {
            Map<String, String> out = new LinkedHashMap<>();
            for (String t : c.list("target_uids")) if (remarks(c).containsKey(t)) out.put(t, remarks(c).get(t));
            return out;
        });
        on("GET", "/api/remarks/list", c -> {
            List<Object> out = new ArrayList<>();
            remarks(c).forEach((t, r) -> out.add(map("target_uid", t, "remark", r)));
            return out;
        });

        // ── IM side ──
        on("GET", "/api/im/usersig", c -> map("sdkAppId", 0, "userID", c.me.im,
                "userSig", ImCloud.userSig(c.me.im), "expire", 7 * 24 * 3600));
        on("POST", "/api/im/clear_c2c", c -> {
            String me = c.me.im, peer = trim(c.str("peer_user_id"));
            if (peer.isEmpty()) throw new Fail(400, "缺少 peer_user_id");
            c.later(() -> ImCloud.clearC2CHistory(me, peer));
            return map("peer_user_id", peer);
        });
        on("POST", "/api/im/clear_group", c -> {
            String gid = trim(c.str("group_id"));
            if (gid.isEmpty()) throw new Fail(400, "缺少 group_id");
            c.later(() -> ImCloud.clearGroupHistory(gid));
            return map("group_id", gid);
        });
        on("POST", "/api/im/group/set_invite_option", c -> {
            if (!ImCloud.setGroupAddOption(trim(c.str("group_id")), c.str("option"))) throw new Fail(404, "群不存在");
            return map("group_id", c.str("group_id"), "option", c.str("option"));
        });
        on("POST", "/api/im/group/avatar", c -> map("avatar_url", c.upload("avatar")));
        on("POST", "/api/groups/create", c -> {
            String name = trim(c.str("group_name")), type = trim(c.str("group_type"));
            if (name.isEmpty()) throw new Fail(400, "请输入群名称");
            if (type.equals("Public") && !vipActive(c.me)) throw new Fail(403, "公开群仅限VIP用户创建");
            return map("group_id", ImCloud.createGroup(c.me.im, type, name, List.of(c.me.im)));
        });

        // ── app update and activities ──
        on("POST", "/api/app/check_update", c -> {
            int current = c.num("version_code", 0);
            Map<String, Object> l = s.latest;
            if (l == null || (int) l.get("version_code") <= current) return map("has_update", false, "current_version", current);
            Map<String, Object> m = new LinkedHashMap<>(l);
            boolean force = (boolean) l.get("is_force");
            m.put("has_update", true); m.put("version_id", l.get("version_code"));
            m.put("update_type", force ? "force" : "optional"); m.put("current_version", current);
            return m;
        });
        on("POST", "/api/app/record_update_action", c -> record(c, s.updateActions));
        on("GET", "/api/activities/check_popup", c -> {
            for (Activity a : s.activities) {
                String key = c.me.uid + "|" + a.id;
                if (!s.noShow.contains(key + "|" + today()) && !s.claimed.contains(key)) return a.fields;
            }
            return map("has_activity", false);
        });
        on("POST", "/api/activities/record_action", c -> record(c, s.activityActions));
        on("POST", "/api/activities/no_show_today", c -> {
            Activity a = activity(c);
            s.noShow.add(c.me.uid + "|" + a.id + "|" + today());
            return null;
        });
        on("POST", "/api/activities/claim_vip_gift", c -> {
            Activity a = activity(c);
            if (a.vipDays <= 0) throw new Fail(400, "该活动没有VIP礼包");
            if (!s.claimed.add(c.me.uid + "|" + a.id)) throw new Fail(400, "已领取过该礼包");
            String until = extendVip(c.me, 1, "monthly", a.vipDays);
            return map("vip_level", c.me.vipLevel, "vip_days", a.vipDays, "vip_expire_at", until,
                    "msg", "VIP会员已激活，有效期至 " + until);
        });

        // ── redeem ──
        on("POST", "/api/redeem/check", c -> {
            Code code = s.codes.get(trim(c.str("code")));
            if (code == null) return map("valid", false, "description", "兑换码不存在");
            if (code.used) return map("valid", false, "description", "兑换码已被使用");
            Map<String, Object> rewards = new LinkedHashMap<>();
            if (code.vipDays > 0) rewards.put("vip", map("level", code.vipLevel, "type", code.vipType, "days", code.vipDays));
            if (code.points > 0) rewards.put("points", code.points);
            return map("valid", true, "description", describe(code), "rewards", rewards);
        });
        on("POST", "/api/redeem/use", c -> {
            Code code = s.codes.get(trim(c.str("code")));
            if (code == null) throw new Fail(404, "兑换码不存在");
            if (code.used) throw new Fail(409, "兑换码已被使用");
            code.used = true;
            Map<String, Object> rewards = new LinkedHashMap<>();
            if (code.vipDays > 0) {
                String until = extendVip(c.me, code.vipLevel, code.vipType, code.vipDays);
                rewards.put("vip", map("level", code.vipLevel, "type", code.vipType, "days", code.vipDays, "expire_at", until));
            }
            if (code.points > 0) {
                int old = c.me.points;
                c.me.points += code.points;
                rewards.put("points", map("old_points", old, "added_points", code.points, "new_points", c.me.points));
            }
            String type = code.vipDays > 0 && code.points > 0 ? "vip+points" : code.vipDays > 0 ? "vip" : "points";
            s.redeemHistory.add(0, map("id", (long) s.nextHistory++, "uid", c.me.uid, "code", code.code,
                    "reward_type", type, "reward_details", rewards,
                    "ip_address", c.ex.getRemoteAddress().getAddress().getHostAddress(), "redeemed_at", now()));
            return map("rewards", rewards, "message", "兑换成功：" + describe(code));
        });
        on("GET", "/api/redeem/history", c -> {
            List<Map<String, Object>> mine = new ArrayList<>();
            for (Map<String, Object> h : s.redeemHistory) if (c.me.uid.equals(h.get("uid"))) mine.add(h);
            int page = c.queryInt("page", 1), size = c.queryInt("page_size", 20);
            return map("list", page(mine, page, size), "total", mine.size(), "page", page, "page_size", size,
                    "has_more", (long) Math.max(page, 1) * Math.max(size, 1) < mine.size());
        });
    }

    static String trim(String v) { return v == null ? "" : v.trim(); }

    static User byName(String name) {
        for (User u : s.users.values()) if (u.username.equals(name)) return u;
        return null;
    }

    static boolean follows(User a, User b) { return s.follows.getOrDefault(a.uuid, Map.of()).containsKey(b.uuid); }

    private static Map<String, Object> auth(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, u);
        return map("token", token, "uuid", u.uuid, "uid", u.uid, "username", u.username,
                "avatar_url", u.avatar, "im_user_id", u.im);
    }

    private static void pushProfile(Ctx c, User u) {
        String im = u.im, name = u.username, face = u.avatar == null ? "" : u.avatar;
        c.later(() -> ImCloud.setProfile(im, name, face));
    }

    /** Applies the profile keys present in the body (Gson leaves out nulls). */
    private static void editProfile(Ctx c) {
        User u = c.me;
        String name = trim(c.str("username"));
        if (c.has("username") && !name.equals(u.username)) {
            if (name.isEmpty()) throw new Fail(400, "用户名不能为空");
            if (byName(name) != null) throw new Fail(409, "用户名已存在");
            u.username = name;
            pushProfile(c, u);
        }
        if (c.has("gender")) u.gender = c.str("gender");
        if (c.has("birthday")) u.birthday = c.str("birthday");
        if (c.has("bio")) u.bio = c.str("bio");
        if (c.has("location")) u.location = c.str("location");
    }

    /** The MeResp fields. */
    private static Map<String, Object> me(User u) {
        return map("uuid", u.uuid, "uid", u.uid, "username", u.username, "avatar_url", u.avatar,
                "gender", u.gender, "birthday", u.birthday, "bio", u.bio, "location", u.location, "im_user_id", u.im,
                "vip_level", u.vipLevel, "vip_type", u.vipType, "vip_status", vipActive(u) ? 1 : 0,
                "vip_start_at", u.vipStart, "vip_expire_at", u.vipExpire, "vip_auto_renew", 0, "points", u.points);
    }

    private static Map<String, Object> followItem(User u, String at) {
        return map("uid", u.uid, "uuid", u.uuid, "username", u.username, "avatar_url", u.avatar,
                "vip_level", vipActive(u) ? u.vipLevel : 0, "followed_at", at);
    }

    private static Map<String, String> remarks(Ctx c) {
        return s.remarks.computeIfAbsent(c.me.uuid, k -> new LinkedHashMap<>());
    }

    private static Object record(Ctx c, List<Map<String, Object>> into) {
        Map<String, Object> m = new LinkedHashMap<>();
        c.body().entrySet().forEach(e -> m.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        m.put("uid", c.me.uid);
        into.add(m);
        return null;
    }

    private static Activity activity(Ctx c) {
        int id = c.num("activity_id", -1);
        for (Activity a : s.activities) if (a.id == id) return a;
        throw new Fail(404, "活动不存在");
    }

    private static String describe(Code code) {
        List<String> parts = new ArrayList<>();
        if (code.vipDays > 0) parts.add("VIP" + code.vipLevel + " " + code.vipDays + "天");
        if (code.points > 0) parts.add(code.points + "积分");
        return String.join("，", parts);
    }
}
