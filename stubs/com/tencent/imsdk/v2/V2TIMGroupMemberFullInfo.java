// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a group member with role (200 member, 300 admin, 400 owner), join time and mute end (seconds)
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    public static final int V2TIM_GROUP_MEMBER_ROLE_ADMIN = 300;
    public static final int V2TIM_GROUP_MEMBER_ROLE_OWNER = 400;
    int role;
    long joinTime, muteUntil;
    public int getRole() { return role; }
    public long getJoinTime() { return joinTime; }
    public long getMuteUntil() { return muteUntil; }
}
