// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): the one in-memory IM store of the process, shared by every login
package com.tencent.imsdk.v2;

import android.os.Handler;
import android.os.Looper;
import java.util.*;

final class ImStore {
    static final Object L = new Object();
    static volatile String self;
    static final Map<String, V2TIMUserFullInfo> users = new HashMap<>();
    static final Map<String, Set<String>> friends = new HashMap<>();
    static final Map<String, Grp> groups = new LinkedHashMap<>();
    static final Map<String, Conv> convs = new LinkedHashMap<>(); // owner + "\n" + conversationID
    static final Map<String, V2TIMMessage> byId = new HashMap<>();
    static final Map<String, Long> seqs = new HashMap<>();
    static final List<V2TIMAdvancedMsgListener> msgListeners = new ArrayList<>();
    static final List<V2TIMConversationListener> convListeners = new ArrayList<>();
    static final String SECRET = UUID.randomUUID().toString();
    static long ord, groupNo = 100000, lastTotal = -1;
    private static final ThreadLocal<List<Runnable>> pending = new ThreadLocal<>();

    static final class Grp {
        String id, type, name, notification, faceUrl, addOpt;
        final LinkedHashMap<String, V2TIMGroupMemberFullInfo> members = new LinkedHashMap<>();
    }

    static final class Conv {
        final String owner, id, peer, group;
        final List<V2TIMMessage> msgs = new ArrayList<>();
        int unread;
        long touched;
        boolean fresh = true;
        Conv(String owner, String peer, String group) {
            this.owner = owner; this.peer = peer; this.group = group;
            id = group != null ? "group_" + group : "c2c_" + peer;
        }
    }

    static final class Fail extends Exception {
        final int code;
        Fail(int code, String desc) { super(desc); this.code = code; }
    }

    interface Op<T> { T run() throws Fail; }

    /** Runs op under the store lock, then delivers queued listener events and the callback on this thread. */
    static <T> void call(V2TIMValueCallback<T> cb, Op<T> op) {
        T r;
        Fail f = null;
        pending.set(new ArrayList<>());
        try { synchronized (L) { r = op.run(); } } catch (Fail e) { r = null; f = e; }
        flush();
        if (cb == null) return;
        // The callback runs on the calling thread, even when that is not the main thread, while
        // the queued listener events are posted to the main looper. The real SDK delivers both on
        // the main thread.
        if (f != null) cb.onError(f.code, f.getMessage()); else cb.onSuccess(r);
    }

    static void call(final V2TIMCallback cb, Op<?> op) {
        call(cb == null ? null : new V2TIMValueCallback<Object>() {
            public void onSuccess(Object o) { cb.onSuccess(); }
            public void onError(int code, String desc) { cb.onError(code, desc); }
        }, op::run);
    }

    static Fail fail(int code, String desc) { return new Fail(code, desc); }

    static void later(Runnable r) {
        List<Runnable> p = pending.get();
        if (p != null) p.add(r);
    }

    private static void flush() {
        List<Runnable> p = pending.get();
        pending.remove();
        if (p == null || p.isEmpty()) return;
        Runnable all = () -> { for (Runnable r : p) r.run(); };
        if (Looper.myLooper() == Looper.getMainLooper()) all.run();
        else new Handler(Looper.getMainLooper()).post(all);
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    /**
     * The sig is only a hash of this process's random SECRET and the user ID. Unlike a real
     * UserSig it carries no expiry time, and a new process gives a different sig for the same
     * user.
     */
    static String sig(String userId) { return UUID.nameUUIDFromBytes((SECRET + userId).getBytes()).toString(); }

    static String me() throws Fail {
        String s = self;
        if (s == null) throw fail(6014, "not logged in");
        return s;
    }

    static V2TIMUserFullInfo user(String id) {
        V2TIMUserFullInfo u = users.get(id);
        if (u == null) { u = new V2TIMUserFullInfo(); u.userID = id; users.put(id, u); }
        return u;
    }

    static V2TIMUserFullInfo userCopy(String id) {
        V2TIMUserFullInfo u = user(id), c = new V2TIMUserFullInfo();
        c.userID = id; c.nickName = u.nickName; c.faceUrl = u.faceUrl;
        return c;
    }

    static Set<String> friendsOf(String id) {
        Set<String> s = friends.get(id);
        if (s == null) friends.put(id, s = new LinkedHashSet<>());
        return s;
    }

    // ---------- groups ----------
    static Grp grp(String id) throws Fail {
        Grp g = id == null ? null : groups.get(id);
        if (g == null) throw fail(10015, "invalid group id");
        return g;
    }

    static V2TIMGroupMemberFullInfo member(Grp g, String uid) throws Fail {
        V2TIMGroupMemberFullInfo m = g.members.get(uid);
        if (m == null) throw fail(10004, "not a group member");
        return m;
    }

    static void addMember(Grp g, String uid, int role) {
        V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
        m.userID = uid; m.role = role; m.joinTime = now();
        g.members.put(uid, m);
        user(uid);
        changed(conv(uid, null, g.id));
    }

    static V2TIMGroupMemberFullInfo memberCopy(V2TIMGroupMemberFullInfo m) {
        V2TIMUserFullInfo u = user(m.userID);
        V2TIMGroupMemberFullInfo c = new V2TIMGroupMemberFullInfo();
        c.userID = m.userID; c.nickName = u.nickName; c.faceUrl = u.faceUrl; c.nameCard = m.nameCard;
        c.role = m.role; c.joinTime = m.joinTime; c.muteUntil = m.muteUntil;
        return c;
    }

    static V2TIMGroupInfo info(Grp g) {
        V2TIMGroupInfo i = new V2TIMGroupInfo();
        i.groupID = g.id; i.groupType = g.type; i.groupName = g.name; i.notification = g.notification;
        i.faceUrl = g.faceUrl; i.memberCount = g.members.size();
        return i;
    }

    static String createGroup(String owner, String type, String name, List<String> memberIds) {
        Grp g = new Grp();
        // Group IDs here are "g" plus a counter starting at 100001, unlike the IDs the real
        // service assigns, which begin with "@TGS#".
        g.id = "g" + (++groupNo);
        g.type = type != null ? type : V2TIMManager.GROUP_TYPE_WORK;
        g.name = name;
        groups.put(g.id, g);
        addMember(g, owner, V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER);
        List<String> joined = new ArrayList<>();
        if (memberIds != null) for (String id : memberIds)
            if (id != null && !id.isEmpty() && !g.members.containsKey(id)) { addMember(g, id, 200); joined.add(id); }
        if (!joined.isEmpty()) tip(g, 1, owner, joined, null, null, null);
        return g.id;
    }

    /** A group tips message (type 1 join, 2 invite, 3 quit, 4 kick, 5/6 admin set/unset, 7 info change, 8 mute). */
    static void tip(Grp g, int type, String op, List<String> users, List<V2TIMGroupChangeInfo> changes,
                    List<V2TIMGroupMemberChangeInfo> memberChanges, Collection<String> alsoTo) {
        V2TIMGroupTipsElem t = new V2TIMGroupTipsElem();
        t.type = type;
        t.opMember = memberCopy(g.members.containsKey(op) ? g.members.get(op) : stranger(op));
        if (users != null) for (String u : users) t.memberList.add(memberCopy(g.members.containsKey(u) ? g.members.get(u) : stranger(u)));
        if (changes != null) t.groupChangeInfoList.addAll(changes);
        if (memberChanges != null) t.memberChangeInfoList.addAll(memberChanges);
        V2TIMMessage m = new V2TIMMessage(9);
        m.groupTipsElem = t;
        List<String> owners = new ArrayList<>(g.members.keySet());
        if (alsoTo != null) owners.addAll(alsoTo);
        stamp(m, op, null, g.id);
        put(m, owners);
    }

    private static V2TIMGroupMemberFullInfo stranger(String uid) {
        V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
        m.userID = uid;
        return m;
    }

    // ---------- messages and conversations ----------
    static Conv conv(String owner, String peer, String group) {
        Conv c = new Conv(owner, peer, group);
        String k = owner + "\n" + c.id;
        Conv old = convs.get(k);
        if (old != null) return old;
        convs.put(k, c);
        return c;
    }

    static Conv findConv(String owner, String convId) { return convs.get(owner + "\n" + convId); }

    static void stamp(V2TIMMessage m, String from, String to, String gid) {
        V2TIMUserFullInfo u = user(from);
        m.sender = from; m.nickName = u.nickName; m.faceUrl = u.faceUrl;
        m.receiver = to; m.groupID = gid;
        m.timestamp = now();
        m.status = V2TIMMessage.V2TIM_MSG_STATUS_SEND_SUCC;
        String sk = gid != null ? "g\n" + gid : (from.compareTo(to) < 0 ? from + "\n" + to : to + "\n" + from);
        Long s = seqs.get(sk);
        m.seq = s == null ? 1 : s + 1;
        seqs.put(sk, m.seq);
        m.ord = ++ord;
        byId.put(m.msgID, m);
    }

    /** Sends m from `from` to a user or a group: fills it in, stores it with every owner and tells the online user. */
    static V2TIMMessage send(V2TIMMessage m, String from, String to, String gid) throws Fail {
        if (m == null || m.ord != 0) throw fail(6017, "invalid message");
        List<String> owners = new ArrayList<>();
        Grp g = null;
        if (gid != null && !gid.isEmpty()) {
            g = grp(gid);
            V2TIMGroupMemberFullInfo me = member(g, from);
            if (me.muteUntil > now()) throw fail(10017, "muted in this group");
            owners.addAll(g.members.keySet());
        } else if (to != null && !to.isEmpty()) {
            owners.add(from); owners.add(to);
            user(to);
        } else throw fail(6017, "no receiver");
        if (m.imageElem != null) m.imageElem.upload();
        if (m.soundElem != null && !new java.io.File(m.soundElem.path).isFile()) throw fail(6017, "file not found");
        stamp(m, from, g == null ? to : null, g == null ? null : gid);
        if (g != null) m.nameCard = g.members.get(from).nameCard;
        put(m, owners);
        return m;
    }

    static void put(V2TIMMessage m, Collection<String> owners) {
        for (String o : new LinkedHashSet<>(owners)) {
            Conv c = conv(o, m.groupID == null ? (o.equals(m.sender) ? m.receiver : m.sender) : null, m.groupID);
            c.msgs.add(m);
            c.touched = m.ord;
            if (!o.equals(m.sender) && m.elemType != 9) c.unread++;
            if (o.equals(self)) {
                if (!o.equals(m.sender) || m.elemType == 9)
                    later(() -> { for (V2TIMAdvancedMsgListener l : new ArrayList<>(msgListeners)) l.onRecvNewMessage(m); });
                changed(c);
            }
        }
    }

    /** Tells the online user's conversation listeners that c changed, and the new total unread if it moved. */
    static void changed(Conv c) {
        if (!c.owner.equals(self)) return;
        final boolean isNew = c.fresh;
        c.fresh = false;
        final List<V2TIMConversation> one = Collections.singletonList(snap(c));
        later(() -> {
            for (V2TIMConversationListener l : new ArrayList<>(convListeners)) {
                if (isNew) l.onNewConversation(one); else l.onConversationChanged(one);
            }
        });
        final long total = totalUnread(c.owner);
        if (total != lastTotal) {
            lastTotal = total;
            later(() -> { for (V2TIMConversationListener l : new ArrayList<>(convListeners)) l.onTotalUnreadMessageCountChanged(total); });
        }
    }

    static long totalUnread(String owner) {
        long n = 0;
        for (Conv c : convs.values()) if (c.owner.equals(owner)) n += c.unread;
        return n;
    }

    static V2TIMConversation snap(Conv c) {
        V2TIMConversation v = new V2TIMConversation();
        v.conversationID = c.id; v.userID = c.peer; v.groupID = c.group; v.unreadCount = c.unread;
        v.lastMessage = c.msgs.isEmpty() ? null : c.msgs.get(c.msgs.size() - 1);
        if (c.group != null) {
            Grp g = groups.get(c.group);
            v.type = V2TIMConversation.V2TIM_GROUP;
            if (g != null) { v.showName = g.name; v.faceUrl = g.faceUrl; v.groupType = g.type; }
        } else {
            V2TIMUserFullInfo u = user(c.peer);
            v.type = V2TIMConversation.V2TIM_C2C;
            v.showName = u.nickName != null && !u.nickName.isEmpty() ? u.nickName : c.peer;
            v.faceUrl = u.faceUrl;
        }
        if (v.showName == null) v.showName = c.group;
        return v;
    }

    /** Up to count messages of the owner's conversation older than last, newest first. */
    static List<V2TIMMessage> history(String convId, int count, V2TIMMessage last) throws Fail {
        List<V2TIMMessage> out = new ArrayList<>();
        Conv c = findConv(me(), convId);
        if (c == null) return out;
        long before = last == null ? Long.MAX_VALUE : last.ord;
        for (int i = c.msgs.size() - 1; i >= 0 && out.size() < count; i--)
            if (c.msgs.get(i).ord < before) out.add(c.msgs.get(i));
        return out;
    }

    static void markRead(String convId) throws Fail {
        Conv c = findConv(me(), convId);
        if (c == null || c.unread == 0) return;
        c.unread = 0;
        changed(c);
    }

    static void clear(Conv c) {
        if (c == null) return;
        c.msgs.clear();
        c.unread = 0;
        changed(c);
    }

    static void reset() {
        self = null;
        users.clear(); friends.clear(); groups.clear(); convs.clear(); byId.clear(); seqs.clear();
        msgListeners.clear(); convListeners.clear();
        lastTotal = -1;
    }
}
