// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): groups: create, info, members (paged), invite, kick, roles, mute, joined list; each change leaves a tips message
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group calls run against the in-process ImStore tables rather than the IM server; the calls that
 * change a group check the caller's role and record each change as a tips message.
 */
public class V2TIMGroupManager {
    private static final int ADMIN = V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_ADMIN;
    private static final int OWNER = V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER;

    V2TIMGroupManager() {}

    public void createGroup(V2TIMGroupInfo info, List<V2TIMCreateGroupMemberInfo> memberList, V2TIMValueCallback<String> callback) {
        ImStore.call(callback, () -> {
            List<String> ids = new ArrayList<>();
            if (memberList != null) for (V2TIMCreateGroupMemberInfo m : memberList) ids.add(m.userID);
            // info.groupID is ignored here, so a custom group ID is never used and the store
            // always picks the ID, unlike the SDK, which keeps a groupID set on info at creation.
            String id = ImStore.createGroup(ImStore.me(), info.groupType, info.groupName, ids);
            ImStore.Grp g = ImStore.groups.get(id);
            g.notification = info.notification;
            g.faceUrl = info.faceUrl;
            return id;
        });
    }

    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        ImStore.call(callback, () -> {
            List<V2TIMGroupInfoResult> out = new ArrayList<>();
            for (String id : groupIDList) {
                ImStore.Grp g = ImStore.groups.get(id);
                // An unknown group gives an entry whose groupInfo is null and which has no result
                // code, unlike the SDK, whose result entries also carry a result code and message.
                out.add(new V2TIMGroupInfoResult(g == null ? null : ImStore.info(g)));
            }
            return out;
        });
    }

    public void getJoinedGroupList(V2TIMValueCallback<List<V2TIMGroupInfo>> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            List<V2TIMGroupInfo> out = new ArrayList<>();
            for (ImStore.Grp g : ImStore.groups.values()) if (g.members.containsKey(me)) out.add(ImStore.info(g));
            return out;
        });
    }

    /** filter: 0 all, else a mask of 1 owner, 2 admin, 4 member; pages of 100 in join order, nextSeq 0 at the end. */
    public void getGroupMemberList(String groupID, int filter, long nextSeq, V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        ImStore.call(callback, () -> {
            List<V2TIMGroupMemberFullInfo> all = new ArrayList<>();
            for (V2TIMGroupMemberFullInfo m : ImStore.grp(groupID).members.values()) {
                int bit = m.role == OWNER ? 1 : m.role == ADMIN ? 2 : 4;
                if (filter == 0 || (filter & bit) != 0) all.add(ImStore.memberCopy(m));
            }
            int from = (int) Math.min(nextSeq, all.size()), to = Math.min(from + 100, all.size());
            return new V2TIMGroupMemberInfoResult(new ArrayList<>(all.subList(from, to)), to < all.size() ? to : 0);
        });
    }

    /** Any member may invite; fails with 10007 when every invitee is already in the group. */
    public void inviteUserToGroup(String groupID, List<String> userList, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(groupID);
            ImStore.member(g, me);
            List<String> added = new ArrayList<>();
            List<V2TIMGroupMemberOperationResult> out = new ArrayList<>();
            for (String id : userList) {
                boolean add = id != null && !id.isEmpty() && !g.members.containsKey(id);
                if (add) { ImStore.addMember(g, id, 200); added.add(id); }
                out.add(new V2TIMGroupMemberOperationResult(id, add ? 1 : 0));
            }
            if (added.isEmpty()) throw ImStore.fail(10007, "already a group member");
            ImStore.tip(g, 2, me, added, null, null, null);
            return out;
        });
    }

    public void kickGroupMember(String groupID, List<String> memberList, String reason, V2TIMValueCallback<List<V2TIMGroupMemberOperationResult>> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(groupID);
            int myRole = ImStore.member(g, me).role;
            List<String> kicked = new ArrayList<>();
            List<V2TIMGroupMemberOperationResult> out = new ArrayList<>();
            for (String id : memberList) {
                V2TIMGroupMemberFullInfo t = g.members.get(id);
                boolean ok = t != null && myRole >= ADMIN && t.role < myRole;
                if (ok) { g.members.remove(id); kicked.add(id); }
                out.add(new V2TIMGroupMemberOperationResult(id, ok ? 1 : 0));
            }
            if (kicked.isEmpty()) throw ImStore.fail(10004, "no permission or not a member");
            ImStore.tip(g, 4, me, kicked, null, null, kicked);
            return out;
        });
    }

    /** Only the owner sets roles: 300 makes an admin, 200 a plain member. */
    public void setGroupMemberRole(String groupID, String userID, int role, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(groupID);
            V2TIMGroupMemberFullInfo t = ImStore.member(g, userID);
            if (ImStore.member(g, me).role != OWNER || t.role == OWNER) throw ImStore.fail(10004, "no permission");
            if (role != ADMIN && role != 200) throw ImStore.fail(6017, "invalid role");
            if (t.role == role) return null;
            t.role = role;
            ImStore.tip(g, role == ADMIN ? 5 : 6, me, Collections.singletonList(userID), null, null, null);
            return null;
        });
    }

    /** Admins and the owner mute members below them for seconds from now; 0 lifts the mute. */
    public void muteGroupMember(String groupID, String userID, int seconds, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(groupID);
            V2TIMGroupMemberFullInfo t = ImStore.member(g, userID);
            int myRole = ImStore.member(g, me).role;
            if (myRole < ADMIN || t.role >= myRole) throw ImStore.fail(10004, "no permission");
            t.muteUntil = seconds > 0 ? ImStore.now() + seconds : 0;
            ImStore.tip(g, 8, me, Collections.singletonList(userID), null,
                    Collections.singletonList(new V2TIMGroupMemberChangeInfo(userID, Math.max(seconds, 0))), null);
            return null;
        });
    }

    /** Admins and the owner change the non-null name, notification and face URL of info. */
    public void setGroupInfo(V2TIMGroupInfo info, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(info.groupID);
            if (ImStore.member(g, me).role < ADMIN) throw ImStore.fail(10004, "no permission");
            List<V2TIMGroupChangeInfo> changes = new ArrayList<>();
            if (info.groupName != null) { g.name = info.groupName; changes.add(new V2TIMGroupChangeInfo(1, g.name)); }
            if (info.notification != null) { g.notification = info.notification; changes.add(new V2TIMGroupChangeInfo(3, g.notification)); }
            if (info.faceUrl != null) { g.faceUrl = info.faceUrl; changes.add(new V2TIMGroupChangeInfo(4, g.faceUrl)); }
            if (!changes.isEmpty()) ImStore.tip(g, 7, me, null, changes, null, null);
            return null;
        });
    }
}
