// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): listener of the logged-in user's conversation changes and total unread count
package com.tencent.imsdk.v2;

import java.util.List;

public abstract class V2TIMConversationListener {
    public void onNewConversation(List<V2TIMConversation> conversationList) {}
    public void onConversationChanged(List<V2TIMConversation> conversationList) {}
    public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {}
}
