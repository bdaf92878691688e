// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): local search result, one item per conversation
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMMessageSearchResult {
    final List<V2TIMMessageSearchResultItem> items = new ArrayList<>();
    /**
     * This stub has no getTotalCount, unlike the SDK's search result.
     */
    public List<V2TIMMessageSearchResultItem> getMessageSearchResultItems() { return items; }
}
