// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): history query (the app fills its fields by reflection)
package com.tencent.imsdk.v2;

/**
 * The stub never reads getType, so every get type behaves alike, unlike the SDK; its fields also
 * have no setters.
 */
public class V2TIMMessageListGetOption {
    public static final int V2TIM_GET_LOCAL_OLDER_MSG = 3;
    private int getType, count;
    private String userID, groupID;
    private V2TIMMessage lastMsg;
    public V2TIMMessageListGetOption() {}
    String conversationID() { return groupID != null && !groupID.isEmpty() ? "group_" + groupID : "c2c_" + userID; }
    int count() { return count; }
    V2TIMMessage lastMsg() { return lastMsg; }
}
