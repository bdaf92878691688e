// Stand-in for Tencent IM SDK (com.tencent.imsdk.v2): a friend request
package com.tencent.imsdk.v2;

public class V2TIMFriendAddApplication {
    String userID;
    int addType;
    public V2TIMFriendAddApplication(String userID) { this.userID = userID; }
    public void setAddType(int addType) { this.addType = addType; }
}
