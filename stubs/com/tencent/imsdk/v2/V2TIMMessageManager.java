// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): create/send messages, history, search, read marks, delete, clear, revoke, message listeners
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class V2TIMMessageManager {
    V2TIMMessageManager() {}

    public void addAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        synchronized (ImStore.L) { if (!ImStore.msgListeners.contains(listener)) ImStore.msgListeners.add(listener); }
    }

    public void removeAdvancedMsgListener(V2TIMAdvancedMsgListener listener) {
        synchronized (ImStore.L) { ImStore.msgListeners.remove(listener); }
    }

    public V2TIMMessage createTextMessage(String text) {
        V2TIMMessage m = new V2TIMMessage(1);
        m.textElem = new V2TIMTextElem(text);
        return m;
    }

    public V2TIMMessage createTextAtMessage(String text, List<String> atUserList) {
        V2TIMMessage m = createTextMessage(text);
        m.groupAtUserList = atUserList == null ? Collections.<String>emptyList() : new ArrayList<>(atUserList);
        return m;
    }

    public V2TIMMessage createCustomMessage(byte[] data) {
        V2TIMMessage m = new V2TIMMessage(2);
        m.customElem = new V2TIMCustomElem(data);
        return m;
    }

    public V2TIMMessage createImageMessage(String imagePath) {
        V2TIMMessage m = new V2TIMMessage(3);
        m.imageElem = new V2TIMImageElem(imagePath);
        return m;
    }

    public V2TIMMessage createSoundMessage(String soundPath, int duration) {
        V2TIMMessage m = new V2TIMMessage(4);
        m.soundElem = new V2TIMSoundElem(soundPath, duration);
        return m;
    }

    /** Sends to receiver (C2C) or groupID; priority, onlineUserOnly and offlinePushInfo change nothing here. */
    public String sendMessage(V2TIMMessage message, String receiver, String groupID, int priority, boolean onlineUserOnly,
                              Object offlinePushInfo, V2TIMSendCallback<V2TIMMessage> callback) {
        ImStore.call(new V2TIMValueCallback<V2TIMMessage>() {
            public void onSuccess(V2TIMMessage m) {
                // Progress is reported only once here, as 100, and only for image and sound
                // messages, just before success; the SDK reports progress while the media uploads.
                if (m.elemType == 3 || m.elemType == 4) callback.onProgress(100);
                callback.onSuccess(m);
            }
            public void onError(int code, String desc) { callback.onError(code, desc); }
        }, () -> ImStore.send(message, ImStore.me(), receiver, groupID));
        return message.msgID;
    }

    public void getC2CHistoryMessageList(String userID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        ImStore.call(callback, () -> ImStore.history("c2c_" + userID, count, lastMsg));
    }

    public void getGroupHistoryMessageList(String groupID, int count, V2TIMMessage lastMsg, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        ImStore.call(callback, () -> ImStore.history("group_" + groupID, count, lastMsg));
    }

    /** Messages older than option.lastMsg, newest first (every get type reads the one store). */
    public void getHistoryMessageList(V2TIMMessageListGetOption option, V2TIMValueCallback<List<V2TIMMessage>> callback) {
        ImStore.call(callback, () -> ImStore.history(option.conversationID(), option.count(), option.lastMsg()));
    }

    /** Text messages containing any keyword (case-insensitive), newest first, paged by pageIndex/pageSize. */
    public void searchLocalMessages(V2TIMMessageSearchParam param, V2TIMValueCallback<V2TIMMessageSearchResult> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            List<V2TIMMessage> hits = new ArrayList<>();
            for (ImStore.Conv c : ImStore.convs.values()) {
                if (!c.owner.equals(me) || (param.conversationID != null && !param.conversationID.equals(c.id))) continue;
                for (V2TIMMessage m : c.msgs) {
                    if (m.textElem == null || m.status == V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED) continue;
                    String t = String.valueOf(m.textElem.getText()).toLowerCase();
                    if (param.keywordList != null) for (String k : param.keywordList)
                        if (k != null && !k.isEmpty() && t.contains(k.toLowerCase())) { hits.add(m); break; }
                }
            }
            hits.sort((a, b) -> Long.compare(b.ord, a.ord));
            int size = param.pageSize > 0 ? param.pageSize : Math.max(hits.size(), 1);
            int from = Math.min(param.pageIndex * size, hits.size()), to = Math.min(from + size, hits.size());
            V2TIMMessageSearchResult r = new V2TIMMessageSearchResult();
            String lastConv = null;
            for (V2TIMMessage m : hits.subList(from, to)) {
                String conv = m.groupID != null ? m.groupID : m.getUserID();
                // A new item starts whenever a hit's conversation differs from the previous hit in
                // time order, so hits from A, B, A give three items; the SDK gives one item per
                // conversation.
                if (!conv.equals(lastConv)) r.items.add(new V2TIMMessageSearchResultItem());
                r.items.get(r.items.size() - 1).messageList.add(m);
                lastConv = conv;
            }
            return r;
        });
    }

    public void markC2CMessageAsRead(String userID, V2TIMCallback callback) {
        ImStore.call(callback, () -> { ImStore.markRead("c2c_" + userID); return null; });
    }

    public void markGroupMessageAsRead(String groupID, V2TIMCallback callback) {
        ImStore.call(callback, () -> { ImStore.markRead("group_" + groupID); return null; });
    }

    /** Removes the messages from the logged-in user's conversations only. */
    public void deleteMessages(List<V2TIMMessage> messages, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            Set<String> ids = new HashSet<>();
            for (V2TIMMessage m : messages) ids.add(m.msgID);
            for (ImStore.Conv c : ImStore.convs.values())
                if (c.owner.equals(me) && c.msgs.removeIf(m -> ids.contains(m.msgID))) ImStore.changed(c);
            return null;
        });
    }

    public void clearC2CHistoryMessage(String userID, V2TIMCallback callback) {
        ImStore.call(callback, () -> { ImStore.clear(ImStore.findConv(ImStore.me(), "c2c_" + userID)); return null; });
    }

    /** The sender, or a group admin/owner above the sender's role, may revoke; every copy is marked revoked. */
    public void revokeMessage(V2TIMMessage msg, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            V2TIMMessage m = ImStore.byId.get(msg.msgID);
            if (m == null) throw ImStore.fail(6017, "message not found");
            // No message age is checked in this stub, while the service refuses a revoke once its
            // configured time window has passed.
            if (!me.equals(m.sender)) {
                ImStore.Grp g = m.groupID == null ? null : ImStore.groups.get(m.groupID);
                V2TIMGroupMemberFullInfo op = g == null ? null : g.members.get(me), author = g == null ? null : g.members.get(m.sender);
                if (op == null || op.role < 300 || (author != null && author.role >= op.role)) throw ImStore.fail(10004, "no permission to revoke");
            }
            m.status = V2TIMMessage.V2TIM_MSG_STATUS_LOCAL_REVOKED;
            m.revokerInfo = ImStore.userCopy(me);
            // Only the revoker is online in this process, and a revoke is not echoed to the revoker, so message
            // listeners hear nothing; the revoker's conversation changes, others see the status in history.
            for (ImStore.Conv c : ImStore.convs.values()) if (c.owner.equals(me) && c.msgs.contains(m)) ImStore.changed(c);
            return null;
        });
    }
}
