// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): friends: add (both ways), delete, list
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMFriendshipManager {
    V2TIMFriendshipManager() {}

    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<String> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me(), id = application.userID;
            if (id == null || id.isEmpty() || id.equals(me)) throw ImStore.fail(30001, "invalid friend id");
            ImStore.user(id);
            // Always adds the friendship both ways at once and never reads addType, whereas the
            // real SDK uses addType to choose one-way or two-way adding.
            ImStore.friendsOf(me).add(id);
            ImStore.friendsOf(id).add(me);
            return id;
        });
    }

    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<String>> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            List<String> done = new ArrayList<>();
            for (String id : userIDList) {
                if (ImStore.friendsOf(me).remove(id)) done.add(id);
                if (deleteType == 2) ImStore.friendsOf(id).remove(me);
            }
            return done;
        });
    }

    public void getFriendList(V2TIMValueCallback<List<V2TIMFriendInfo>> callback) {
        ImStore.call(callback, () -> {
            List<V2TIMFriendInfo> out = new ArrayList<>();
            for (String id : ImStore.friendsOf(ImStore.me())) out.add(new V2TIMFriendInfo(id));
            return out;
        });
    }
}
