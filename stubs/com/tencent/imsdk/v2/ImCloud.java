// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): server-side face of the in-memory IM store, for the backend stand-in
package com.tencent.imsdk.v2;

import java.util.List;

public final class ImCloud {
    private ImCloud() {}

    /** A sig that V2TIMManager.login accepts for this user (the same for every call in this process). */
    public static String userSig(String userId) { return ImStore.sig(userId); }

    /** Imports a user's profile; null values leave a field as it was. */
    public static void setProfile(String userId, String nickName, String faceUrl) {
        run(() -> {
            V2TIMUserFullInfo u = ImStore.user(userId);
            if (nickName != null) u.nickName = nickName;
            if (faceUrl != null) u.faceUrl = faceUrl;
            return null;
        });
    }

    /** Stores a text from `from` to `to` and tells `to` if that user is the one logged in. */
    public static void sendC2CText(String fromUserId, String toUserId, String text) {
        run(() -> ImStore.send(V2TIMManager.getMessageManager().createTextMessage(text), fromUserId, toUserId, null));
    }

    /** Stores a text from member `from` in the group and tells the logged-in member. */
    public static void sendGroupText(String fromUserId, String groupId, String text) {
        run(() -> ImStore.send(V2TIMManager.getMessageManager().createTextMessage(text), fromUserId, null, groupId));
    }

    public static void clearC2CHistory(String userId, String peerId) {
        run(() -> { ImStore.clear(ImStore.findConv(userId, "c2c_" + peerId)); return null; });
    }

    /** Clears the group's history for every member. */
    public static void clearGroupHistory(String groupId) {
        run(() -> {
            for (ImStore.Conv c : ImStore.convs.values()) if (groupId.equals(c.group)) ImStore.clear(c);
            return null;
        });
    }

    public static boolean setGroupAddOption(String groupId, String option) {
        return run(() -> { ImStore.grp(groupId).addOpt = option; return true; }) != null;
    }

    /** Creates a group owned by ownerId with the given members; returns its groupID. */
    public static String createGroup(String ownerId, String groupType, String groupName, List<String> memberIds) {
        return run(() -> ImStore.createGroup(ownerId, groupType, groupName, memberIds));
    }

    public static boolean setGroupFaceUrl(String groupId, String faceUrl) {
        return run(() -> { ImStore.grp(groupId).faceUrl = faceUrl; return true; }) != null;
    }

    /** Wipes users, friends, groups, messages, the login and the registered listeners. */
    public static void reset() {
        synchronized (ImStore.L) { ImStore.reset(); }
    }

    @SuppressWarnings("unchecked")
    private static <T> T run(ImStore.Op<T> op) {
        Object[] out = new Object[1];
        ImStore.call(new V2TIMValueCallback<T>() {
            public void onSuccess(T t) { out[0] = t; }
            // Errors are dropped, so a failed operation gives null, or false from the boolean
            // setters. The real service's REST API reports an error code and message instead.
            public void onError(int code, String desc) {}
        }, op);
        return (T) out[0];
    }
}
