// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): local search query (conversationID null searches all conversations)
package com.tencent.imsdk.v2;

import java.util.List;

/**
 * The stub has none of the SDK's keyword match type, sender, message type or time filters.
 */
public class V2TIMMessageSearchParam {
    public String conversationID;
    public List<String> keywordList;
    public int pageSize, pageIndex;
}
