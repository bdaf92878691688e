// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): entry point: login by user id, self profile, user profiles, C2C text, quitting a group
package com.tencent.imsdk.v2;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class V2TIMManager {
    public static final String GROUP_TYPE_WORK = "Work";
    public static final String GROUP_TYPE_PUBLIC = "Public";
    private static final V2TIMManager INSTANCE = new V2TIMManager();
    private static final V2TIMMessageManager MESSAGES = new V2TIMMessageManager();
    private static final V2TIMConversationManager CONVERSATIONS = new V2TIMConversationManager();
    private static final V2TIMGroupManager GROUPS = new V2TIMGroupManager();
    private static final V2TIMFriendshipManager FRIENDS = new V2TIMFriendshipManager();

    V2TIMManager() {}

    public static V2TIMManager getInstance() { return INSTANCE; }
    public static V2TIMMessageManager getMessageManager() { return MESSAGES; }
    public static V2TIMConversationManager getConversationManager() { return CONVERSATIONS; }
    public static V2TIMGroupManager getGroupManager() { return GROUPS; }
    public static V2TIMFriendshipManager getFriendshipManager() { return FRIENDS; }

    /**
     * Does nothing and always returns true, ignoring the app ID, config and listener, unlike the
     * real SDK, which sets itself up here and reports connection events to the listener.
     */
    public boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config, V2TIMSDKListener listener) { return true; }

    public void login(String userID, String userSig, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            // Checks userSig only by comparing it in memory with ImStore.sig(userID), whereas the
            // real SDK has the IM server verify the signature.
            if (userID == null || userID.isEmpty() || !ImStore.sig(userID).equals(userSig)) throw ImStore.fail(70003, "invalid userSig");
            ImStore.user(userID);
            ImStore.self = userID;
            ImStore.lastTotal = ImStore.totalUnread(userID);
            return null;
        });
    }

    public void logout(V2TIMCallback callback) {
        ImStore.call(callback, () -> { ImStore.self = null; return null; });
    }

    public void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            V2TIMUserFullInfo u = ImStore.user(ImStore.me());
            if (info.nickName != null) u.nickName = info.nickName;
            if (info.faceUrl != null) u.faceUrl = info.faceUrl;
            return null;
        });
    }

    /** Profiles of the users the store knows (logged in, imported or met in a chat or group); unknown ids are left out. */
    public void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        ImStore.call(callback, () -> {
            List<V2TIMUserFullInfo> out = new ArrayList<>();
            for (String id : userIDList) if (ImStore.users.containsKey(id)) out.add(ImStore.userCopy(id));
            return out;
        });
    }

    public String sendC2CTextMessage(String text, String userID, V2TIMValueCallback<V2TIMMessage> callback) {
        V2TIMMessage m = MESSAGES.createTextMessage(text);
        ImStore.call(callback, () -> ImStore.send(m, ImStore.me(), userID, null));
        return m.msgID;
    }

    public void quitGroup(String groupID, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            ImStore.Grp g = ImStore.grp(groupID);
            V2TIMGroupMemberFullInfo m = ImStore.member(g, me);
            g.members.remove(me);
            if (g.members.isEmpty()) { ImStore.groups.remove(groupID); return null; }
            if (m.role == V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER)
                g.members.values().iterator().next().role = V2TIMGroupMemberFullInfo.V2TIM_GROUP_MEMBER_ROLE_OWNER;
            ImStore.tip(g, 3, me, java.util.Collections.singletonList(me), null, null, null);
            return null;
        });
    }
}
