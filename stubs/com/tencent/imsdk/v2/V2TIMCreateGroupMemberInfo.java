// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a member named at group creation
package com.tencent.imsdk.v2;

public class V2TIMCreateGroupMemberInfo {
    public String userID;
}
