// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): one entry of getGroupsInfo (groupInfo is null for an unknown group)
package com.tencent.imsdk.v2;

public class V2TIMGroupInfoResult {
    private final V2TIMGroupInfo groupInfo;
    V2TIMGroupInfoResult(V2TIMGroupInfo groupInfo) { this.groupInfo = groupInfo; }
    public V2TIMGroupInfo getGroupInfo() { return groupInfo; }
}
