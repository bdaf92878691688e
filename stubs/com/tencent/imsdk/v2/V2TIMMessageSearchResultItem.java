// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): the found messages of one conversation
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchResultItem {
    /**
     * Unlike the SDK's item, this stub has no conversation ID or message count, only the list.
     */
    final List<V2TIMMessage> messageList = new ArrayList<>();
    public List<V2TIMMessage> getMessageList() { return messageList; }
}
