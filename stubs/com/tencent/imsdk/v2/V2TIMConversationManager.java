// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): the logged-in user's conversations, unread total and conversation listeners
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMConversationManager {
    V2TIMConversationManager() {}

    public void addConversationListener(V2TIMConversationListener listener) {
        synchronized (ImStore.L) { if (!ImStore.convListeners.contains(listener)) ImStore.convListeners.add(listener); }
    }

    public void removeConversationListener(V2TIMConversationListener listener) {
        synchronized (ImStore.L) { ImStore.convListeners.remove(listener); }
    }

    public void getTotalUnreadMessageCount(V2TIMValueCallback<Long> callback) {
        ImStore.call(callback, () -> ImStore.totalUnread(ImStore.me()));
    }

    /** Pages of the conversations by latest activity; nextSeq is the offset of the next page. */
    public void getConversationList(long nextSeq, int count, V2TIMValueCallback<V2TIMConversationResult> callback) {
        ImStore.call(callback, () -> {
            String me = ImStore.me();
            List<ImStore.Conv> mine = new ArrayList<>();
            for (ImStore.Conv c : ImStore.convs.values()) if (c.owner.equals(me)) mine.add(c);
            mine.sort((a, b) -> Long.compare(b.touched, a.touched));
            int from = (int) Math.min(nextSeq, mine.size()), to = Math.min(from + Math.max(count, 0), mine.size());
            List<V2TIMConversation> page = new ArrayList<>();
            for (ImStore.Conv c : mine.subList(from, to)) page.add(ImStore.snap(c));
            return new V2TIMConversationResult(page, to, to >= mine.size());
        });
    }

    /** Deletes the conversation and its messages for the logged-in user only. */
    public void deleteConversation(String conversationID, V2TIMCallback callback) {
        ImStore.call(callback, () -> {
            ImStore.Conv c = ImStore.findConv(ImStore.me(), conversationID);
            if (c == null) return null;
            ImStore.clear(c);
            ImStore.convs.remove(c.owner + "\n" + c.id);
            return null;
        });
    }
}
