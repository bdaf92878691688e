// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a group's profile (a snapshot when read; only non-null fields are applied by setGroupInfo)
package com.tencent.imsdk.v2;

public class V2TIMGroupInfo {
    public String groupID, groupType, groupName, notification, faceUrl;
    public int memberCount;
}
